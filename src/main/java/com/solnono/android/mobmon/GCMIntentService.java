/*
 * Receives push payloads, turns them into stored alarms or messages, and alerts the user.
 * onMessage parses the "message" extra and hands an alarm list or a message list to its own
 * AsyncTask. doInBackground applies "set" and "clear" actions to the database through DbUtils and
 * fills a MessageProcessResult. onPostExecute then tells GlobalData how many rows changed and
 * posts a notification, unless the matching list is visible or MainActivity.logout is true. Alarm
 * handling updates the static severity counters and first-seen times, which are shared for the
 * life of the process.
 */
package com.solnono.android.mobmon;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.solnono.android.mobmon.db.AlarmItem;
import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.db.MessageItem;
import com.solnono.android.mobmon.model.GCMAlarmList;
import com.solnono.android.mobmon.model.GCMMessage;
import com.solnono.android.mobmon.model.GCMMessageList;
import com.solnono.android.mobmon.model.GCMMessageParser;

import java.util.ArrayList;
import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	final static int NOTIFICATION_ID = 1;
	/**
	 * Per-severity repeat counts: each starts at 1 and grows by one whenever a stored alarm of
	 * that severity is replaced by a new one with the same id and system name.
	 */
	public static int critical=1, high=1, low=1, medium=1, info=1,
			error=1, debug=1, warning=1;
	/**
	 * Receive time of the first stored alarm replaced for each severity; 0 means unset, and once a
	 * value is set it is never changed here.
	 */
	public static long timeCritical=0,timeMedium=0,timeLow=0,
			timeHigh=0,timeInfo=0,timeError=0,timeDebug=0,timeWarning=0;

	
	public GCMIntentService() {
		super(Constant.SENDER_ID);
	}

	@Override
	protected void onError(Context ctx, String errorId) {
		Log.e(TAG, "onError: errorId=" + errorId);
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		String msg = intent.getStringExtra("message");
		Log.d(TAG, "onMessage: message=" + msg);
		// Only the two reflection exceptions from the parser are caught; they drop the payload
		// silently, while any other exception still propagates. Payload types other than the two
		// lists are ignored.
		try {
			GCMMessage gm = GCMMessageParser.parseAs(msg);
			if (gm instanceof GCMAlarmList) {
				GCMAlarmList ml = (GCMAlarmList) gm;
				Log.e(TAG, "parsed out " + ml.mList.size());
				// Database work runs off the calling thread, and each payload gets a fresh task
				// because an AsyncTask instance can execute only once.
				new HandleAlarmTask(ctx).execute(ml);
			} else if (gm instanceof GCMMessageList) {
				GCMMessageList ml = (GCMMessageList) gm;
				Log.e(TAG, "parsed out " + ml.mList.size());
				new HandleMessageTask(ctx).execute(ml);
			}
		} catch (IllegalAccessException | InstantiationException ignored) {
		}
	}

	@Override
	protected void onRegistered(Context ctx, String regId) {
		Log.e(TAG, "onReg: regId=" + regId);
		RegState.instance().saveVersion(getApplicationContext());
		RegState.instance().gcmRegistered(ctx, regId);
	}

	@Override
	protected void onUnregistered(Context ctx, String regId) {
		Log.e(TAG, "onUnreg: regId=" + regId);
	}

	@Override
	protected boolean onRecoverableError(Context ctx, String errorId) {
		Log.e(TAG, "onRecoverableError: errorId=" + errorId);
		// Returning the base result keeps the library's default choice of whether to retry.
		return super.onRecoverableError(ctx, errorId);
	}

	private static class HandleMessageTask extends
			AsyncTask<GCMMessageList, Void, MessageProcessResult> {
		private Context mContext;

		public HandleMessageTask(Context ctx) {
			mContext = ctx;
		}

		@Override
		protected GCMIntentService.MessageProcessResult doInBackground(
				GCMMessageList... params) {
			GCMMessageList ml = params[0];
			Log.e(TAG, "doInBack: get " + ml.mList.size());
			ArrayList<MessageItem> list = new ArrayList<MessageItem>();
			MessageProcessResult result = new MessageProcessResult();
			for (GCMMessageList.Message message : ml.mList) {
				// Items that cannot be converted are logged and skipped. Actions other than "set"
				// and "clear" match neither branch below and are also dropped.
				MessageItem mi = MessageItem.fromGCMMessage(mContext, message);
				if (null == mi) {
					Log.e(TAG,
							"ignoring GCM message - " + message.toString());
					continue;
				}
				// earliestTime starts at the current time and only moves down: with now at 1000
				// and items received at 900 and 950 it ends at 900, while an item at 1100 leaves
				// it at 1000.
				if (message.mAction.equalsIgnoreCase("set")) {
					// pick earliest time
					if (mi.mRcvTime < result.earliestTime) {
						result.earliestTime = mi.mRcvTime;
					}
					list.add(mi);
				} else if (message.mAction.equalsIgnoreCase("clear")) {
					// Deletions count as processed, so listeners are told even when nothing is
					// inserted. The stored message with the same message id is deleted.
					MessageItem stored = DbUtils.queryMessageByMessageId(mContext, mi.mMessageId);
					if (stored != null)
						result.countOfProcessed += DbUtils.deleteMessage(mContext, stored.mId);
				}
			}
			// One bulk insert covers the whole batch. The inserted count is added to both
			// counters, so deletions and inserts together decide whether listeners hear of a
			// change.
			if (list.size() > 0) {
				Log.e(TAG, "parsed out " + list.size() + " alarms");
				int c = DbUtils.bulkInsertMessage(mContext, list);
				result.countOfInserted += c;
				result.countOfProcessed += c;
				Log.e(TAG, "inserted " + c + " alarms to db.");
			}

			return result;
		}

		@Override
		protected void onPostExecute(MessageProcessResult result) {
			if (result.countOfProcessed > 0) {
				// notify change
				GlobalData.instance(mContext).notifyMessageDbChanged(mContext,
						result.countOfProcessed);
				// send notification if message list is not foreground and not logout state
				if (!GlobalData.isMessageListVisible(mContext) && MainActivity.logout != true) {
					// The 1 selects the message branch of sendNotification and also serves as its
					// notification id and request code.
					sendNotification(mContext, result, 1);
				}
			}
		}
	}

	private static class HandleAlarmTask extends
			AsyncTask<GCMAlarmList, Void, MessageProcessResult> {
		private Context mContext;

		public HandleAlarmTask(Context ctx) {

			mContext = ctx;
		}

		@Override
		protected GCMIntentService.MessageProcessResult doInBackground(
				GCMAlarmList... params) {
			GCMAlarmList al = params[0];
			Log.e(TAG, "doInBack: get " + al.mList.size());
			ArrayList<AlarmItem> list = new ArrayList<AlarmItem>();
			MessageProcessResult result = new MessageProcessResult();
            
			for (GCMAlarmList.Alarm alarm : al.mList) {
				AlarmItem ai = AlarmItem.fromGCMAlarm(mContext, alarm);
				if (null == ai) {
					Log.e(TAG,
							"ignoring GCM alarm - " + alarm.toString());
					continue;
				}	
					
							
				if (alarm.mAction.equalsIgnoreCase("set")) {
					// pick earliest time
					if (ai.mRcvTime < result.earliestTime) {
						result.earliestTime = ai.mRcvTime;
					}
					// notify, sev and alarmId are overwritten by every "set" alarm, so the last
					// one in the batch decides whether and how the user is alerted.
					result.notify = ai.shouldNotify(mContext);
                    // Alarm ids, here and for the stored alarms below, must parse as integers or
                    // the task throws NumberFormatException.
                    int aid = Integer.parseInt(ai.mAlarmId);
                    String aname = ai.mSysName;
                    String asev = ai.mSeverity;
                    result.sev = asev;
                    result.alarmId=ai.mAlarmId;
					Log.e(TAG, "Data From List = "+aname + ""+asev+" "+ai.mAlarmId);
					// replace stored alarms with the same id, system and severity,
					// keeping the first receive time and counting repeats
					List<AlarmItem> list1 = DbUtils.queryAllAlarmsOrderByRcvTime(mContext);
					for (int i = 0; i < list1.size(); i++) {
						AlarmItem a1 = list1.get(i);
			            int id=Integer.parseInt(a1.mAlarmId);
						String na = a1.mSysName;
						String ns = a1.mSeverity;
						// A stored alarm is replaced only when id, system name and severity all
						// match; severity strings are compared case-sensitively here.
						if (aid==id && aname.equals(na) && asev.equals(ns))
					    {							
							
							if(ns.equals("CRITICAL"))
							{
								if(timeCritical == 0){
									
									timeCritical=a1.mRcvTime;
								}
								
							}else if(ns.equals("HIGH")){
								
								if(timeHigh == 0){
									timeHigh=a1.mRcvTime;
								}
								
							}else if(ns.equals("LOW")){
								
								if(timeLow == 0){
									timeLow=a1.mRcvTime;
									
								}
								
							}else if(ns.equals("MEDIUM")){
								
								if(timeMedium == 0){
									
									timeMedium=a1.mRcvTime;
								}
								
							}else if(ns.equals("INFO")){
								if(timeInfo == 0){
									
									timeInfo=a1.mRcvTime;
								}
							}else if(ns.equals("ERROR")){
								if(timeError == 0){
								
									timeError=a1.mRcvTime;
								}
							}else if(ns.equals("DEBUG")){
								if(timeDebug == 0){
								
									timeDebug=a1.mRcvTime;
								}
							}else if(ns.equals("WARNING")){
								if(timeWarning == 0){
								
									timeWarning=a1.mRcvTime;
								}
							}
							// Stored alarms whose severity is not one of the eight listed names
							// are still deleted, but they are neither timed nor counted. This
							// deletion is not added to countOfProcessed; the replacement is
							// counted through the bulk insert.
							DbUtils.deleteAlarm(mContext, a1.mId);
							if(ns.equals("CRITICAL"))
							  {
								critical++;
							  }
							 else if(ns.equals("HIGH"))
							  {
								high++;
							  }
							 else if(ns.equals("LOW"))
							  {
								low++;
							  }
							 else if(ns.equals("MEDIUM"))
							  {
								medium++;
							  }
							 else if(ns.equals("INFO"))
							  {
								info++;
							  }
							 else if(ns.equals("ERROR"))
							  {
								error++;
							  }
							 else if(ns.equals("DEBUG"))
							  {
								debug++;
							  }
							 else if(ns.equals("WARNING"))
							  {
								warning++;
							  }

						}
					}
					// The new alarm is queued whether or not it replaced stored ones.
					list.add(ai);
				} else if (alarm.mAction.equalsIgnoreCase("clear")) {
					// "clear" deletes the stored alarm with the same alarm id.
					AlarmItem stored = DbUtils.queryAlarmByAlarmId(mContext, Integer.parseInt(ai.mAlarmId));
					if (stored != null)
						result.countOfProcessed += DbUtils.deleteAlarm(mContext, stored.mId);
				}
			}
			if (list.size() > 0) {
				Log.e(TAG, "parsed out " + list.size() + " alarms");
				int c = DbUtils.bulkInsertAlarm(mContext, list);
				result.countOfInserted += c;
				result.countOfProcessed += c;
				Log.e(TAG, "inserted " + c + " alarms to db.");
			}

			return result;
		}

		@Override
		protected void onPostExecute(MessageProcessResult result) {
			// A batch of only "clear" alarms leaves notify false, so it updates listeners without
			// posting a notification.
			if (result.countOfProcessed > 0) {
				// notify change
				GlobalData.instance(mContext).notifyAlarmDbChanged(mContext,
						result.countOfProcessed);
                System.out.println("sev"+result.sev+" alarm ID:"+ result.alarmId);
				// send notification if alarm list is not foreground and not logout state
				if (!GlobalData.isAlarmListVisible(mContext)
						&& result.notify && MainActivity.logout != true) {
					sendNotification(mContext, result, 0);
				}
			}
		}
	}
	
	/**
	 * open picks the content (1 for messages, anything else for alarms) and doubles as the
	 * PendingIntent request code and the notification id, so each new notification replaces the
	 * previous one of its kind. The count text adds "s" only when the count is above 1: a count of
	 * 1 gives "1 unread message" and a count of 3 gives "3 unread messages".
	 */
	private static void sendNotification(Context ctx, MessageProcessResult result, int open) {

		Log.d(TAG, "send notification");
		Log.d(TAG, "Set notification " + open);
		String content;
		if (open==1) {
			int cnt = DbUtils.getUnreadMessageCount(ctx);
			content = "" + cnt + " unread message" + (cnt > 1 ? "s" : "");
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
			// request code, and FLAG_ONE_SHOT lets it be used only once.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx,
					open, new Intent(ctx, MainActivity.class).putExtra(
							"notification_start", open).putExtra(
							"notification_type", "Message"),
					PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_ONE_SHOT);
			sendSimpleNotification(ctx, result, open, content, contentIntent);
		} else{
			int cnt = DbUtils.getUnreadAlarmCount(ctx);
			content = "" + cnt + " unread alarm" + (cnt > 1 ? "s" : "");	
			PendingIntent contentIntent = PendingIntent.getActivity(ctx,
					open, new Intent(ctx, AlarmActivity.class).putExtra(
							"notification_start", open).putExtra(
							"notification_type", "Alarm").putExtra(
							"notification_alarmid", result.alarmId),
					PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_ONE_SHOT);
			// Severity is compared case-insensitively here. CRITICAL or HIGH gets the heads-up
			// style; every other value, including the empty default, gets a plain notification.
			if (result.sev.equalsIgnoreCase("critical") || result.sev.equalsIgnoreCase("high")) {
			sendHeadsUpNotification(ctx, result, open, content, contentIntent);
			} else {
				sendSimpleNotification(ctx, result, open, content, contentIntent);
			}
		}
		
	}

	/**
	 * Uses the default notification sound and a red light blinking 1000 ms on and 500 ms off.
	 * setOnlyAlertOnce stops an update to an already shown notification with this id from sounding
	 * again.
	 */
	private static void sendSimpleNotification(Context ctx, MessageProcessResult result, int open, String content, PendingIntent contentIntent) {
		NotificationManager mNotificationManager;
		NotificationCompat.Builder mBuilder;
		Uri sound;
		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		sound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder =
		  new NotificationCompat.Builder(ctx)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.cloud)
				.setSound(sound).setOnlyAlertOnce(true)
				.setLights(0xffff0000, 1000, 500)
				.setWhen(result.earliestTime)
				.setContentTitle(ctx.getString(R.string.notification_title))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
				.setContentText(content);

		
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(open, mBuilder.build());
	}
	
	private static void sendHeadsUpNotification(Context ctx, MessageProcessResult result, int open, String content, PendingIntent contentIntent) {
		NotificationManager mNotificationManager;
		NotificationCompat.Builder mBuilder;
		Uri sound;
		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The siren resource plays at once through a Ringtone, separate from the notification's
		// own sound settings.
		sound = Uri.parse("android.resource://"+ctx.getPackageName() + "/" + R.raw.siren);
		Ringtone r = RingtoneManager.getRingtone(ctx.getApplicationContext(), sound);
		r.play();
		// The Cancel action sends a broadcast with the action "Cancel_Notification"; the View
		// action reuses the content intent.
		Intent i= new Intent("Cancel_Notification");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent cancelpendingIntent = PendingIntent.getBroadcast(ctx,0,i,0);
		// Ongoing keeps the notification from being swiped away, and maximum priority with all
		// defaults lets it appear as a heads-up alert.
		mBuilder =
			  new NotificationCompat.Builder(ctx)
			        .setAutoCancel(true)
					.setSmallIcon(R.drawable.cloud)
					.setOngoing(true)
					.setLights(0xffff0000, 1000, 500)
					.setWhen(result.earliestTime)
					.setContentTitle(ctx.getString(R.string.notification_title))
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.addAction(R.drawable.ic_tick,"View Alarm",contentIntent)
					.addAction(R.drawable.ic_clear_white_24dp, "Cancel", cancelpendingIntent)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
					.setContentText(content);

			
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(open, mBuilder.build());
	}

	/**
	 * Summary of one batch, filled in doInBackground and read in onPostExecute.
	 */
	static class MessageProcessResult {
		int countOfProcessed;
		int countOfInserted;
		long earliestTime;
		boolean notify;
		String sev;
		String alarmId;

		MessageProcessResult() {
			countOfProcessed = countOfInserted = 0;
			// Starting at the current time means earliestTime can only move earlier, and it stays
			// at the current time if no "set" item arrives.
			earliestTime = System.currentTimeMillis();
			notify = false;
			sev="";
            alarmId="";
		}
	}

}
