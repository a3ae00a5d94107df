/*
 * Drives the manual and the daily sync against the stub TimeClockServer. Tests check the uploaded
 * JSON, the isSynched flags, the lastSuccSync and resumeSyncRequired preferences, and the messages
 * shown. Entries come from stampTime, oneClosedTime or the data provider, and each test calls pass
 * before syncing. Server traffic is judged by the size and content of server.uploads().
 */
package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

import stubs.TimeClockServer;

/** Jobs 8, 9 and 11 (upload): the manual and the daily sync of the closed entries to the time-clock server. */
public class SyncTest extends AppTest {

    /**
     * The sync button's label on page 3, as find matches it.
     */
    static final String SYNC = "Jetzt synchronisieren";

    /** Stamps the working time in or out on page 1, as the user does. */
    static Ui stampTime(Ui ui, String button) {
        // Taps the first view labelled button on page 1 in view order, then OK in the
        // confirmation, and settles half a second for the stamp.
        return ui.page(1).tap(button).tap("OK").settle(500);
    }

    /** The app with one working time stamped in and out, half a minute before. */
    Ui oneClosedTime() {
        Ui ui = AppStart.launch(server).anonymous();
        stampTime(ui, "Start");
        stampTime(ui, "Stopp");
        pass(ui, 30000);
        return ui;
    }

    @Test
    public void theSyncButtonUploadsTheClosedEntriesWithTheirPositionsAndMarksThemSynced() throws Exception {
        Ui ui = AppStart.launch(server).anonymous();
        at(48.1569, 14.0241);
        stampTime(ui, "Start");
        // Starts the job through the row's Start, the comment field and OK, as a user does.
        ui.page(2).tapIn("14-07-2031-1", "Start").type("comment_entry", "Kessel getauscht").tap("OK").settle(500);
        pass(ui, 120000);
        at(48.2104, 14.2911);
        stampTime(ui, "Stopp");   // closes the job, too
        stampTime(ui, "Start");   // still open: not sent
        pass(ui, 30000);

        ui.page(3).tap(SYNC);
        // The failure message includes the screen texts and uploads, so a timeout shows what
        // happened.
        assertTrue(ui.texts() + "" + server.uploads(), ui.until(5000, () -> ui.find("Daten erfolgreich synchronisiert.") != null));
        assertEquals(1, server.uploads().size());
        JsonObject up = server.uploads().get(0);
        // Only the closed time and its job are counted. The time opened again afterwards stays
        // out.
        assertEquals(1, up.get("countTimes").getAsInt());
        assertEquals(1, up.get("countJobs").getAsInt());
        assertEquals("1", up.get("userID").getAsString());
        assertEquals("9774d56d682e549c", up.get("deviceID").getAsString());
        assertEquals(1, up.get("api").getAsInt());
        assertTrue(up.has("sendDate"));
        JsonObject time = up.getAsJsonArray("times").get(0).getAsJsonObject();
        assertEquals("A4600", time.get("timeID").getAsString());
        // Dates travel as dd.MM.yyyy HH:mm:ss text.
        assertTrue(time.get("startTime").getAsString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(time.get("endTime").getAsString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("48.1569,14.0241", time.get("startLocation").getAsString());
        assertEquals("48.2104,14.2911", time.get("endLocation").getAsString());
        JsonObject job = up.getAsJsonArray("jobs").get(0).getAsJsonObject();
        assertEquals("14-07-2031-1", job.get("timeID").getAsString());
        assertEquals("Kessel getauscht", job.get("comment").getAsString());
        // Stamping out closed the job together with the time, so both carry the same endTime.
        assertEquals(time.get("endTime"), job.get("endTime"));
        // The job takes its positions from the same fixes as the time: the start from the first,
        // the end from the second.
        assertEquals("48.1569,14.0241", job.get("startLocation").getAsString());
        assertEquals("48.2104,14.2911", job.get("endLocation").getAsString());

        // the closed rows are synced, the open one is not; the header and the history show it
        for (PMTimeEntry t : times()) assertEquals(t.state == PMTimeEntry.State.CLOSED, t.isSynched);
        assertTrue(jobs().get(0).isSynched);
        assertTrue(prefs().getLong("lastSuccSync", 0) > 0);
        // A header with the epoch date would mean lastSuccSync was still zero.
        assertNull(ui.find("Letzte Synchronisierung: 01.01.1970 00:00"));
        assertTrue(String.join("|", ui.texts()).contains("\nsynchronisiert"));

        // nothing left to send
        pass(ui, 30000);
        ui.tap(SYNC);
        assertTrue(ui.until(3000, () -> ui.find("Keine Daten zum Synchronisieren vorhanden.") != null));
        // The empty sync sent no request.
        assertEquals(1, server.uploads().size());
    }

    @Test
    public void aSyncWhileTheServerIsDownFailsKeepsTheEntriesAndCanBeRepeated() throws Exception {
        Ui ui = AppStart.launch(server).anonymous();
        // Stamps in and out through the data provider, skipping the dialog, which leaves one
        // closed time.
        data().stamp("A4600", PMDataProvider.EntryType.TIME);
        ui.settle(500);
        data().stamp("A4600", PMDataProvider.EntryType.TIME);
        ui.settle(500);
        pass(ui, 30000);
        int port = server.port();
        // The port is kept so that a new stub on it is reached by the same address later.
        server.stop();

        ui.page(3).tap(SYNC);
        assertTrue(ui.until(5000, () -> ui.find("Synchronisierung fehlgeschlagen. Bitte später erneut versuchen.") != null));
        // A failed upload leaves the entry unsynced and records no successful sync time.
        assertFalse(times().get(0).isSynched);
        assertEquals(0, prefs().getLong("lastSuccSync", 0));

        // A fresh stub on the old port, loaded from the same configuration file.
        server = new TimeClockServer(port, new File("stubs/data/timeclock-config.json"));
        pass(ui, 30000);
        ui.tap(SYNC);
        assertTrue(ui.until(5000, () -> server.uploads().size() == 1));
        assertTrue(ui.until(3000, () -> ui.find("Daten erfolgreich synchronisiert.") != null));
    }

    /** An entry closed while the upload is on its way was not sent: it stays unsynced and goes with the next sync. */
    @Test
    public void anEntryClosedWhileTheUploadIsPendingGoesWithTheNextSync() throws Exception {
        Ui ui = oneClosedTime();
        // Starts the sync directly. Without settling, it stores another closed entry before the
        // main looper handles the reply.
        PMApp.from(RuntimeEnvironment.getApplication()).getSyncProvider().doSync();
        int later = StartupTest.closed(0, false).id;   // before the server's answer is handled
        assertTrue(ui.until(5000, () -> ui.find("Daten erfolgreich synchronisiert.") != null));
        assertEquals(1, server.uploads().get(0).get("countTimes").getAsInt());
        // Only the entry that was sent is marked; the one added meanwhile stays unsynced. Marking
        // follows the upload's content, not what is closed when the reply arrives.
        for (PMTimeEntry t : times()) assertEquals(t.id != later, t.isSynched);

        pass(ui, 30000);
        ui.page(3).tap(SYNC);
        assertTrue(ui.until(5000, () -> server.uploads().size() == 2));
        // The second upload carries only the leftover entry.
        assertEquals(1, server.uploads().get(1).get("countTimes").getAsInt());
    }

    @Test
    public void theDailyAlarmSyncsWhenOnlineAndOtherwiseOnTheNextResume() throws Exception {
        Ui ui = oneClosedTime();

        AppStart.alarm("sync");
        assertTrue(ui.until(5000, () -> server.uploads().size() == 1));
        assertTrue(ui.until(3000, () -> ui.find("Daten erfolgreich synchronisiert.") != null));
        // The latest wake lock is no longer held once the sync ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        stampTime(ui, "Start");
        stampTime(ui, "Stopp");
        Ui.network(false);
        AppStart.alarm("sync");
        ui.settle(1500);
        // Offline, the alarm sends nothing and sets resumeSyncRequired instead.
        assertTrue(prefs().getBoolean("resumeSyncRequired", false));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, server.uploads().size());

        // the user leaves the app and comes back online
        Ui.network(true);
        // Takes the top activity through stop and back to resume, as leaving and returning do.
        // That resume must send the pending sync and clear the flag.
        ui.stack.get(ui.stack.size() - 1).pause().stop().restart().resume();
        assertTrue(ui.until(5000, () -> server.uploads().size() == 2));
        assertEquals(1, server.uploads().get(1).get("countTimes").getAsInt());
        assertFalse(prefs().getBoolean("resumeSyncRequired", true));
    }
}
