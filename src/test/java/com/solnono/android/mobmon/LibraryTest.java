/*
 * Exercises helper code that sits outside the screens, using the application context app from
 * BackendTestBase. It covers keyed field persistence through SevInfo and PersistenceUtil, the
 * pull-style XML reader, and HttpHelper against an in-process HTTP server on the loopback
 * interface. It also covers the database helpers that insert fake alarms and messages. Only the
 * last test calls loggedIn() first, because the rows it counts are stored for the current login.
 */
package com.solnono.android.mobmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.itfc.LogonResponseData;
import com.solnono.android.mobmon.util.HttpHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class LibraryTest extends BackendTestBase {

    @Test
    public void persistenceSavesAndLoadsKeyedFields() {
        LogonResponseData.SevInfo saved = new LogonResponseData.SevInfo();
        saved.name = "CRITICAL";
        saved.value = "5";
        saved.mUnderMonitorFlag = 1;
        saved.save(app, "sev");
        LogonResponseData.SevInfo loaded = new LogonResponseData.SevInfo();
        loaded.load(app, "sev");
        assertEquals("CRITICAL", loaded.name);
        assertEquals("5", loaded.value);
        // The flag was saved as 1 but is expected back as 0, so it is not among the fields that
        // save and load keep under the key.
        assertEquals(0, loaded.mUnderMonitorFlag);

        // a time that was no whole number stays null; the other fields are still saved
        com.solnono.android.mobmon.model.GCMMessageList.Message message =
                new com.solnono.android.mobmon.model.GCMMessageList.Message();
        message.mDescription = "Disk full";
        com.solnono.android.mobmon.util.PersistenceUtil.saveObject(app, "message", message);
        com.solnono.android.mobmon.model.GCMMessageList.Message again =
                new com.solnono.android.mobmon.model.GCMMessageList.Message();
        com.solnono.android.mobmon.util.PersistenceUtil.loadObject(app, "message", again);
        assertEquals("Disk full", again.mDescription);
        // The Message fields are written under the key "message" and read back into a fresh
        // object; mMessageTime was never set and is expected as the Long 0.
        assertEquals(Long.valueOf(0), again.mMessageTime);
    }

    @Test
    public void xmlParserTakesUpATagThatAnEarlierLookupLeft() {
        com.solnono.android.mobmon.util.SimpleXmlParser parser = new com.solnono.android.mobmon.util.SimpleXmlParser(
                new java.io.StringReader("<list><name>a</name><value>1</value><value>2</value></list>"));
        assertTrue(parser.beginNode("list"));
        // While the parser stands before the name element, a lookup for only value fails with
        // null; the next call still finds name, so a failed lookup leaves the tag it read for
        // later calls.
        assertEquals(null, parser.beginNode(new String[] { "value" }));
        assertEquals("name", parser.beginNode(new String[] { "name", "value" }));
        assertEquals("a", parser.getText());
        // nextElement moves on to the first value sibling, so getText gives "1" and not "2".
        assertEquals("value", parser.nextElement());
        assertEquals("1", parser.getText());
    }

    @Test
    public void httpHelperGetsPostsAndDownloads() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through
        // getAddress().getPort(); backlog 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The request body is read in full before replying, so the POST branch can echo it.
            in.transferTo(body);
            // GET is answered with "page " plus the raw request URI and any other method with "got
            // " plus the body, so each assertion shows which request arrived and how it was
            // encoded.
            byte[] out = ("GET".equals(exchange.getRequestMethod()) ? "page " + exchange.getRequestURI()
                    : "got " + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200,
                    out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpHelper http = HttpHelper.instance();
            assertEquals(200, http.get(app, new URL(base + "/a^b")));
            // The caret sent in the path arrives as %5E, so get percent-encodes characters that a
            // URI path does not allow before it sends.
            assertEquals("page /a%5Eb", http.getContent());
            assertEquals(200, http.post(app, new URL(base + "/p"), "x=1", "UTF-8"));
            assertEquals("got x=1", http.getContentUTF8());
            assertEquals(404, http.get(app, new URL(base + "/missing")));

            Path file = Files.createTempFile("download", ".txt");
            // download takes the URL as a string and a file path, and writes the response body
            // into that file.
            assertEquals(200, http.download(app, base + "/file", file.toString()));
            assertEquals("page /file", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            Files.delete(file);
            // Nothing listens on port 1 of the loopback interface, so the connection fails and get
            // reports -1 instead of throwing.
            assertEquals(-1, http.get(app, new URL("http://127.0.0.1:1/")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fakeAlarmsAndMessagesAreStoredForTheLogin() throws Exception {
        loggedIn();
        DbUtils.insertFakeAlarms(app, 5);
        DbUtils.insertFakeMessages(app, 3);
        assertEquals(5, DbUtils.getUnreadAlarmCount(app));
        assertEquals(3, DbUtils.queryAllMessagesOrderByRcvTime(app).size());
    }
}
