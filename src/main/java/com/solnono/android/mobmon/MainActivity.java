/*
 * Runs the monitoring app's main screen: a four-item grid whose taps swap the alarm, message,
 * server or settings fragment into one container, a floating menu that marks every alarm or
 * message read or unread, and a call button that opens the embedded web fragment. At startup
 * checkLogonState either accepts a session refreshed within the last half hour or unregisters push
 * and starts LoginActivity. Login results come back through onActivityResult, which saves counts
 * and calls onLoginSuccess. onLoginSuccess builds the alarm and web fragments, resets the audio
 * mode, and then either sends the user to ChooseSystemActivity or refreshes the server session in
 * the background. The fragments, audio manager, media player and proximity handler sit in static
 * fields, which the static methods phoneCall, phoneNormal, openproximity and closeproximity use,
 * so those methods need onCreate to have run first.
 */
package com.solnono.android.mobmon;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gcm.GCMRegistrar;
import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.view.ActivityTitleView;

import java.util.ArrayList;

public class MainActivity extends GCMMessageUpdaterActivity implements
		AdapterView.OnItemClickListener,MessageFragment.OnSomeEventListener,
		AlarmsFragment.OnAlarmEventListener {
	private static final String TAG = "MainActivity";
	/**
	 * Hidden whenever a grid item opens a fragment; onResume shows it again unless one of the
	 * tracked fragments is visible.
	 */
	public static FloatingActionButton callbutton;
	public static FloatingActionMenu materialDesignFAM;
	private FloatingActionButton floatingActionButton1;
	private FloatingActionButton floatingActionButton2;
	private FloatingActionButton floatingActionButton3;
	public static ServerFragment mServerFragment;
	private SettingsFragment mSettingsFragment;
	private boolean init = true;
	/**
	 * onItemClick compares the tapped position with the Constant.MAIN_MENU_* values, so the order
	 * in which fillData adds items must match those constants.
	 */
	private ArrayList<Item> data = new ArrayList<Item>();
	private View gridLayout;
	private GridView gridview;
	private GridViewAdapter gridviewAdapter;
	public static XWalkEmbedFragment mXWalkFragment;
	public static AlarmsFragment mAlarmfrag;
	public static MessageFragment mMessageFragment;

	/**
	 * Set true by onLoginSuccess.
	 */
	public static boolean mIsOnCreate = false;
	/**
	 * Audio mode and speakerphone state captured in onLoginSuccess just before they are forced to
	 * normal mode with the speaker off.
	 */
	public static int oldAudioMode;
	public static boolean isSpeakerPhoneOn;

	public static AudioManager myAudioManager;

	private RelativeLayout mMainLayout;

	private final Handler mHandler = new Handler();
	/**
	 * Replaced on every onCreate; openproximity and closeproximity always act on the instance from
	 * the most recent onCreate.
	 */
	private static ProximitySensorHandler proximitySensorHandler;
	/**
	 * Latest alarm and message counts reported by the fragments' callbacks; each is also forwarded
	 * to the grid adapter.
	 */
	private int mAlarmCount;
	private int mMessageCount;
	/**
	 * phoneCall requests focus and phoneNormal abandons it with this same object, so the abandon
	 * matches the earlier request.
	 */
	private static AudioManager.OnAudioFocusChangeListener focusChangeListener;
	public static boolean forceTitleAlarm = false;
	/**
	 * Released and recreated in each onCreate; phoneCall and phoneNormal only switch its stream
	 * type.
	 */
	public static MediaPlayer mediaplayer;
	@Bind(R.id.title_bar) ActivityTitleView mTitleBar;
	public static AlarmsFragment mAlarmsFragment;
	/**
	 * When true at onResume, the screen jumps to the web fragment and the flag is reset to false.
	 */
	public static boolean fromBackground = false;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isForeground;
	/**
	 * Set by the logout dialog and by onSessionTimeout, and cleared by onLoginSuccess.
	 */
	public static boolean logout = false;
	Bundle bundle;
	private IncomingCall incomingCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.v(TAG, "MainActivity onCreate");

		myAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		proximitySensorHandler = new ProximitySensorHandler(this);
		// Frees the player left by an earlier instance of this activity before the static field is
		// overwritten.
		if (mediaplayer != null)
			mediaplayer.release();
		mediaplayer = new MediaPlayer();
		AlarmActivity.xWalkNotification = false;
		setContentView(R.layout.activity_controller);

		materialDesignFAM = (FloatingActionMenu) findViewById(R.id.menu);
		floatingActionButton1 = (FloatingActionButton) findViewById(R.id.menu_item1);
		floatingActionButton2 = (FloatingActionButton) findViewById(R.id.menu_item2);
		floatingActionButton3 = (FloatingActionButton) findViewById(R.id.menu_item3);
		callbutton = (FloatingActionButton) findViewById(R.id.call_button);
		incomingCall = new IncomingCall(this);
		// Tracks phone state changes; onDestroy unregisters this receiver.
		registerReceiver(incomingCall, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

		focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				switch (focusChange) {
				default:
					break;
				}
			}
		};

		// Must follow the findViewById calls above, because it attaches listeners to those
		// buttons.
		setOnClickListener();
		// Fills mTitleBar; initView below uses it, so binding has to happen first.
		ButterKnife.bind(this);
		overridePendingTransition(R.anim.right_in_short, R.anim.left_out_long);
		// These GCM checks throw if the device or the manifest cannot support GCM, which stops
		// startup before any login logic runs.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// A valid session calls onLoginSuccess here, before the settings and message fragments
		// below exist; onLoginSuccess only creates the alarm and web fragments.
		checkLogonState();//check the state of the Login

		if (savedInstanceState == null && init)
			init = true;

		initView();
		fillData();
		setDataAdapter();

		// The settings and message fragments are recreated on each onCreate and attached once by
		// the init*Frag helpers.
		mSettingsFragment = new SettingsFragment();
		initsettingsFrag();

		mMessageFragment = new MessageFragment();
		initMessageFrag();
	}

	/**
	 * Connects grid taps to onItemClick, the title bar's settings button to SettingsFragment and
	 * its chat button to the logout dialog.
	 */
	private void initView() {
		gridLayout = findViewById(R.id.gridlayout);
		gridview = (GridView) findViewById(R.id.gridView);
		gridview.setOnItemClickListener(this);
		mTitleBar.setSettingsClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.replace(R.id.roster_container, mSettingsFragment);
				ft.addToBackStack(null);
				// The floating menu's actions only target the alarm or message list, so it is
				// hidden on the settings screen.
				materialDesignFAM.setVisibility(View.GONE);
				// Allowing state loss lets this commit go through after the activity state is
				// saved instead of throwing; the change can then be lost on restore.
				ft.commitAllowingStateLoss();
			}
		});

		mTitleBar.setChatClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

	}

	/**
	 * Grid positions 0 to 3 in this order; Alarms and Messages share one icon, and Servers and
	 * Settings share another.
	 */
	private void fillData() {
		data.add(new Item("Alarms", getResources().getDrawable(R.drawable.time_end)));
		data.add(new Item("Messages", getResources().getDrawable(
				R.drawable.time_end)));
		data.add(new Item("Servers", getResources().getDrawable(
				R.drawable.ic_moderator)));
		data.add(new Item("Settings", getResources().getDrawable(
				R.drawable.ic_moderator)));
	}

	private void setDataAdapter() {
		gridviewAdapter = new GridViewAdapter(getApplicationContext(),
				R.layout.gridviewitem, data);
		gridview.setAdapter(gridviewAdapter);
	}

	/**
	 * Each case puts the chosen fragment in the container and pushes the change onto the back
	 * stack, so Back returns to the previous view. Taps on a fragment that is already visible or
	 * being removed do nothing, which keeps repeated taps from stacking duplicate entries.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		switch (position) {

		case Constant.MAIN_MENU_ALARMS:
			// Relies on onLoginSuccess having created mAlarmfrag; the logout dialog sets it to
			// null until the next login.
			if (!mAlarmfrag.isRemoving() && !mAlarmfrag.isVisible()) {
				// Alarm and message screens show the floating menu; server and settings screens
				// hide it.
				materialDesignFAM.setVisibility(View.VISIBLE);
				callbutton.setVisibility(View.GONE);
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.replace(R.id.roster_container, mAlarmfrag);
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
			}
			break;

		case Constant.MAIN_MENU_MESSAGES:
			if (!mMessageFragment.isRemoving() && !mMessageFragment.isVisible()) {
				materialDesignFAM.setVisibility(View.VISIBLE);
				callbutton.setVisibility(View.GONE);
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.replace(R.id.roster_container, mMessageFragment);
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
			}
			break;

		case Constant.MAIN_MENU_SERVERS:
			// The server fragment is created on the first tap and then reused, since the static
			// field keeps it.
			if (mServerFragment == null)
				mServerFragment = new ServerFragment();

			if (!mServerFragment.isRemoving() && !mServerFragment.isVisible()) {
				materialDesignFAM.setVisibility(View.GONE);
				callbutton.setVisibility(View.GONE);
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.replace(R.id.roster_container, mServerFragment);
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
			}
			break;

		case Constant.MAIN_MENU_SETTINGS:
			if (!mSettingsFragment.isRemoving()
					&& !mSettingsFragment.isVisible()) {
				materialDesignFAM.setVisibility(View.GONE);
				callbutton.setVisibility(View.GONE);
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.replace(R.id.roster_container, mSettingsFragment);
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
			}
			break;

		default:
			break;
		}

	}

	private void setOnClickListener() {

		// Creates the web fragment if needed, but switches to it only while
		// XWalkEmbedFragment.loading is false and the fragment is not being removed; otherwise it
		// shows a wait message.
		callbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				materialDesignFAM.setVisibility(View.GONE);
				if (mXWalkFragment == null) {
					mXWalkFragment = new XWalkEmbedFragment();
				}
				if (mXWalkFragment != null && !XWalkEmbedFragment.loading && !mXWalkFragment.isRemoving()) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.roster_container, mXWalkFragment);
					ft.addToBackStack(null);
					ft.commitAllowingStateLoss();
					callbutton.setVisibility(View.GONE);
					Toast.makeText(MainActivity.this,
							"SIP registration successful", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(MainActivity.this,
							"Please wait for registration to be completed",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Each menu button acts on the message list when that fragment is visible and on the alarm
		// list otherwise; close(true) collapses the menu with animation.
		floatingActionButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mMessageFragment.isVisible()) {
					mMessageFragment.showallSpinner();
				} else {
					mAlarmfrag.showallSpinner();
				}
				materialDesignFAM.close(true);
			}
		});
		// Marks every item in the chosen list unread in the database, then refreshes that fragment
		// so the list shows the change.
		floatingActionButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMessageFragment.isVisible()) {
					DbUtils.markAllItemsUnread(getApplicationContext());
					mMessageFragment.refresh();
				} else {
					DbUtils.markAllAlarmsUnread(getApplicationContext());
					mAlarmfrag.refresh();
				}
				materialDesignFAM.close(true);
			}
		});
		// Same choice as the unread button, but marks every item read.
		floatingActionButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMessageFragment.isVisible()) {
					DbUtils.markAllItemsRead(getApplicationContext());
					mMessageFragment.refresh();
				} else {
					DbUtils.markAllAlarmsRead(getApplicationContext());
					mAlarmfrag.refresh();
				}
				materialDesignFAM.close(true);
			}
		});
	}



	/**
	 * Asks for confirmation first; only Yes logs out, and No just closes the dialog.
	 */
	private void logout() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("LOGOUT");
		// Not cancelable, so Back cannot dismiss the dialog; the user must press Yes or No.
		builder.setMessage("Are you sure you want to Logout?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

                                // Clearing the alarm fragment makes the next onLoginSuccess build
                                // a new one.
                                mAlarmfrag = null;
                                MainActivity.logout = true;


								String devregid = GCMRegistrar.getRegistrationId(MainActivity.this);
								// GCMRegistrar returns an empty string when the device is not
								// registered, so unregistration and the server logout happen only
								// for a real id.
								if (!devregid.equals("")) {
									GCMRegistrar
											.unregister(getApplicationContext());
									RegState.instance().logoutToServer(
											getApplicationContext(), devregid);
								}
                                Intent intent = new Intent(
                                        getApplicationContext(),
                                        LoginActivity.class);
                                // The result comes back to onActivityResult under
                                // REQUEST_CODE_LOGIN.
                                startActivityForResult(intent, Constant.REQUEST_CODE_LOGIN);

                                // Destroys the web view and clears every static reference to it,
                                // so initXwalk builds a new web fragment after the next login.
                                if (mXWalkFragment != null) {
                                    if (XWalkEmbedFragment.mXWalkView != null) {
                                        XWalkEmbedFragment.mXWalkView.onDestroy();
                                    }
                                    XWalkEmbedFragment.view = null;
                                    XWalkEmbedFragment.mXWalkView = null;
                                    mXWalkFragment = null;
                                }
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onBackPressed() {
        // Pops one fragment per press; with an empty stack the task moves to the background
        // instead of finishing, so this activity and its static state stay alive.
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            this.getFragmentManager().popBackStack();
        } else
            this.moveTaskToBack(true);
	}

	/**
	 * A session counts as valid when an id is stored and was refreshed at most
	 * AlarmManager.INTERVAL_HALF_HOUR (1,800,000 ms) ago. For example, a refresh 20 minutes ago
	 * leads to onLoginSuccess, while 31 minutes ago or no stored id leads to the login screen.
	 */
	protected void checkLogonState() {
		GlobalData gd = GlobalData.instance(getApplicationContext());
		final String sessionId = gd.loadSessionId(getApplicationContext());
		final long sessionRefreshedTime = gd
				.loadSessionRefreshTime(getApplicationContext());

		/*
		 * Session id is stored to persist the session and to avoid repeated
		 * login.
		 */
		if (sessionId != null
				&& (sessionId == null || System.currentTimeMillis()
						- sessionRefreshedTime <= AlarmManager.INTERVAL_HALF_HOUR)) {
			onLoginSuccess();
		} else {
			/*
			 * No valid session. Asks the user to login again.
			 */
			init = false;
			// Without a valid session the push registration is dropped before the login screen
			// opens, matching the logout dialog's steps.
			String devregid = GCMRegistrar.getRegistrationId(this);
			if (!devregid.equals("")) {
				GCMRegistrar.unregister(getApplicationContext());
				RegState.instance().logoutToServer(getApplicationContext(),
						devregid);
			}
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			startActivityForResult(intent, Constant.REQUEST_CODE_LOGIN);
			if (mXWalkFragment != null) {
				if (XWalkEmbedFragment.mXWalkView != null) {
					XWalkEmbedFragment.mXWalkView.onDestroy();
				}
				XWalkEmbedFragment.view = null;
				XWalkEmbedFragment.mXWalkView = null;
				mXWalkFragment = null;
			}
		}
	}

	/**
	 * RESULT_OK, RESULT_CHANGE_USER and 1 from the login continue; any other code, including
	 * RESULT_CANCELED, finishes the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result, including one that finishes the activity, sets init back to true.
		init = true;
		if (requestCode == Constant.REQUEST_CODE_LOGIN) {
			if (resultCode == Activity.RESULT_OK
					|| resultCode == Constant.RESULT_CHANGE_USER
					|| resultCode == 1) {
				// Saves the database's system, notification and expiry counts through
				// SettingsFragment before onLoginSuccess reads the stored counts.
				if (resultCode == Activity.RESULT_OK) {
					SettingsFragment.saveCountOfSystemUnderMonitor(
							getApplicationContext(),
							DbUtils.getSystemCount(getApplicationContext()));
					SettingsFragment
							.saveCountOfNotification(getApplicationContext(),
									DbUtils.getNotificationCount(getApplicationContext()));
					SettingsFragment.saveCountOfExpiry(getApplicationContext(),
							DbUtils.getExpiryCount(getApplicationContext()));

					onLoginSuccess();
					if (mAlarmfrag != null) {
						mAlarmfrag.refresh();
						mAlarmfrag.refreshSeverityList();
					}
				} else if (resultCode == Constant.RESULT_CHANGE_USER) {
					SettingsFragment.saveCountOfSystemUnderMonitor(
							getApplicationContext(),
							DbUtils.getSystemCount(getApplicationContext()));
					SettingsFragment
							.saveCountOfNotification(getApplicationContext(),
									DbUtils.getNotificationCount(getApplicationContext()));
					SettingsFragment.saveCountOfExpiry(getApplicationContext(),
							DbUtils.getExpiryCount(getApplicationContext()));

					onLoginSuccess();
					if (mAlarmfrag != null) {
						mAlarmfrag.refresh();
						mAlarmfrag.refreshSeverityList();
					}
					// Only the RESULT_CHANGE_USER branch also refreshes the message list.
					if (mMessageFragment != null) {
						mMessageFragment.refresh();
					}
				} else if (resultCode == 1) {
					// Stores -1 for each count, the value onLoginSuccess treats as not set, and
					// saves the current backend URL.
					SettingsFragment.saveCountOfSystemUnderMonitor(
							getApplicationContext(), -1);
					SettingsFragment.saveCountOfNotification(
							getApplicationContext(), -1);
					SettingsFragment.saveCountOfExpiry(getApplicationContext(),
							-1);
					SettingsFragment.saveBackendUrl(getApplicationContext(),
							GlobalData.BackendUrl(getApplicationContext()));

					onLoginSuccess();
					if (mAlarmfrag != null) {
						mAlarmfrag.refresh();
						mAlarmfrag.refreshSeverityList();
					}
				}

			} else {
				// Here the login screen closed without a result this activity accepts.
				finish();
			}
		} else if (requestCode == Constant.REQUEST_CODE_CHOOSE_PRODUCT) {
			if (resultCode == Activity.RESULT_OK) {
				onLoginSuccess();
			} else {
				String devregid = GCMRegistrar.getRegistrationId(this);
				if (!devregid.equals("")) {
					GCMRegistrar.unregister(getApplicationContext());
					RegState.instance().unregisterToServer(
							getApplicationContext(), devregid);
				}
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivityForResult(intent, Constant.REQUEST_CODE_LOGIN);
			}
		} else {
			// Other request codes go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * This method is executed should login be successful.
	 */
	protected void onLoginSuccess() {
		// Marks the session as logged in; logout stays false until the next logout or timeout.
		mIsOnCreate = true;
		logout = false;
        // The alarm fragment is built only when absent, so repeated calls (after
        // ChooseSystemActivity, for example) reuse it.
        if (mAlarmfrag == null) {
            mAlarmfrag = new AlarmsFragment();
            initAlarmFrag();
        }

        initXwalk();
		// Saves the current mode and speakerphone state, then forces normal mode with the
		// microphone unmuted and the speaker off.
		oldAudioMode = myAudioManager.getMode();

		Log.w(TAG, "Startup AudioModing=" + oldAudioMode);
		isSpeakerPhoneOn = myAudioManager.isSpeakerphoneOn();
		myAudioManager.setMicrophoneMute(false);
		Log.w(TAG, "Startup AudioSpeaker=" + isSpeakerPhoneOn);
		myAudioManager.setMode(AudioManager.MODE_NORMAL);
		myAudioManager.setSpeakerphoneOn(false);
		Log.w(TAG, "Login AudioModing=" + myAudioManager.getMode());
		Log.w(TAG, "Login AudioSpeaker=" + myAudioManager.isSpeakerphoneOn());

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// The notification and expiry counts are filled from the database only when the stored
		// value is missing, that is, when the default -1 comes back.
		int countOfSevUnderMonitor = pref.getInt(
				SettingsFragment.PREF_KEY_NOTIFICATION, -1);
		if (countOfSevUnderMonitor == -1) {
			SettingsFragment
					.saveCountOfNotification(getApplicationContext(),
							DbUtils.getNotificationCount(getApplicationContext()));
		}

		int countOfExpiry = pref.getInt(
				SettingsFragment.PREF_KEY_EXPIRY, -1);
		if (countOfExpiry == -1) {
			int db = DbUtils.getExpiryCount(getApplicationContext());
			SettingsFragment.saveCountOfExpiry(getApplicationContext(), db);
		}

		int countOfSysUnderMonitor = pref.getInt(
				SettingsFragment.PREF_KEY_SYS_UNDER_MONITOR, -1);
		// Without a stored system count the user must choose systems first. Its result calls this
		// method again on success.
		if (countOfSysUnderMonitor == -1) {
			Intent intent = new Intent(getApplicationContext(),
					ChooseSystemActivity.class);
			startActivityForResult(intent, Constant.REQUEST_CODE_CHOOSE_PRODUCT);
		} else {
			// RegState is initialised before its state is read; only STATE_SERVER_REG triggers a
			// session refresh.
			RegState.instance().init(getApplicationContext());
			if (RegState.instance().getState() == RegState.STATE_SERVER_REG) {
				/* Session refresh. */
				new AsyncTask<Void, Void, Void>() {
					// Runs ServerUtilities.sessionRefresh on an AsyncTask worker thread instead of
					// the main thread; the three nulls given to execute are never read.
					protected Void doInBackground(Void... params) {
						Log.d(TAG, "Session refresh");
						ServerUtilities
								.sessionRefresh(getApplicationContext());
						return null;
					}

				}.execute(null, null, null);

			}
		}
	}

	/**
	 * Prepares call audio: it takes audio focus on the music stream, moves the player to the
	 * voice-call stream, and sets in-call mode with the speaker off. A stream type only takes
	 * effect if it is set before the player is prepared.
	 */
	@SuppressWarnings("deprecation")
	public static void phoneCall() {
		myAudioManager.requestAudioFocus(focusChangeListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		Log.w(TAG, "Current AudioSpeaker=" + myAudioManager.isSpeakerphoneOn());
		Log.w(TAG, "Current AudioModing=" + myAudioManager.getMode());
		mediaplayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		myAudioManager.setMode(AudioManager.MODE_IN_CALL);
		myAudioManager.setSpeakerphoneOn(false);
		Log.w(TAG, "Call AudioSpeaker=" + myAudioManager.isSpeakerphoneOn());
		Log.w(TAG, "Call AudioModing=" + myAudioManager.getMode());
	}

	/**
	 * Returns to normal mode on the music stream with the speaker on, then abandons the focus
	 * taken by phoneCall.
	 */
	public static void phoneNormal() {
		Log.w(TAG, "Old AudioModing=" + myAudioManager.getMode());
		Log.w(TAG, "Old AudioSpeaker=" + myAudioManager.isSpeakerphoneOn());

		mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		myAudioManager.setMode(AudioManager.MODE_NORMAL);
		myAudioManager.setSpeakerphoneOn(true);

		Log.w(TAG, "Normal AudioSpeaker=" + myAudioManager.isSpeakerphoneOn());
		Log.w(TAG, "Normal AudioModing=" + myAudioManager.getMode());
		myAudioManager.abandonAudioFocus(focusChangeListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Closes a running AlarmActivity through its static reference.
		if (AlarmActivity.active) {
			AlarmActivity.logAct.finish();
		}
		AlarmActivity.xWalkNotification = false;

		// Marks both lists visible while this activity is in the foreground; onPause clears both
		// flags.
		GlobalData.setAlarmListVisible(getApplicationContext(), true);
		GlobalData.setMessageListVisible(getApplicationContext(), true);
		// Both lists are refreshed only when both fragments exist, which is after a successful
		// login.
		if (mMessageFragment != null && mAlarmfrag != null) {
			System.out.println("----resume alarm ");
			mMessageFragment.onResume();
			mMessageFragment.refresh();
			mAlarmfrag.refresh();
			mAlarmfrag.refreshSeverityList();
			mAlarmfrag.onResume();
		}

		Log.d(TAG, "onResume");
		MainActivity.isForeground = true;
		// The call button starts out visible and stays visible only if none of the five checks
		// below finds its fragment showing.
		callbutton.setVisibility(View.VISIBLE);
		if (mSettingsFragment != null && mSettingsFragment.isVisible()) {
			callbutton.setVisibility(View.GONE);
		}
		if (mServerFragment != null && mServerFragment.isVisible()) {
			callbutton.setVisibility(View.GONE);
		}
		if (mXWalkFragment != null && mXWalkFragment.isVisible()) {
			callbutton.setVisibility(View.GONE);
		}
		if (mAlarmfrag != null && mAlarmfrag.isVisible()) {
			callbutton.setVisibility(View.GONE);
		}
		if (mMessageFragment != null && mMessageFragment.isVisible()) {
			callbutton.setVisibility(View.GONE);
		}
		GlobalData gd = GlobalData.instance(getApplicationContext());
		long lastPTTime = gd.loadLastPeriodicTaskTime(getApplicationContext());
		// Restarts the periodic task when it last ran more than half an hour ago: 40 minutes ago
		// starts it, 10 minutes ago leaves it alone.
		if (System.currentTimeMillis() - lastPTTime > AlarmManager.INTERVAL_HALF_HOUR) {
			ServerUtilities.startPeriodicaTask(getApplicationContext());
		}
		// Requires mXWalkFragment to exist, which initXwalk ensures after login. Unless the web
		// fragment is already visible, one back-stack entry is popped and the web fragment is
		// shown on top.
		if (fromBackground == true) {
			callbutton.setVisibility(View.GONE);
			materialDesignFAM.setVisibility(View.GONE);
			fromBackground = false;
			FragmentManager fragmentManager = getFragmentManager();
			if ((fragmentManager.getBackStackEntryCount() > 0)
					&& (!mXWalkFragment.isVisible()))
				fragmentManager.popBackStack();
			if (!mXWalkFragment.isVisible()) {
				FragmentTransaction trans = fragmentManager
						.beginTransaction();
				trans.replace(R.id.roster_container, mXWalkFragment);
				trans.addToBackStack(null);
				trans.commitAllowingStateLoss();
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Reverses what onResume set for the foreground flag and the visibility of both lists.
		MainActivity.isForeground = false;
		GlobalData.setAlarmListVisible(getApplicationContext(), false);
		GlobalData.setMessageListVisible(getApplicationContext(), false);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(incomingCall);
		super.onDestroy();
	}

	/**
	 * Both proximity methods need onCreate to have created the handler.
	 */
	public static void openproximity() {
		proximitySensorHandler.registerProximitySensor();
	}

	public static void closeproximity() {
		proximitySensorHandler.unlockAndUnRegisterProximitySensor();
	}

	@Override
	protected void onGCMAlarm(int almCount) {
		// The count argument is not used; the alarm fragment reloads its own list, if one exists.
		loadAlarm();
	}

	@Override
	protected void onGCMMessage(int msgCount) {
		loadMessage();
	}

	/**
	 * Sends the user to login and tears down the web view like the logout dialog, but keeps the
	 * push registration and the alarm fragment.
	 */
	@Override
	protected void onSessionTimeout() {
		logout = true;
		Log.e(TAG, "session timeout in main activity");
		Toast.makeText(this, "Session Timeout. Please Login!",
				Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(
                getApplicationContext(),
                LoginActivity.class);
        startActivityForResult(intent, Constant.REQUEST_CODE_LOGIN);
        if (mXWalkFragment != null) {
            if (XWalkEmbedFragment.mXWalkView != null) {
                XWalkEmbedFragment.mXWalkView.onDestroy();
            }
            XWalkEmbedFragment.view = null;
            XWalkEmbedFragment.mXWalkView = null;
            mXWalkFragment = null;
        }
	}

	private void loadAlarm() {
		if (mAlarmfrag != null) {
			mAlarmfrag.refresh();
		}
	}

	private void loadMessage() {
		if (mMessageFragment != null) {
			mMessageFragment.refresh();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Locks the screen to portrait again after every configuration change.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static class CancelNotification extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			System.out.println("Received Cancelled Event");

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nMgr = (NotificationManager) context
					.getSystemService(ns);
			// Removes only the notification posted with id 0 and no tag.
			nMgr.cancel(0);
        }
	}

	/**
	 * MessageFragment reports the message count here, and the grid adapter receives it.
	 */
	@Override
	public void someEvent(int data) {
		mMessageCount = data;
		gridviewAdapter.someEvent(data);
	}

	/**
	 * AlarmsFragment reports the alarm count here, and the grid adapter receives it.
	 */
	@Override
	public void alarmcount(int count) {
		mAlarmCount=count;
		gridviewAdapter.alarmevent(count);
	}

    /**
     * Creates the web fragment once. Replacing, committing and then popping the back stack
     * attaches the fragment, which makes it initialise, and then undoes the change so the earlier
     * content shows again. The commit and the pop both run later on the main thread, in that
     * order.
     */
    private void initXwalk() {

        if (mXWalkFragment == null) {
            mXWalkFragment = new XWalkEmbedFragment();
            // Set before the fragment is attached.
            XWalkEmbedFragment.dropdownlist = true;
            FragmentTransaction ft = getFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.roster_container, mXWalkFragment);

            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
            callbutton.setVisibility(View.VISIBLE);
            getFragmentManager().popBackStack();
        }

    }

    /**
     * Attaches the alarm fragment and pops it again in the same way as initXwalk.
     */
    private void initAlarmFrag() {
        FragmentTransaction ft = getFragmentManager()
                .beginTransaction();
        ft.replace(R.id.roster_container, mAlarmfrag);

        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        getFragmentManager().popBackStack();
    }

    /**
     * Attaches the message fragment in the same way; onCreate calls this each time it runs.
     */
    private void initMessageFrag() {
        FragmentTransaction ft = getFragmentManager()
                .beginTransaction();
        ft.replace(R.id.roster_container, mMessageFragment);

        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        getFragmentManager().popBackStack();
    }

    /**
     * Attaches the settings fragment in the same way, once per onCreate.
     */
    private void initsettingsFrag() {
        FragmentTransaction ft = getFragmentManager()
                .beginTransaction();
        ft.replace(R.id.roster_container, mSettingsFragment);

        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        getFragmentManager().popBackStack();
    }

}
