/*
 * Shows the settings screen and offers static helpers that read and write the same default
 * SharedPreferences keys for the rest of the app. onCreate loads the XML preferences, registers
 * the fragment as a change listener, and fills every summary. Calls with init=true also attach the
 * Intent that opens each editing activity. Later writes, including those from the static save
 * helpers, arrive through onSharedPreferenceChanged and refresh only the summary (init=false). The
 * fragment also hides and shows the host activity's floating action button and menu when the
 * screen is closed and during its enter and exit animations.
 */
package com.solnono.android.mobmon;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.solnono.android.mobmon.view.RobottoTextView;

public class SettingsFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String PREF_KEY_VERSION = "version";
	public static final String PREF_KEY_LOGIN_ID = "login_id";
	public static final String PREF_KEY_SYS_UNDER_MONITOR = "sys_under_monitor";
	public static final String PREF_KEY_NOTIFICATION = "notification";
	public static final String PREF_KEY_EXPIRY = "expiry";
	public static final String PREF_KEY_BACKEND_URL = "backend_url";

	public static final String PREF_KEY_THEME = "theme";
	public static final String PREF_KEY_SUPPORT = "support";

	/**
	 * Static mirror of the support setting, written only by setPrefSummaryOfSupport when init is
	 * false. That includes the first call made from onCreate.
	 */
	public static boolean supportEnabled = false;
	/**
	 * Set in onAttach, which runs before onCreate, so it is already available as the Context for
	 * the preference intents and the version lookup.
	 */
	private Activity activity;

    private View mView;

    private FloatingActionButton fab;
    private FloatingActionMenu fabMenu;

    private RobottoTextView mCloseSettings;


	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        // The floating button and menu belong to the host activity's layout, so that layout must
        // contain these ids or the later visibility calls fail.
        fabMenu=(FloatingActionMenu) getActivity().findViewById(R.id.menu);
        fab=(FloatingActionButton)getActivity().findViewById(R.id.call_button);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preference);
		SharedPreferences sharedPreference = getPreferenceManager().getSharedPreferences();
		// Registered here and unregistered in onDestroy. Without the unregister, the listener
		// would outlive the fragment.
		sharedPreference.registerOnSharedPreferenceChangeListener(this);

		setPrefSummaryOfVersion();
		setPrefSummaryOfSystemsUnderMonitor(sharedPreference,true);
		setPrefSummaryOfBackendUrl(sharedPreference, true);
		setPrefSummaryOfNotification(sharedPreference,true);
		setPrefSummaryOfTheme (sharedPreference,true);
        setPrefSummaryOfExpiry(sharedPreference,true);
		// Passes init=false on purpose, so supportEnabled is synced from the stored value when the
		// screen opens as well.
		setPrefSummaryOfSupport(sharedPreference,false);
		setPrefSummaryOfLogin(sharedPreference,true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.layout_main, container, false);
        mCloseSettings = (RobottoTextView) mView.findViewById(R.id.close_help);
        mCloseSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing pops this fragment off the back stack and restores the single floating
                // button with the menu hidden.
                getActivity().getFragmentManager().popBackStack();
                fabMenu.setVisibility(View.GONE);// Hide Fab Menu
                fab.setVisibility(View.VISIBLE);// Show Fab

            }
        });
        return mView;
    }

    @Override
    public void onDestroy()
    {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    @Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		this.activity = activity;
	}

    /** {@inheritDoc} */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key) 
	{
		// Only these keys refresh a summary; any other key is ignored.
		if (key.equals(PREF_KEY_SYS_UNDER_MONITOR) )
		{
			setPrefSummaryOfSystemsUnderMonitor(sharedPreference,false);
		}
		else if ( key.equals(PREF_KEY_BACKEND_URL))
		{
			setPrefSummaryOfBackendUrl(sharedPreference, false);
		}
		else if ( key.equals(PREF_KEY_NOTIFICATION))
		{
			setPrefSummaryOfNotification(sharedPreference, false);
		}
        else if ( key.equals(PREF_KEY_EXPIRY))
        {
            setPrefSummaryOfExpiry(sharedPreference, false);
        }
		else if ( key.equals(PREF_KEY_THEME))
		{
			setPrefSummaryOfTheme(sharedPreference, false);
		}
		else if ( key.equals(PREF_KEY_SUPPORT))
		{
			setPrefSummaryOfSupport(sharedPreference, false);
		}
		else if ( key.equals(PREF_KEY_LOGIN_ID))
		{
			setPrefSummaryOfLogin(sharedPreference, false);
		}
	}
	
	private void setPrefSummaryOfBackendUrl(SharedPreferences sharedPreference, boolean init)
	{
		Preference backendUrlPref = findPreference(PREF_KEY_BACKEND_URL);
		// Shows "" when no URL is stored. The editing intent is attached only on the initial call.
		String url = sharedPreference.getString(PREF_KEY_BACKEND_URL, "");
		backendUrlPref.setSummary(url);
		if(init)
		{
			Intent intent = new Intent(activity, SetBackendUrlActivity.class);
			backendUrlPref.setIntent(intent);
		}
	}
	
    public static void saveBackendUrl(Context context,String url)
    {
		boolean secure = url.startsWith("https://");
		while(url.startsWith("https://"))
		{
			url = url.replace("https://", "");
		}
		while(url.startsWith("http://"))
		{
			url = url.replace("http://", "");
		}
		if(!secure)
		{
			url = "http://"+url;
		}
		else
		{
			url = "https://"+url;
		}

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_KEY_BACKEND_URL, url);
        editor.commit();
    }

    public static String getBackendUrl(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Trimmed on read and "" when unset, so callers never get null.
        return pref.getString(PREF_KEY_BACKEND_URL, "").trim();
    }
    
    
	public void setPrefSummaryOfNotification(SharedPreferences sharedPreference, boolean init)
	{
		Preference notPref = findPreference(PREF_KEY_NOTIFICATION);
		int count = sharedPreference.getInt(PREF_KEY_NOTIFICATION,0);
		notPref.setSummary( ""+count );
		if(init)
		{
			Intent intent = new Intent(activity, ChooseNotificationActivity.class);
			notPref.setIntent(intent);
		}
	}

    public void setPrefSummaryOfExpiry(SharedPreferences sharedPreference, boolean init)
    {
        Preference expiryPref = findPreference(PREF_KEY_EXPIRY);
        // The default of 16 must match getExpiry so that the summary and the stored value agree
        // when nothing has been saved.
        int count = sharedPreference.getInt(PREF_KEY_EXPIRY,16);
        expiryPref.setSummary( ""+count );
        if(init)
        {
            Intent intent = new Intent(activity, ExpiredActivity.class);
            expiryPref.setIntent(intent);
        }
    }

	public static void saveCountOfExpiry(Context context,int count)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREF_KEY_EXPIRY, count);
		editor.commit();

		// Besides the preference, the count is also handed to ExpiredActivity.saveExpiry.
		ExpiredActivity.saveExpiry(context, count);
	}

	public static void saveCountOfNotification(Context context,int count)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREF_KEY_NOTIFICATION, count);
		editor.commit();
	}

	public void setPrefSummaryOfTheme(SharedPreferences sharedPreference, boolean init)
	{
	}

	public static boolean getTheme (Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when the theme has never been set.
		return pref.getBoolean(PREF_KEY_THEME, true);
	}

    public static int getExpiry (Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(PREF_KEY_EXPIRY, 16);
    }

	public void setPrefSummaryOfSupport(SharedPreferences sharedPreference, boolean init)
	{
		Preference supportPref = findPreference(PREF_KEY_SUPPORT);
		boolean enabled = sharedPreference.getBoolean(PREF_KEY_SUPPORT,false);
		// The summary text follows the stored flag. supportEnabled is updated only on non-initial
		// calls.
		if (enabled)
		{
			supportPref.setSummary( getResources().getString(R.string.pref_support_summary_enabled) );
			if (!init)
				supportEnabled = true;
		}
		else
		{
			supportPref.setSummary( getResources().getString(R.string.pref_support_summary_disabled) );
			if (!init)
				supportEnabled = false;
		}
	}

	/**
	 * Reads the stored value directly, independent of the static supportEnabled.
	 */
	public static boolean isSupport (Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(PREF_KEY_SUPPORT, false);
	}
    
	private void setPrefSummaryOfVersion()
	{
		Preference versionPref = findPreference(PREF_KEY_VERSION);
		
		GlobalData gd = GlobalData.instance(activity.getApplicationContext());
		versionPref.setSummary( gd.getVersionInfo());
	}
	private void setPrefSummaryOfLogin(SharedPreferences sharedPreference,boolean init)
	{
		Preference loginPref = findPreference(PREF_KEY_LOGIN_ID);
		// "Not logged in" is only the summary placeholder; getUserLogin returns null when no login
		// is stored.
		String login = sharedPreference.getString(PREF_KEY_LOGIN_ID,"Not logged in");
		loginPref.setSummary( login);
	}
	
	private void setPrefSummaryOfSystemsUnderMonitor(SharedPreferences sharedPreference, boolean init)
	{
		Preference sysUnderMonitorPref = findPreference(PREF_KEY_SYS_UNDER_MONITOR);
		// The count defaults to 0. Saving a new count through saveCountOfSystemUnderMonitor
		// updates this summary via the listener.
		int count = sharedPreference.getInt(PREF_KEY_SYS_UNDER_MONITOR,0);
		sysUnderMonitorPref.setSummary( ""+count );
		if(init)
		{
			Intent intent = new Intent(activity, ChooseSystemActivity.class);
			sysUnderMonitorPref.setIntent(intent);
		}
	}
	
	public static void saveCountOfSystemUnderMonitor(Context context,int count)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREF_KEY_SYS_UNDER_MONITOR, count);
		editor.commit();
	}

	public static void saveUserLogin(Context context,String login_id)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_KEY_LOGIN_ID,login_id);
		editor.commit();
	}

	public static String getUserLogin(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(PREF_KEY_LOGIN_ID,null);
	}

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // Entering uses the left slide and hides both floating controls. Exiting uses the right
        // slide and brings the single button back. Visibility changes at animation start, so the
        // controls do not overlap the sliding screen.
        int resAnim = enter ? R.animator.fragment_slide_left_enter : R.animator.fragment_slide_right_exit;
        Animator anim = AnimatorInflater.loadAnimator(getActivity(), resAnim);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (enter){
                    fabMenu.setVisibility(View.GONE);// Hide Fab Menu
                    fab.setVisibility(View.GONE);// Hide Fab
                }
               else {
                    fabMenu.setVisibility(View.GONE);// Hide Fab Menu
                    fab.setVisibility(View.VISIBLE);// Show Fab
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        return anim;
    }
}
