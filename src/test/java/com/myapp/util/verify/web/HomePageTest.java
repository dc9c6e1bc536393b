/*
 * Writes a config with one HTTP item that passes and one that fails, using ParserVerifierTest's
 * peer and file helpers, then renders HomePage through WicketTester. The test expects the first
 * render to run the checks, and it inspects the counts, CSS classes, favicon and error details.
 * Factory's check times are then compared across a second render, which must reuse the earlier
 * result instead of checking again.
 */
package com.myapp.util.verify.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.myapp.util.verify.config.Factory;
import com.myapp.util.verify.config.ParserVerifierTest;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.apache.wicket.util.tester.TagTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.Test;

/**
 * Renders the page through the application, as the WicketFilter would, for one passing and one
 * failing item.
 */
public class HomePageTest {

    @Test
    public void rendersEachItemsResultAndKeepsItForTheInterval() throws Exception {
        HttpServer server = ParserVerifierTest.httpPeer();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ParserVerifierTest.writeConfig("POLL_INTERVAL=20\nTIMEOUT=3000\nITEMS=ok,missing\n"
                + ParserVerifierTest.httpItem("ok", base + "/ok") + ParserVerifierTest.httpItem("missing", base + "/missing"));
        WicketTester tester = new WicketTester(new WicketApplication());
        try {
            tester.startPage(tester.getApplication().getHomePage());
            tester.assertRenderedPage(HomePage.class);
            tester.assertLabel("checksCount", "2 / 1 / 1");
            tester.assertLabel("statusInOneSentence", "Oops. Error count: 1");
            assertEquals("failure", tester.getTagByWicketId("statusInOneSentence").getAttribute("class"));
            assertEquals("favicon-failure.ico", tester.getTagByWicketId("theFavicon").getAttribute("href"));

            // The status panels are found in the raw response markup, where they appear in the
            // order of the ITEMS line.
            List<TagTester> panels = TagTester.createTagsByAttribute(tester.getLastResponseAsString(), "wicket:id", "status", false);
            assertEquals("successPanel", panels.get(0).getAttribute("class"));
            tester.assertInvisible("list:0:status:errorDescription");
            assertEquals("failurePanel", panels.get(1).getAttribute("class"));
            // The component path runs through the list index, the status panel, the
            // errorDescription container and a property expression on the item's Health.
            String error = "list:1:status:errorDescription:healthStatus.";
            assertTrue(tester.getComponentFromLastRenderedPage(error + "errorMessage").getDefaultModelObjectAsString().contains("404"));
            // The stack trace comes from Health.getStacktraceAsString, so it must include the
            // frame of the HTTP check that failed.
            assertTrue(tester.getTagByWicketId("healthStatus.stacktraceAsString").getValue().contains("at com.myapp.util.verify.check.impl.CheckItemHTTP.check"));

            long lastCheck = Factory.getLastCheckTime();
            // The expected gap of 30000 ms is fixed in the test and is not derived from
            // POLL_INTERVAL=20.
            assertEquals(lastCheck + 30000, Factory.getNextCheckTime());
            tester.startPage(HomePage.class);
            // A second render within the interval must leave the last check time unchanged,
            // showing that no new check ran.
            assertEquals(lastCheck, (long) Factory.getLastCheckTime());
        } finally {
            // Runs in finally so the tester and the HTTP server are released even when an
            // assertion fails.
            tester.destroy();
            server.stop(0);
        }
    }
}
