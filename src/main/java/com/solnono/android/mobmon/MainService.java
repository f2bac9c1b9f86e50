/*
 * Runs background work on the IntentService worker thread, chosen by the intent action: the
 * periodic task, clearing the session on timeout, retrying server registration, and bringing
 * MainActivity forward for an incoming call. The periodic task records its run time, refreshes the
 * session and pulls the configuration, posting a notification when new systems are reported. It
 * then deletes expired alarms and signals the change through GlobalData.
 */
package com.solnono.android.mobmon;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.solnono.android.mobmon.db.DbUtils;

public class MainService extends IntentService {

    final static int NOTIFICATION_ID = 2;
    private static final String TAG = "MainService";

    public MainService() {
        super("MobMonMainServer");
    }

    protected void onHandleIntent(Intent intent) {
        // Intents with a null or unrecognized action match no branch and do nothing.
        if ( Constant.ACTION_PERIODIC_TASK.equals(intent.getAction()) ) {
            periodicTask(getBaseContext());
        } else if ( Constant.ACTION_SESSION_TIMEOUT.equals(intent.getAction()) ) {
            handleSessionTimeout(getBaseContext());
        } else if ( Constant.ACTION_REGISTER_TO_SERVER_RETRY.equals(intent.getAction()) ) {
            retryRegisterServer(getBaseContext());
        } else if ( Constant.ACTION_INCOMING_CALL.equals(intent.getAction()) ) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            // This flag is needed because a service has no activity task to start into.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
        }
    }

    private void periodicTask(Context ctx) {
        Log.v(TAG, "periodicTask doInBackground");
        // The time is saved before the network work, so it marks the attempt rather than a
        // completed run.
        GlobalData.instance(ctx).saveLastPeriodicTaskTime(ctx);

        int c ;
        // The configuration is pulled only after a successful session refresh, and a returned
        // count above 0 triggers the notification.
        if ( ServerUtilities.sessionRefresh(ctx) ) {
            if ((c = ServerUtilities.configUpdate(ctx)) > 0)
                sendNotification(ctx, c);
        }

        // Expired alarms are deleted whether or not the refresh succeeded; listeners receive a
        // count of 1, not the number of alarms deleted.
        if ( ( c = DbUtils.deleteExpiredAlarms(ctx)) > 0 )
        {
            GlobalData.instance(ctx).notifyAlarmDbChanged(ctx, 1);
        }

    }

    private void handleSessionTimeout(Context ctx) {
        Log.e("MainService", "session timeout");
        GlobalData.instance(ctx).removeSessionId(ctx);
    }

    private void retryRegisterServer(Context ctx) {
        // Sends the stored GCM registration id to the server again.
        String regId = GCMRegistrar.getRegistrationId(ctx);
        RegState.instance().registerToServer(ctx, regId);
    }

    private static void sendNotification(Context ctx, int count) {
        Log.d(TAG, "send notification");
        NotificationManager mNotificationManager =(NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens ChooseSystemActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, ChooseSystemActivity.class), 0);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Picks singular or plural by count: 1 gives "is 1 new system" and 3 gives "are 3 new
        // systems".
        String text = "There " + (count > 1 ? " are " : " is ") + count +
                " new system" + (count > 1 ? "s" : "") +
                " could be monitored. Tape to choose which systems you want to monitor.";

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.new_launcher)
                        .setSound(sound)
                        .setLights(0xFFFFFFFF, 1000, 1000)
                        .setContentTitle(ctx.getString(R.string.notification_title))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentText(text);

        mBuilder.setContentIntent(contentIntent);
        // A fixed id means each new notification replaces the previous one.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
