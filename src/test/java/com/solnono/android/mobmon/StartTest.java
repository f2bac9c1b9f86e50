/*
 * Checks app start-up in Robolectric: the splash thread opening MainActivity, MainActivity asking
 * for a login when no session is stored or the last refresh is too old, and the fields the login
 * screen shows.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solnono.android.mobmon.view.ValidationTextBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends BackendTestBase {

    @Test
    public void splashscreenOpensMainActivityAfterItsWait() throws Exception {
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        // Joining the splash thread, for at most 10 seconds, makes sure it has started the next
        // activity before that intent is read.
        splash.splashTread.join(10000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        splash.finish();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainActivityWithoutSessionStartsLoginForResult() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(Constant.REQUEST_CODE_LOGIN, login.requestCode);
    }

    @Test
    public void sessionRefreshedWithinHalfAnHourGoesOnElseLogin() throws Exception {
        loggedIn();
        android.content.SharedPreferences sp = app.getSharedPreferences(GlobalData.SP_NAME, 0);
        sp.edit().putLong("last-session-refresh", System.currentTimeMillis() - 20 * 60 * 1000L).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A refresh 20 minutes back keeps the session: no login is requested and push registration
        // starts.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        assertEquals("com.google.android.c2dm.intent.REGISTRATION",
                shadowOf(app).getNextStartedService().getAction());

        // At 31 minutes the session counts as expired and MainActivity starts LoginActivity.
        sp.edit().putLong("last-session-refresh", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loginScreenShowsItsFieldsAndButton() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int id : new int[] { R.id.edit_username, R.id.edit_company, R.id.edit_password }) {
            assertTrue(login.findViewById(id) instanceof ValidationTextBox);
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_login).getVisibility());
    }
}
