package com.myapp.util.verify.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.myapp.util.verify.check.CheckItem;
import com.myapp.util.verify.check.Verifier;
import com.myapp.util.verify.model.Health;
import com.myapp.util.verify.model.TimeoutException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;

/**
 * Parses a verify.properties written here and checks its items, as Factory joins Parser and
 * Verifier.
 */
public class ParserVerifierTest {

    /**
     * A 3000 ms timeout leaves ample time for loopback peers; the timeout test writes its own
     * header with 300 instead.
     */
    private static final String HEADER = "POLL_INTERVAL=20\nTIMEOUT=3000\n";

    public static void writeConfig(String properties) throws IOException {
        // If the system property is unset, getProperty returns null and new File(null) throws
        // NullPointerException.
        try (Writer out = new FileWriter(new File(System.getProperty(Factory.CONFIGLOCATION_SYSPROP)))) {
            out.write(properties);
        }
    }

    /**
     * Returns the parsed items themselves, which the test expects to carry the health status that
     * determineConnectivity sets on them.
     */
    private static List<CheckItem> verify(String properties) throws IOException {
        writeConfig(properties);
        Config config = new Parser().parse();
        new Verifier(config).determineConnectivity();
        return config.getItemsToCheck();
    }

    /**
     * An HTTP server on 127.0.0.1 that answers 200 for /ok and 404 for any other path.
     */
    public static HttpServer httpPeer() throws IOException {
        // Port 0 asks the system for a free port, which callers read back through
        // getAddress().getPort(); a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A response length of -1 sends the status with no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * A peer on 127.0.0.1 that accepts one connection, writes the greeting and closes it.
     */
    private static ServerSocket peer(final byte[] greeting) throws IOException {
        // If the test closes the socket before the thread accepts, accept throws and the thread
        // ends quietly in the catch. An empty greeting closes the connection without writing
        // anything, which is the case the silent item relies on.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            @Override
            public void run() {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write(greeting);
                } catch (IOException e) {
                    // closed by the test
                }
            }
        }.start();
        return server;
    }

    /**
     * Every property key is prefixed with the item name, so the name must match its entry on the
     * ITEMS line.
     */
    public static String httpItem(String name, String url) {
        return name + ".type=http\n" + name + ".url=" + url + "\n" + name + ".description=d\n";
    }

    private static String socketItem(String name, int port) {
        return name + ".type=socket\n" + name + ".url=127.0.0.1\n" + name + ".description=d\n" + name + ".port=" + port + "\n";
    }

    /**
     * The password line has an empty value, and the URL points at an in-memory H2 database.
     */
    private static String databaseItem(String name, String url, String query) {
        return name + ".type=DATABASE\n" + name + ".url=" + url + "\n" + name + ".description=d\n"
                + name + ".username=sa\n" + name + ".password=\n" + name + ".jdbcdriver=org.h2.Driver\n"
                + name + ".testquery=" + query + "\n";
    }

    @Test
    public void httpSucceedsOn200AndFailsNamingAnyOtherStatus() throws Exception {
        HttpServer server = httpPeer();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The space after the comma tests that item names are trimmed.
            List<CheckItem> items = verify(HEADER + "ITEMS=ok, missing\n"
                    + httpItem("ok", base + "/ok") + httpItem("missing", base + "/missing"));
            assertTrue(items.get(0).getHealthStatus().isSuccess());
            Health missing = items.get(1).getHealthStatus();
            assertFalse(missing.isSuccess());
            assertTrue(missing.getErrorMessage(), missing.getErrorMessage().contains("404"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void socketSucceedsOnlyWhenThePeerSendsBytes() throws Exception {
        try (ServerSocket greeting = peer("hello".getBytes()); ServerSocket silent = peer(new byte[0])) {
            // Here the items are separated by a semicolon rather than a comma.
            List<CheckItem> items = verify(HEADER + "ITEMS=greeting;silent\n"
                    + socketItem("greeting", greeting.getLocalPort()) + socketItem("silent", silent.getLocalPort()));
            assertTrue(items.get(0).getHealthStatus().isSuccess());
            Health health = items.get(1).getHealthStatus();
            assertFalse(health.isSuccess());
            assertTrue(health.getErrorMessage(), health.getErrorMessage().contains("nothing was read"));
        }
    }

    @Test
    public void databaseLogsInAndRunsOnlyReadOnlyTestQueries() throws Exception {
        List<CheckItem> items = verify(HEADER + "ITEMS=query,badurl,update\n"
                + databaseItem("query", "jdbc:h2:mem:verify", "SELECT 1")
                + databaseItem("badurl", "jdbc:nosuchdb:verify", "SELECT 1")
                // fails if run: the table does not exist
                + databaseItem("update", "jdbc:h2:mem:verify", "UPDATE nosuchtable SET x = 1"));
        assertTrue(items.get(0).getHealthStatus().isSuccess());
        assertFalse(items.get(1).getHealthStatus().isSuccess());
        // The UPDATE item is expected to pass, which it can only do if its query is not executed.
        assertTrue(items.get(2).getHealthStatus().isSuccess());
    }

    @Test
    public void aPeerThatNeverAnswersIsReportedAsTimeoutAndLetGo() throws Exception {
        // This socket is never accepted during the checks, so both connections wait in its backlog
        // of 2 and neither check ever receives a byte.
        try (ServerSocket mute = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            int port = mute.getLocalPort();
            List<CheckItem> items = verify("POLL_INTERVAL=20\nTIMEOUT=300\nITEMS=mute, web\n" + socketItem("mute", port)
                    + httpItem("web", "http://127.0.0.1:" + port + "/"));
            for (CheckItem item : items) {
                Health health = item.getHealthStatus();
                assertFalse(health.isSuccess());
                assertTrue(String.valueOf(health.getError()), health.getError() instanceof TimeoutException);
                // The duration is expected to be exactly TIMEOUT, not the measured time.
                assertEquals(300, health.getDuration());
            }
            // both checks close their connection soon after the timeout, so reading it ends
            mute.setSoTimeout(5000);
            for (int i = 0; i < items.size(); i++) {
                try (Socket s = mute.accept()) {
                    s.setSoTimeout(5000);
                    // read returns -1 only once the check has closed its side, so leaving this
                    // loop proves the connection was released.
                    while (s.getInputStream().read() >= 0) {
                        // the HTTP check's request
                    }
                }
            }
        }
    }

    @Test
    public void badConfigsFailNamingTheCause() throws Exception {
        String item = httpItem("web", "http://127.0.0.1/");
        assertParseFails("POLL_INTERVAL=20\nITEMS=web\n" + item, "Missing config property: TIMEOUT");
        assertParseFails("POLL_INTERVAL=20\nTIMEOUT=soon\nITEMS=web\n" + item, "TIMEOUT is not a number!");
        // The item types are written here in both cases (http, DATABASE), and the rejected one is
        // expected to be named in upper case.
        assertParseFails(HEADER + "ITEMS=web\n" + item.replace("=http", "=ftp"), "FTP");
        // The test query is left empty, so only the unknown driver class can make this parse fail.
        assertParseFails(HEADER + "ITEMS=db\n" + databaseItem("db", "jdbc:h2:mem:x", "").replace("org.h2.Driver", "no.such.Driver"),
                "Bad jdbcdriver: 'no.such.Driver'");
    }

    private static void assertParseFails(String properties, String cause) throws IOException {
        writeConfig(properties);
        try {
            new Parser().parse();
            fail("parsed: " + properties);
        } catch (RuntimeException e) {
            // Parser is expected to wrap the real cause in a RuntimeException; only the cause's
            // message is matched.
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains(cause));
        }
    }
}
