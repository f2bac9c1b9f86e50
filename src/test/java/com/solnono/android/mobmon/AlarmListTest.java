package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmListTest extends BackendTestBase {

    private MainActivity main;
    private ListView list;

    private void openAlarms() throws Exception {
        main = home();
        push("<alarm-list>" + alarm("1", "Billing", "LOW", "set") + alarm("2", "Network", "CRITICAL", "set")
                + alarm("3", "Billing", "HIGH", "set") + "</alarm-list>");
        View view = openTile(main, 0);
        list = view.findViewById(R.id.list_alarms);
    }

    private String rowText(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.text_alarm_message)).getText().toString();
    }

    @Test
    public void listNewestFirstWithSeverityFilterPopupAndRead() throws Exception {
        openAlarms();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Alarm 3 on Billing", rowText(0));

        Spinner spinner = ((View) list.getParent()).findViewById(R.id.alarm_spinner);
        assertEquals("All", spinner.getAdapter().getItem(0));
        View all = spinner.getAdapter().getView(0, null, spinner);
        assertEquals("3", ((TextView) all.findViewById(R.id.button_alarm_count)).getText().toString());
        int critical = 1;
        while (!"CRITICAL".equals(spinner.getAdapter().getItem(critical))) {
            critical++;
        }
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, critical, critical);
        layOut(list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alarm 2 on Network", rowText(0));
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        layOut(list);
        assertEquals(3, list.getAdapter().getCount());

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
}
