/*
 * Checks the test-cycle step of the login against report servers with and without cycles. This
 * class's servers() gives the server cycles 7 and 8, so the dialog offers both names.
 * withoutCycles restarts against a second server that has none, where the dialog asks for an id.
 * The tests pick a cycle and check the packets, type ids to check validation, and use the back key
 * to skip the step.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.jaldatec.android.arbeitszeit.AppStart;
import at.jaldatec.android.arbeitszeit.Ui;


import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.ReportServer;

/** Job 2: the test cycle of the login answer, picked or typed, goes with each packet. */
public class TestCycleTest extends QaJob {

    /**
     * This has the same name as QaJob's servers(), so JUnit runs only this one, and the class's
     * server knows both cycles.
     */
    @BeforeClass
    public static void servers() throws Exception {
        servers(Map.of(7, "Release 2.1", 8, "Hotfix 2.0.3"));
    }

    /** The library's next start with its own stand-in that has no test cycles: the dialog asks for the cycle's id. */
    ReportServer withoutCycles(Ui ui) throws Exception {
        // Port 0 puts this server on a free port of its own. Each test that uses it stops it at
        // the end.
        ReportServer none = report(0, Map.of());
        restart(as("tester@example.com", none));
        assertTrue(ui.until(10000, () -> ui.find("Select test cycle") != null));
        return none;
    }

    @Test
    public void thePickedCycleGoesWithThePackets() {
        long start = System.currentTimeMillis(); // the session exists since the app's creation, just before
        Ui ui = AppStart.launch(timeClock);
        assertTrue(ui.texts().toString(), ui.until(10000, () -> ui.find("Test User") != null));
        ui.tap("Test User");
        assertTrue(ui.texts().toString(), ui.until(10000, () -> ui.find("Hotfix 2.0.3") != null));
        assertTrue(ui.texts().contains("Release 2.1"));
        Applause.addOnLoginFinishedListener(finished::add);

        ui.tap("Hotfix 2.0.3");
        assertTrue(ui.until(10000, () -> !finished.isEmpty() && ui.find("Hotfix 2.0.3") == null));
        // a packet goes out with a log a minute after the last one
        ui.settle(Math.max(0, start + 61000 - System.currentTimeMillis()));
        // If start lies 20 s back, the settle above waits 41 s, so this log comes 61 s after the
        // session began. The max(0, …) keeps the wait from going negative.
        Log.i("Cycle", "after the choice");
        assertTrue(ui.until(10000, () -> !logs("Cycle").isEmpty()));
        for (ReportServer.Packet p : report.packets()) {
            // Only packets that carry this log are checked, and they must carry 8, the id of
            // "Hotfix 2.0.3".
            if (p.messages().toString().contains("after the choice")) assertEquals(Integer.valueOf(8), p.testCycleId());
        }
    }

    @Test
    public void withoutCyclesTheIdIsTypedAndChecked() throws Exception {
        AppStart.launch(timeClock);
        Ui ui = new Ui();
        ReportServer none = withoutCycles(ui);

        // "12a" is not a number, so it is refused with a toast and no login finishes.
        ui.type("applause_test_cycles_email_edit", "12a").tap("Select test cycle");
        assertEquals("please select test cycle", ShadowToast.getTextOfLatestToast());
        assertTrue(finished.isEmpty());
        ui.type("applause_test_cycles_email_edit", "4711").tap("Select test cycle");
        assertTrue(ui.until(10000, () -> !finished.isEmpty() && ui.find("Select test cycle") == null));
        assertEquals(List.of(true), finished);
        // The typed id 4711 becomes the active session's test cycle, although the server knows no
        // cycles.
        assertEquals(4711, Applause.getClient().getActiveSession().getStorage().getTestCycle().getId());
        none.stop();
    }

    @Test
    public void theBackKeySkipsTheCycleOnce() throws Exception {
        AppStart.launch(timeClock);
        Ui ui = new Ui();
        ReportServer none = withoutCycles(ui);

        LoginTest.back(ui.find("Select test cycle").getRootView());
        ui.settle(500);
        assertNull(ui.find("Select test cycle"));
        assertEquals(List.of(true), finished);
        // Skipping still finishes the login with true, but leaves the cycle id at -1.
        assertEquals(-1, Applause.getClient().getActiveSession().getStorage().getTestCycle().getId());
        none.stop();
    }
}
