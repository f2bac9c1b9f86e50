/*
 * Sends requests to the backend and schedules the periodic task broadcast. Every server call
 * (register, unregister, sessionRefresh, configUpdate) goes through sendRequest, which stamps the
 * stored session id on the request and runs it through Response. sendRequest returns null when
 * there is no session id, when the network or HTTP step fails, or when the server reports a
 * session timeout. A timeout also broadcasts ACTION_SESSION_TIMEOUT. Callers turn null into false
 * or 0, while sessionRefresh is throttled by the saved refresh time and configUpdate writes the
 * returned lists to the database.
 */
package com.solnono.android.mobmon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.itfc.ConfigUpdateRequest;
import com.solnono.android.mobmon.itfc.ConfigUpdateResponseData;
import com.solnono.android.mobmon.itfc.Request;
import com.solnono.android.mobmon.itfc.Response;
import com.solnono.android.mobmon.itfc.ResponseData;
import com.solnono.android.mobmon.itfc.ServerRegisterRequest;
import com.solnono.android.mobmon.itfc.ServerUnregisterRequest;
import com.solnono.android.mobmon.itfc.SessionRefreshRequest;
import com.solnono.android.mobmon.itfc.SessionRefreshResponseData;

public final class ServerUtilities
{
	private static final String SENDER_ID = "YOUR_SENDER_ID";
	static final String TAG = "ServerUtilities";

    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_SESSION_TIMEOUT = 1; 
	
	/**
	 * Schedules an inexact, device-waking repeating alarm whose first firing is fifteen minutes
	 * from now and which then repeats about every fifteen minutes. setPackage keeps the broadcast
	 * inside this app. Calling again with the same intent, request code 0 and flags 0 yields an
	 * equal PendingIntent, so the alarm is replaced rather than duplicated.
	 */
	static void startPeriodicaTask(Context context)
	{
		Log.i(TAG,"Starting periodic task.");
		Intent taskIntent = new Intent(Constant.ACTION_PERIODIC_TASK);
		taskIntent.setPackage(context.getPackageName());
		PendingIntent taskPendingIntent = PendingIntent.getBroadcast(context, 0, taskIntent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+AlarmManager.INTERVAL_FIFTEEN_MINUTES,AlarmManager.INTERVAL_FIFTEEN_MINUTES, taskPendingIntent);
	}
	
	
	static ResponseData sendRequest(Context context, Request request, Class<? extends ResponseData> dataClass)
	{
		request.mSessionId = GlobalData.instance(context).loadSessionId(context);

		// Stops before any network traffic when no session is stored, because the server cannot
		// accept a request without one.
		if(request.mSessionId == null || request.mSessionId.isEmpty())
		{
			Log.e(TAG,"sendRequest - no session id");
			return null;
		}
		
		Response response = new Response(context);
		ResponseData responseData = response.execute(context,request,dataClass);
		// Transport failures return null without a broadcast; only an explicit timeout result code
		// triggers the session-timeout handling below.
		if(!response.networkOk || !response.httpOk)
		{
			return null;
		}
		else if(!response.resultOk && response.resultCode == RESULT_CODE_SESSION_TIMEOUT)
		{
			// Broadcasts ACTION_SESSION_TIMEOUT so receivers can react to the expired session. Any
			// other non-OK result code falls through and its data is returned.
			Log.e(TAG,"sendRequest - get result code - session timeout");

		    Intent intent = new Intent(Constant.ACTION_SESSION_TIMEOUT);
		    context.sendBroadcast(intent);

		    return null;
		}
        Log.e("tester","serverutilities response "+responseData.toString());

		return responseData;
	}
	
	/**
	 * Returns true only when sendRequest produced response data. The payload itself is ignored.
	 */
	static boolean register(Context context, final String regId)
	{
		Log.i(TAG,"Registering Device");
		
		ServerRegisterRequest request = new ServerRegisterRequest();
		request.mRegInfo.mRegId = regId;
		request.mRegInfo.mSendId = SENDER_ID;
		
		ResponseData responseData = sendRequest(context, request, ResponseData.class);
		if(responseData != null)
		{
			return true;
		}
		else return false;
	}
	
	static boolean unregister(Context context, final String regId)
	{
		Log.i(TAG,"Unregistering Device " + regId);
		
		ServerUnregisterRequest request = new ServerUnregisterRequest();
		request.mRegInfo.mRegId = regId;
		request.mRegInfo.mSendId = SENDER_ID;
		
		ResponseData responseData = sendRequest(context, request, ResponseData.class);
		if(responseData != null)
		{
			return true;
		}
		else return false;
	}
	
	static boolean sessionRefresh(Context context)
	{
		Log.i(TAG,"Session Refrsh");
		long last = GlobalData.instance(context).loadSessionRefreshTime(context);
		// Throttles refreshes to one per fifteen minutes. For example, a refresh saved 10 minutes
		// ago gives 600000 < 900000 ms, so the call is skipped and returns false.
		if(System.currentTimeMillis() - last < AlarmManager.INTERVAL_FIFTEEN_MINUTES)
		{
			Log.i(TAG,"ingore session refresh");
			return false;
		}

		SessionRefreshRequest request = new SessionRefreshRequest();
		SessionRefreshResponseData responseData = (SessionRefreshResponseData) 
				sendRequest(context, request, SessionRefreshResponseData.class);

		if(responseData != null)
		{
			// The refresh time is saved only after a successful response, so a failed refresh can
			// be retried on the next call.
			GlobalData.instance(context).saveSessionRefreshTime(context);

            // Returns the server's flag saying whether the caller should follow up with
            // configUpdate.
            return responseData.mConfigUpdateFlag;
		}
		else
			return false;
	}
	
	/**
	 * Returns 0 on any request failure. Otherwise it returns whatever saveSystemListToDatabase
	 * reports, after the severity list has been stored first.
	 */
	static int configUpdate(Context context)
	{
		Log.i(TAG,"Config Update");
		
		ConfigUpdateRequest request = new ConfigUpdateRequest();
		ConfigUpdateResponseData responseData = (ConfigUpdateResponseData) 
				sendRequest(context, request, ConfigUpdateResponseData.class);
		if(responseData == null)
		{
			return 0;
		}
		else
		{
			DbUtils.saveSeverityListToDatabase(context,responseData.mSevList);
			return DbUtils.saveSystemListToDatabase(context,responseData.mSystemList);
		}
	}
}
