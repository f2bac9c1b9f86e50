/*
 * Holds process-wide app state in one lazily created instance and wraps a private
 * SharedPreferences file for small persisted values. The constructor reads the device id and
 * package version once, and other code then asks the instance for version, data-connection and
 * display data. The session id, the refresh and periodic-task timestamps, the new-alarm and
 * new-message flags and the list visibility settings all live under fixed keys in SP_NAME, each
 * written with a synchronous commit. handleLogon and the notify methods tie these together: logon
 * stores the session and lookup lists, and an alarm or message change sets a flag and then
 * broadcasts a count.
 */
package com.solnono.android.mobmon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.itfc.LogonResponseData;

public class GlobalData {
    /**
     * Computed once at class load from the external storage path, because the field is static
     * final.
     */
    public static final String APP_DIR = Environment
            .getExternalStorageDirectory().getPath() + "/mobmon";

    private static final String TAG = "GlobalData";
    /**
     * Name of the private preferences file used by every save and load pair below; renaming it
     * would orphan all values stored under the old name.
     */
    public static final String SP_NAME = "mmsp_glocal";

    public DisplayMetrics mDisplayMetrics;
    /**
     * Only written by saveSessionRefreshTime; loadSessionRefreshTime reads the stored value, not
     * this field.
     */
    private long mLastSessionRefreshTime;

    public static final int MAX_MSG_SHOW_LIST = 50;

    /**
     * The single shared instance, created on the first instance() call that has a non-null context
     * and never reset in this class.
     */
    private static GlobalData obj = null;
    public String mDeviceId;

    public static final boolean HENRY_DEBUG = false;
    public static final boolean DUSHYANT_DEBUG = false;
    public static final boolean LOCAL_DEBUG = false;
    /**
     * isDataConnectionOk compares mDataConnectionState with DATA_CONNECTED, and the field starts
     * at 0 until a caller assigns it, so it reads as not connected by default.
     */
    public int mVersionCode, mDataConnectionState;
    public String mVersionName;

    private GlobalData(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));
        // Read once here, so every later user of mDeviceId sees this first value.
        mDeviceId = telephonyManager.getDeviceId();

        Log.e(TAG, "deviceId=" + mDeviceId);
        PackageManager manager = context.getPackageManager();
        // If the package lookup throws, the exception is dropped and mVersionCode stays 0 and
        // mVersionName stays null, which getVersionInfo then returns.
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            mVersionCode = info.versionCode;
            mVersionName = info.versionName;
            Log.e(TAG, "current version code=" + mVersionCode + ", name="
                    + mVersionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Created once per instance, so every holder of the singleton shares the same SwapArea.
        mSwapArea = new SwapArea();
    }

    /**
     * Returns null only when no instance exists yet and context is null; once the instance exists,
     * the context argument is ignored, so the first caller must pass a non-null one.
     */
    public static GlobalData instance(Context context) {
        if (obj == null) {
            if (context == null)
                return null;
            else {
                obj = new GlobalData(context);
                return obj;
            }
        } else
            return obj;
    }

    public CharSequence getVersionInfo() {
        return mVersionName;
    }

    public boolean isDataConnectionOk() {
        return mDataConnectionState == TelephonyManager.DATA_CONNECTED;
    }

    /**
     * Must run before mDisplayMetrics is read, because until then the field is null.
     */
    protected void initDisplayMetrics(WindowManager wm) {
        mDisplayMetrics = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
        Log.e(TAG, "display metrics: xdpi=" + mDisplayMetrics.xdpi + ",ydpi="
                + mDisplayMetrics.ydpi + ",density="
                + mDisplayMetrics.densityDpi);
    }

    public SwapArea mSwapArea;

    /**
     * A single untyped slot for handing an object between components; readers must cast any
     * themselves.
     */
    public static class SwapArea {
        public Object any = null;
    }

    public void saveSessionRefreshTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The in-memory field and the stored value receive the same timestamp.
        mLastSessionRefreshTime = System.currentTimeMillis();
        editor.putLong("last-session-refresh", mLastSessionRefreshTime);
        editor.commit();
    }

    public long loadSessionRefreshTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        // Returns 0 when no refresh time has been saved yet.
        return sp.getLong("last-session-refresh", 0);
    }

    public void saveLastPeriodicTaskTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("last-periodic-task", System.currentTimeMillis());
        editor.commit();
    }

    public long loadLastPeriodicTaskTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        return sp.getLong("last-periodic-task", 0);
    }

    public void saveSessionId(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("session-id", id);
        editor.commit();
        Log.e(TAG, "save session id");
    }

    public String loadSessionId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        // A null result means no session, which is the state removeSessionId restores.
        return sp.getString("session-id", null);
    }

    public void removeSessionId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("session-id");
        editor.commit();
    }

    /*
     * For new alarm and new message
     */
    public void setNewAlarmFlag(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("new-alarm", true);
        editor.commit();
    }

    /**
     * Reads and resets the flag in one call: after setNewAlarmFlag the first call returns true and
     * a second call returns false. The write is skipped when the flag is already false.
     */
    public boolean checkAndClearNewAlarmFlag(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        boolean flag = sp.getBoolean("new-alarm", false);
        if (flag) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("new-alarm", false);
            editor.commit();
        }
        return flag;
    }

    public void setNewMessageFlag(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("new-message", true);
        editor.commit();
    }

    public boolean checkAndClearNewMessageFlag(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        boolean flag = sp.getBoolean("new-message", false);
        if (flag) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("new-message", false);
            editor.commit();
        }
        return flag;
    }

    /**
     * Static, unlike the session helpers, so callers need no GlobalData instance.
     */
    public static void setServerListVisible(Context context, boolean visible) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("server-list-visible", visible);
        editor.commit();
        Log.e(TAG, "set server list visible " + visible);
    }

    public static void setAlarmListVisible(Context context, boolean visible) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("alarm-list-visible", visible);
        editor.commit();
        Log.e(TAG, "set alarm list visible " + visible);
    }

    public static void setMessageListVisible(Context context, boolean visible) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("message-list-visible", visible);
        editor.commit();
        Log.e(TAG, "set message list visible " + visible);
    }

    /**
     * Defaults to false when the key has never been written.
     */
    public static boolean isAlarmListVisible(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        boolean ret = sp.getBoolean("alarm-list-visible", false);
        Log.e(TAG, "alarm is visible = " + ret);
        return ret;
    }

    public static boolean isMessageListVisible(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        boolean ret = sp.getBoolean("message-list-visible", false);
        Log.e(TAG, "message is visible = " + ret);
        return ret;
    }

    /**
     * The session id and refresh time are stored before the lookup lists; rd must be non-null
     * because its lists are read directly.
     */
    public void handleLogon(Context context, String sessionId,
            LogonResponseData rd) {
        saveSessionId(context, sessionId);
        saveSessionRefreshTime(context);

        DbUtils.saveSeverityListToDatabase(context, rd.mSevList);
        DbUtils.saveSystemListToDatabase(context, rd.mSystemList);
    }

    /**
     * Uses the configured URL and falls back to a built-in default when the setting is empty; the
     * setting must be non-null because length() is called on it.
     */
    public static String BackendUrl(Context ctx) {
        String url = SettingsFragment.getBackendUrl(ctx);
        Log.d(TAG, "URL: " + url);
        if (url.length() == 0)
            url = "http://203.0.113.10:8080/Device";
        return url;
    }

    /**
     * The persisted flag is set before the broadcast, so a receiver that checks the flag after the
     * broadcast finds it set; the count travels in the "count" extra.
     */
    public void notifyAlarmDbChanged(Context context, int cnt) {
        setNewAlarmFlag(context);
        // broadcast
        Intent intent = new Intent(GCMMessageUpdaterActivity.ACTION_RECEIVED_GCM_MESSAGE_ALARM);
        intent.putExtra("count", cnt);
        context.sendBroadcast(intent);
    }

    public void notifyMessageDbChanged(Context context, int cnt) {
        setNewMessageFlag(context);
        // broadcast
        Intent intent = new Intent(GCMMessageUpdaterActivity.ACTION_RECEIVED_GCM_MESSAGE_MESSAGE);
        intent.putExtra("count", cnt);
        context.sendBroadcast(intent);
    }
}
