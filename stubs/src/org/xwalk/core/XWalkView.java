/*
 * Stand-in for the embedded web runtime's view (org.xwalk.core), a renderer that is not rebuilt
 * here. It renders nothing and runs no script: it remembers what it was asked to load, and
 * reports a page load (not a javascript: URL) as finished to its resource client on the UI
 * thread, whether or not the view is on screen.
 */
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class XWalkView extends View {
    private XWalkResourceClient mResourceClient;
    private String mUrl;
    private boolean mDestroyed;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No page script runs here, so nothing calls the interface. */
    public void addJavascriptInterface(Object object, String name) {
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    /**
     * The content argument is ignored here; the real view loads content, when it is not null, as
     * the page, with url as its base.
     */
    public void load(final String url, String content) {
        if (mDestroyed) {
            return;
        }
        mUrl = url;
        if (url != null && !url.startsWith("javascript:") && mResourceClient != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed) {
                        mResourceClient.onLoadFinished(XWalkView.this, url);
                    }
                }
            });
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public void onDestroy() {
        mDestroyed = true;
    }
}
