/*
 * Exercises the call side of the app: the embedded XWalk page, calls placed from alarms, the
 * ScriptInterface methods the page calls, incoming-call handling and the support web view. Most
 * tests start from home(), which logs in and shows MainActivity. Calls are placed by tapping a
 * button or a row, and the outcome is read from the javascript: URL last loaded into
 * XWalkEmbedFragment.mXWalkView, from toasts, notifications, started services, or the audio and
 * sensor shadows. Static flags such as XWalkEmbedFragment.loading, view, notify_call and
 * MainActivity.isForeground are set directly to reach each branch, and settle() is called after
 * fragment changes before the shown fragment is inspected.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.solnono.android.mobmon.xwalk.ScriptInterface;
import com.solnono.android.mobmon.xwalk.ScriptInterfaceWeb;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class CallViewTest extends BackendTestBase {

    @Test
    public void callButtonOpensTheLoadedPageAndWaitsBeforeThat() throws Exception {
        MainActivity main = home();
        // Once home() returns, the page has already been handed the user through a javascript
        // call.
        assertEquals("javascript:user('1');", XWalkEmbedFragment.mXWalkView.getUrl());

        // While loading is set, the call button only shows a toast; after the flag is cleared, the
        // same click brings the call fragment up.
        XWalkEmbedFragment.loading = true;
        main.findViewById(R.id.call_button).performClick();
        assertEquals("Please wait for registration to be completed", ShadowToast.getTextOfLatestToast());

        XWalkEmbedFragment.loading = false;
        main.findViewById(R.id.call_button).performClick();
        settle();
        assertSame(MainActivity.mXWalkFragment, shown(main));
    }

    /**
     * Pushes one alarm for the given system, opens the first tile (alarms), taps its row and
     * presses the popup's negative button, which these tests use as the call action.
     */
    private void callFromAlarm(MainActivity main, String system) throws Exception {
        push("<alarm-list>" + alarm("1", system, "LOW", "set") + "</alarm-list>");
        ListView list = openTile(main, 0).findViewById(R.id.list_alarms);
        list.getChildAt(0).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        press(popup, DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void alarmCallDialsThatSystemsUri() throws Exception {
        MainActivity main = home();
        callFromAlarm(main, "Billing");
        assertSame(MainActivity.mXWalkFragment, shown(main));
        String url = XWalkEmbedFragment.mXWalkView.getUrl();
        // The URI is passed in escaped form inside the script string; the URL is the assertion
        // message, so a failure prints what was actually loaded.
        assertTrue(url, url.startsWith("javascript:directCall('sip\\u003abilling\\u002dsupport"));
    }

    @Test
    public void alarmCallWhileThePageLoadsDialsOnceItHasLoaded() throws Exception {
        MainActivity main = home();
        // Clearing view puts the page in its not-yet-loaded state; the call must still be dialed
        // with the same prefix once the page is ready.
        XWalkEmbedFragment.view = null;
        callFromAlarm(main, "Billing");
        String url = XWalkEmbedFragment.mXWalkView.getUrl();
        assertTrue(url, url.startsWith("javascript:directCall('sip\\u003abilling\\u002dsupport"));
    }

    @Test
    public void alarmScreenCallReleasesThePageItReplaces() throws Exception {
        loggedIn();
        Robolectric.buildActivity(AlarmActivity.class, notified(alarm("1", "Billing", "LOW", "set"))).setup();
        settle();
        // The notification fragment's view is captured before the call so it can be compared once
        // the call has replaced it.
        org.xwalk.core.XWalkView first = XWalkEmbedFragmentNoti.mXWalkView;
        layOut(AlarmActivity.alarm.getView());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first != XWalkEmbedFragmentNoti.mXWalkView);
        // Loading the replaced view again must still leave it on a javascript: URL.
        first.load("file:///android_asset/www/index.html", null);
        assertTrue(first.getUrl(), first.getUrl().startsWith("javascript:"));
    }

    @Test
    public void alarmCallWithoutUriSaysSo() throws Exception {
        // Deleting this URI from the test data before login leaves the Network system with no call
        // URI, so the call shows a toast instead of dialing.
        Files.write(data, new String(Files.readAllBytes(data), "UTF-8")
                .replace("sip:noc@pbx.example", "").getBytes("UTF-8"));
        MainActivity main = home();
        callFromAlarm(main, "Network");
        assertEquals("Uri is Empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scriptInterfaceAnswersFromTheLoginAndSwitchesAudioAndProximity() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor has to exist before the page enables proximity; otherwise there would
        // be nothing to register a listener on.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        MainActivity main = home();
        ScriptInterface page = new ScriptInterface(main, MainActivity.mXWalkFragment, "Normal");
        // The product and URI lists come from the login data in the same order, and uri() looks a
        // URI up by product name; the SIP id joins user and company with an underscore.
        assertEquals("[Network, Billing]", page.productList());
        assertEquals("[sip:noc@pbx.example, sip:billing-support@pbx.example]", page.uriList());
        assertEquals("sip:noc@pbx.example", page.uri("Network"));
        assertEquals("alice_acme", page.getSipId());
        assertEquals("acme", page.getCompanyName());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // phoneCallVolume switches to in-call mode with the speaker off, and normalCallVolume
        // turns the speaker back on and returns to normal mode.
        page.phoneCallVolume();
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        page.normalCallVolume();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        page.EnableProximity();
        // EnableProximity registers exactly one listener, and DisableProximity removes it.
        assertEquals(1, shadowOf(sm).getListeners().size());
        page.DisableProximity();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void incomingCallPopupShowsTheCallViewOrWakesTheApp() throws Exception {
        MainActivity main = home();
        ScriptInterface page = new ScriptInterface(main, MainActivity.mXWalkFragment, "Normal");
        // Three cases follow: in the foreground the popup shows the call fragment; in the
        // background it starts MainService, which opens MainActivity; with the screen off and a
        // secure keyguard it posts notification 999.
        page.popupDialog();
        settle();
        assertSame(MainActivity.mXWalkFragment, shown(main));

        MainActivity.isForeground = false;
        // Clearing started services makes the next one read the service this popup started.
        shadowOf(app).clearStartedServices();
        page.popupDialog();
        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals(Constant.ACTION_INCOMING_CALL, wake.getAction());
        runService(MainService.class, wake);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                .setIsKeyguardSecure(true);
        page.popupDialog();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Incoming Call", shadowOf(nm).getNotification(999).extras
                .getString(android.app.Notification.EXTRA_TEXT));
        // Any wake lock taken for the locked-screen case must be released again once popupDialog
        // returns.
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void receiveCallScreenHostsTheCallAndNotifiesWhileACallIsFlagged() throws Exception {
        home();
        ActivityController<ReceiveCallActivity> controller =
                Robolectric.buildActivity(ReceiveCallActivity.class).setup();
        settle();
        assertSame(MainActivity.mXWalkFragment,
                controller.get().getFragmentManager().findFragmentById(R.id.content_frame));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // With notify_call set, pausing posts CALL_NOTIFICATION, whose tap reopens
        // ReceiveCallActivity, and resuming removes it again.
        XWalkEmbedFragment.notify_call = true;
        controller.pause();
        assertEquals(ReceiveCallActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(
                Constant.CALL_NOTIFICATION).contentIntent).getSavedIntent().getComponent().getClassName());
        controller.resume();
        assertNull(shadowOf(nm).getNotification(Constant.CALL_NOTIFICATION));
    }

    @Test
    public void supportPageLoadsInThePlatformWebView() throws Exception {
        MainActivity main = home();
        // SupportWebView uses the platform WebView, loads the bundled index page and exposes
        // ScriptInterfaceWeb as "Android" with JavaScript enabled.
        main.getFragmentManager().beginTransaction().add(R.id.roster_container, new SupportWebView()).commit();
        settle();
        WebView web = SupportWebView.mWebView;
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        ScriptInterfaceWeb page = (ScriptInterfaceWeb) shadowOf(web).getJavascriptInterface("Android");
        assertEquals("alice_acme", page.getSipId());
        assertEquals("acme", page.getCompanyName());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void homeScreenToastsOnARingingCall() throws Exception {
        home();
        // The phone-state broadcasts and the off-hook state must not show a toast; only RINGING
        // does, and exactly one toast is shown in total.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        settle();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();
        assertEquals("Hi There Incoming Call", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
