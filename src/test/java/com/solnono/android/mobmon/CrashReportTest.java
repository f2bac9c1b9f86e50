package com.solnono.android.mobmon;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solnono.android.mobmon.crashreport.CrashReporter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CrashReportTest extends BackendTestBase {

    /** Takes one mail as a plain SMTP server would and returns its text. */
    private static String receiveOneMail(ServerSocket smtp) throws Exception {
        StringBuilder mail = new StringBuilder();
        try (Socket s = smtp.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.print("220 localhost\r\n");
            out.flush();
            String line;
            boolean data = false;
            while ((line = in.readLine()) != null) {
                if (data) {
                    if (line.equals(".")) {
                        data = false;
                        out.print("250 queued\r\n");
                    } else {
                        mail.append(line).append('\n');
                    }
                } else if (line.startsWith("DATA")) {
                    data = true;
                    out.print("354 go on\r\n");
                } else if (line.startsWith("QUIT")) {
                    out.print("221 bye\r\n");
                    out.flush();
                    break;
                } else {
                    out.print("250 ok\r\n");
                }
                out.flush();
            }
        }
        return mail.toString();
    }

    @Test
    public void crashIsMailedThenHandedToThePreviousHandler() throws Exception {
        Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(smtp.getLocalPort()));
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
            CrashReporter reporter = new CrashReporter(app);
            String[] mail = new String[1];
            Thread server = new Thread(() -> {
                try {
                    mail[0] = receiveOneMail(smtp);
                } catch (Exception e) {
                    mail[0] = e.toString();
                }
            });
            server.start();
            IllegalStateException crash = new IllegalStateException("boom");
            reporter.uncaughtException(Thread.currentThread(), crash);
            server.join(10000);
            assertTrue(mail[0], mail[0].contains("Subject: Crash Report - mobmon"));
            assertTrue(mail[0], mail[0].contains("Versioin: 1.0"));
            assertTrue(mail[0], mail[0].contains("IllegalStateException: boom"));
            assertSame(crash, handed[0]);
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
