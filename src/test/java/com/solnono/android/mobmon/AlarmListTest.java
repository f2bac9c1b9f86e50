/*
 * Tests the alarm list that the first home tile opens, fed by three pushed alarms that share one
 * alarm time. Helpers keep the activity and its ListView in fields and read row text by child
 * position after layOut. They drive the severity spinner by calling its listener directly. The
 * cases cover ordering, filtering, the popup, swipe delete, bulk marking, held-back notifications,
 * time zones and a rebuilt home screen.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbUtils;

import java.nio.file.Files;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmListTest extends BackendTestBase {

    private MainActivity main;
    private ListView list;

    private void openAlarms() throws Exception {
        main = home();
        // The alarms are pushed in the order 1, 2, 3. The newest-first list therefore shows alarm
        // 3 at row 0 and alarm 2 at row 1.
        push("<alarm-list>" + alarm("1", "Billing", "LOW", "set") + alarm("2", "Network", "CRITICAL", "set")
                + alarm("3", "Billing", "HIGH", "set") + "</alarm-list>");
        View view = openTile(main, 0);
        list = view.findViewById(R.id.list_alarms);
    }

    private String rowText(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.text_alarm_message)).getText().toString();
    }

    private void filter(String severity) throws Exception {
        Spinner spinner = ((View) list.getParent()).findViewById(R.id.alarm_spinner);
        int position = 0;
        // The search has no upper bound, so the severity name must be one of the spinner's items.
        while (!severity.equals(spinner.getAdapter().getItem(position))) {
            position++;
        }
        // Calls the listener the way a user selection would. layOut then rebuilds the child rows
        // for the new filter.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        layOut(list);
    }

    @Test
    public void listNewestFirstWithSeverityFilterPopupAndRead() throws Exception {
        openAlarms();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Alarm 3 on Billing", rowText(0));

        Spinner spinner = ((View) list.getParent()).findViewById(R.id.alarm_spinner);
        assertEquals("All", spinner.getAdapter().getItem(0));
        View all = spinner.getAdapter().getView(0, null, spinner);
        // The All entry's count badge shows all three alarms as unread.
        assertEquals("3", ((TextView) all.findViewById(R.id.button_alarm_count)).getText().toString());
        filter("CRITICAL");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alarm 2 on Network", rowText(0));
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        layOut(list);
        assertEquals(3, list.getAdapter().getCount());

        // Row 1 is alarm 2 in newest-first order. Opening it marks it read, leaving 2 of the 3
        // unread.
        list.getChildAt(1).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alarm 2 on Network",
                ((TextView) popup.findViewById(R.id.popup_description)).getText().toString());
        assertEquals(2, DbUtils.getUnreadAlarmCount(app));
    }

    @Test
    public void swipeDeletesOneAndTheMenuMarksAndDeletesAll() throws Exception {
        openAlarms();
        swipeAway(list.getChildAt(0));
        assertEquals(2, DbUtils.queryAllAlarmsOrderByRcvTime(app).size());
        assertEquals(2, list.getAdapter().getCount());

        markAndDeleteAll(main, () -> DbUtils.getUnreadAlarmCount(app), 2,
                () -> DbUtils.queryAllAlarmsOrderByRcvTime(app).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void swipeUnderAFilterResetsTheSwipedAlarmsSeverity() throws Exception {
        openAlarms();
        filter("CRITICAL");
        // Both counters are set to 5 first. Swiping the only alarm under the CRITICAL filter must
        // set the critical counter to 1 and leave the high counter at 5.
        GCMIntentService.critical = 5;
        GCMIntentService.high = 5;
        swipeAway(list.getChildAt(0));
        assertEquals(1, GCMIntentService.critical);
        assertEquals(5, GCMIntentService.high);
        assertEquals(2, DbUtils.queryAllAlarmsOrderByRcvTime(app).size());
    }

    @Test
    public void alarmOfASeverityAddedAfterTheListWasBuiltLeavesTheFiltersWhole() throws Exception {
        openAlarms();
        // Adds a WARNING severity to this test's copy of the backend data, then logs in again
        // while the alarm list already exists.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data), "UTF-8"));
        json.getJSONArray("severities").put(new JSONObject().put("name", "WARNING").put("value", "1"));
        Files.write(data, json.toString().getBytes("UTF-8"));
        login("alice", "acme", "wonderland");
        push("<alarm-list>" + alarm("4", "Billing", "WARNING", "set") + "</alarm-list>");
        layOut(list);
        assertEquals(4, list.getAdapter().getCount());
        filter("CRITICAL");
        // After the new severity appears, the CRITICAL filter still matches exactly alarm 2.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void leavingTheListLetsTheNextAlarmNotify() throws Exception {
        openAlarms();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pushes in openAlarms posted no notification because the list was showing. Popping
        // the back stack hides the list, so the next alarm notifies.
        assertNull(shadowOf(nm).getNotification(0));
        main.getFragmentManager().popBackStack();
        settle();
        push("<alarm-list>" + alarm("4", "Billing", "HIGH", "set") + "</alarm-list>");
        assertNotNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void timesShowInTheAlarmsZoneAndTheFirstOccurrenceOfItsSeverity() throws Exception {
        openAlarms();
        // Only this alarm's zone changes. Its time cell must show the stored rcvTime formatted in
        // that zone, followed by the zone's short name.
        push("<alarm-list>" + alarm("4", "Billing", "MEDIUM", "set").replace("UTC", "Pacific/Kiritimati")
                + "</alarm-list>");
        layOut(list);
        java.text.SimpleDateFormat format = com.solnono.android.mobmon.util.TimeUtils.getDefaultDateTimeFormat(app);
        TimeZone zone = TimeZone.getTimeZone("Pacific/Kiritimati");
        format.setTimeZone(zone);
        assertEquals(format.format(DbUtils.queryAllAlarmsOrderByRcvTime(app).get(0).mRcvTime) + " "
                + zone.getDisplayName(false, TimeZone.SHORT),
                ((TextView) list.getChildAt(0).findViewById(R.id.text_time)).getText().toString());

        // The per-severity first times are set on GCMIntentService before filtering. The CRITICAL
        // alarm's popup must then begin with the date the assertion names.
        GCMIntentService.timeLow = 0;
        GCMIntentService.timeCritical = 1600000000000L;
        filter("CRITICAL");
        list.getChildAt(0).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        String first = ((TextView) popup.findViewById(R.id.popup_first_occurence)).getText().toString();
        assertTrue(first, first.startsWith("13/09/2020"));
    }

    @Test
    public void aNewHomeScreenShowsTheAlarmListInItself() throws Exception {
        // The opened view's context must be the new activity, not the destroyed one that opened
        // the tile first.
        MainActivity second = newHomeAfterOneThatOpened(0);
        assertSame(second, openTile(second, 0).getContext());
    }
}
