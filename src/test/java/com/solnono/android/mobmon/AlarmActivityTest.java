package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmActivityTest extends BackendTestBase {

    @Test
    public void alarmNotificationOpensTheAlarmScreenWithTheSameActions() throws Exception {
        loggedIn();
        push("<alarm-list>" + alarm("4", "Billing", "LOW", "set") + alarm("5", "Network", "HIGH", "set")
                + "</alarm-list>");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        settle();

        ListView list = layOut(AlarmActivity.alarm.getView()).findViewById(R.id.list_alarms);
        assertEquals(2, list.getAdapter().getCount());
        list.getChildAt(0).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alarm 5 on Network",
                ((TextView) popup.findViewById(R.id.popup_description)).getText().toString());
        assertEquals(1, DbUtils.getUnreadAlarmCount(app));

        markAndDeleteAll(screen, () -> DbUtils.getUnreadAlarmCount(app), 2,
                () -> DbUtils.queryAllAlarmsOrderByRcvTime(app).isEmpty());

        screen.findViewById(R.id.up_navig_icon).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
