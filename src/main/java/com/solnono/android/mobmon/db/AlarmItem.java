/*
 * Holds one alarm row and builds it from a push alarm. fromGCMAlarm looks the product up among
 * stored systems and drops the alarm when its severity is stored as not monitored or its system is
 * not monitored. Otherwise it copies the fields, trimming the severity and mapping the type text
 * to a DbSettings.Alarm code. shouldNotify later compares that severity with the stored severity
 * list to decide whether to notify.
 */
package com.solnono.android.mobmon.db;

import android.content.Context;
import android.util.Log;

import com.solnono.android.mobmon.itfc.LogonResponseData;
import com.solnono.android.mobmon.model.GCMAlarmList;

import java.util.ArrayList;

public class AlarmItem {
    private static final String TAG = "AlarmItem";

    public int mId;
    public String mSysId;
    public String mSysName;
    public String mSysType;
    public String mAlarmId;
    public int mInstance;
    public String mIp;
    public String mSeverity;
    public String mDescription;
    public String mSource;
    public long mRcvTime;
    public int mType;
    public int mUnReadFlag;
    public String mTimeZone;

    public AlarmItem() {
        mUnReadFlag = 0;  // Default: unread
    }

    /**
     * Trims the text and matches it without regard to case, so " Hardware " gives TYPE_HARDWARE.
     * Any other text, including an empty one, becomes TYPE_OTHER, and a null argument throws on
     * trim.
     */
    public void setAlarmTypeByString(String strType) {
        final String strTypeTrim = strType.trim();
        if (strTypeTrim.compareToIgnoreCase("software") == 0) {
            mType = DbSettings.Alarm.TYPE_SOFTWARE;
            return;
        } else if (strTypeTrim.compareToIgnoreCase("hardware") == 0) {
            mType = DbSettings.Alarm.TYPE_HARDWARE;
            return;
        } else if (strTypeTrim.compareToIgnoreCase("general") == 0) {
            mType = DbSettings.Alarm.TYPE_GENERAL;
            return;
        }
        mType = DbSettings.Alarm.TYPE_OTHER;
    }

    /**
     * TYPE_OTHER and TYPE_TRAFFIC both fall through to "Unknown alarm".
     */
    public String stringAlarmType() {
        String strRet = "Unknown alarm";
        switch (mType){
            case DbSettings.Alarm.TYPE_GENERAL: strRet = "General alarm";
                    break;
            case DbSettings.Alarm.TYPE_SOFTWARE: strRet = "Software alarm";
                    break;
            case DbSettings.Alarm.TYPE_HARDWARE: strRet = "Hardware alarm";
                    break;
        }
        return strRet;
    }

    public void setAlarmSeverity(String strSeverity) {
        mSeverity = strSeverity.trim();
    }

    public void setNowAsRcvTime() {
        mRcvTime = System.currentTimeMillis();
    }

    /**
     * Returns null both when the alarm is filtered out and when its product is unknown, so callers
     * must check the result before storing it.
     */
    public static AlarmItem fromGCMAlarm(Context context, GCMAlarmList.Alarm gcmAlarm) {
        LogonResponseData.SystemInfo sysInfo = DbUtils.getSsystemInfoByName(context, gcmAlarm.mProduct);
        if (sysInfo == null) {
            Log.e(TAG, "fromGCMAlarm - sysInfo is null");
            return null;
        }

        // Drop the alarm if its severity is known but not under monitor
        ArrayList<LogonResponseData.SevInfo> sevInfos = DbUtils.getSevInfoListFromDatabase(context);
        // A severity absent from the stored list is not dropped by this loop; only a matching name
        // whose flag differs from FLAG_UNDER_MONITOR stops the alarm.
        for (LogonResponseData.SevInfo sevInfo : sevInfos) {
            if (gcmAlarm.mSeverity.equals(sevInfo.name)
                    && sevInfo.mUnderMonitorFlag != DbSettings.Severity.FLAG_UNDER_MONITOR) {
                return null;
            }
        }

        if (sysInfo.mUnderMonitorFlag != DbSettings.SystemUnderMonitor.FLAG_UNDER_MONITOR) {
            Log.e(TAG, "fromGCMAlarm - sys not under monitor");
            return null;
        }

        AlarmItem newAlarm = new AlarmItem();

        newAlarm.mSysId = sysInfo.mId;
        newAlarm.mSysName = sysInfo.mName;
        newAlarm.mSysType = sysInfo.mType;

        Log.d(TAG, "Alarm id: " + gcmAlarm.mAlarmId);

        newAlarm.mIp = gcmAlarm.mIp;
        newAlarm.mAlarmId = gcmAlarm.mAlarmId;
        // Integer.valueOf throws NumberFormatException if the instance text is not a whole number.
        newAlarm.mInstance = Integer.valueOf(gcmAlarm.mInstance);
        newAlarm.mDescription = gcmAlarm.mDescription;
        // The receive time comes from the alarm's own timestamp, not the current clock as
        // setNowAsRcvTime would set it.
        newAlarm.mRcvTime = gcmAlarm.mAlarmTime.value;
        newAlarm.mTimeZone = gcmAlarm.mTimeZone;
        // The trimmed severity stored here is the value shouldNotify later compares exactly
        // against stored names.
        newAlarm.setAlarmSeverity(gcmAlarm.mSeverity);
        newAlarm.mSource = gcmAlarm.mSource;
        newAlarm.setAlarmTypeByString(gcmAlarm.mAlarmType);
        newAlarm.mUnReadFlag = 0;

        return newAlarm;
    }

    /**
     * Index 0 holds the severity names and index 2 a boolean per name, read in parallel by
     * position. The first exact match decides the result, and a severity not in the list returns
     * false.
     */
    public boolean shouldNotify(Context context) {
        Object[] severities=DbUtils.getSeverityListFromDatabase(context);
        String [] names=(String [])severities[0];
        boolean [] values=(boolean [])severities[2];
        for ( int i = 0 ; i < names.length ; i++) {
            if ( mSeverity.equals(names[i])) {
                return values[i];
            }
        }
        return false;
    }
}
