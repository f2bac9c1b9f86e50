/*
 * Gives each test a fresh app state and a local backend server. The server reads a per-test copy
 * of the JSON data file, and its URL is saved in the app settings. The helpers drive the app the
 * way a user and the push service would: logging in, opening home tiles, laying views out,
 * swiping, pressing dialog buttons and delivering push XML straight to GCMIntentService. The app
 * works through AsyncTasks and main-thread posts, so nearly every helper ends in settle or
 * waitFor. Assertions only hold after those calls.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Starts the backend stand-in on a copy of its data file and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected BackendServer backend;
    protected Path data;
    protected Application app;
    // the splash screen installs the crash reporter for the whole process
    private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void startBackend() throws Exception {
        // the app keeps screens and state in statics, which outlive one test's application
        for (Class<?> type : new Class<?>[] { MainActivity.class, AlarmActivity.class,
                AlarmsFragment.class, AlarmsFragmentNoti.class, MessageFragment.class,
                XWalkEmbedFragment.class, XWalkEmbedFragmentNoti.class, RegState.class,
                com.solnono.android.mobmon.xwalk.ScriptInterface.class }) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Only non-final statics are reset. References become null and booleans become
                // false; other primitive statics keep their values between tests.
                if (java.lang.reflect.Modifier.isStatic(mod) && !java.lang.reflect.Modifier.isFinal(mod)) {
                    field.setAccessible(true);
                    if (!field.getType().isPrimitive()) {
                        field.set(null, null);
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    }
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        // the host's media player knows the siren, as a device does
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app, android.net.Uri.parse(
                        "android.resource://" + app.getPackageName() + "/" + R.raw.siren)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each test works on its own temporary copy, so edits such as AlarmListTest's added
        // severity never reach the checked-in file or other tests.
        data = Files.createTempFile("backend-data", ".json");
        Files.copy(Paths.get("stubs/backend/backend-data.json"), data,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The server is given port 0. Its real URL is read back through url() and saved as the
        // app's backend address.
        backend = new BackendServer(0, data);
        backend.start();
        SettingsFragment.saveBackendUrl(app, backend.url());
    }

    @After
    public void stopBackend() throws Exception {
        // Restores the process-wide handler captured when this test instance was built, undoing
        // any crash reporter that a screen installed.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        backend.stop();
        Files.deleteIfExists(data);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round runs the due main-looper work, then sleeps 20 ms so background threads can
        // progress. After 15 s the assertion fails. The final idle runs whatever the condition's
        // last change posted, so waitFor(() -> true) amounts to one idle.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen and returns it once it has finished. */
    protected LoginActivity login(String user, String company, String password) throws Exception {
        // Clears the recorded dialogs so errorShown cannot see one left by an earlier login.
        org.robolectric.shadows.ShadowDialog.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((com.solnono.android.mobmon.view.ValidationTextBox) login.findViewById(R.id.edit_username))
                .setInputText(user);
        ((com.solnono.android.mobmon.view.ValidationTextBox) login.findViewById(R.id.edit_company))
                .setInputText(company);
        ((com.solnono.android.mobmon.view.ValidationTextBox) login.findViewById(R.id.edit_password))
                .setInputText(password);
        login.findViewById(R.id.button_login).performClick();
        // A successful login finishes the activity and a failed one shows an alert. This returns
        // in either case, and the caller checks which happened.
        waitFor(() -> login.isFinishing() || errorShown());
        return login;
    }

    /** Logs in as alice and keeps both systems. */
    protected void loggedIn() throws Exception {
        login("alice", "acme", "wonderland");
        Robolectric.buildActivity(ChooseSystemActivity.class).setup().get()
                .findViewById(R.id.button_done).performClick();
    }

    /** Logs in as alice, keeps both systems and opens the home screen. */
    protected MainActivity home() throws Exception {
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One idle runs what MainActivity posted during setup.
        waitFor(() -> true);
        return main;
    }

    /** Logs in, opens a tile in one home screen, destroys that screen and opens a new one. */
    protected MainActivity newHomeAfterOneThatOpened(int position) throws Exception {
        loggedIn();
        org.robolectric.android.controller.ActivityController<MainActivity> first =
                Robolectric.buildActivity(MainActivity.class).setup();
        openTile(first.get(), position);
        // The first screen goes through its full teardown before the second one is built.
        first.pause().stop().destroy();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return second;
    }

    /** Hands an intent to a service as the system does, on the calling thread. */
    protected static void runService(Class<? extends android.app.IntentService> type, Intent intent)
            throws Exception {
        // Robolectric builds and creates the service. onHandleIntent is protected, so it is called
        // by reflection on the test thread instead of the service's worker thread. The work is
        // therefore done when this returns.
        android.app.IntentService service = Robolectric.buildService(type, intent).create().get();
        java.lang.reflect.Method handle = android.app.IntentService.class
                .getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    /** The screen shown in the home screen's container. */
    protected static android.app.Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.roster_container);
    }

    /** Taps a tile of the home grid and returns the view of the screen it opens, laid out. */
    protected static View openTile(MainActivity main, int position) throws Exception {
        android.widget.GridView grid = main.findViewById(R.id.gridView);
        // performItemClick with a null view calls the grid's item listener as a tap on that
        // position would.
        grid.performItemClick(null, position, position);
        settle();
        return layOut(shown(main).getView());
    }

    /** Lays a view out on a phone-sized screen, after the pending work, and returns it. */
    protected static View layOut(View view) throws Exception {
        settle();
        // Exact 1080 by 1920 specs make a ListView create its row children, which getChildAt
        // needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Swipes a list row to the right, lets it fly off and confirms the delete dialog. */
    protected static void swipeAway(View row) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        // Down at x 100, a move to 400 and up at 700 within 20 ms make a fast 600 px swipe to the
        // right. Idling one second of looper time lets the fly-off finish and the confirm dialog
        // appear.
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 400, 10, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 700, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        press(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(),
                android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Through a screen's floating menu, marks all read, then all unread (all of them), then deletes
     * all and confirms, checking the unread count and that the table is empty after each step.
     */
    protected static void markAndDeleteAll(Activity screen, java.util.function.IntSupplier unread, int all,
            BooleanSupplier empty) throws Exception {
        // A settle after each menu tap lets the background writes finish before the unread count
        // is read.
        screen.findViewById(R.id.menu_item2).performClick();
        settle();
        org.junit.Assert.assertEquals(0, unread.getAsInt());
        screen.findViewById(R.id.menu_item3).performClick();
        settle();
        org.junit.Assert.assertEquals(all, unread.getAsInt());
        screen.findViewById(R.id.menu_item1).performClick();
        press(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(),
                android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(empty.getAsBoolean());
    }

    /** Clicks a dialog's button and runs what it posts. */
    protected static void press(android.app.AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        settle();
    }

    /** Waits for the app's queued AsyncTasks and runs what they post to the main thread. */
    protected static void settle() throws Exception {
        // The serial executor runs its tasks one at a time in order, so the latch counts down only
        // after every task queued there before it. The following idle then runs their
        // onPostExecute on the main looper. Tasks sent to other executors are not awaited.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, java.util.concurrent.TimeUnit.SECONDS));
        waitFor(() -> true);
    }

    /** Delivers a push message to the app's GCMIntentService as the push service does. */
    protected static void push(String xml) throws Exception {
        // Because onHandleIntent runs directly, the message is parsed, stored and notified before
        // settle starts.
        runService(GCMIntentService.class,
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", xml));
        settle();
    }

    /** Pushes one alarm, returns what its notification opens and clears the notification. */
    protected Intent notified(String alarm) throws Exception {
        push("<alarm-list>" + alarm + "</alarm-list>");
        android.app.NotificationManager nm = (android.app.NotificationManager) app
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Reads the intent held in notification 0's PendingIntent, then cancels all notifications
        // so later checks of id 0 start from none.
        Intent open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        nm.cancelAll();
        return open;
    }

    protected static String alarm(String id, String system, String severity, String action) {
        // Every alarm shares one alarm time and the UTC zone, which tests swap by replacing "UTC".
        // product is the system name that monitoring is set for, and the description is the text
        // that rows and popups show.
        return "<alarm><alarm-id>" + id + "</alarm-id><alarm-type>software</alarm-type><product>" + system
                + "</product><source>monitor</source><instance>1</instance><description>Alarm " + id
                + " on " + system + "</description><severity>" + severity
                + "</severity><alarm-time>20261215120000</alarm-time><alarm-time-zone>UTC</alarm-time-zone>"
                + "<ip>192.0.2.11</ip><action>" + action + "</action></alarm>";
    }

    protected static String message(String id, String type, String action) {
        // The message time is the current clock in milliseconds, so each call can carry a
        // different value.
        return "<message><message-id>" + id + "</message-id><message-type>" + type
                + "</message-type><company>acme</company><description>Message " + id
                + "</description><message-time>" + System.currentTimeMillis()
                + "</message-time><message-time-zone>UTC</message-time-zone><action>" + action
                + "</action></message>";
    }

    /** Completes the push registration that the last start asked for. */
    protected void completePushRegistration() throws Exception {
        Intent intent;
        // Drains every started service intent. Only those carrying registration_id reach
        // GCMIntentService; the rest are discarded.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra("registration_id")) {
                runService(GCMIntentService.class, intent);
            }
        }
    }

    /** An alert other than the progress dialog is showing. */
    protected static boolean errorShown() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly. A dismissed
        // alert does not count.
        return dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog)
                && dialog.isShowing();
    }

    protected static int resultCode(Activity activity) {
        return shadowOf(activity).getResultCode();
    }
}
