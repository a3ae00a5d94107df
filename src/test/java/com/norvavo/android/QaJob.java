package com.norvavo.android;

import android.app.Application;

import at.jaldatec.android.arbeitszeit.PMApp;

import com.google.gson.JsonObject;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.variant.Variant;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ReportServer;
import stubs.TimeClockServer;

/** What the QA-reporting jobs share: both stand-ins, the library's end after each test, and reading what the stand-in stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class QaJob {

    static TimeClockServer timeClock;
    static ReportServer report;
    /** What the login-finished listeners got since the last (re)start. */
    final List<Boolean> finished = new CopyOnWriteArrayList<>();

    /** The reporting stand-in knowing the app's key, a quick-login user and one with a password. */
    static ReportServer report(int port, Map<Integer, String> testCycles) throws IOException {
        // With port 0 the system picks a free port. report.url() gives the one picked.
        return new ReportServer(port, Set.of(PMApp.APP_KEY), List.of(
                new ReportServer.User("tester@example.com", "Test User", "", ""),
                new ReportServer.User("lead@example.com", "Team Lead", "", "secret")), testCycles);
    }

    /** The stand-ins with one test cycle; a class that needs others shadows this with its own. */
    @BeforeClass
    public static void servers() throws Exception {
        servers(Map.of(7, "Release 2.1"));
    }

    /** Starts the stand-ins before the app is created, as AppStart does. */
    static void servers(Map<Integer, String> testCycles) throws IOException {
        QaStart.end();
        timeClock = new TimeClockServer(0, new File("stubs/data/timeclock-config.json"));
        report = report(0, testCycles);
        Variant.serverUrl = report.url();
    }

    @After
    public void end() {
        QaStart.end();
        Variant.serverUrl = report.url(); // a start with another server URL leaves it there
    }

    @AfterClass
    public static void stop() {
        timeClock.stop();
        report.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's configuration with a default user, which logs in without the dialog. */
    static Configuration as(String user) {
        return new Configuration.Builder(app()).withAPIKey(PMApp.APP_KEY).withDefaultUser(user).build();
    }

    /** The same, with the library's server at the given stand-in. */
    static Configuration as(String user, ReportServer server) {
        return new Configuration.Builder(app()).withAPIKey(PMApp.APP_KEY).withDefaultUser(user).withServerURL(server.url()).build();
    }

    /** The next start of the library with the given configuration; listens for its login. */
    boolean restart(Configuration conf) {
        // Cleared first so only this start's login results count. The listener is added after the
        // start because end() replaces the listener holder and would drop it.
        finished.clear();
        boolean started = QaStart.restart(app(), conf);
        Applause.addOnLoginFinishedListener(finished::add);
        return started;
    }

    /** "LEVEL:message" of the LOG messages with the given tag that the stand-in stored, in order. */
    static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (JsonObject m : report.messages()) {
            JsonObject data = m.getAsJsonObject("data");
            // LOG messages without a tag are skipped. getAsString on a missing member would throw.
            if ("LOG".equals(m.get("group").getAsString()) && data.has("tag") && tag.equals(data.get("tag").getAsString())) {
                out.add(data.get("level").getAsString() + ":" + data.get("message").getAsString());
            }
        }
        return out;
    }
}
