/*
 * Tests of what goes into a report's screenshot: views embedded by EmbeddedViews (a GLSurfaceView
 * and one whose own takeScreenshot supplies its picture), extra windows added through the
 * WindowManager, and the row order of pixels read back from GL. Each UI test starts the app with
 * start() and fills in a report. It then decodes the uploaded PNG with upload() and samples pixels
 * at positions recorded beforehand. The last two tests throw from a fresh thread to produce crash
 * issues, and the final one checks that, with no activity shown, every issue type arrives without
 * an issue_id and with no file uploaded.
 */
package com.norvavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import at.jaldatec.android.arbeitszeit.Ui;

import com.google.gson.JsonObject;
import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.config.ClientConfig;
import com.norvavo.android.instrumentations.GLSurfaceViewWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** Job 5: what the screenshots take of GL views and of views implementing ApplauseView, and reports when no screen is shown. */
public class ScreenshotTest extends ReportJobs {

    @Test
    public void aGlViewGetsThePlaceholderAndAnApplauseViewDrawsItself() {
        Ui ui = start();
        View gl = EmbeddedViews.embed(ui.top(), "gl");
        View own = EmbeddedViews.embed(ui.top(), "applause");
        // Both embedded views are expected in this same parent again after the screenshot, which
        // the assertSame checks below rely on.
        ViewGroup content = (ViewGroup) own.getParent();
        ui.settle(300);
        // Window positions are taken before the report opens, so the uploaded bitmap can be
        // sampled at the same places.
        int[] glAt = new int[2];
        int[] ownAt = new int[2];
        gl.getLocationInWindow(glAt);
        own.getLocationInWindow(ownAt);

        Applause.getClient().reportProblem();
        assertTrue(ui.until(2000, () -> ui.top() instanceof ProblemActivity));
        assertSame(content, gl.getParent()); // both back in place, the GL view shown again
        assertSame(content, own.getParent());
        assertEquals(View.VISIBLE, gl.getVisibility());
        ui.type("applause_problem_message_edit", "The plan view stays empty").tap("applause_problem_btn_next");

        assertTrue(ui.until(10000, () -> uploads().size() == 1));
        Bitmap shot = upload(issues("PROBLEM").get(0), "screenshot0");
        assertEquals(Color.MAGENTA, shot.getPixel(ownAt[0] + 5, ownAt[1] + 5)); // its takeScreenshot, not its grey
        // The frame is the darker of the reds at columns 3 and 4 in from the GL view's left edge,
        // 50 px down.
        int frame = Math.min(Color.red(shot.getPixel(glAt[0] + 3, glAt[1] + 50)), Color.red(shot.getPixel(glAt[0] + 4, glAt[1] + 50)));
        // The frame must be more than 40 darker than column 10; for an inner red of 200, the frame
        // must be below 160.
        assertTrue(frame < Color.red(shot.getPixel(glAt[0] + 10, glAt[1] + 50)) - 40); // the placeholder's frame
    }

    @Test
    public void windowsOverTheScreenSitAtItsBottomRight() {
        Ui ui = start();
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            View w = new View(ui.top());
            w.setBackgroundColor(colors[i]);
            // The first panel is 200×200 and the second 200 - 80 = 120 square; both are opaque
            // application panels over the activity.
            ui.top().getWindowManager().addView(w, new android.view.WindowManager.LayoutParams(200 - 80 * i, 200 - 80 * i,
                    android.view.WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 0, android.graphics.PixelFormat.OPAQUE));
        }
        ui.settle(300);
        Applause.getClient().reportProblem();
        assertTrue(ui.until(2000, () -> ui.top() instanceof ProblemActivity));
        ui.type("applause_problem_message_edit", "The dialogs cover the plan").tap("applause_problem_btn_next");
        assertTrue(ui.until(10000, () -> uploads().size() == 1));
        Bitmap shot = upload(issues("PROBLEM").get(0), "screenshot0");
        // A point 5 px from the bottom-right corner lies inside both panels and shows blue, the
        // one added last.
        assertEquals(Color.BLUE, shot.getPixel(shot.getWidth() - 5, shot.getHeight() - 5)); // the last window, over the first
        // A point 150 px in from the corner lies inside the 200 px red panel but outside the 120
        // px blue one.
        assertEquals(Color.RED, shot.getPixel(shot.getWidth() - 150, shot.getHeight() - 150));
    }

    @Test
    public void aGlViewsPixelsAreTurnedUprightToTheMiddleRows() {
        Ui ui = start();
        GLSurfaceView gl = (GLSurfaceView) EmbeddedViews.embed(ui.top(), "gl");
        ui.settle(300);
        int w = gl.getWidth();
        int h = gl.getHeight();
        // An even height makes h/2 - 1 and h/2 the two middle rows checked below.
        assertEquals(0, h % 2);
        GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(gl);
        // the device's GL reads its rows bottom up, as RGBA bytes: row r is red r
        wrapper.wrap((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
            // Every other GL call on the proxy returns null; glReadPixels's seventh argument
            // (index 6) is the buffer that gets filled.
            if (m.getName().equals("glReadPixels")) {
                for (int i = 0; i < w * h; i++) ((IntBuffer) a[6]).put(i, 0xFF000000 | (i / w));
            }
            return null;
        }));
        Bitmap shot = wrapper.savePixels();
        for (int y : new int[] {0, h / 2 - 1, h / 2, h - 1}) {
            // Row y of the bitmap must carry the red of GL row h - 1 - y; for h = 100, rows 0, 49,
            // 50 and 99 show red 99, 50, 49 and 0.
            assertEquals("row " + y, Color.rgb(h - 1 - y, 0, 0), shot.getPixel(w / 2, y));
        }
    }

    @Test
    public void aCrashOnAnotherThreadWhileAGlViewAndAnApplauseViewAreShownIsStillSent() throws Exception {
        Ui ui = start();
        EmbeddedViews.embed(ui.top(), "gl");
        EmbeddedViews.embed(ui.top(), "applause");
        ui.settle(300);
        Thread t = new Thread(() -> {
            throw new IllegalStateException("Stempel verloren");
        });
        t.start();
        // join waits until the uncaught exception has ended the thread, so the crash handler has
        // run before polling starts.
        t.join();

        assertTrue(ui.until(10000, () -> issues("CRASH").size() == 1));
        // The crash message is the exception's class name, " -> ", then its message.
        assertEquals("java.lang.IllegalStateException -> Stempel verloren", issues("CRASH").get(0).get("message").getAsString());
    }

    @Test
    public void withNoScreenShownReportsGoWithoutScreenshot() throws Exception {
        Ui ui = start();
        // Back closes the only activity, so top() is null while the app's notification remains
        // usable.
        ui.back(); // the app's screen closes; its notification stays
        assertNull(ui.top());

        ui.notification(RuntimeEnvironment.getApplication().getString(R.string.applause_notification_text_report));
        assertTrue(ui.until(2000, () -> ui.top() instanceof ProblemActivity));
        ui.type("applause_problem_message_edit", "Reported from the status bar").tap("applause_problem_btn_next");
        // Without uTest a shake offers the report-or-feedback choice, which the next line answers
        // with "Give feedback".
        ClientConfig.get().setWithUtest(false);
        pass(ui, 1500).shake().tap("Give feedback");
        assertTrue(ui.until(2000, () -> ui.top() instanceof FeedbackActivity));
        ui.drag("applause_feedback_rating_bar", 40, 20);
        ui.type("applause_feedback_message_edit", "Feedback from the status bar").tap("applause_feedback_btn_next");
        assertTrue(ui.until(10000, () -> issues("FEEDBACK").size() == 1));
        Thread t = new Thread(() -> {
            throw new IllegalStateException("crash with no screen");
        });
        t.start();
        t.join();

        assertTrue(ui.until(10000, () -> issues("CRASH").size() == 1));
        for (String type : List.of("PROBLEM", "FEEDBACK", "CRASH")) {
            List<JsonObject> issues = issues(type);
            assertEquals(type, 1, issues.size());
            assertFalse(type, issues.get(0).has("issue_id"));
        }
        assertEquals("java.lang.IllegalStateException -> crash with no screen", issues("CRASH").get(0).get("message").getAsString());
        assertTrue(uploads().isEmpty());
    }
}
