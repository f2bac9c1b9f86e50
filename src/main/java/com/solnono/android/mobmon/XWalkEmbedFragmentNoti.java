/*
 * Shows the bundled index.html in a Crosswalk web view with a ScriptInterface in "Notification"
 * mode. Unlike the shared-page fragment, it builds a fresh web view on every onCreateView and
 * destroys the one kept in the static field first. An alarm-triggered directCall is not tied to
 * the page load. Instead it is posted with a fixed delay: 4000 ms the first time on an instance
 * and 2000 ms afterwards. Each finished load passes the stored user type to the page, and the
 * slide animations switch the activity's floating buttons.
 */
package com.solnono.android.mobmon;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.itfc.LogonResponseData;
import com.solnono.android.mobmon.xwalk.ScriptInterface;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class XWalkEmbedFragmentNoti extends Fragment {
    private Activity mActivity;
    private final String TAG = "XWalkEmbedFragment";
    public static XWalkView mXWalkView;
    public static View view = null;
    public static String pname;
    /**
     * destroy controls release in onDestroy, and dropdownlist asks for one product() call after
     * the next load. loading is set while a page loads and cleared in onLoadFinished.
     */
    public static boolean destroy = false, visible = false, in_call = false, notify_call = false, loading = false,dropdownlist=false;
    public static boolean callFromAlarm = false;
    /**
     * Per instance and starting at 1. It becomes 2 after the first alarm call and stays there, so
     * later calls on the same instance use the shorter delay.
     */
    int count=1;


    private FloatingActionMenu floatingActionMenu;
    private FloatingActionButton floatingActionButton;


    //Needs a empty constructor
    public XWalkEmbedFragmentNoti() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        floatingActionMenu = getActivity().findViewById(R.id.menu);
        floatingActionButton = getActivity().findViewById(R.id.call_button);

        // Set on each creation because a new page load starts below every time.
        destroy = false;
        loading = true;
        // The previous page is replaced, so its view is released first.
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
        // Always inflates, so the static view and web view are replaced rather than reused.
        view = inflater.inflate(R.layout.activity_xwalk_embed, container, false);
        mXWalkView = view.findViewById(R.id.activity_xwalk);

        mXWalkView.addJavascriptInterface(new ScriptInterface(mActivity, this, "Notification"), "Android");

        mXWalkView.setResourceClient(new MyResourceClient(mXWalkView));
        mXWalkView.load("file:///android_asset/www/index.html", null);

        if (callFromAlarm) {
            callFromAlarm = false;
            LogonResponseData.SystemInfo si = DbUtils.getSsystemInfoByName(getActivity(), pname);
            // Final so the delayed runnables can capture it.
            final String final_uri = si.mUri;
            if (final_uri.isEmpty()) {
                Toast.makeText(getActivity(), "Uri is Empty", Toast.LENGTH_SHORT).show();
            } else {
                // Delay the call so the freshly loaded page can initialise; the first call waits longer
                if(count==1) {
                    System.out.println("Here it comes in: count1");
                    // The delay is counted from posting and does not wait for onLoadFinished.
                    mXWalkView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the static field when it runs, so a web view created in the
                            // meantime receives the call.
                            mXWalkView.load("javascript:directCall('" + escapeJsString(final_uri) + "');", null);
                        }
                    }, 4000);
                    count++;
                }else {
                    System.out.println("Here it comes in: count not1");
                    mXWalkView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mXWalkView.load("javascript:directCall('" + escapeJsString(final_uri) + "');", null);
                        }
                    }, 2000);

                }
            }
        }
        return view;
    }

    /**
     * Orientation is reset on every destroy; the static web view is released only when destroy is
     * set.
     */
    @Override
    public void onDestroy() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onDestroy();
        if (destroy) {
            if (mXWalkView != null) {
                mXWalkView.onDestroy();
            }
            view = null;
            mXWalkView = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    /**
     * Entering uses the slide-left animator, leaving uses the slide-right one; transit and
     * nextAnim are ignored.
     */
    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        int animatorId =
                enter ? R.animator.fragment_slide_left_enter : R.animator.fragment_slide_right_exit;

        final Animator anim =
                AnimatorInflater.loadAnimator(getActivity(), animatorId);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (enter) {
                    // We are entering this fragment
                    floatingActionMenu.setVisibility(View.GONE);
                    floatingActionButton.setVisibility(View.GONE);
                } else {
                    // We are leaving this fragment
                    floatingActionMenu.setVisibility(View.GONE);
                    floatingActionButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }
        });

        return anim;
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    class uriHelper {
        private String mmName;
        private String mmUri;

        public uriHelper(String n, String u) {
            this.mmName = n;
            this.mmUri = u;
        }
    }

    class MyResourceClient extends XWalkResourceClient {
        MyResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            // One-shot: the flag is cleared before product() is requested.
            if (dropdownlist) {
                dropdownlist = false;
                mXWalkView.load("javascript:product();", null);
            }
            // getting usertype
            int val;
            SharedPreferences sp_status = mActivity.getSharedPreferences("responsesharedpref", Activity.MODE_PRIVATE);
            // -1 when no user type has been stored; as an int it needs no escaping inside the
            // quotes.
            val = sp_status.getInt("usertype", -1);

            String u = val + "";
            mXWalkView.load("javascript:user('" + u + "');", null);
            // Marks the page as loaded.
            loading = false;
        }
    }
}
