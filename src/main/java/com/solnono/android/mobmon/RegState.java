package com.solnono.android.mobmon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/*
RegState드 registration 과

push server registration 의 상태를 관리하는 singleton class 이다.
*/


public class RegState {

	// 상태 define
	public final static int STATE_NOT_INIT = 0;
	/**
	 * States advance NOT_REG, GCM_REG, SERVER_REG; the values index StrState, so both must keep
	 * the same order.
	 */
	public final static int STATE_NOT_REG = 1;
	public final static int STATE_GCM_REG = 2;
	public final static int STATE_SERVER_REG = 3;

	private static final String[] StrState = { "Not Init", "Not Reg", "GCM Reg", "Server Reg" };

	private final static String TAG = "RegState";

	// Save shared preference의 tag name
	private final static String SP_TAG_SERVER_REGID = "pushServerRegId";
	private final static String SP_TAG_APP_VERSION = "appVersion";
	/**
	 * The backoff is kept in preferences so the doubling survives process restarts.
	 */
	private final static String SP_TAG_BACKOFF_MS = "backoffMs";

	// Default Backoff time(초기 time back_off_time )
	private final static int DEFAULT_BACKOFF_MS = 3000;

	//Maximun Backoff time
	private final static int MAX_BACKOFF_MS = (int)TimeUnit.SECONDS. toMillis(3600) ;

	// GCM sender id
	private final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	// singleton
	static RegState sInstance = null;

	// Backoff time 계산을 위한 random 숫자 생성기
	private final Random sRandom = new Random();

	// 현재 상태
	private int mState = STATE_NOT_INIT;

	/*
	생성자
	*/
	private RegState() {
	}

	/*
	singleton instance 를 return 한다.
	*/
	static synchronized RegState instance() {
		// Created lazily under the class lock; every caller shares one in-memory state.
		if (sInstance == null)
			sInstance = new RegState();
		return sInstance;
	}

	/*
	초기화
	이미 GCM registration 이 되었으면 GCM registration 과정을 생략하고
	gcmRegistered 를 호출한다.
	*/

	public void init(final Context context) {

		// init always restarts from NOT_REG so that gcmRegistered accepts the next id.
		mState = STATE_NOT_REG;

		// Each init starts retries again from the default 3000 ms.
		resetBackoff(context);

		final String regId = GCMRegistrar.getRegistrationId(context);

		// An empty id means no GCM registration is stored yet, so one is requested.
		if (regId.equals("")) {
			GCMRegistrar.register(context, GCM_SENDER_ID);
		} else {
			Log.e(TAG, "Already registered");
			gcmRegistered(context, regId);
		}
	}

	/*
	Shared Preference 를 초기화 한다.
	*/
	public void clear(Context context) {
		// Writes an empty id instead of removing the key, and refreshes the stored app version.
		saveState(context, "");
		resetBackoff(context);
	}

	/*
	현재 status 를 return 한다.
	*/
	public int getState() {
		return mState;
	}

	/*
	gcm registration 이 끝나면 regId 를 받는다.
	GCM registration 이 끝나고, registration_id 를 받은것을 나타내는 상태 이다.
	Push sever 에 자신을 등록한다.
	 */
	public void gcmRegistered(final Context context, final String regId) {
		if (mState != STATE_NOT_REG) {
			Log.e(TAG, "gcmRegistered: bad state: " + mState);
			return;
		}

		int sp_app_version = loadAppVersionFromSP(context);
		int real_app_version = getAppVersion(context);

		// -1 means no version was ever saved: store the current version, then continue.
		if (sp_app_version < 0) {
			saveState(context, null);
		} else if (sp_app_version != real_app_version) {
			// After an app update the GCM id is registered again and the state stays NOT_REG.
			mState = STATE_NOT_REG;
			// 앱 버전이 바뀌면 GCM 등록을 다시 한다.
			GCMRegistrar.unregister(context);
			GCMRegistrar.register(context, GCM_SENDER_ID);
			return;
		}

		mState = STATE_GCM_REG;

		String sp_regId = loadRegIdFromSP(context);
		// A stored id equal to the new one counts as already registered with the server, so no
		// request is sent.
		if (sp_regId.equals(regId)){
			serverRegistered(context, regId);
			return;
		}

		// A different older id is unregistered in the background before the new one is sent.
		if (sp_regId.length() > 0)
			unregisterToServer(context, sp_regId);
		registerToServer(context, regId);
	}

	/*
	서버와의 등록이 성공했음을 알려준다.
	*/

	public void serverRegistered(final Context context, final String regId) {
		if (mState != STATE_GCM_REG) {
			Log.e(TAG, "serverRegistered: bad state: " + mState);
			return;
		}
		saveState(context, regId);
		mState = STATE_SERVER_REG;

		Log.e(TAG, "Server registered.");
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	/*
	Save shared preference에 서버 register id 와
	          application version 을 저장한다.
	*/
	public void saveState(Context context, String serverRegId) {
		SharedPreferences sp = getPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// A null id leaves the stored id untouched; the app version is written every time.
		if (serverRegId != null)
			editor.putString(SP_TAG_SERVER_REGID, serverRegId );
		editor.putInt(SP_TAG_APP_VERSION, getAppVersion(context));
		editor.commit();
	}

	/*
	save shared preference 에 현재 application version 을 저장한다.
	*/


	public void saveVersion(Context context) {
		SharedPreferences sp = getPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(SP_TAG_APP_VERSION, getAppVersion(context));
		editor.commit();
	}


	private int loadAppVersionFromSP(Context context) {
		SharedPreferences sp = getPreferences(context);
		// -1 marks a version never saved; getAppVersion also returns -1 when the package lookup
		// fails.
		return sp.getInt(SP_TAG_APP_VERSION, -1);
	}

	private String loadRegIdFromSP(Context context) {
		SharedPreferences sp = getPreferences(context);
		return sp.getString(SP_TAG_SERVER_REGID, "");
	}

	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/*
	Alarm mananger 를 등록하는 function 이다.

	 서버와의 등록실패시 Alarm mananger 를 등록해서 back_off 되기 된 시간후에
	 다시 등록 시도를 한다.
	*/


	public void scheduleTryRegisterToServer(final Context context) {
		int backoffTimeMs = getBackoff(context);
		// Jitter gives a delay in [backoff/2, 3*backoff/2): with 3000 ms the retry comes 1500 to
		// 4499 ms later.
		int nextAttempt = backoffTimeMs/2 + sRandom.nextInt(backoffTimeMs);
		Log.e(TAG, "Scheduling registration retry, backoff = " + backoffTimeMs);

		Intent intent = new Intent(Constant.ACTION_REGISTER_TO_SERVER_RETRY);
		intent.setPackage(context.getPackageName());

		// Same request code and intent each time, so a new set() replaces any pending retry alarm.
		PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device; the RETRY action is the one
		// ServerBroadcastReceiver forwards.
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + nextAttempt, retryPendingIntent);

		// Doubling stops once the cap is reached: 3000 reaches 3,072,000 after ten retries, then
		// 6,144,000 is stored and stays.
		if (backoffTimeMs < MAX_BACKOFF_MS)
			setBackoff(context, backoffTimeMs * 2);
	}

	/*
	서버와의 등록을 위해 class 를 호출 한다.
	*/
	public void registerToServer(final Context context, final String regId) {
		// Runs only from GCM_REG, so once SERVER_REG is reached repeated calls send nothing.
		if (mState != STATE_GCM_REG) {
			Log.e(TAG, "registerToServer: bad state: " + mState);
			return;
		}

		// Runs on the calling thread, unlike the unregister paths, which use an AsyncTask.
		boolean result = ServerUtilities.register(context, regId);
		if (result) {
			serverRegistered(context, regId);
		} else {
			scheduleTryRegisterToServer(context);
		}
	}

	/*
	서버와의 등록을 취소하기위해 class 를 호출 한다.
	*/
	public void unregisterToServer(final Context context, final String regId) {

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Log.v(TAG, "Got into doInBackground: unregisterToServer");

				ServerUtilities.unregister(context, regId);
				return null;
			}
		}.execute();
	}
/*
그냥 log out 하는 기능

*/

	public void logoutToServer(final Context context, final String regId) {

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Log.v(TAG, "Got into doInBackground: unregisterToServer");
				ServerUtilities.unregister(context, regId);
				// The session id is cleared on the background thread, after the unregister call
				// returns.
				GlobalData.instance(context).saveSessionId(context, null);
				return null;
			}
		}.execute();
	}


	/*
	back_off 시간을 초기값으로 되돌린다.
	*/
	void resetBackoff(Context context) {
		setBackoff(context, DEFAULT_BACKOFF_MS);
	}

	/*
	shared preference 에서 back_off 시간 가져오기
	*/
	int getBackoff(Context context) {
		SharedPreferences sp = getPreferences(context);
		return sp.getInt(SP_TAG_BACKOFF_MS, DEFAULT_BACKOFF_MS);
	}
/*
 Shared preference 에 back_off 시간을 저장
*/
	void setBackoff(Context context, int backoff) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SP_TAG_BACKOFF_MS, backoff);
		editor.commit();
	}

	public String getStateString() {
		// mState must stay within 0 to 3, or this lookup throws.
		return StrState[mState];
	}

}
