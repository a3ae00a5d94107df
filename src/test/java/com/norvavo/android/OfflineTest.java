/*
 * Checks that messages logged while the report server is down are kept on disk and sent at the
 * next start. The first test stops the server and continues anonymously through the login form. It
 * then finds the one session directory with a messages_ file and starts a new server on the old
 * port. Finally it follows that directory through its rename to the server's key and its removal
 * after one more restart. The second test drives QaStorage directly with an oversized first
 * message and a key change.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.jaldatec.android.arbeitszeit.AppStart;
import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.Ui;

import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.session.QaStorage;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.variant.Constants;
import com.norvavo.android.variant.Version;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubs.ReportServer;

/** Job 4: what is logged while the server is away waits in the session's directory for the next start. */
public class OfflineTest extends QaJob {

    /**
     * The root directory under the app's files dir that holds one subdirectory per session.
     */
    static File sessions() {
        return new File(app().getFilesDir(), "applause_sessions");
    }

    @Test
    public void storedMessagesAreSentAtTheNextStartAndThenCleaned() throws Exception {
        Ui ui = AppStart.launch(timeClock);
        // The port is kept so that the replacement server listens where Variant.serverUrl still
        // points.
        int port = report.port();
        report.stop();
        restart(new Configuration(PMApp.APP_KEY));
        assertTrue(ui.until(10000, () -> ui.find("Log in") != null)); // identify got no answer: the form
        ui.tap("Continue anonymously");
        assertTrue(ui.until(10000, () -> ui.find("Continue anonymously") == null));
        Log.w("Offline", "kept while the server is away");

        // Only directories holding a messages_ file count. There must be exactly one, and its
        // $local$ prefix shows that no server key was given.
        File[] dirs = sessions().listFiles(d -> d.list((x, n) -> n.startsWith("messages_")).length > 0);
        assertEquals(1, dirs.length);
        assertTrue(dirs[0].getName().startsWith("$local$"));
        File[] packets = dirs[0].listFiles((d, n) -> n.startsWith("messages_"));
        assertEquals(1, packets.length);
        assertTrue(new String(Files.readAllBytes(packets[0].toPath()), "UTF-8").contains("kept while the server is away"));

        // The new server knows the same user and test cycle 7 as the one that was stopped.
        report = report(port, Map.of(7, "Release 2.1"));
        restart(as("tester@example.com"));
        assertTrue(ui.until(10000, () -> !logs("Offline").isEmpty()));
        // The stored packet reaches the new server exactly once.
        assertEquals(1, logs("Offline").size());
        String sent = null;
        for (ReportServer.Packet p : report.packets()) {
            // The session key of the packet that carries the offline message names the directory
            // the files were moved to.
            if (p.messages().toString().contains("kept while the server is away")) sent = p.sessionKey();
        }
        File sentDir = new File(sessions(), sent);
        assertFalse(dirs[0].exists()); // renamed to the key the server gave
        // Once sent, the packet files leave the renamed directory.
        assertTrue(ui.until(10000, () -> sentDir.listFiles((d, n) -> n.startsWith("messages_")).length == 0));

        restart(as("tester@example.com")); // a sent session is cleaned
        assertTrue(ui.until(15000, () -> !sentDir.exists()));
        assertEquals(1, logs("Offline").size());
    }

    @Test
    public void aNewStorageTakesALongFirstMessageAndKeepsItsCycleAndPacketAcrossAKeyChange() {
        AppStart.launch(timeClock);
        QaStorage storage = new QaStorage((QaClient) Applause.getClient(), new SessionInfo(1.7e9, "tester@example.com", "",
                PMApp.APP_KEY, new Version(1, "1.0"), "{}", "$local$offline14", null, new TestCycle(7, "Release 2.1")));
        assertEquals(7, storage.getTestCycle().getId());
        // The two quotes make the message two characters longer than Constants.MAX_MESSAGES_SIZE.
        String message = "\"" + "x".repeat(Constants.MAX_MESSAGES_SIZE) + "\"";
        assertNull(storage.storeMessage(message)); // the first message opens the packet
        storage.changeSessionKey("offline14"); // the key the server gave
        Packet packet = storage.nextPacket();
        assertTrue(packet.exists());
        // After the key change the packet still exists and holds the message followed by a comma.
        assertEquals(message + ",", packet.read());
    }
}
