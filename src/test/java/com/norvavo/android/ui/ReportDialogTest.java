package com.norvavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.jaldatec.android.arbeitszeit.PMMainActivity;
import at.jaldatec.android.arbeitszeit.Ui;

import com.google.gson.JsonObject;
import com.norvavo.android.config.ClientConfig;
import com.norvavo.android.util.InterprocessPreferences;

import org.junit.Test;

import java.util.List;

/** Job 3: without uTest, a shake offers a problem report or feedback. */
public class ReportDialogTest extends ReportJobs {

    @Test
    public void aShakeLeadsToAProblemReportOrToFeedback() {
        Ui ui = start();
        ClientConfig.get().setWithUtest(false); // as the configuration's withUTestEnabled(false)
        ui.shake();
        // With uTest off, a shake offers a choice instead of going straight to a report.
        assertTrue(ui.texts().containsAll(List.of("Report a problem", "Give feedback")));

        ui.tap("Report a problem");
        assertTrue(ui.until(2000, () -> ui.top() instanceof ProblemActivity));
        assertNull(ui.find("Give feedback"));
        pass(ui.back(), 1500); // the user leaves the report: nothing watches for it any more
        assertTrue(ui.top() instanceof PMMainActivity);
        // This calls this class's own watchers(), which hides the one in ReportJobs.
        assertEquals(0, watchers());

        ui.shake().tap("Give feedback");
        assertTrue(ui.until(2000, () -> ui.top() instanceof FeedbackActivity));
        // The rating that this drag gives is checked below as 1.
        ui.drag("applause_feedback_rating_bar", 40, 20);
        ui.tap("Include screenshot"); // not this time
        ui.type("applause_feedback_message_edit", "Too few job types to pick from").tap("applause_feedback_btn_next");

        assertTrue(ui.until(10000, () -> !issues("FEEDBACK").isEmpty()));
        ui.settle(1500);
        List<JsonObject> feedback = issues("FEEDBACK");
        assertEquals(1, feedback.size());
        assertEquals(1, feedback.get(0).get("rating").getAsInt());
        // Without a screenshot the issue has no issue_id, so the report server hands out no upload
        // URL for it. Nothing is uploaded.
        assertFalse(feedback.get(0).has("issue_id"));
        assertTrue(uploads().isEmpty());
        assertTrue(issues("PROBLEM").isEmpty());
    }

    /** The threads that watch the report screens' shared file for a report to send. */
    static long watchers() {
        // This counts only threads whose own class is nested in InterprocessPreferences, unlike
        // ReportJobs.watchers(), which looks at stack frames.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().startsWith(InterprocessPreferences.class.getName() + "$")).count();
    }
}
