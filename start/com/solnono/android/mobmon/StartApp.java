/*
 * Runs the start-up flow in the order MainActivity needs and prints the visible text of each
 * screen. The splash thread is joined and its intent builds MainActivity, then the login result
 * and afterwards the chooser result are handed back to it. show and print walk each window's view
 * tree depth first, with no deeper indent for nested views.
 */
package com.solnono.android.mobmon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its launcher does, in Robolectric (the Android host here), against the
 * backend stand-in, and prints what each screen shows: splash, home, login (as alice@acme),
 * the system chooser and home again.
 * Run it with: mvn -q test -Dtest=StartApp -Dredirect.output=false
 */
public class StartApp extends BackendTestBase {

    @Test
    public void start() throws Exception {
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        show(splash);
        // Joining with no timeout waits until the splash has started its next activity.
        splash.splashTread.join();

        Intent toMain = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        show(main);

        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = login("alice", "acme", "wonderland");
        show(login);
        // Passing the login's own result code makes MainActivity go on to start the chooser.
        shadowOf(main).receiveResult(toLogin, resultCode(login), null);

        Intent toChooser = shadowOf(main).getNextStartedActivityForResult().intent;
        ChooseSystemActivity chooser = Robolectric.buildActivity(ChooseSystemActivity.class, toChooser)
                .setup().get();
        show(chooser);
        chooser.findViewById(R.id.button_done).performClick();
        // The chooser's result code, not a fixed value, decides how MainActivity goes on.
        shadowOf(main).receiveResult(toChooser, shadowOf(chooser).getResultCode(), null);
        // Lets queued work run, so the final print shows home as it looks after the chooser.
        waitFor(() -> true);
        show(main);
    }

    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            if (tv.getTransformationMethod() instanceof PasswordTransformationMethod) {
                // Each character of a password field prints as a star, so the typed password never
                // shows.
                text = text.replaceAll(".", "*");
            }
            // An empty edit field prints its hint in brackets instead.
            if (text.isEmpty() && view instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            // A view with no text prints nothing, but its children are still walked.
            if (!text.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
