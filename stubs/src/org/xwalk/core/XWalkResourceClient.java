/*
 * Stand-in for the embedded web runtime's resource client (org.xwalk.core): told when a page
 * load has finished.
 */
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
