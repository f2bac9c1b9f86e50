/*
 * Checks the message content provider through the ContentResolver. An observer registered on the
 * message URI, including its descendants, records whether a change was notified; inserts through
 * the no-notification URI must stay silent, while a bulk insert through the normal URI must
 * notify. The test then reads one row back through its row URI and deletes it with a row URI plus
 * a selection.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.solnono.android.mobmon.db.DbSettings;

import org.junit.Test;

public class DbProviderTest extends BackendTestBase {

    /**
     * Only messageId and login_id are set, so any other column read back, such as unread, gets its
     * table default.
     */
    private static ContentValues message(String id) {
        ContentValues v = new ContentValues();
        v.put("messageId", id);
        v.put("login_id", "alice@acme");
        return v;
    }

    @Test
    public void rowUrisBulkInsertAndTheNotifyParameter() throws Exception {
        ContentResolver cr = app.getContentResolver();
        boolean[] told = new boolean[1];
        cr.registerContentObserver(Uri.parse("content://com.solnono.android.mobmon.db/message"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        told[0] = true;
                    }
                });

        Uri row = cr.insert(DbSettings.Message.CONTENT_URI_NO_NOTIFICATION, message("1"));
        // waitFor(() -> true) gives pending delivery a chance to run before the flag is checked.
        waitFor(() -> true);
        assertFalse(told[0]);
        // bulkInsert returns the number of rows added, here 2, and notifies observers because the
        // normal URI is used.
        assertEquals(2, cr.bulkInsert(DbSettings.Message.CONTENT_URI,
                new ContentValues[] { message("2"), message("3") }));
        waitFor(() -> true);
        assertTrue(told[0]);

        long id = ContentUris.parseId(row);
        // getContentUri(id, false) builds the row URI without notification; the row has unread 0
        // since insert never set it.
        try (Cursor c = cr.query(DbSettings.Message.getContentUri(id, false), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("1", c.getString(c.getColumnIndex("messageId")));
            assertEquals(0, c.getInt(c.getColumnIndex("unread")));
        }
        // Deleting through a row URI with a messageId selection removes one row and leaves the two
        // bulk-inserted rows.
        assertEquals(1, cr.delete(DbSettings.Message.getContentUri(id, true), "messageId=?", new String[] { "1" }));
        try (Cursor c = cr.query(DbSettings.Message.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }
}
