package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.TimeClockServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    TimeClockServer server;

    @Before
    public void start() throws Exception {
        server = new TimeClockServer(0, new File("stubs/data/timeclock-config.json"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theStandInsConfigurationReachesTheScreens() {
        // anonymous() passes the login dialog that the reporting library shows at start.
        Ui ui = AppStart.launch(server).anonymous();
        assertTrue(ui.top() instanceof PMMainActivity);
        // The launch registered exactly one device id with the time-clock server.
        assertEquals(1, server.deviceIds().size());
        // Each page shows a text from timeclock-config.json, so the loaded configuration reached
        // all three pages.
        assertTrue(ui.page(1).texts().contains("Überstunden"));
        assertTrue(ui.page(2).texts().contains("Heizungstausch Familie Gruber"));
        assertTrue(ui.page(3).texts().contains("Jetzt synchronisieren"));
    }
}
