package com.norvavo.android.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import at.jaldatec.android.arbeitszeit.AppStart;
import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.Ui;

import com.google.gson.JsonObject;
import com.norvavo.android.Applause;
import com.norvavo.android.QaStart;
import com.norvavo.android.variant.Variant;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.ReportServer;
import stubs.TimeClockServer;

/**
 * What the report jobs share: both stand-ins (the reporting one with the tester and one test cycle,
 * which the login takes by itself), the app's start with the tester's login, the library's end
 * after each test, and reading what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReportJobs {

    static TimeClockServer timeClock;
    static ReportServer report;

    /** Runs before the app is created, so that PMApp's reporting session finds its stand-in. */
    @BeforeClass
    public static void servers() throws Exception {
        // Ends any session an earlier test class left running before this class's servers start.
        QaStart.end();
        timeClock = new TimeClockServer(0, new File("stubs/data/timeclock-config.json"));
        // Port 0 picks a free port. The key has to be PMApp's, or identify and login answer
        // BAD_APPLICATION. The empty password allows quick login from the user list.
        report = new ReportServer(0, Set.of(PMApp.APP_KEY),
                List.of(new ReportServer.User("tester@example.com", "Test User", "", "")), Map.of(7, "Release 2.1"));
        Variant.serverUrl = report.url();
    }

    @After
    public void end() {
        // Each test ends the library, so the next start() logs in anew.
        QaStart.end();
    }

    @AfterClass
    public static void stop() {
        timeClock.stop();
        report.stop();
    }

    /** What the stand-in had received before this test's start. */
    static int packetsBefore;
    static int uploadsBefore;

    /** The app from its launcher, with the tester logged in from the login dialog's list. */
    static Ui start() {
        // Both servers live for the whole class. issues() and uploads() count only what arrives
        // after these marks.
        packetsBefore = report.packets().size();
        uploadsBefore = report.uploads().size();
        Ui ui = AppStart.launch(timeClock);
        assertTrue(ui.until(5000, () -> ui.find("Test User") != null));
        ui.tap("Test User");
        assertTrue(ui.until(5000, Applause::isStarted));
        return ui.settle(300);
    }

    /** Lets the app run for ms milliseconds with the device's clock, as AppStart's "wait": animations end, delayed messages fire. */
    static Ui pass(Ui ui, long ms) {
        ui.settle(ms);
        // Robolectric's paused main looper advances its clock by ms and runs the messages posted
        // with delays up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return ui.settle(50);
    }

    /** The ISSUE messages of the given type that the stand-in stored since the start. */
    static List<JsonObject> issues(String type) {
        List<JsonObject> out = new ArrayList<>();
        List<ReportServer.Packet> packets = report.packets();
        // The messages of all packets received since this test's start, in order.
        for (JsonObject m : packets.subList(packetsBefore, packets.size()).stream().flatMap(p -> p.messages().stream()).toList()) {
            if ("ISSUE".equals(m.get("group").getAsString()) && type.equals(m.getAsJsonObject("data").get("type").getAsString())) {
                out.add(m.getAsJsonObject("data"));
            }
        }
        return out;
    }

    /** The files the stand-in received at its upload URLs since the start. */
    static List<ReportServer.Upload> uploads() {
        List<ReportServer.Upload> all = report.uploads();
        return all.subList(uploadsBefore, all.size());
    }

    /** The screenshot the stand-in received for the issue under the given file name prefix, e.g. "screenshot0". */
    static Bitmap upload(JsonObject issue, String name) {
        for (ReportServer.Upload u : uploads()) {
            // Upload names have the form "<name>_<issue_id>.png", e.g. "screenshot0_<id>.png".
            if (u.filename().equals(name + "_" + issue.get("issue_id").getAsString() + ".png")) {
                return BitmapFactory.decodeByteArray(u.data(), 0, u.data().length);
            }
        }
        // Gives null when no file of that name arrived.
        return null;
    }

    /** The threads that watch a report for its screen's changes, one per listener that waits. */
    static long watchers() {
        // Counts every live thread with a frame in InterprocessPreferences or its nested classes,
        // whatever the thread's own class.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(e -> e.getClassName().startsWith("com.norvavo.android.util.InterprocessPreferences"))).count();
    }
}
