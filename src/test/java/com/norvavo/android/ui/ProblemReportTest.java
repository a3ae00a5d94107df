package com.norvavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.jaldatec.android.arbeitszeit.PMMainActivity;
import at.jaldatec.android.arbeitszeit.Ui;

import com.google.gson.JsonObject;
import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.listener.OnProblemReportedListener;
import com.norvavo.android.util.InterprocessPreferences;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.ui.overlay.OverlayLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 1: a problem report with screenshots and drawing, started from the host's button, the notification and a shake. */
public class ProblemReportTest extends ReportJobs {

    @Test
    public void screenshotsWithTheDrawingAndTheDescriptionReachTheServer() throws Exception {
        // The polling lambda in ui.until reads this list while the listener may add to it from
        // whichever thread Applause calls it on, so a copy-on-write list is used.
        List<String> reported = new CopyOnWriteArrayList<>();
        OnProblemReportedListener listener = reported::add;
        Applause.addOnProblemReportedListener(listener);
        // The finally block removes the listener even when an assertion fails, so it is not called
        // for reports in later tests.
        try {
            Ui ui = start();
            Applause.getClient().reportProblem(); // the host's own button, on the dashboard
            assertTrue(ui.until(2000, () -> ui.top() instanceof ProblemActivity));
            // The first thumbnail is a ViewGroup whose first child is an ImageView; a non-null
            // drawable shows that the screenshot of the dashboard was loaded into it.
            assertNotNull(((ImageView) ((ViewGroup) ui.need("Screenshot 1")).getChildAt(0)).getDrawable());

            // pass lets 1000 ms run so the overlay editor opens; each drag is a polyline of x,y
            // pairs in overlay coordinates, here a pen stroke over three points.
            pass(ui.tap("Screenshot 1"), 1000).drag("applause_overlay", 40, 100, 120, 110, 200, 120);
            ui.tap("applause_overlay_eraser").drag("applause_overlay", 40, 200, 150, 210, 280, 220);
            ui.tap("applause_overlay_spray").drag("applause_overlay", 60, 330, 200, 330);
            // go_report returns to the report, and next closes it so that further screenshots can
            // join the same report.
            pass(ui.tap("applause_overlay_go_report"), 1000).tap("applause_problem_next"); // add another: the screen closes
            assertTrue(ui.until(2000, () -> ui.top() instanceof PMMainActivity));

            // The second screenshot is taken of page 2, started from the notification; the 1500 ms
            // pass gives the closed report screen time to finish first.
            pass(ui, 1500).page(2).notification(RuntimeEnvironment.getApplication().getString(R.string.applause_notification_text_report));
            assertTrue(ui.until(2000, () -> ui.find("Screenshot 2") != null));
            // The third screenshot is taken of page 3, this time started by a shake.
            pass(ui.tap("applause_problem_next"), 1500).page(3).shake();
            assertTrue(ui.until(2000, () -> ui.find("Screenshot 3") != null));

            ui.longTap("Screenshot 2").tap("OK"); // the jobs page goes
            // After one of the three thumbnails is deleted, no third one is left, which is why two
            // uploads and two attachments are expected below.
            assertNull(ui.find("Screenshot 3"));
            ui.type("applause_problem_message_edit", "too short").tap("applause_problem_btn_next");
            // A message of "too short" is refused with the no-message toast and nothing is sent;
            // only the longer text on the next line goes through.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.applause_problem_toast_no_message),
                    ShadowToast.getTextOfLatestToast());
            ui.type("applause_problem_message_edit", "Stamping in does nothing").tap("applause_problem_btn_next");

            // Waits up to 10000 ms for both screenshot files and for the listener call, since
            // sending happens after the screen accepts the message.
            assertTrue(ui.until(10000, () -> uploads().size() == 2 && !reported.isEmpty()));
            ui.settle(1500); // the report's watcher goes on after sending
            List<JsonObject> problems = issues("PROBLEM");
            assertEquals(1, problems.size());
            assertEquals("Stamping in does nothing", problems.get(0).get("message").getAsString());
            assertEquals(2, problems.get(0).get("num_attachments").getAsInt());
            // The listener gets the message text exactly once for the single report.
            assertEquals(List.of("Stamping in does nothing"), reported);
            assertTrue(issues("CRASH").isEmpty());

            // upload() matches the file name "screenshot0_" + issue_id + ".png" among this test's
            // uploads and decodes it.
            Bitmap drawn = upload(problems.get(0), "screenshot0"); // the dashboard, with the overlay drawn in
            assertEquals(Color.RED, drawn.getPixel(40, 200));
            assertTrue(drawn.getPixel(40, 100) != Color.RED); // erased
            int spray = drawn.getPixel(130, 330);
            // A spray pixel has equal red and blue with red in 100..249, so it is neither empty
            // nor a fully saturated pen colour.
            assertTrue(Color.red(spray) == Color.blue(spray) && Color.red(spray) >= 100 && Color.red(spray) < 250);
            Bitmap history = upload(problems.get(0), "screenshot2");
            // The screenshot taken without any drawing must not show red at the point where
            // screenshot0 has the pen's red.
            assertTrue(history.getPixel(40, 200) != Color.RED);
        } finally {
            Applause.removeOnProblemReportedListener(listener);
        }
    }

    /** The report file that the screen and the client share: a failed write gives up, and the file works on after its last listener left. */
    @Test
    public void theSharedReportFileOutlivesItsListenersAndAFailedWrite() throws Exception {
        InterprocessPreferences shared = new InterprocessPreferences(RuntimeEnvironment.getApplication(), "applause_test");
        // The Object is not serializable; joining for up to 5000 ms and then asserting the thread
        // is dead shows that write returns instead of hanging.
        Thread writer = new Thread(() -> shared.write(new Object())); // not serializable
        writer.start();
        writer.join(5000);
        assertFalse(writer.isAlive());

        List<Object> seen = new CopyOnWriteArrayList<>();
        InterprocessPreferences.OnDataChangedListener listener = seen::add;
        shared.addOnDataChangedListener(listener);
        shared.removeOnDataChangedListener(listener); // the file goes
        // With no listener registered, a write followed by a read still gives the value back.
        shared.write("first");
        assertEquals("first", shared.read());
        shared.addOnDataChangedListener(listener);
        // A second instance on the same name "applause_test" does the write, so the change reaches
        // the first instance's listener as if from another writer.
        new InterprocessPreferences(RuntimeEnvironment.getApplication(), "applause_test").write("second");
        // Polls at most 50 times every 100 ms, so the listener gets up to 5 s.
        for (int i = 0; i < 50 && seen.isEmpty(); i++) Thread.sleep(100);
        shared.removeOnDataChangedListener(listener);
        // Only "second" is seen: "first" was written before the listener was added again and is
        // not delivered.
        assertEquals(List.of("second"), seen);
    }

    @Test
    public void aScreenshotWhoseFileIsGoneShowsTheWarningAndTheDrawingKeepsItsTop() {
        Ui ui = start();
        Applause.getClient().reportProblem();
        assertTrue(ui.until(2000, () -> ui.top() instanceof ProblemActivity));
        // Deleting the first screenshot's file must succeed, which proves it existed before the
        // screen is rebuilt.
        assertTrue(new File(((QaClient) Applause.getClient()).getScreenshotPathList().get(0)).delete());
        ui.stack.get(ui.stack.size() - 1).recreate(); // e.g. the font size changed: the screen is built anew
        ui.settle(300);
        assertNotNull(((ImageView) ((ViewGroup) ui.need("Screenshot 1")).getChildAt(0)).getDrawable()); // the warning

        pass(ui.tap("Screenshot 1"), 1000).drag("applause_overlay", 40, 100, 120, 110, 200, 120);
        // Reads the private overlayLayout field of the top activity by reflection, since it has no
        // public getter.
        OverlayLayout editor = ReflectionHelpers.getField(ui.top(), "overlayLayout");
        // The stroke runs from x 40 to 200 and y 100 to 120, giving left 40, top 100, width 200 -
        // 40 = 160, height 120 - 100 = 20.
        assertEquals("40_100_160_20", editor.getOverlayBounds()); // left, top, width, height
    }

    @Test
    public void aReportOfTwoScreenshotsIsSentOnceAndListenersMayLeave() {
        List<String> reported = new CopyOnWriteArrayList<>();
        OnProblemReportedListener listener = reported::add;
        // This listener removes itself from inside its own callback, so removal during a
        // notification must not break the dispatch to the other listener.
        OnProblemReportedListener leaving = new OnProblemReportedListener() {
            public void onProblemReported(String problem) {
                reported.add("left");
                Applause.removeOnProblemReportedListener(this);
            }
        };
        Applause.addOnProblemReportedListener(listener);
        Applause.addOnProblemReportedListener(leaving);
        try {
            Ui ui = start();
            // The count of watcher threads before the report is the baseline that must be reached
            // again once the report is done.
            long watching = watchers();
            Applause.getClient().reportProblem();
            assertTrue(ui.until(2000, () -> ui.top() instanceof ProblemActivity));
            pass(ui.tap("applause_problem_next"), 1500); // add another: the screen closes
            // The second call adds Screenshot 2 to the same open report instead of starting a new
            // one.
            Applause.getClient().reportProblem();
            assertTrue(ui.until(2000, () -> ui.find("Screenshot 2") != null));
            ui.type("applause_problem_message_edit", "Stamping in does nothing").tap("applause_problem_btn_next");

            assertTrue(ui.until(10000, () -> uploads().size() == 2 && reported.size() == 2));
            ui.settle(2500); // the report's watcher ends
            assertEquals(1, issues("PROBLEM").size());
            // Both listeners were called once, in the order they were added; "left" appears only
            // once because the listener removed itself.
            assertEquals(List.of("Stamping in does nothing", "left"), reported);
            assertEquals(watching, watchers()); // no listener waits for a next report
        } finally {
            Applause.removeOnProblemReportedListener(listener);
            Applause.removeOnProblemReportedListener(leaving);
        }
    }
}
