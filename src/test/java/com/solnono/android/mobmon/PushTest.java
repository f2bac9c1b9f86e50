/*
 * Follows a push registration id from the push library to the backend. completePushRegistration
 * finishes the library side, after which MainService sends the id to the backend and RegState
 * moves to STATE_SERVER_REG. When the backend can't be reached, the state stays at STATE_GCM_REG
 * and a retry alarm is set with a backoff that doubles on each failure. fireRetry runs one such
 * retry by hand.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushTest extends BackendTestBase {

    @Test
    public void registrationReachesTheBackendAndServerRegState() throws Exception {
        home();
        completePushRegistration();
        String regId = GCMRegistrar.getRegistrationId(app);
        assertTrue(regId.length() > 0);
        assertEquals(RegState.STATE_SERVER_REG, RegState.instance().getState());
        assertTrue(backend.registrations("alice@acme").contains(regId));
    }

    @Test
    public void pushIdKeptFromBeforeReachesTheBackendOnTheFirstRun() throws Exception {
        // the push library already holds an id; this app has stored no version yet
        app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "APA91kept").commit();
        home();
        // home() alone, with no completePushRegistration call, already sends the kept id to the
        // backend.
        assertEquals(RegState.STATE_SERVER_REG, RegState.instance().getState());
        assertTrue(backend.registrations("alice@acme").contains("APA91kept"));
    }

    @Test
    public void unreachableBackendRetriesByAlarmWithDoublingBackoff() throws Exception {
        home();
        String url = backend.url();
        SettingsFragment.saveBackendUrl(app, "127.0.0.1:1/Device");
        completePushRegistration();
        assertEquals(RegState.STATE_GCM_REG, RegState.instance().getState());
        // Port 1 refuses the connection, so the first failure sets a backoff of 6000 ms; a failed
        // retry doubles it to 12000.
        assertEquals(6000, RegState.instance().getBackoff(app));

        fireRetry();
        assertEquals(12000, RegState.instance().getBackoff(app));

        SettingsFragment.saveBackendUrl(app, url);
        // With the URL restored, the next retry succeeds and the id is registered for the login.
        fireRetry();
        assertEquals(RegState.STATE_SERVER_REG, RegState.instance().getState());
        assertTrue(backend.registrations("alice@acme").contains(GCMRegistrar.getRegistrationId(app)));
    }

    /** Fires the pending retry alarm and runs what the receiver starts. */
    private void fireRetry() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        PendingIntent retry = alarm.operation;
        assertEquals(Constant.ACTION_REGISTER_TO_SERVER_RETRY, shadowOf(retry).getSavedIntent().getAction());
        // The alarm is cancelled before it is sent, so the next getNextScheduledAlarm can only
        // return an alarm set by this retry.
        am.cancel(retry);
        retry.send();
        waitFor(() -> true);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        runService(MainService.class, service);
    }
}
