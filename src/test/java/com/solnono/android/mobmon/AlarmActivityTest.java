/*
 * Drives AlarmActivity, the screen that an alarm notification opens, through the push path and
 * backend of BackendTestBase. The first test opens the screen from a real notification intent. It
 * then checks the list, the popup, the unread counts, the bulk menu and both ways back to
 * MainActivity. The second test checks that notifications are held back only while the screen is
 * in front.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmActivityTest extends BackendTestBase {

    @Test
    public void alarmNotificationOpensTheAlarmScreenWithTheSameActions() throws Exception {
        loggedIn();
        push("<alarm-list>" + alarm("4", "Billing", "LOW", "set") + alarm("5", "Network", "HIGH", "set")
                + "</alarm-list>");
        // alarm 4 again: the screen opens from its notification
        Intent open = notified(alarm("4", "Billing", "LOW", "set"));
        // setup() runs the activity up to resumed. settle lets the list's background loading
        // finish before any view is read.
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        settle();

        View view = layOut(AlarmActivity.alarm.getView());
        ListView list = view.findViewById(R.id.list_alarms);
        assertEquals(2, list.getAdapter().getCount());
        // Opening the screen from alarm 4's notification shows its popup at once and marks it
        // read. That leaves only alarm 5 unread, which the All entry's badge also shows.
        assertEquals("Alarm 4 on Billing", popupDescription());
        assertEquals(1, DbUtils.getUnreadAlarmCount(app));
        Spinner spinner = view.findViewById(R.id.alarm_spinner);
        View all = spinner.getAdapter().getView(0, null, spinner);
        assertEquals("1", ((TextView) all.findViewById(R.id.button_alarm_count)).getText().toString());
        // Row order is not asserted here, so the row for alarm 5 is found by its text.
        View five = list.getChildAt(0);
        if (!"Alarm 5 on Network".equals(((TextView) five.findViewById(R.id.text_alarm_message)).getText().toString())) {
            five = list.getChildAt(1);
        }
        // Tapping a row both shows its popup and marks that alarm read.
        five.performClick();
        assertEquals("Alarm 5 on Network", popupDescription());
        assertEquals(0, DbUtils.getUnreadAlarmCount(app));

        markAndDeleteAll(screen, () -> DbUtils.getUnreadAlarmCount(app), 2,
                () -> DbUtils.queryAllAlarmsOrderByRcvTime(app).isEmpty());

        // Both the up icon and back start MainActivity as the next activity, rather than only
        // finishing.
        screen.findViewById(R.id.up_navig_icon).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static String popupDescription() {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) popup.findViewById(R.id.popup_description)).getText().toString();
    }

    @Test
    public void leavingTheAlarmScreenLetsTheNextAlarmNotify() throws Exception {
        loggedIn();
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class,
                notified(alarm("4", "Billing", "LOW", "set"))).setup();
        settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("<alarm-list>" + alarm("5", "Network", "HIGH", "set") + "</alarm-list>");
        // While the screen is resumed, a new alarm is stored without a notification. After pause,
        // the next alarm posts notification 0 again.
        assertNull(shadowOf(nm).getNotification(0));
        screen.pause();
        push("<alarm-list>" + alarm("6", "Network", "HIGH", "set") + "</alarm-list>");
        assertNotNull(shadowOf(nm).getNotification(0));
    }
}
