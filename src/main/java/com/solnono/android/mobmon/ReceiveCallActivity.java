/*
 * Shows the shared call fragment over the lock screen and posts a notification while a call is
 * left in the background. onCreate wakes the display, puts MainActivity.mXWalkFragment into the
 * content frame and publishes itself in the static activity field. onPause posts the notification
 * when XWalkEmbedFragment.notify_call is true, and onResume cancels it. Tapping the notification
 * reopens this activity.
 */
package com.solnono.android.mobmon;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

public class ReceiveCallActivity extends Activity {

	public static Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Together these flags let the call screen appear over the keyguard, dismiss it, switch
		// the display on and keep it on for the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_main);
		FragmentManager fragManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragManager.beginTransaction();

		// The fragment is a static owned by MainActivity, so it must already exist when this
		// activity is created; this screen reuses it rather than building its own.
		fragmentTransaction.replace(R.id.content_frame,
				MainActivity.mXWalkFragment);

		fragmentTransaction.commit();
		
		// Published statically so code outside this class can reach the running instance.
		activity = ReceiveCallActivity.this;

	}

	@Override
	public void onPause() {
		super.onPause();
		if (XWalkEmbedFragment.notify_call == true) {
			sendNotification(getApplicationContext());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Coming back removes the notification that sendNotification posted.
		mNotificationManager.cancel(Constant.CALL_NOTIFICATION);
	}

	public void closeCall() {
		this.finish();
	}

	private static void sendNotification(Context ctx) {

		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Request code 0 with FLAG_UPDATE_CURRENT updates one shared pending intent, so every
		// posted notification opens this same activity.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(ctx, ReceiveCallActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		String content = "Support call in progress";

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				ctx)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.new_launcher)
				.setContentTitle(ctx.getString(R.string.notification_title))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
				.setContentText(content);

		mBuilder.setContentIntent(contentIntent);
		// The same id is cancelled in onResume, and posting again replaces any earlier call
		// notification; setAutoCancel also removes it once tapped.
		mNotificationManager.notify(Constant.CALL_NOTIFICATION, mBuilder.build());
	}

}
