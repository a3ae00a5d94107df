/*
 * Three tests follow logs through the library. One emits a message at each level plus the app's
 * background sync log and checks what the report server receives after the login. One sets a
 * WARNING-level bootstrap and switches the build product between emulator and device across
 * restarts. One checks that the Throwable overload accepts null and that stack traces name their
 * causes.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import at.jaldatec.android.arbeitszeit.AppStart;
import at.jaldatec.android.arbeitszeit.PMBackgroundService;
import at.jaldatec.android.arbeitszeit.Ui;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Job 3: the app's logs go through the library's session storage and upload thread to the stand-in. */
public class LoggingTest extends QaJob {

    @Test
    public void everyLevelAndTheAppsServiceReachTheStandIn() {
        Ui ui = AppStart.launch(timeClock);
        assertTrue(ui.until(10000, () -> ui.find("Test User") != null));
        Log.v("Job3", "v");
        Log.d("Job3", "d");
        Log.i("Job3", "i");
        Log.w("Job3", "w");
        Log.e("Job3", "e");
        Log.wtf("Job3", "wtf");
        app().startService(new Intent(app(), PMBackgroundService.class).setAction(PMBackgroundService.ACTION_START_AUTOSYNC));
        ui.settle(300);

        ui.tap("Test User"); // the login sends what was stored before it
        // Waiting for both groups keeps the exact-list checks below from running on a partial
        // upload.
        assertTrue(ui.until(10000, () -> logs("Job3").size() == 6 && !logs("SYNC").isEmpty()));
        // Log.v and Log.d both arrive as VERBOSE, and wtf arrives as FATAL.
        assertEquals(List.of("VERBOSE:v", "VERBOSE:d", "INFO:i", "WARNING:w", "ERROR:e", "FATAL:wtf"), logs("Job3"));
        assertEquals(List.of("VERBOSE:sync started"), logs("SYNC"));
    }

    @Test
    public void theBootstrapsLevelAndEmulatorSettingsFilterLogs() {
        // With WARNING as the level on a device, an INFO log is dropped while a WARNING log is
        // kept.
        report.configure(false, "WARNING", "networking");
        AppStart.launch(timeClock);
        Ui ui = new Ui();

        ShadowBuild.setProduct("sdk"); // an emulator
        restart(as("tester@example.com"));
        assertTrue(ui.until(10000, () -> !finished.isEmpty()));
        // This is logged while the product is "sdk"; the final assertion shows it never arrives.
        Log.e("Filter", "on the emulator");

        ShadowBuild.setProduct("robolectric"); // a device
        restart(as("tester@example.com"));
        assertTrue(ui.until(10000, () -> !finished.isEmpty()));
        Log.i("Filter", "below the level");
        Log.w("Filter", "at the level");

        restart(as("tester@example.com")); // sends what the last two starts stored
        assertTrue(ui.until(10000, () -> !logs("Filter").isEmpty()));
        // The extra second lets late uploads arrive, so the exact-list check would catch a log
        // that slipped through.
        ui.settle(1000);
        assertEquals(List.of("WARNING:at the level"), logs("Filter"));
    }

    static void save() throws IOException {
        throw new IOException("disk full");
    }

    @Test
    public void theThrowableOverloadsReachTheAndroidLogWithTheirCauses() {
        AppStart.launch(timeClock);
        Exception failure = null;
        try {
            save();
        } catch (IOException e) {
            failure = new IllegalStateException("save failed", e);
        }
        ShadowLog.clear();
        Log.e("Throwable", "without a throwable", null); // the Android log accepts a null throwable
        List<Integer> levels = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Throwable")) levels.add(item.type);
        assertEquals(List.of(android.util.Log.ERROR), levels);
        String trace = Log.getStackTraceString(failure);
        // The trace must show the cause's class and message after a "--- caused by" marker,
        // followed by the frame of save that threw it.
        assertTrue(trace, trace.contains("--- caused by java.io.IOException (disk full)\ncom.norvavo.android.LoggingTest.save"));
    }
}
