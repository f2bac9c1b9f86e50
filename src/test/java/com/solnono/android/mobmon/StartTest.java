package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solnono.android.mobmon.view.ValidationTextBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashscreenOpensMainActivityAfterItsWait() throws Exception {
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        splash.splashTread.join(10000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainActivityWithoutSessionStartsLoginForResult() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(Constant.REQUEST_CODE_LOGIN, login.requestCode);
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
