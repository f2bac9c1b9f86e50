/*
 * Turns an uncaught exception into a mailed report. The stack trace is printed into a string and
 * prefixed with the app's version name, then sent through GMailSender. The exception is then
 * passed on to whichever default handler was in place when this reporter was constructed.
 */
package com.solnono.android.mobmon.crashreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solnono.android.mobmon.gmail.GMailSender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

// Mails the stack trace of an uncaught exception, then hands it to the previous default handler.
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Context mContext;
    /**
     * Captured in the constructor, so the reporter must be created before it is registered as the
     * default handler; otherwise it would capture itself and forward each exception back to
     * itself.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    public CrashReporter(Context context) {
        this.mContext = context;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // The trace is printed into an in-memory writer so it can be placed in the mail body as
        // plain text.
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        String body = "Versioin: " + getVersion() + "\n\n" + stacktrace;
        // Any failure while sending is only logged, so the crash still reaches the previous
        // handler below.
        try {
            GMailSender sender = new GMailSender(
                    "reports@mail.example", "PASSWORD_PLACEHOLDER");
            sender.sendMail("Crash Report - mobmon",
                    body,
                    "reports@mail.example",
                    "developer@mail.example");

        } catch (Exception ee) {
            Log.e("SendMail", ee.getMessage(), ee);
        }

        // Forwarding keeps the platform's normal crash handling after the report has been
        // attempted.
        defaultUEH.uncaughtException(t, e);
    }

    /**
     * Reads versionName for this package from the package manager, returning "unknown" when the
     * package lookup fails.
     */
    private String getVersion() {
        String version = "unknown";
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            version = pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
}
