package at.jaldatec.android.arbeitszeit;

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
import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;
import at.jaldatec.android.arbeitszeit.data.PMSyncProvider;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;



import stubs.TimeClockServer;

/**
 * The app's job tests: both stand-ins as at the start, a time-clock stand-in of its own for each
 * test, and what a new process would not keep cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    static final File CONFIG = new File("stubs/data/timeclock-config.json");

    TimeClockServer server;

    /**
     * newProcess runs before servers, so even the first test starts with cleared statics.
     */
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
        server = new TimeClockServer(0, CONFIG);
    }

    @After
    public void stop() throws Exception {
        // Order matters: location updates and the database helper are released on the live
        // instances first, and only then does newProcess clear the statics that point to them.
        server.stop();
        PMLocationManager.getInstance().stopLocationUpdates(RuntimeEnvironment.getApplication());
        OpenHelperManager.releaseHelper();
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
        // These are private fields set by name. A renamed field makes setStaticField throw, which
        // fails every test.
        ReflectionHelpers.setStaticField(com.norvavo.android.Applause.class, "started", false);
        // helper and instanceCount are reset together, so the next getHelper builds a helper on
        // this test's files.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        // The class is loaded by name. Clearing INSTANCE makes the next crouton build a manager on
        // the current looper.
        ReflectionHelpers.setStaticField(Class.forName("de.keyboardsurfer.android.widget.crouton.Manager"), "INSTANCE", null);
        ReflectionHelpers.setStaticField(PMLocationManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PMSyncProvider.class, "isSyncing", false);
    }

    /** Lets ms of the device's clock pass, so that delayed work such as a crouton's timeout runs. */
    static void pass(Ui ui, long ms) {
        // Advances the main looper's clock. settle(100) then lets the UI catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        ui.settle(100);
    }

    /** The device reports a position now, as its GPS would. */
    static void at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix carries the current wall time and elapsed time, so it is as fresh as one from a
        // real device.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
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

    /** Confirms the open stamp dialog showing the message, waits for the stamp's confirmation and lets it pass. */
    static Ui confirm(Ui ui, String message) {
        // The screen's texts are the failure message, so a failed check shows what was on screen.
        assertTrue(ui.texts().toString(), ui.texts().contains(message));
        ui.tap("OK");
        // Waits up to 3000 ms for "Stempelung für … gespeichert.".
        assertTrue(ui.texts().toString(), ui.until(3000, () -> ui.texts().stream().anyMatch(t -> t.matches("Stempelung für .* gespeichert\\."))));
        // Five seconds of device time let the confirmation pass before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return ui.settle(50);
    }
}
