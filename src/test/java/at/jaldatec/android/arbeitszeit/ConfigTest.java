package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.config.PMJobConfig;

import java.io.File;
import java.nio.file.Files;

import stubs.TimeClockServer;

/** Job 1: the first start loads the configuration from the time-clock server through the loading screen. */
public class ConfigTest extends AppTest {

    @Test
    public void theLoaderStoresTheConfigurationAndCloses() {
        Ui ui = AppStart.launch(server);
        assertTrue(ui.top() instanceof PMMainActivity);
        PMDataProvider data = data();
        assertFalse(data.needsConfig());
        // The counts 3, 4 and 2 are the time, job and pause entries in
        // stubs/data/timeclock-config.json; changing that file changes these numbers.
        assertEquals(3, data.getTimeConfig().size());
        assertEquals(4, data.getJobConfig().size());
        assertEquals(2, data.getPauseConfigs().size());
        assertEquals(PMJobConfig.JobType.GENERIC, data.getJobConfig("99-00-0000-2").jobType);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // launch only sets configApi to url + "/data.php"; uploadApi comes from the server's
        // answer, so finding url + "/postdata.php" here shows that the answer was stored.
        assertEquals(server.url() + "/postdata.php", p.getString("uploadApi", null));
        assertEquals("20:00", p.getString("syncTime", null));
        assertEquals("18:00", p.getString("offTimeReminder", null));
        // 86400000 ms is 24 × 60 × 60 × 1000, one day between configuration updates.
        assertEquals(86400000L, p.getLong("configUpdateInterval", 0));
        assertEquals(1, server.deviceIds().size());
    }

    /** The user is not left on the loading screen: neither when the server is down nor when its answer fails to store. */
    @Test
    public void theLoaderClosesWhenTheUpdateFails() throws Exception {
        server.stop();
        Ui ui = AppStart.launch(server);
        assertTrue(ui.top() instanceof PMMainActivity);
        assertTrue(data().needsConfig());

        File noTimes = File.createTempFile("config", ".json");
        // Renaming the first "times" key to "unused" leaves an answer that the server delivers but
        // that lacks its time entries.
        Files.write(noTimes.toPath(), new String(Files.readAllBytes(CONFIG.toPath()), "UTF-8")
                .replaceFirst("\"times\"", "\"unused\"").getBytes("UTF-8"));
        server = new TimeClockServer(server.port(), noTimes);
        ui = AppStart.launch(server);
        assertTrue(ui.top() instanceof PMMainActivity);
        assertEquals(1, server.deviceIds().size());
        assertTrue(data().needsConfig());
        // uploadApi is still null, so none of the broken answer's settings were kept.
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("uploadApi", null));
    }

    /** An update that fails because the server is down keeps the configuration stored before, so stamping goes on. */
    @Test
    public void aFailedUpdateKeepsTheStoredConfiguration() throws Exception {
        Ui ui = AppStart.launch(server);
        server.stop();
        data().updateConfigs();
        ui.settle(1500);
        assertEquals(3, data().getTimeConfig().size());
        assertEquals(4, data().getJobConfig().size());
        assertEquals(2, data().getPauseConfigs().size());
        SyncTest.stampTime(ui, "Start");
        assertEquals(1, times().size());
    }
}
