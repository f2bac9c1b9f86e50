/*
 * Checks the crash reporter that Splashscreen installs as the default uncaught-exception handler.
 * A local GreenMail SMTP server with authentication stands in for the mail host, and the
 * mail.smtp.host and port system properties point at it. Each test first sets a capturing default
 * handler, starts the splash screen and then invokes whatever handler is installed. The reporter
 * must mail the report when the login works and, either way, pass the same Throwable on to the
 * handler it replaced.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CrashReportTest extends BackendTestBase {
    /**
     * Port 0 with dynamicPort lets GreenMail bind a free port, which is read back after start.
     */
    private final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

    @After
    public void stopSmtp() {
        // Stopping the server and clearing the properties keeps later tests from sending to a
        // closed port.
        smtp.stop();
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
    }

    /** Starts the splash screen, which installs the reporter, and crashes with the given SMTP account. */
    private Throwable[] crashWithMailAccount(String password, IllegalStateException crash) {
        // With authentication required, only the reporter's expected password is accepted, so a
        // different one makes the send fail.
        smtp.getManagers().getUserManager().setAuthRequired(true);
        smtp.setUser("reports@mail.example", "reports@mail.example", password);
        smtp.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        Throwable[] handed = new Throwable[1];
        // This handler is set before Splashscreen runs, so it is the one the reporter replaces and
        // must call; handed[0] records what it receives.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        Robolectric.buildActivity(Splashscreen.class).setup();
        // The mailbox is read as soon as this call returns, so the test relies on the report being
        // sent before the handler returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        return handed;
    }

    @Test
    public void crashIsMailedThenHandedToThePreviousHandler() throws Exception {
        IllegalStateException crash = new IllegalStateException("boom");
        // With the accepted password exactly one mail arrives, and the crash object is still
        // handed on unchanged.
        Throwable[] handed = crashWithMailAccount("PASSWORD_PLACEHOLDER", crash);
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("Crash Report - mobmon", mails[0].getSubject());
        assertEquals("developer@mail.example", mails[0].getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(mails[0]);
        assertTrue(body, body.startsWith("Versioin: 1.0"));
        assertTrue(body, body.contains("IllegalStateException: boom"));
        assertSame(crash, handed[0]);
    }

    @Test
    public void crashIsHandedOnWhenTheMailIsRefused() throws Exception {
        IllegalStateException crash = new IllegalStateException("boom");
        // A refused login sends nothing, yet the crash must still reach the previous handler.
        Throwable[] handed = crashWithMailAccount("another password", crash);
        assertEquals(0, smtp.getReceivedMessages().length);
        assertSame(crash, handed[0]);
    }
}
