/*
 * Shows the alarm list screen. It hosts AlarmsFragmentNoti in the alarm container and puts three
 * menu actions over it: delete all alarms, mark all unread and mark all read. Each action first
 * changes the database through DbUtils and then updates the fragment's statically held list,
 * spinner and adapters, so the fragment must already be created before a button is used. Several
 * statics (alarm, titleView, mXWalkFragment, active, alarmId) share state with other classes. The
 * up arrow, the back button and the back key all bring MainActivity forward.
 */
package com.solnono.android.mobmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.view.FragmentTitleView;

public class AlarmActivity extends Activity implements AlarmsFragmentNoti.OnAlarmEventListenerNoti {
	private final static String TAG = LoginActivity.class.getSimpleName();
	private int mAlarmCount;
	public static AlarmsFragmentNoti alarm;
	public static FragmentTitleView titleView;
	private FloatingActionMenu floatingActionMenu;
	private FloatingActionButton floatingActionButton,floatingActionButton1,floatingActionButton2,floatingActionButton3;
	Bundle bundle;
	static int alarmId = 1;
	/**
	 * True only between onStart and onStop, so other code can read it to tell whether this screen
	 * is visible.
	 */
	static boolean active = false;
	/**
	 * Holds the instance created most recently, set at the start of every onCreate.
	 */
	static AlarmActivity logAct;
	public static Boolean xWalkNotification = true;
	public static XWalkEmbedFragmentNoti mXWalkFragment;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarms);
		
		logAct = this;
		xWalkNotification = true;
		
		floatingActionMenu = (FloatingActionMenu) findViewById(R.id.menu);
		floatingActionButton1 = (FloatingActionButton) findViewById(R.id.menu_item1);
		floatingActionButton2 = (FloatingActionButton) findViewById(R.id.menu_item2);
		floatingActionButton3 = (FloatingActionButton) findViewById(R.id.menu_item3);
		floatingActionButton = (FloatingActionButton) findViewById(R.id.call_button);
		// The single call button stays hidden on this screen; only the menu with its three items
		// is shown.
		floatingActionButton.setVisibility(View.GONE);
		floatingActionMenu.setVisibility(View.VISIBLE);
		
		titleView = (FragmentTitleView) findViewById(R.id.title_bar);
		titleView.setTitle("Alarms");
		titleView.setUpNavigListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent( AlarmActivity.this, MainActivity.class);
				// CLEAR_TOP together with SINGLE_TOP finishes every activity above an existing
				// MainActivity and hands the intent to that instance, rather than stacking a new
				// copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
		// The xwalk fragment is set up before the alarm fragment is added, and both use the same
		// alarm container.
		initXwalk();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Kept in a static field so that code outside this activity can reach the fragment that is
		// shown.
		alarm = new AlarmsFragmentNoti();
	
		fragmentTransaction.add(R.id.alarm_container, alarm, "Alarm");
		fragmentTransaction.commit();
		
		floatingActionButton1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				/* DELETE all Alarms */
				AlertDialog.Builder dlg = new AlertDialog.Builder(AlarmActivity.this).setTitle("Delete All Alarms")
						.setMessage("Are you sure you want to delete all?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Before the alarms are wiped, the static per-severity counters on
								// GCMIntentService go back to 1 and the matching time fields go
								// back to 0.
								GCMIntentService.critical = 1;
								GCMIntentService.high = 1;
								GCMIntentService.low = 1;
								GCMIntentService.medium = 1;
								GCMIntentService.info = 1;
								GCMIntentService.error = 1;
								GCMIntentService.debug = 1;
								GCMIntentService.warning = 1;
								GCMIntentService.timeHigh = 0;
								GCMIntentService.timeMedium = 0;
								GCMIntentService.timeCritical = 0;
								GCMIntentService.timeLow = 0;
								GCMIntentService.timeInfo = 0;
								GCMIntentService.timeError = 0;
								GCMIntentService.timeDebug = 0;
								GCMIntentService.timeWarning = 0;
								// The in-memory rows are cleared and redrawn first, then the
								// spinner data, and the database rows go last; the cast expects
								// the list view to use a BaseAlarmAdapter.
								AlarmsFragmentNoti.BaseAlarmAdapter sampleAdapter = (AlarmsFragmentNoti.BaseAlarmAdapter) AlarmsFragmentNoti.mListView.getAdapter();
								sampleAdapter.clearData();
								sampleAdapter.notifyDataSetChanged();
								AlarmsFragmentNoti.mSpinnerAdapter.deleteall();
								DbUtils.deleteAllAlarms(AlarmActivity.this);
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				dlg.create();
				dlg.show();
				// The menu closes as soon as the dialog appears; it does not wait for Yes or No.
				floatingActionMenu.close(true);
			}
		});

		
		floatingActionButton3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The database is updated first so that both refresh calls reread the new state;
				// any exception from them is only logged, and the menu still closes.
				DbUtils.markAllAlarmsUnread(getApplicationContext());
				try{
				AlarmsFragmentNoti.mAdapter.refresh(AlarmsFragmentNoti.mSpinnerAdapter);
				AlarmsFragmentNoti.mAdapter.refreshInUI(AlarmsFragmentNoti.mSpinnerAdapter);
				}   catch(Exception excepRead){
					Log.d(TAG, excepRead.getMessage()+ "placeholder for null");
				}
				floatingActionMenu.close(true);
			}
		});
		
		floatingActionButton2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			// Same order as the unread action: the database is changed first, then both adapters
			// are refreshed, and failures are only logged.
			DbUtils.markAllAlarmsRead(getApplicationContext());
			try{
				AlarmsFragmentNoti.mAdapter.refresh(AlarmsFragmentNoti.mSpinnerAdapter);
				AlarmsFragmentNoti.mAdapter.refreshInUI(AlarmsFragmentNoti.mSpinnerAdapter);
				
			}   catch(Exception excepRead){
				Log.d(TAG, excepRead.getMessage()+ "placeholder for null");
			}
			floatingActionMenu.close(true);
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		System.out.println("in start");
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("in stop");
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The xwalk fragment is rebuilt only while the static reference is null; once initXwalk
		// has run, it is not rebuilt.
		if( null == mXWalkFragment) { 
			initXwalk();
		}
		bundle = getIntent().getExtras();
		if (bundle != null) {
			// A notification of type "message" is only logged. Any other extras must carry a
			// numeric notification_alarmid, because Integer.parseInt throws NumberFormatException
			// when the value is null or not a number.
			if ("message".equalsIgnoreCase(bundle.getString("notification_type"))) {
				System.out.println("Resume Message Activity:" + bundle.getString("notification_type"));
			} else {
				System.out.println("Resume Alarm Activity:" + bundle.getString("notification_alarmid"));
				alarmId = Integer.parseInt(bundle.getString("notification_alarmid"));
			}
		} else
			System.out.println("on Resume Bundle null");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The default handling runs first and finishes this activity, then MainActivity is brought
		// forward with the same flags as the up arrow.
		Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key starts MainActivity and then still passes the event on to the default key
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)

		{
			Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Creates the fragment, sets the static dropdownlist flag, and commits an add that is placed
	 * on the back stack. The following popBackStack is queued after that commit, so the entry just
	 * added is popped and the fragment is removed again. mXWalkFragment still holds the instance,
	 * so onResume does not call this method again.
	 */
	private void initXwalk()
	{     
		System.out.println("xwak alarm activity");
		mXWalkFragment = new XWalkEmbedFragmentNoti();
		XWalkEmbedFragmentNoti.dropdownlist = true;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.alarm_container, mXWalkFragment, "xwalk");
		ft.addToBackStack(null);
		ft.commit();
		floatingActionButton.setVisibility(View.GONE);
		getFragmentManager().popBackStack();
	}
	@Override
	public void alarmcountnoti(int count) {
		mAlarmCount=count;
	}
}
