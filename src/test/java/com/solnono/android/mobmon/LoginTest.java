/*
 * Drives the login flow in Robolectric against the backend from BackendTestBase. The login(...)
 * helper fills in and submits LoginActivity, resultCode reads the code it finished with, and the
 * tests then check the stored session, the preferences and the database rows. MainActivity starts
 * the system chooser only after it receives the login result, and starts push registration only
 * after the chooser's result, so results must be delivered in that order. The failure cases first
 * point the backend URL at a server that always answers 503, then stop the backend so no server
 * answers at all.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.view.ValidationTextBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends BackendTestBase {

    @Test
    public void firstLoginStoresAllAndHomeChoosesSystemsFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();

        LoginActivity login = login("alice", "acme", "wonderland");
        // A first login on a clean install finishes with result code 1.
        assertEquals(1, resultCode(login));
        assertNotNull(GlobalData.instance(app).loadSessionId(app));
        assertEquals("alice@acme", SettingsFragment.getUserLogin(app));
        // Only the combined login string is kept in logindetails.xml; no password key may be
        // written there.
        android.content.SharedPreferences details = app.getSharedPreferences("logindetails.xml", 0);
        assertEquals("alice@acme", details.getString("username", null));
        assertFalse(details.contains("pass"));
        // These counts follow the backend's data file: two systems, four entries in the first
        // severity row and two servers.
        assertEquals(2, DbUtils.getSystemListFromDatabase(app).length);
        assertEquals(4, ((String[]) DbUtils.getSeverityListFromDatabase(app)[0]).length);
        assertEquals(2, DbUtils.getServerListFromDatabase(app).size());

        // Delivering result 1 for the login request is what makes MainActivity start
        // ChooseSystemActivity with REQUEST_CODE_CHOOSE_PRODUCT.
        shadowOf(main).receiveResult(toLogin.intent, 1, null);
        ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChooseSystemActivity.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals(Constant.REQUEST_CODE_CHOOSE_PRODUCT, choose.requestCode);

        ChooseSystemActivity chooser = Robolectric.buildActivity(ChooseSystemActivity.class).setup().get();
        chooser.findViewById(R.id.button_done).performClick();
        // Only once the chooser returns RESULT_OK does MainActivity start the push registration
        // service.
        shadowOf(main).receiveResult(choose.intent, Activity.RESULT_OK, null);
        // onLoginSuccess goes on with the push registration
        Intent gcm = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", gcm.getAction());
    }

    @Test
    public void sameLoginAgainGivesMinusOneAndAnotherKnownLoginMinusTwo() throws Exception {
        login("alice", "acme", "wonderland");
        // The result depends on the logins stored earlier: the same login again gives -1, a login
        // not seen before gives 1, and going back to an earlier known login gives
        // RESULT_CHANGE_USER.
        assertEquals(-1, resultCode(login("alice", "acme", "wonderland")));
        assertEquals(1, resultCode(login("bob", "acme", "builder")));
        assertEquals(Constant.RESULT_CHANGE_USER, resultCode(login("alice", "acme", "wonderland")));
    }

    @Test
    public void failuresShowTheirDialogs() throws Exception {
        LoginActivity login = login("alice", "acme", "nope");
        assertFalse(login.isFinishing());
        // The null check turns a missing dialog into a failed comparison instead of a
        // NullPointerException.
        assertEquals("Invalid Credentials", ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        com.sun.net.httpserver.HttpServer broken = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // The 503 reply carries no body (length -1), and the login maps it to a dialog titled
            // "Server Failure".
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        broken.start();
        // The backend URL is stored as host, port and path, with no scheme.
        SettingsFragment.saveBackendUrl(app, "127.0.0.1:" + broken.getAddress().getPort() + "/Device");
        login = login("alice", "acme", "wonderland");
        broken.stop(0);
        assertFalse(login.isFinishing());
        assertEquals("Server Failure",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        SettingsFragment.saveBackendUrl(app, backend.url());
        // The URL is set back before the backend stops, so the next failure comes from no server
        // listening and shows "Network Failure" instead.
        backend.stop();
        login = login("alice", "acme", "wonderland");
        assertFalse(login.isFinishing());
        assertEquals("Network Failure",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void oneWaitingDialogClosesTheProgressOfEachOfItsActions() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // One WaitingDialogEx is reused for two actions; if a ProgressDialog from the first run
        // stayed open, the second run's check would fail.
        WaitingDialogEx waiting = new WaitingDialogEx(login);
        for (int run = 0; run < 2; run++) {
            // Clearing the recorded dialogs lets each run's check see only the dialogs that run
            // showed.
            ShadowDialog.reset();
            assertTrue(waiting.show(login.new LogonAction(login)));
            waitFor(() -> errorShown() && ShadowDialog.getShownDialogs().stream()
                    .noneMatch(dialog -> dialog instanceof android.app.ProgressDialog && dialog.isShowing()));
        }
    }

    @Test
    public void keyboardDoneLogsInOnlyWithAPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ValidationTextBox user = login.findViewById(R.id.edit_username);
        ValidationTextBox company = login.findViewById(R.id.edit_company);
        ValidationTextBox password = login.findViewById(R.id.edit_password);
        user.setInputText("alice");
        company.setInputText("acme");
        EditText passwordField = password.findViewById(R.id.validation_box);
        // Pressing Done with an empty password must show no dialog at all, meaning no login
        // request is started; waitFor(() -> true) first lets any queued work run.
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());

        password.setInputText("wonderland");
        // With a password filled in, the same Done action logs in and finishes with result 1.
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(login::isFinishing);
        assertEquals(1, resultCode(login));
    }

    @Test
    public void nextLoginScreenIsPrefilled() throws Exception {
        login("alice", "acme", "wonderland");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The stored login "user@company" is split back into the user and company fields, and the
        // password field stays empty.
        assertEquals("alice", ((ValidationTextBox) again.findViewById(R.id.edit_username)).getText());
        assertEquals("acme", ((ValidationTextBox) again.findViewById(R.id.edit_company)).getText());
        assertTrue(((ValidationTextBox) again.findViewById(R.id.edit_password)).isEmpty());
    }

    @Test
    public void choosingSystemsTogglesAndSavesFlagsAndCount() throws Exception {
        login("alice", "acme", "wonderland");
        ChooseSystemActivity chooser = Robolectric.buildActivity(ChooseSystemActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.system_list);
        android.widget.TextView summary = chooser.findViewById(R.id.text_summary);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 systems under monitor", summary.getText().toString());

        // Clicking the first row takes that system off monitoring, and the summary drops from 2 to
        // 1 before anything is saved.
        shadowOf(list).performItemClick(0);
        assertEquals("1 systems under monitor", summary.getText().toString());
        // Done saves the choice: RESULT_OK, one system stored and PREF_KEY_SYS_UNDER_MONITOR set
        // to 1 in the default preferences.
        chooser.findViewById(R.id.button_done).performClick();

        assertEquals(Activity.RESULT_OK, resultCode(chooser));
        assertEquals(1, DbUtils.getSystemCount(app));
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(SettingsFragment.PREF_KEY_SYS_UNDER_MONITOR, -1));
    }
}
