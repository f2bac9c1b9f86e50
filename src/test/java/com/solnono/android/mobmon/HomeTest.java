/*
 * Covers the home screen after login: the grid tiles, the settings screen and logout. Tiles are
 * opened with openTile and the fragment on screen is read through shown(main); the shared menu
 * view is visible only for some tiles. Settings summaries are compared against the login's values,
 * and each linked preference must start its chooser activity. The logout dialog is tried twice:
 * the negative button keeps the push registration and session, and the positive one clears both on
 * the device and on the backend before LoginActivity opens.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends BackendTestBase {

    @Test
    public void gridTilesOpenTheirScreensWithOrWithoutTheMenu() throws Exception {
        MainActivity main = home();
        View menu = main.findViewById(R.id.menu);
        GridView grid = main.findViewById(R.id.gridView);
        // The grid only creates its child views once it has been measured and laid out, so
        // getChildAt works only after this.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        String[] titles = { "Alarms", "Messages", "Servers", "Settings" };
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.txtItem)).getText());
        }

        // Alarms and Messages keep the menu visible, while Servers and Settings hide it.
        openTile(main, 0);
        assertSame(MainActivity.mAlarmfrag, shown(main));
        assertEquals(View.VISIBLE, menu.getVisibility());
        openTile(main, 1);
        assertSame(MainActivity.mMessageFragment, shown(main));
        assertEquals(View.VISIBLE, menu.getVisibility());
        openTile(main, 2);
        assertTrue(shown(main) instanceof ServerFragment);
        assertEquals(View.GONE, menu.getVisibility());
        openTile(main, 3);
        assertTrue(shown(main) instanceof SettingsFragment);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void settingsShowSummariesAndLinkToTheChoosers() throws Exception {
        MainActivity main = home();
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_icon).getVisibility());
        main.findViewById(R.id.settings_icon).performClick();
        waitFor(() -> true);
        PreferenceFragment settings = (PreferenceFragment) shown(main);
        assertTrue(settings instanceof SettingsFragment);
        // Summaries follow the login: 2 monitored systems, 4 notified severities, a 16-day expiry
        // and the backend URL in use.
        assertEquals("1.0", summary(settings, "version"));
        assertEquals("alice@acme", summary(settings, "login_id"));
        assertEquals("2", summary(settings, "sys_under_monitor"));
        assertEquals("4", summary(settings, "notification"));
        assertEquals("16", summary(settings, "expiry"));
        assertEquals(backend.url(), summary(settings, "backend_url"));
        android.preference.CheckBoxPreference theme =
                (android.preference.CheckBoxPreference) settings.findPreference("theme");
        assertTrue(theme.isChecked());
        assertEquals(main.getString(R.string.pref_theme_summary_enabled), theme.getSummaryOn());
        assertEquals(main.getString(R.string.pref_support_summary_disabled), summary(settings, "support"));

        String[][] links = { { "sys_under_monitor", ChooseSystemActivity.class.getName() },
                { "notification", ChooseNotificationActivity.class.getName() },
                { "expiry", ExpiredActivity.class.getName() },
                { "backend_url", SetBackendUrlActivity.class.getName() } };
        // getNextStartedActivity consumes the intent, so each pass checks the activity started by
        // its own click.
        for (String[] link : links) {
            Preference pref = settings.findPreference(link[0]);
            pref.performClick(settings.getPreferenceScreen());
            assertEquals(link[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        settings.getView().findViewById(R.id.close_help).performClick();
        waitFor(() -> true);
        // The expression gives null unless a SettingsFragment is still on screen, so closing help
        // must remove the settings screen.
        assertNull(shown(main) instanceof SettingsFragment ? shown(main) : null);
    }

    /**
     * String.valueOf turns a missing summary into the text "null" instead of throwing.
     */
    private static String summary(PreferenceFragment settings, String key) {
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    @Test
    public void logoutYesUnregistersAndShowsLoginNoKeepsAll() throws Exception {
        MainActivity main = home();
        // Registration is completed first, so logout has a device id and a backend record to
        // remove.
        completePushRegistration();
        assertEquals(RegState.STATE_SERVER_REG, RegState.instance().getState());
        String regId = GCMRegistrar.getRegistrationId(app);
        assertEquals(1, backend.registrations("alice@acme").size());

        main.findViewById(R.id.chat_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must leave the registration id, the session and the current screen
        // untouched.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals(regId, GCMRegistrar.getRegistrationId(app));
        assertNotNull(GlobalData.instance(app).loadSessionId(app));
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.chat_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout runs asynchronously, so the test waits until the session id is gone before
        // checking that the registration id is empty and the backend no longer lists the device.
        waitFor(() -> GlobalData.instance(app).loadSessionId(app) == null);
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        assertTrue(backend.registrations("alice@acme").isEmpty());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
