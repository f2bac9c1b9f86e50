/*
 * Covers the repeating alarm that drives MainService. home() schedules it every fifteen minutes
 * with ACTION_PERIODIC_TASK, a broadcast of that action makes a receiver start MainService, and
 * runService runs the started intent in place. The tests push the stored session refresh time
 * back, change the backend's data file or end its session, and then check what the periodic run
 * does: config update, notification, alarm cleanup or session timeout.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.solnono.android.mobmon.db.DbSettings;
import com.solnono.android.mobmon.db.DbUtils;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PeriodicTaskTest extends BackendTestBase {

    /**
     * Sends the action, lets the main looper run, and returns the service intent the receiver
     * started, or null if it started none.
     */
    private Intent broadcastToService(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        waitFor(() -> true);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Puts the last refresh 20 minutes back, so a refresh by the periodic run shows up as a
     * refresh time within the last minute.
     */
    private void sessionRefreshedLongAgo() {
        app.getSharedPreferences(GlobalData.SP_NAME, Context.MODE_PRIVATE).edit()
                .putLong("last-session-refresh", System.currentTimeMillis() - 20 * 60 * 1000L).commit();
    }

    @Test
    public void periodicAlarmRefreshesUpdatesConfigAndDeletesExpiredAlarms() throws Exception {
        home();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm periodic = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, periodic.interval);
        assertEquals(Constant.ACTION_PERIODIC_TASK,
                shadowOf(periodic.operation).getSavedIntent().getAction());

        DbUtils.insertFakeAlarms(app, 3);
        ContentValues old = new ContentValues();
        // Two of the three alarms are aged to 17 days; afterwards only one alarm remains, so the
        // run deletes alarms of that age.
        old.put("rcvTime", System.currentTimeMillis() - 17 * 24 * 3600 * 1000L);
        // The subquery picks exactly two rows by _id, whichever the table yields first.
        app.getContentResolver().update(DbSettings.Alarm.CONTENT_URI, old, "_id IN (SELECT _id FROM alarm LIMIT 2)", null);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data), "UTF-8"));
        // A third system is added both to the systems list and to the first user's systems, so the
        // next config update finds it as new.
        json.getJSONArray("systems").put(new JSONObject().put("id", "sys-3").put("name", "Mail")
                .put("description", "Mail").put("type", "software").put("uri", "")
                .put("server_info", new JSONArray()));
        json.getJSONArray("users").getJSONObject(0).getJSONArray("systems").put("sys-3");
        Files.write(data, json.toString().getBytes("UTF-8"));
        sessionRefreshedLongAgo();
        // Clearing the started services makes broadcastToService return the service from this
        // broadcast, not one left over from home().
        shadowOf(app).clearStartedServices();

        runService(MainService.class, broadcastToService(Constant.ACTION_PERIODIC_TASK));

        assertEquals(3, DbUtils.getSystemListFromDatabase(app).length);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification newSystems = shadowOf(nm).getNotification(MainService.NOTIFICATION_ID);
        // A newly found system posts a notification whose tap opens ChooseSystemActivity.
        assertEquals(ChooseSystemActivity.class.getName(),
                shadowOf(newSystems.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, DbUtils.queryAllAlarmsOrderByRcvTime(app).size());
        assertTrue(System.currentTimeMillis() - GlobalData.instance(app).loadSessionRefreshTime(app) < 60000);
    }

    @Test
    public void bootSetsThePeriodicAlarmAgain() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Nothing is scheduled before the boot broadcast; the receiver for ACTION_BOOT_COMPLETED
        // sets the periodic alarm again.
        assertNull(shadowOf(am).getNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> true);
        assertEquals(Constant.ACTION_PERIODIC_TASK,
                shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void sessionTimeoutDropsTheSessionAndShowsLogin() throws Exception {
        MainActivity main = home();
        String sessionId = GlobalData.instance(app).loadSessionId(app);
        // The backend forgets this session, so the periodic run's refresh fails and leads to
        // ACTION_SESSION_TIMEOUT.
        backend.endSession(sessionId);
        sessionRefreshedLongAgo();
        shadowOf(app).clearStartedServices();
        // Drains the activity MainActivity started earlier, so the next one read is the login it
        // starts on timeout.
        shadowOf(main).getNextStartedActivityForResult();

        runService(MainService.class, broadcastToService(Constant.ACTION_PERIODIC_TASK));
        waitFor(() -> true);

        Intent timeout = shadowOf(app).getNextStartedService();
        assertEquals(Constant.ACTION_SESSION_TIMEOUT, timeout.getAction());
        // Running the timeout intent clears the stored session id and makes MainActivity ask for a
        // login again.
        runService(MainService.class, timeout);
        assertNull(GlobalData.instance(app).loadSessionId(app));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
