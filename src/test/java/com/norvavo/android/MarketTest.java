/*
 * Checks the library in MARKET mode against the report server. A restart with a MARKET
 * configuration must yield a MarketClient that logs in by itself. Logs and a feedback text sent
 * after that are then read back from the server's stored messages, through issues() here and
 * QaJob's logs(). The second test builds a Storage directly and reads the login_data file it
 * writes. In the first test the QA-tagged warning is logged before the switch, so a later QA
 * restart can show that MARKET left it in place.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.jaldatec.android.arbeitszeit.AppStart;
import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.Ui;

import com.google.gson.JsonObject;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.logic.MarketClient;
import com.norvavo.android.session.Storage;
import com.norvavo.android.variant.Version;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.ReportServer;

/** Job 6: in MARKET mode the library logs in by itself and sends logs and feedback texts; QA's stored packets survive it. */
public class MarketTest extends QaJob {

    /**
     * Collects "type:message" for every stored message in the ISSUE group, in the server's order.
     * A feedback text "Works fine" therefore reads "PROBLEM:Works fine".
     */
    static List<String> issues() {
        List<String> out = new ArrayList<>();
        for (JsonObject m : report.messages()) {
            JsonObject data = m.getAsJsonObject("data");
            if ("ISSUE".equals(m.get("group").getAsString())) out.add(data.get("type").getAsString() + ":" + data.get("message").getAsString());
        }
        return out;
    }

    @Test
    public void logsAndFeedbackReachTheStandIn() {
        AppStart.launch(timeClock);
        Ui ui = new Ui();
        Log.w("QA", "kept before the switch"); // stored by the QA session, which never logs in
        // The MARKET configuration keeps the app's key, and only the mode differs from the QA
        // start.
        Configuration market = new Configuration.Builder(app()).withAPIKey(PMApp.APP_KEY).withMode(Applause.Mode.MARKET).build();
        assertTrue(restart(market));
        assertTrue(Applause.getClient() instanceof MarketClient);
        // restart clears finished and adds a listener to it, so a non-empty list means this
        // start's automatic login has answered. The last login body then belongs to this start.
        assertTrue(ui.until(10000, () -> !finished.isEmpty()));
        JsonObject login = report.loginBodies().get(report.loginBodies().size() - 1);
        assertEquals("MARKET_MODE", login.get("mode").getAsString());

        List<String> logged = new ArrayList<>();
        for (int i = 0; i < 20; i++) { // a host app logging on while packets go out
            Log.w("Market", "warning " + i);
            // logs() returns "LEVEL:message" in stored order, so the expected list is built in the
            // same form, with one entry per warning.
            logged.add("WARNING:warning " + i);
            ui.settle(0);
        }
        // A one-character text is refused with a toast and returns false; "Works fine" is
        // accepted.
        assertFalse(Applause.getClient().sendFeedback("x"));
        assertEquals("your feedback is too short.", ShadowToast.getTextOfLatestToast());
        assertTrue(Applause.getClient().sendFeedback("Works fine"));
        // Waits until the issue and all 20 logs have arrived. The settle afterwards gives any
        // duplicate time to arrive, and the exact equality checks below would then catch it.
        assertTrue(ui.until(10000, () -> !issues().isEmpty() && logs("Market").size() >= logged.size()));
        ui.settle(500);
        assertEquals(List.of("PROBLEM:Works fine"), issues());
        assertEquals(logged, logs("Market"));
        // The packet id is passed as the assertion message, so a failure names the offending
        // packet.
        for (ReportServer.Packet p : report.packets()) assertTrue(p.packetId(), p.packetId().startsWith("constrainedbuffer"));

        // MARKET's cleanup of "completed" sessions leaves the QA session's packets for the next QA start
        restart(as("tester@example.com"));
        assertTrue(ui.until(10000, () -> !logs("QA").isEmpty()));
        // Exactly one QA entry comes back: the warning from before the switch, sent once.
        assertEquals(List.of("WARNING:kept before the switch"), logs("QA"));
    }

    @Test
    public void aNewSessionsStorageKeepsMessagesButNotThePassword() throws Exception {
        Ui ui = AppStart.launch(timeClock);
        assertTrue(restart(new Configuration.Builder(app()).withAPIKey(PMApp.APP_KEY).withMode(Applause.Mode.MARKET).build()));
        assertTrue(ui.until(10000, () -> !finished.isEmpty()));
        // The Storage is built for session key "market14", which places its login_data under
        // applause_sessions/market14.
        Storage storage = new Storage((MarketClient) Applause.getClient(), 1.7e9, "tester@example.com", "secret",
                PMApp.APP_KEY, new Version(1, "1.0"), new Tree(), "market14", null);
        File loginData = new File(app().getFilesDir(), "applause_sessions/market14/login_data");
        String stored = new String(Files.readAllBytes(loginData.toPath()), "UTF-8");
        // The file must begin with the user and a newline and must not contain the password
        // "secret".
        assertTrue(stored, stored.startsWith("tester@example.com\n") && !stored.contains("secret"));
        assertEquals(1, storage.storeMessage("{\"a\":1}").size());
    }
}
