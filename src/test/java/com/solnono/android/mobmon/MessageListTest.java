package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageListTest extends BackendTestBase {

    private void relayout(View view) throws Exception {
        settle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1600);
    }

    @Test
    public void gridTilesShowTheUnreadCounts() throws Exception {
        MainActivity main = home();
        push("<alarm-list>" + alarm("1", "Billing", "LOW", "set") + alarm("2", "Network", "HIGH", "set")
                + "</alarm-list>");
        push("<message-list>" + message("11", "msg", "set") + "</message-list>");
        GridView grid = main.findViewById(R.id.gridView);
        relayout(grid);
        TextView alarms = grid.getChildAt(0).findViewById(R.id.countmessage);
        TextView messages = grid.getChildAt(1).findViewById(R.id.countmessage);
        assertEquals("2", alarms.getText().toString());
        assertEquals(View.VISIBLE, alarms.getVisibility());
        assertEquals("1", messages.getText().toString());
        assertEquals(View.INVISIBLE, ((TextView) grid.getChildAt(2).findViewById(R.id.countmessage)).getVisibility());
    }

    @Test
    public void messageListFiltersPopsUpDeletesAndMarks() throws Exception {
        MainActivity main = home();
        push("<message-list>" + message("21", "msg", "set") + message("22", "alert", "set")
                + message("23", "msg", "set") + "</message-list>");
        View view = openTile(main, 1);
        ListView list = view.findViewById(R.id.list_messages);
        assertEquals(3, list.getAdapter().getCount());

        Spinner spinner = view.findViewById(R.id.message_spinner);
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("All", spinner.getAdapter().getItem(0));
        assertEquals("3", ((TextView) spinner.getAdapter().getView(0, null, spinner)
                .findViewById(R.id.button_message_count)).getText().toString());
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        relayout(list);
        assertEquals(1, list.getAdapter().getCount());
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        relayout(list);

        list.getChildAt(0).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message 23",
                ((TextView) popup.findViewById(R.id.popup_message_description)).getText().toString());
        assertEquals(2, DbUtils.getUnreadMessageCount(app));

        View row = list.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 700, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, DbUtils.queryAllMessagesOrderByRcvTime(app).size());

        main.findViewById(R.id.menu_item2).performClick();
        settle();
        assertEquals(0, DbUtils.getUnreadMessageCount(app));
        main.findViewById(R.id.menu_item3).performClick();
        settle();
        assertEquals(2, DbUtils.getUnreadMessageCount(app));
        main.findViewById(R.id.menu_item1).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(DbUtils.queryAllMessagesOrderByRcvTime(app).isEmpty());
    }
}
