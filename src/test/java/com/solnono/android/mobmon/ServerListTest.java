/*
 * Opens the servers tile (grid position 2) of a logged-in home and checks the list built from the
 * login's server data, together with the popup each row opens. The second test edits the backend's
 * data file before home() logs in, so the login brings no servers.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServerListTest extends BackendTestBase {

    private ListView openServers(MainActivity main) throws Exception {
        return openTile(main, 2).findViewById(R.id.list_servers);
    }

    private static TextView popupText(AlertDialog popup, int id) {
        return popup.findViewById(id);
    }

    @Test
    public void serversFromTheLoginWithTheirDetailPopup() throws Exception {
        ListView list = openServers(home());
        assertEquals(2, list.getAdapter().getCount());
        // Rows follow the database order, so the test looks up which row holds bill-db instead of
        // assuming.
        int bill = DbUtils.getServerListFromDatabase(app).get(0).getName().equals("bill-db") ? 0 : 1;

        list.getChildAt(bill).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("bill-db", popupText(popup, R.id.popup_text_name).getText().toString());
        assertEquals("192.0.2.11", popupText(popup, R.id.popup_text_ip).getText().toString());
        assertEquals("Debian 12", popupText(popup, R.id.popup_os_version).getText().toString());
        assertEquals("6.1.0", popupText(popup, R.id.popup_kernel_version).getText().toString());
        // Software is listed as "name - version", one entry per line.
        assertEquals("PostgreSQL - 15.4\nnginx - 1.22",
                popupText(popup, R.id.popup_software).getText().toString());

        list.getChildAt(1 - bill).performClick();
        // A server with no software shows the no_software string.
        assertEquals(app.getString(R.string.no_software), popupText(ShadowAlertDialog.getLatestAlertDialog(),
                R.id.popup_software).getText().toString());
    }

    @Test
    public void noServersShowsTheEmptyView() throws Exception {
        String json = new String(java.nio.file.Files.readAllBytes(data), "UTF-8");
        // The text replaced must match the data file exactly, spaces included, or nothing changes;
        // with the user's systems emptied, the login stores no servers.
        java.nio.file.Files.write(data, json.replace("\"systems\": [\"sys-1\", \"sys-2\"]",
                "\"systems\": []").getBytes("UTF-8"));
        ListView list = openServers(home());
        assertEquals(0, list.getAdapter().getCount());
        // The empty view is looked up through the list's parent, where it sits beside the list.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.empty_view).getVisibility());
    }
}
