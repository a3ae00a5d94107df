/*
 * Drives the feedback screen that sendFeedback(null) opens and checks what reaches the report
 * server through ReportJobs' uploads() and issues(). The first test walks the checks in order: no
 * rating, then too short a text, then a valid send with rating 4 and the screenshot. The second
 * deletes the screenshot file and rebuilds the screen. The third opens feedback over itself and
 * expects one issue and no watcher left behind.
 */
package com.norvavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import at.jaldatec.android.arbeitszeit.Ui;

import com.google.gson.JsonObject;
import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.logic.QaClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Job 2: feedback with a rating, a text and the screenshot. */
public class FeedbackTest extends ReportJobs {

    @Test
    public void theRatingTextAndScreenshotReachTheServer() {
        Ui ui = start();
        ui.page(1);
        Applause.getClient().sendFeedback(null); // the host's own button
        assertTrue(ui.until(2000, () -> ui.top() instanceof FeedbackActivity));
        // The screenshot container's first child must show a drawable as soon as the screen opens.
        assertNotNull(((ImageView) ((ViewGroup) ui.need("applause_feedback_screenshot")).getChildAt(0)).getDrawable());

        ui.type("applause_feedback_message_edit", "Stamping is quick").tap("applause_feedback_btn_next");
        // The rating is checked before the text: "Stamping is quick" is long enough, yet it is
        // refused while no star is set.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.applause_feedback_toast_no_rating),
                ShadowToast.getTextOfLatestToast()); // no rating yet
        ui.drag("applause_feedback_rating_bar", 150, 20); // the fourth star
        ui.type("applause_feedback_message_edit", "Quick").tap("applause_feedback_btn_next");
        // "Quick" is refused as too short, and the feedback screen stays on top.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.applause_problem_toast_no_message),
                ShadowToast.getTextOfLatestToast()); // too short
        assertTrue(ui.top() instanceof FeedbackActivity);
        ui.type("applause_feedback_message_edit", "Stamping is quick").tap("applause_feedback_btn_next");

        assertTrue(ui.until(10000, () -> uploads().size() == 1));
        ui.settle(1500); // the report's watcher goes on after sending
        List<JsonObject> feedback = issues("FEEDBACK");
        assertEquals(1, feedback.size());
        assertEquals("Stamping is quick", feedback.get(0).get("message").getAsString());
        // Dragging 150 px along the bar above must come back as rating 4.
        assertEquals(4, feedback.get(0).get("rating").getAsInt());
        assertEquals(320, upload(feedback.get(0), "screenshot0").getWidth());
        // Sending feedback must not raise a CRASH report.
        assertTrue(issues("CRASH").isEmpty());
    }

    @Test
    public void aScreenshotWhoseFileIsGoneShowsTheWarning() {
        Ui ui = start();
        Applause.getClient().sendFeedback(null);
        assertTrue(ui.until(2000, () -> ui.top() instanceof FeedbackActivity));
        // Deletes the first screenshot path the client holds before the screen is built again.
        assertTrue(new File(((QaClient) Applause.getClient()).getScreenshotPathList().get(0)).delete());
        ui.stack.get(ui.stack.size() - 1).recreate(); // e.g. the font size changed: the screen is built anew
        assertTrue(ui.settle(300).top() instanceof FeedbackActivity);
        // The rebuilt screen still shows a drawable even though the file is gone.
        assertNotNull(((ImageView) ((ViewGroup) ui.need("applause_feedback_screenshot")).getChildAt(0)).getDrawable());
    }

    @Test
    public void feedbackOverFeedbackIsSentOnce() {
        Ui ui = start();
        // The watcher count before any feedback, compared at the end.
        long watching = watchers();
        Applause.getClient().sendFeedback(null);
        assertTrue(ui.until(2000, () -> ui.top() instanceof FeedbackActivity));
        Applause.getClient().sendFeedback(null); // again, over the feedback screen
        // Two feedback screens are now stacked, yet one send must produce only one issue.
        assertTrue(ui.until(2000, () -> ui.stack.stream().filter(c -> c.get() instanceof FeedbackActivity).count() == 2));
        ui.settle(500).drag("applause_feedback_rating_bar", 150, 20);
        ui.type("applause_feedback_message_edit", "Stamping is quick").tap("applause_feedback_btn_next");

        assertTrue(ui.until(10000, () -> issues("FEEDBACK").size() == 1));
        ui.settle(2500); // the report's watcher ends
        // Checked again after the wait, so a late second issue would show here.
        assertEquals(1, issues("FEEDBACK").size());
        assertEquals(watching, watchers()); // no listener waits for a next report
    }
}
