/*
 * Hosts a Crosswalk web view that loads the bundled index.html and exposes a ScriptInterface to
 * its JavaScript as "Android" in "Normal" mode. The inflated view and web view are static, so they
 * are built once and reused by later instances of this fragment until onDestroy runs with destroy
 * set. When callFromAlarm is set, onCreateView looks up the system named by pname and runs
 * directCall with its URI. If the page is still loading, it holds that call in pendingCall until
 * onLoadFinished. Each finished load also passes the stored user type to the page, and the slide
 * animations switch the activity's floating buttons.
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

public class XWalkEmbedFragment extends Fragment {
    private Activity mActivity;
    private final String TAG = "XWalkEmbedFragment";
    /**
     * Static, so the loaded page outlives any single fragment instance; onDestroy releases it only
     * when destroy is true.
     */
    public static XWalkView mXWalkView;
    /**
     * Cached layout; while non-null, onCreateView returns it unchanged instead of inflating again.
     */
    public static View view = null;
    public static String pname;
    // A direct call asked for while the page loads; onLoadFinished places it.
    private static String pendingCall;
    /**
     * destroy controls release in onDestroy. loading is true from the first inflate until
     * onLoadFinished. callFromAlarm and dropdownlist are one-shot requests cleared when handled.
     */
    public static boolean destroy = false, visible = false, in_call = false, notify_call = false, loading = false, dropdownlist = false, callFromAlarm = false;


    private FloatingActionMenu floatingActionMenu;
    private FloatingActionButton floatingActionButton;

    //Needs a empty constructor
    public XWalkEmbedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both buttons belong to the activity's layout, not this fragment's view; the animator
        // listener uses them.
        floatingActionMenu = getActivity().findViewById(R.id.menu);
        floatingActionButton = getActivity().findViewById(R.id.call_button);

        destroy = false;
        if (view == null) {
            loading = true;
            view = inflater.inflate(R.layout.activity_xwalk_embed, container, false);
            mXWalkView = view.findViewById(R.id.activity_xwalk);

            // mActivity was stored by onAttach, which runs before onCreateView.
            mXWalkView.addJavascriptInterface(new ScriptInterface(mActivity, this, "Normal"), "Android");
            mXWalkView.setResourceClient(new MyResourceClient(mXWalkView));
               mXWalkView.load("file:///android_asset/www/index.html", null);
        }

        // Cleared at once, so the same alarm triggers only one call.
        if (callFromAlarm) {
            callFromAlarm = false;
            LogonResponseData.SystemInfo si = DbUtils.getSsystemInfoByName(getActivity(), pname);
            String final_uri = si.mUri;
            if (final_uri.isEmpty()) {
                Toast.makeText(getActivity(), "Uri is Empty", Toast.LENGTH_SHORT).show();
            } else {
                // The URI goes inside a single-quoted JavaScript literal, so it is escaped first.
                // While the page loads, the call waits for it to finish.
                String call = "javascript:directCall('" + escapeJsString(final_uri) + "');";
                if (loading) {
                    // Only one call is held; a second request before the load finishes replaces
                    // the first.
                    pendingCall = call;
                } else {
                    mXWalkView.load(call, null);
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Orientation is reset on every destroy, while the shared web view is released only when
        // destroy is set.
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

    /**
     * Pairs a name with a URI.
     */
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
            // A requested product() call runs once, after the next load finishes.
            if (dropdownlist) {
                dropdownlist = false;
                mXWalkView.load("javascript:product();", null);
            }
            // getting usertype
            SharedPreferences sp_status = mActivity.getSharedPreferences("responsesharedpref", Activity.MODE_PRIVATE);
            // -1 when no user type has been stored.
            int val = sp_status.getInt("usertype", -1);

            String u = val + "";
            System.out.println("user in xwalk main: " + u);
            // The value is an int, so it needs no escaping inside the quotes.
            mXWalkView.load("javascript:user('" + u + "');", null);
            // Cleared before the pending call runs, so later alarm calls in onCreateView load
            // immediately.
            loading = false;
            if (pendingCall != null) {
                mXWalkView.load(pendingCall, null);
                pendingCall = null;
            }
        }
    }
}
