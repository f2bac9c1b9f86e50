/*
 * Checks how pushed alarm and message lists are filtered, stored, replaced, cleared and turned
 * into notifications. Each test logs in and delivers XML through push. It then reads the database
 * through DbUtils and the posted notifications through Robolectric's NotificationManager shadow.
 * Alarms use notification id 0 and messages use id 1.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import com.solnono.android.mobmon.db.AlarmItem;
import com.solnono.android.mobmon.db.DbSettings;
import com.solnono.android.mobmon.db.DbUtils;

import java.util.List;

import org.junit.Test;

public class AlarmPushTest extends BackendTestBase {

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void onlyMonitoredAlarmsAreStoredAndRepeatsReplaceOlderRows() throws Exception {
        loggedIn();
        // Turns off monitoring for the Network system (flag 0) and the MEDIUM severity (monitor 0)
        // through the content provider, before any alarm arrives.
        ContentValues off = new ContentValues();
        off.put("flag", 0);
        app.getContentResolver().update(DbSettings.SystemUnderMonitor.CONTENT_URI, off, "name=?",
                new String[] { "Network" });
        off = new ContentValues();
        off.put("monitor", 0);
        app.getContentResolver().update(DbSettings.Severity.CONTENT_URI, off, "name=?",
                new String[] { "MEDIUM" });

        push("<alarm-list>" + alarm("7", "Billing", "LOW", "set") + alarm("8", "Network", "LOW", "set")
                + alarm("9", "Billing", "MEDIUM", "set") + alarm("10", "Unknown", "LOW", "set")
                + "</alarm-list>");
        // Of the four alarms only 7 is kept. 8 comes from the unmonitored system, 9 has the
        // unmonitored severity, and 10 names no known system.
        List<AlarmItem> stored = DbUtils.queryAllAlarmsOrderByRcvTime(app);
        assertEquals(1, stored.size());
        assertEquals("7", stored.get(0).mAlarmId);

        push("<alarm-list>" + alarm("7", "Billing", "LOW", "set") + "</alarm-list>");
        List<AlarmItem> again = DbUtils.queryAllAlarmsOrderByRcvTime(app);
        assertEquals(1, again.size());
        // Setting the same alarm again leaves one row but under a new _id, so the older row was
        // replaced rather than updated.
        assertNotEquals(stored.get(0).mId, again.get(0).mId);

        push("<alarm-list>" + alarm("7", "Billing", "LOW", "clear") + "</alarm-list>");
        assertEquals(0, DbUtils.queryAllAlarmsOrderByRcvTime(app).size());
    }

    @Test
    public void criticalAlarmGivesHeadsUpWhoseCancelClearsIt() throws Exception {
        loggedIn();
        push("<alarm-list>" + alarm("1", "Billing", "LOW", "set") + alarm("2", "Network", "CRITICAL", "set")
                + "</alarm-list>");
        Notification headsUp = notification(0);
        assertEquals("2 unread alarms", headsUp.extras.getString(Notification.EXTRA_TEXT));
        // A CRITICAL alarm in the batch gives the notification two actions and makes it open
        // AlarmActivity. Its text counts all unread alarms, not only the critical one.
        assertEquals(2, headsUp.actions.length);
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(headsUp.contentIntent).getSavedIntent().getComponent().getClassName());

        // Firing the second action and idling the main looper removes notification 0.
        headsUp.actions[1].actionIntent.send();
        waitFor(() -> true);
        assertNull(notification(0));
    }

    @Test
    public void lowAlarmGivesSimpleNotificationButNotWhileTheListShows() throws Exception {
        loggedIn();
        push("<alarm-list>" + alarm("1", "Billing", "LOW", "set") + "</alarm-list>");
        assertEquals(null, notification(0).actions);
        assertEquals("1 unread alarm", notification(0).extras.getString(Notification.EXTRA_TEXT));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Once the alarm list is marked visible, the notification is held back, but the alarm is
        // still stored as unread.
        GlobalData.setAlarmListVisible(app, true);
        push("<alarm-list>" + alarm("2", "Billing", "LOW", "set") + "</alarm-list>");
        assertNull(notification(0));
        assertEquals(2, DbUtils.getUnreadAlarmCount(app));
    }

    @Test
    public void messagePushSetsAndClearsWithItsNotification() throws Exception {
        loggedIn();
        push("<message-list>" + message("31", "msg", "set") + message("32", "alert", "set")
                + "</message-list>");
        assertEquals(2, DbUtils.queryAllMessagesOrderByRcvTime(app).size());
        Notification n = notification(1);
        assertEquals("2 unread messages", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        push("<message-list>" + message("31", "msg", "clear") + "</message-list>");
        assertEquals(1, DbUtils.queryAllMessagesOrderByRcvTime(app).size());
        // The message id is compared with an int, so the message-id text is kept as a number.
        // Clearing 31 leaves only 32.
        assertEquals(32, DbUtils.queryAllMessagesOrderByRcvTime(app).get(0).mMessageId);
    }
}
