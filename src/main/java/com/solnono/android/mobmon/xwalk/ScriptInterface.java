/*
 * Bridges page script in a Crosswalk web view to the app. The annotated methods give the page
 * identifiers derived from the login and the monitored-system list read from the content provider,
 * and let it switch audio and proximity modes through MainActivity's static helpers. popupDialog
 * brings up the call view for an incoming call. When the app is in front it does this with a
 * fragment swap; otherwise it wakes the screen and either posts a notification or starts
 * MainService. loadAlarm swaps back to an alarm fragment, picking the container from the loadBack
 * value given at construction, and clears the static flag that isLoadAlarm reports.
 */
package com.solnono.android.mobmon.xwalk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solnono.android.mobmon.AlarmActivity;
import com.solnono.android.mobmon.Constant;
import com.solnono.android.mobmon.MainActivity;
import com.solnono.android.mobmon.MainService;
import com.solnono.android.mobmon.R;
import com.solnono.android.mobmon.SettingsFragment;
import com.solnono.android.mobmon.db.DbSettings;
import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.itfc.LogonResponseData;

import java.util.ArrayList;

import org.xwalk.core.JavascriptInterface;

public class ScriptInterface {
	Activity mContext;
	Fragment myf;
	/**
	 * Empty by default, so instances built with the one-argument constructor always take the
	 * roster-container path in loadAlarm.
	 */
	String loadBackFrag = "";
	private static final String TAG = "ScriptInterface";
	/**
	 * Static, so every instance shares it; this class only ever sets it to false (in loadAlarm)
	 * and reports it through isLoadAlarm.
	 */
	public static boolean val = false;
	
	public ScriptInterface(Activity c) {
		mContext = c;
	}

	public ScriptInterface(Activity c, Fragment f,String loadBack) {
		mContext = c;
		myf = f;
		loadBackFrag = loadBack;
	}

	@JavascriptInterface
	public String getSipId() {
		
		// Example: the login "ann@acme" becomes "ann_acme"; every '@' is replaced, not just the
		// last one.
		return SettingsFragment.getUserLogin(mContext).replace('@', '_');
	}

	@JavascriptInterface
	public String getCompanyName() {
		
              String login_id=SettingsFragment.getUserLogin(mContext);
              // With no '@', lastIndex is -1, so substring(0) returns the whole login; for
              // "ann@x@acme" the result is "acme".
              int lastIndex = login_id.lastIndexOf('@');
              login_id = login_id.substring(lastIndex+1);
              return login_id;
	}
	
	@JavascriptInterface
	public void phoneCallVolume() {

          MainActivity.phoneCall();
	}

	@JavascriptInterface
	public void normalCallVolume() {

          MainActivity.phoneNormal();
	}
	
	@JavascriptInterface
	public void EnableProximity() {
		MainActivity.openproximity();

	}
	
	@JavascriptInterface
	public void DisableProximity() {
		MainActivity.closeproximity();

	}
	
	public void openCallFromAlarm() {
		

	}

	@JavascriptInterface
	public void popupDialog() throws Settings.SettingNotFoundException {
		// In the foreground the call fragment is shown in place; in the background the device is
		// woken and the call is routed through a notification or MainService.
		if(MainActivity.isForeground)
        {
			FragmentManager fragmentManager = mContext.getFragmentManager();
			// Skipping when the fragment is already visible avoids stacking a second back-stack
			// entry for it; commitAllowingStateLoss lets the swap go through even after the
			// activity has saved its state.
			if (!MainActivity.mXWalkFragment.isVisible()) {

				FragmentTransaction trans = fragmentManager
						.beginTransaction();
				trans.replace(R.id.roster_container,
						MainActivity.mXWalkFragment);
				trans.addToBackStack(null);
				trans.commitAllowingStateLoss();
        }
        }
		else
		{
			//if not in foreground
			MainActivity.fromBackground = true;
			// A dark screen is woken first; if the screen is already on, the service is started
			// directly in the else branch.
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();
			if(!isScreenOn)
            {
				// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps
				// it lit for the normal timeout after the release at the end of this branch.
				PowerManager.WakeLock wakeLock = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock
				      (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK |
				       PowerManager.ACQUIRE_CAUSES_WAKEUP |
				       PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
				wakeLock.acquire();
			
			KeyguardManager myKM = (KeyguardManager )mContext.getSystemService(Context.KEYGUARD_SERVICE);
			
			// With a secure lock the keyguard stays in place: a notification with id 999 opens
			// MainActivity with the notification_start extra when tapped, and MainService is not
			// started on this path.
			if( myKM.isKeyguardSecure()) {

			     // a secure lock is set
			    
			    // Issuing notification to the notification bar
			    
			    NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			    
				 //Intent into notification bar that triggers after the notification is pressed
			    
			    PendingIntent contentIntent=PendingIntent.getActivity(mContext, 999, new Intent(mContext, MainActivity.class).putExtra("notification_start", 999), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			 	
				
				 //Building notification layout
			    
			    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    
			    // Because of setOnlyAlertOnce, re-posting id 999 while it is still showing updates
			    // it without sounding again.
			    NotificationCompat.Builder mBuilder =
					    new NotificationCompat.Builder(mContext)
					    .setAutoCancel(true)
					    .setSound(alarmSound)
					    .setOnlyAlertOnce(true)
					    .setLights(Color.RED, 1000, 500)
					    .setSmallIcon(R.drawable.phone_icon)
					    .setContentTitle(mContext.getString(R.string.notification_title))
					    .setStyle(new NotificationCompat.BigTextStyle()
						.bigText("Incoming Call"))
					    .setContentText("Incoming Call");
			 	
			 	mBuilder.setContentIntent(contentIntent);			    

			    // Builds the notification and issues it.
			    
			 	mNotificationManager.notify(999, mBuilder.build());

			   } else {

			     // no secure lock is set
				KeyguardManager.KeyguardLock kl = myKM.newKeyguardLock("MyKeyguardLock");
			    kl.disableKeyguard();  // Use only if you want to disable lock screen completely.
			    
			      // Without a secure lock the keyguard is disabled, so MainService receives the
			      // ACTION_INCOMING_CALL request at once.
			      Intent intentScreenInsert=new Intent(mContext, MainService.class);
			      intentScreenInsert.setAction(Constant.ACTION_INCOMING_CALL);
			      mContext.startService(intentScreenInsert);
			    
			   }
			// The screen is on now and stays on for its usual timeout after the release.
			wakeLock.release();
            }
			else
			{
				// With the screen already on there is no wake lock or keyguard handling; the call
				// goes straight to MainService.
				Intent intentScreenInsert=new Intent(mContext, MainService.class);
			      intentScreenInsert.setAction(Constant.ACTION_INCOMING_CALL);
			      mContext.startService(intentScreenInsert);
			}
			
			
		}

	}
	
	@JavascriptInterface
	public boolean isSupportEnabled() {
		return SettingsFragment.supportEnabled;
	}

	@JavascriptInterface
	public String productList() {
		// Stays null when the cursor is null or has no rows, so the page gets null rather than
		// "[]".
		String return_str=null;
		ContentResolver cr = mContext.getContentResolver();
		String login_id=SettingsFragment.getUserLogin(mContext);
		String whereClause = "login_id =?";

		String[] my={login_id};

				// Rows for the current login, with the highest id first.
				Cursor c = cr.query(DbSettings.SystemUnderMonitor.CONTENT_URI,
						null,
						whereClause,
						my,
						"id desc");
		
		if (c != null && c.getCount() != 0) {
			ArrayList<String>al=new ArrayList<String>();
			int indx = c.getColumnIndex("name");
			try { 
				
				while (c.moveToNext()) {
					LogonResponseData.SystemInfo si = new LogonResponseData.SystemInfo();
		
					si.mName = c.getString(indx);
				    
				    
					al.add(si.mName);
					
				}
				Log.e("solnono", "products :"+al);
			} catch (Exception e) {
				Log.e(TAG, "failed to retrieve system list:", e);
			}
			// ArrayList.toString gives a string such as "[Plant B, Plant A]"; if reading fails
			// partway, the names collected so far are still returned.
			return_str=al.toString();
		}
		if (c != null)
			c.close();
		
		return return_str;
	}

	@JavascriptInterface
	public String uri(String name) {

		LogonResponseData.SystemInfo si = DbUtils.getSsystemInfoByName(mContext, name);
		return si.mUri;

	}
	
	@JavascriptInterface
	public String uriList() {
         
		
		String return_str=null;
		ContentResolver cr = mContext.getContentResolver();
		String login_id=SettingsFragment.getUserLogin(mContext);
		String whereClause = "login_id =?";

		String[] my={login_id};

				Cursor c = cr.query(DbSettings.SystemUnderMonitor.CONTENT_URI,
						null,
						whereClause,
						my,
						"id desc");
           

		if (c != null && c.getCount() != 0) {
			ArrayList<String>al=new ArrayList<String>();
			// Same query and ordering as productList, so on unchanged data each URI lines up by
			// index with the name at the same position.
			int indx = c.getColumnIndex("caller_uri");
			try { 
				
				while (c.moveToNext()) {
					LogonResponseData.SystemInfo si = new LogonResponseData.SystemInfo();
		
					si.mUri = c.getString(indx);
				    
				    
					al.add(si.mUri);
					
				}
				Log.e("solnono", "uri>"+al);
			} catch (Exception e) {
			}
			return_str=al.toString();
		}
		if (c != null)
			c.close();
		
		return return_str;
	}
	
	
	@JavascriptInterface
	public void loadAlarm() {
		// A loadBack of "Notification", in any case, targets AlarmActivity's container; any other
		// value targets MainActivity's roster container. Both paths pop the top back-stack entry
		// first, then add the alarm fragment as a new entry.
		if(loadBackFrag.equalsIgnoreCase("Notification"))
        {
         System.out.println("Here in Notification javascript");
         FragmentManager fragmentManager = mContext.getFragmentManager();
 		
 		fragmentManager.popBackStack();

 		FragmentTransaction trans = fragmentManager.beginTransaction();

 		trans.replace(R.id.alarm_container,
				AlarmActivity.alarm);

 		trans.addToBackStack(null);

 		trans.commitAllowingStateLoss();
        val= false;
        }
        else
        {
         System.out.println("Here in MainAct javascript");
         
        	FragmentManager fragmentManager = mContext.getFragmentManager();
    		
    		fragmentManager.popBackStack();

    		FragmentTransaction trans = fragmentManager.beginTransaction();

    		trans.replace(R.id.roster_container,
    				MainActivity.mAlarmfrag);

    		trans.addToBackStack(null);

    		trans.commitAllowingStateLoss();
         val= false;
        } 
		
	}
	
	@JavascriptInterface
	public boolean isLoadAlarm() {
		return val;
	}

	
}
