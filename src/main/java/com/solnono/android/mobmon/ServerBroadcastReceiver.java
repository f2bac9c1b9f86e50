/*
 * Routes alarm and boot broadcasts. The registration-retry, periodic-task and session-timeout
 * actions are each forwarded as the action of an explicit intent that starts MainService. Boot
 * completion instead restarts the periodic schedule through ServerUtilities, and any other action
 * is only logged.
 */
package com.solnono.android.mobmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServerBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "ServerBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.e(TAG, "action=" + action);

		// This is the action that RegState's backoff alarm broadcasts, limited to this package,
		// when a push server registration has failed.
		if (action.equals(Constant.ACTION_REGISTER_TO_SERVER_RETRY)) {
			// 서버와 등록 하기위한 intent 가 발생한경우
			Intent si = new Intent(context, MainService.class);
			si.setAction(Constant.ACTION_REGISTER_TO_SERVER_RETRY);
			context.startService(si);
		} else if (action.equals(Constant.ACTION_PERIODIC_TASK)) {
			// periodic intent 가 발생한경우
			Intent si = new Intent(context, MainService.class);
			si.setAction(Constant.ACTION_PERIODIC_TASK);
			context.startService(si);
		} else if (action.equals(Constant.ACTION_SESSION_TIMEOUT)) {
			// session timeout intent 가 발생한경우
			Intent si = new Intent(context, MainService.class);
			si.setAction(Constant.ACTION_SESSION_TIMEOUT);
			context.startService(si);
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// 부팅시
			ServerUtilities.startPeriodicaTask(context);
		}
	}

}
