/*
 * Drives the backend-URL setup screen and the login screen under Robolectric, and checks which URL
 * ends up stored and read back through GlobalData.BackendUrl. Each test builds a fresh
 * SetBackendUrlActivity, types into edit_url and presses button_done. Tests that must start with
 * no saved URL clear the default shared preferences first. The first test then logs in against the
 * test backend to show that requests reach the saved address, and the last checks both routes from
 * LoginActivity to the setup screen.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BackendUrlTest extends BackendTestBase {

    @Test
    public void typedUrlIsSavedWithHttpAndRequestsGoThere() throws Exception {
        // Clearing preferences first means the stored value can only come from what this test
        // types.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        SetBackendUrlActivity set = Robolectric.buildActivity(SetBackendUrlActivity.class).setup().get();
        ((EditText) set.findViewById(R.id.edit_url)).setText("http://" + backend.url().substring(7));
        set.findViewById(R.id.button_done).performClick();
        assertEquals(backend.url(), GlobalData.BackendUrl(app));

        // The login goes to whatever URL is stored, so it only succeeds if the save above took
        // effect.
        assertEquals(1, resultCode(login("alice", "acme", "wonderland")));
    }

    @Test
    public void secureUrlStaysSecureWhenShownAndSavedAgain() {
        SetBackendUrlActivity set = Robolectric.buildActivity(SetBackendUrlActivity.class).setup().get();
        ((EditText) set.findViewById(R.id.edit_url)).setText("https://monitor.example/Device");
        set.findViewById(R.id.button_done).performClick();
        assertEquals("https://monitor.example/Device", GlobalData.BackendUrl(app));

        // A second screen must show the stored https URL in the field, and saving it again must
        // leave the scheme and path unchanged.
        set = Robolectric.buildActivity(SetBackendUrlActivity.class).setup().get();
        assertEquals("https://monitor.example/Device", "" + ((EditText) set.findViewById(R.id.edit_url)).getText());
        set.findViewById(R.id.button_done).performClick();
        assertEquals("https://monitor.example/Device", GlobalData.BackendUrl(app));
    }

    @Test
    public void emptyUrlWarns() {
        SetBackendUrlActivity set = Robolectric.buildActivity(SetBackendUrlActivity.class).setup().get();
        ((EditText) set.findViewById(R.id.edit_url)).setText("  ");
        set.findViewById(R.id.button_done).performClick();
        assertFalse(set.isFinishing());
        assertEquals(app.getString(R.string.must_input_url),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loginScreenOpensItFromItsIconAndItsNoUrlDialog() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With preferences cleared there is no URL, so LoginActivity raises the to_set_url dialog
        // during setup.
        AlertDialog noUrl = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.to_set_url), shadowOf(noUrl).getMessage().toString());
        noUrl.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's effect only becomes visible after the main looper is idled, so the
        // started intent is checked afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertOpened(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.image_settings).performClick();
        assertOpened(shadowOf(login).getNextStartedActivity());
    }

    /**
     * A null intent here would end in a NullPointerException rather than an assertion failure.
     */
    private static void assertOpened(Intent intent) {
        assertEquals(SetBackendUrlActivity.class.getName(), intent.getComponent().getClassName());
    }
}
