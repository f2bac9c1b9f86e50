/*
 * Checks the home grid and the message list of a logged-in home from home(). Alarms and messages
 * arrive through push(...) as XML lists built with alarm(...) and message(...). openTile opens a
 * grid tile by position: 0 holds alarms, 1 messages and 2 servers. layOut makes list or grid
 * children exist before they are read. Counts are checked both on the views and through DbUtils,
 * so shown state and stored rows must agree.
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbUtils;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageListTest extends BackendTestBase {

    @Test
    public void gridTilesShowTheUnreadCounts() throws Exception {
        MainActivity main = home();
        push("<alarm-list>" + alarm("1", "Billing", "LOW", "set") + alarm("2", "Network", "HIGH", "set")
                + "</alarm-list>");
        push("<message-list>" + message("11", "msg", "set") + "</message-list>");
        GridView grid = main.findViewById(R.id.gridView);
        // Without a layout pass the grid has no child views and getChildAt would return null.
        layOut(grid);
        TextView alarms = grid.getChildAt(0).findViewById(R.id.countmessage);
        TextView messages = grid.getChildAt(1).findViewById(R.id.countmessage);
        assertEquals("2", alarms.getText().toString());
        assertEquals(View.VISIBLE, alarms.getVisibility());
        assertEquals("1", messages.getText().toString());
        // The third tile has no unread count, and its badge is hidden as INVISIBLE, not GONE.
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
        // The spinner holds "All" plus one entry per message type (msg and alert), and the "All"
        // entry counts all three messages.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("All", spinner.getAdapter().getItem(0));
        assertEquals("3", ((TextView) spinner.getAdapter().getView(0, null, spinner)
                .findViewById(R.id.button_message_count)).getText().toString());
        // Position 2 picks a type with a single message, which narrows the list to one row.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        layOut(list);
        assertEquals(1, list.getAdapter().getCount());
        // The filter goes back to All so that row 0 is the most recently pushed message, "Message
        // 23".
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        layOut(list);

        list.getChildAt(0).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message 23",
                ((TextView) popup.findViewById(R.id.popup_message_description)).getText().toString());
        // Opening the popup marks that message as read, so the unread count drops from 3 to 2.
        assertEquals(2, DbUtils.getUnreadMessageCount(app));

        // Swiping a row away deletes the message from the database, leaving two stored.
        swipeAway(list.getChildAt(1));
        assertEquals(2, DbUtils.queryAllMessagesOrderByRcvTime(app).size());

        // markAndDeleteAll works from the unread count of 2 left here and ends on the check that
        // no message remains.
        markAndDeleteAll(main, () -> DbUtils.getUnreadMessageCount(app), 2,
                () -> DbUtils.queryAllMessagesOrderByRcvTime(app).isEmpty());
    }

    @Test
    public void leavingTheListLetsTheNextMessageNotifyAndTimesShowInTheMessagesZone() throws Exception {
        MainActivity main = home();
        ListView list = openTile(main, 1).findViewById(R.id.list_messages);
        // Replacing UTC in the message XML gives the message a zone of its own, and the row must
        // show the receive time formatted in that zone between " at " and a space.
        push("<message-list>" + message("31", "msg", "set").replace("UTC", "Pacific/Kiritimati")
                + "</message-list>");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the message list is in front, a pushed message posts no notification with id 1.
        assertNull(shadowOf(nm).getNotification(1));
        layOut(list);
        java.text.SimpleDateFormat format = com.solnono.android.mobmon.util.TimeUtils.getDefaultDateTimeFormat(app);
        format.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
        String time = ((TextView) list.getChildAt(0).findViewById(R.id.mess_item_text_time)).getText().toString();
        assertTrue(time, time.contains(" at " + format.format(DbUtils.queryAllMessagesOrderByRcvTime(app).get(0).mRcvTime) + " "));

        // Once the list is popped off the back stack and pending work has run, the next push does
        // post notification 1.
        main.getFragmentManager().popBackStack();
        settle();
        push("<message-list>" + message("32", "msg", "set") + "</message-list>");
        assertNotNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void aNewHomeScreenShowsTheMessageListInItselfAndDeletesAll() throws Exception {
        MainActivity second = newHomeAfterOneThatOpened(1);
        push("<message-list>" + message("41", "msg", "set") + "</message-list>");
        // newHomeAfterOneThatOpened(1) yields a second home after an earlier one opened the
        // messages tile; the list must now open in the second activity, and its menu_item1,
        // confirmed with the positive button, deletes every message.
        assertSame(second, openTile(second, 1).getContext());
        second.findViewById(R.id.menu_item1).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(DbUtils.queryAllMessagesOrderByRcvTime(app).isEmpty());
    }
}
