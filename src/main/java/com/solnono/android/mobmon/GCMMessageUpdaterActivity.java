/*
 * Base for activities that react to alarm, message and session timeout broadcasts while in the
 * foreground. The receiver is registered in onResume and removed in onPause. It forwards each
 * action to the matching abstract hook, passing the "count" extra or 0 when the extra is missing.
 */
package com.solnono.android.mobmon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class GCMMessageUpdaterActivity extends Activity {
	public static final String ACTION_RECEIVED_GCM_MESSAGE_ALARM = "com.solnono.android.mobmon.RCV_GCM_MSG_ALARM";
	public static final String ACTION_RECEIVED_GCM_MESSAGE_MESSAGE = "com.solnono.android.mobmon.RCV_GCM_MSG_MSG";

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_RECEIVED_GCM_MESSAGE_ALARM.equals(intent.getAction())) {
				GCMMessageUpdaterActivity.this.onGCMAlarm(intent.getIntExtra(
						"count", 0));
			} else if (ACTION_RECEIVED_GCM_MESSAGE_MESSAGE.equals(intent.getAction())) {
				GCMMessageUpdaterActivity.this.onGCMMessage(intent.getIntExtra(
						"count", 0));
			} else if (Constant.ACTION_SESSION_TIMEOUT.equals(intent.getAction())) {
				GCMMessageUpdaterActivity.this.onSessionTimeout();
			}

		}

	};

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RECEIVED_GCM_MESSAGE_ALARM);
		filter.addAction(ACTION_RECEIVED_GCM_MESSAGE_MESSAGE);
		filter.addAction(Constant.ACTION_SESSION_TIMEOUT);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must stay paired with the registration in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
	}

	protected abstract void onGCMAlarm(int count);

	protected abstract void onGCMMessage(int count);

	protected abstract void onSessionTimeout();
}
