/*
 * Hosts a WebView that loads the bundled page at android_asset/www/index.html, with
 * ScriptInterfaceWeb exposed to page scripts as "Android". The view and WebView live in static
 * fields, so they survive fragment recreation and are built only while view is null. Static flags
 * shared with other classes control the rest. visible decides whether the root view is shown.
 * destroy decides whether onDestroy tears the WebView down. loading stays true until the first
 * page finishes.
 */
package com.solnono.android.mobmon;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnono.android.mobmon.xwalk.ScriptInterfaceWeb;

public class SupportWebView extends Fragment{
    public static WebView mWebView;
    public static View view=null;


    public static boolean  destroy = false;
    public static boolean  visible = false;
    public static boolean  in_call = false;
    public static boolean  notify_call = false;

    public static boolean loading = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every creation, so teardown happens only if other code sets destroy to true
        // after this point.
        destroy = false;
        if (view == null) {
            loading = true;
            view = inflater.inflate(R.layout.activity_support_webview, container, false);
            mWebView = (WebView) view.findViewById(R.id.activity_support);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                }
            });
            mWebView.addJavascriptInterface(new ScriptInterfaceWeb(getActivity(),this), "Android");
            mWebView.setWebViewClient(new MyResourceClient(mWebView));
            mWebView.loadUrl("file:///android_asset/www/index.html");
    }

        // Visibility is applied to the root view on every creation, so an already-built WebView
        // can stay hidden while it loads.
        if (!visible){
            view.getRootView().setVisibility(View.INVISIBLE);
        }
        else
            view.getRootView().setVisibility(View.VISIBLE);

        return view;
    }


    @Override
    public void onDestroy() {
        // Orientation is reset to sensor-driven on every destroy, whether or not the WebView is
        // torn down.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        super.onDestroy();
        // When destroy is false, the static view and WebView are kept and reused by the next
        // onCreateView instead of reloading the page.
        if (destroy) {
            if(mWebView !=null)
                mWebView.destroy();

            view = null;
            mWebView = null;
        }
    }

    class MyResourceClient extends WebViewClient {

        MyResourceClient(WebView view) {
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Drop the fragment again once the page has loaded in the background
            if (!visible){
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction trans = fragmentManager.beginTransaction();
                // Removes MainActivity.mXWalkFragment once the page has loaded while hidden, so
                // the page can load in the background without staying attached.
                trans.remove(MainActivity.mXWalkFragment);

                // commitAllowingStateLoss is used because this callback can arrive after the
                // activity has saved its state, when a plain commit would throw.
                trans.commitAllowingStateLoss();
            }

            loading = false;
        }
    }
}
