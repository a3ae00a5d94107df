package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.PMJobEntry;
import at.jaldatec.android.arbeitszeit.data.PMLocationManager;
import at.jaldatec.android.arbeitszeit.data.PMSyncProvider;
import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;

import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubs.TimeClockServer;

/** Jobs 8, 9 and 11 (upload): the manual and the daily sync of the closed entries to the time-clock server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {

    static final String SYNC = "Jetzt synchronisieren";

    TimeClockServer server;

    /** The reporting stand-in must run before PMApp is created. */
    @BeforeClass
    public static void report() throws Exception {
        newProcess();
        AppStart.servers();
    }

    @AfterClass
    public static void stopReport() {
        AppStart.stop();
    }

    @Before
    public void start() throws Exception {
        server = new TimeClockServer(0, new File("stubs/data/timeclock-config.json"));
    }

    @After
    public void stop() throws Exception {
        server.stop();
        newProcess();
    }

    /**
     * Robolectric runs every test in one process, but each test's app is a new one: clears what a
     * new process would not have (the reporting session's started flag, which shows the login at
     * each start; the database helper on the last test's files; the crouton queue, whose timeouts
     * went with the last test's looper; the location singleton bound to the last test's system
     * service; a sync in flight).
     */
    static void newProcess() throws Exception {
        ReflectionHelpers.setStaticField(com.norvavo.android.Applause.class, "started", false);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        ReflectionHelpers.setStaticField(Class.forName("de.keyboardsurfer.android.widget.crouton.Manager"), "INSTANCE", null);
        ReflectionHelpers.setStaticField(PMLocationManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PMSyncProvider.class, "isSyncing", false);
    }

    /** Lets ms of the device's clock pass, so that delayed work such as a crouton's timeout runs. */
    static void pass(Ui ui, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        ui.settle(100);
    }

    /** The device reports a position now, as the location provider would. */
    static void at(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static PMDataProvider data() {
        return PMApp.from(RuntimeEnvironment.getApplication()).getDataProvider();
    }

    static List<PMTimeEntry> times() throws Exception {
        return PMApp.from(RuntimeEnvironment.getApplication()).getDatabase().getDao(PMTimeEntry.class).queryForAll();
    }

    static List<PMJobEntry> jobs() throws Exception {
        return PMApp.from(RuntimeEnvironment.getApplication()).getDatabase().getDao(PMJobEntry.class).queryForAll();
    }

    /** Stamps the working time in or out on page 1, as the user does. */
    static Ui stampTime(Ui ui, String button) {
        return ui.page(1).tap(button).tap("OK").settle(500);
    }

    @Test
    public void theSyncButtonUploadsTheClosedEntriesWithTheirPositionsAndMarksThemSynced() throws Exception {
        Ui ui = AppStart.launch(server).anonymous();
        at(48.1569, 14.0241);
        stampTime(ui, "Start");
        ui.page(2).tapIn("14-07-2031-1", "Start").type("comment_entry", "Kessel getauscht").tap("OK").settle(500);
        pass(ui, 120000);
        at(48.2104, 14.2911);
        stampTime(ui, "Stopp");   // closes the job, too
        stampTime(ui, "Start");   // still open: not sent
        pass(ui, 30000);

        ui.page(3).tap(SYNC);
        assertTrue(ui.texts() + "" + server.uploads(), ui.until(5000, () -> ui.find("Daten erfolgreich synchronisiert.") != null));
        assertEquals(1, server.uploads().size());
        JsonObject up = server.uploads().get(0);
        assertEquals(1, up.get("countTimes").getAsInt());
        assertEquals(1, up.get("countJobs").getAsInt());
        assertEquals("1", up.get("userID").getAsString());
        assertEquals("9774d56d682e549c", up.get("deviceID").getAsString());
        assertEquals(1, up.get("api").getAsInt());
        assertTrue(up.has("sendDate"));
        JsonObject time = up.getAsJsonArray("times").get(0).getAsJsonObject();
        assertEquals("A4600", time.get("timeID").getAsString());
        assertTrue(time.get("startTime").getAsString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(time.get("endTime").getAsString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("48.1569,14.0241", time.get("startLocation").getAsString());
        assertEquals("48.2104,14.2911", time.get("endLocation").getAsString());
        JsonObject job = up.getAsJsonArray("jobs").get(0).getAsJsonObject();
        assertEquals("14-07-2031-1", job.get("timeID").getAsString());
        assertEquals("Kessel getauscht", job.get("comment").getAsString());
        assertEquals(time.get("endTime"), job.get("endTime"));
        assertEquals("48.1569,14.0241", job.get("startLocation").getAsString());
        assertEquals("48.2104,14.2911", job.get("endLocation").getAsString());

        // the closed rows are synced, the open one is not; the header and the history show it
        for (PMTimeEntry t : times()) assertEquals(t.state == PMTimeEntry.State.CLOSED, t.isSynched);
        assertTrue(jobs().get(0).isSynched);
        assertTrue(prefs().getLong("lastSuccSync", 0) > 0);
        assertNull(ui.find("Letzte Synchronisierung: 01.01.1970 00:00"));
        assertTrue(String.join("|", ui.texts()).contains("\nsynchronisiert"));

        // nothing left to send
        pass(ui, 30000);
        ui.tap(SYNC);
        assertTrue(ui.until(3000, () -> ui.find("Keine Daten zum Synchronisieren vorhanden.") != null));
        assertEquals(1, server.uploads().size());
    }

    @Test
    public void aSyncWhileTheServerIsDownFailsKeepsTheEntriesAndCanBeRepeated() throws Exception {
        Ui ui = AppStart.launch(server).anonymous();
        data().stamp("A4600", PMDataProvider.EntryType.TIME);
        ui.settle(500);
        data().stamp("A4600", PMDataProvider.EntryType.TIME);
        ui.settle(500);
        pass(ui, 30000);
        int port = server.port();
        server.stop();

        ui.page(3).tap(SYNC);
        assertTrue(ui.until(5000, () -> ui.find("Synchronisierung fehlgeschlagen. Bitte später erneut versuchen.") != null));
        assertFalse(times().get(0).isSynched);
        assertEquals(0, prefs().getLong("lastSuccSync", 0));

        server = new TimeClockServer(port, new File("stubs/data/timeclock-config.json"));
        pass(ui, 30000);
        ui.tap(SYNC);
        assertTrue(ui.until(5000, () -> server.uploads().size() == 1));
        assertTrue(ui.until(3000, () -> ui.find("Daten erfolgreich synchronisiert.") != null));
    }

    @Test
    public void theDailyAlarmSyncsWhenOnlineAndOtherwiseOnTheNextResume() throws Exception {
        Ui ui = AppStart.launch(server).anonymous();
        stampTime(ui, "Start");
        stampTime(ui, "Stopp");
        pass(ui, 30000);

        AppStart.alarm("sync");
        assertTrue(ui.until(5000, () -> server.uploads().size() == 1));
        assertTrue(ui.until(3000, () -> ui.find("Daten erfolgreich synchronisiert.") != null));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        stampTime(ui, "Start");
        stampTime(ui, "Stopp");
        Ui.network(false);
        AppStart.alarm("sync");
        ui.settle(1500);
        assertTrue(prefs().getBoolean("resumeSyncRequired", false));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, server.uploads().size());

        // the user leaves the app and comes back online
        Ui.network(true);
        ui.stack.get(ui.stack.size() - 1).pause().stop().restart().resume();
        assertTrue(ui.until(5000, () -> server.uploads().size() == 2));
        assertEquals(1, server.uploads().get(1).get("countTimes").getAsInt());
        assertFalse(prefs().getBoolean("resumeSyncRequired", true));
    }
}
