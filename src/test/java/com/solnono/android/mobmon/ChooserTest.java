/*
 * Checks the two list choosers reached from settings, each after a fresh login. Tapping rows
 * changes the summary text at once, and pressing button_done finishes with RESULT_OK. Each chooser
 * writes its value both to a preference and to the login's database row, which DbUtils reads back.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.solnono.android.mobmon.db.DbUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChooserTest extends BackendTestBase {

    @Test
    public void notificationChooserTogglesAndSavesFlagsAndCount() throws Exception {
        login("alice", "acme", "wonderland");
        ChooseNotificationActivity chooser =
                Robolectric.buildActivity(ChooseNotificationActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.system_list);
        TextView summary = chooser.findViewById(R.id.text_summary);
        // After login all four severities are listed and all are notified.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("4 severities notified", summary.getText().toString());

        // Each tap toggles one severity off, so two taps take the count from 4 to 2.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        assertEquals("2 severities notified", summary.getText().toString());
        chooser.findViewById(R.id.button_done).performClick();

        assertEquals(Activity.RESULT_OK, resultCode(chooser));
        assertEquals(2, DbUtils.getNotificationCount(app));
        // The default of -1 makes a missing preference fail the check instead of matching.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(SettingsFragment.PREF_KEY_NOTIFICATION, -1));
    }

    @Test
    public void expiryChooserSavesTheDaysInSettingsAndTheLoginsRow() throws Exception {
        login("alice", "acme", "wonderland");
        // After login the expiry starts at 16 days, and the chooser offers five options.
        assertEquals(16, DbUtils.getExpiryCount(app));
        ExpiredActivity chooser = Robolectric.buildActivity(ExpiredActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.system_list);
        assertEquals(5, list.getAdapter().getCount());

        // The row at index 1 stands for 8 days; the summary updates before Done is pressed, and
        // Done saves 8 to settings and to the database.
        shadowOf(list).performItemClick(1);
        assertEquals(app.getString(R.string.choose_expired_days, 8),
                ((TextView) chooser.findViewById(R.id.text_summary)).getText().toString());
        chooser.findViewById(R.id.button_done).performClick();

        assertEquals(Activity.RESULT_OK, resultCode(chooser));
        assertEquals(8, SettingsFragment.getExpiry(app));
        assertEquals(8, DbUtils.getExpiryCount(app));
    }
}
