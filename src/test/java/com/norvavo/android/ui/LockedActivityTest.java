/*
 * Checks that the problem and feedback screens lock the orientation that is current when they
 * open, and reset it to unspecified on back. Turning to landscape before reportProblem and to
 * portrait before sendFeedback makes the two expected locks differ.
 */
package com.norvavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import at.jaldatec.android.arbeitszeit.PMMainActivity;
import at.jaldatec.android.arbeitszeit.Ui;

import com.norvavo.android.Applause;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the report screens hold the orientation they open in, and give the hold up when they close. */
public class LockedActivityTest extends ReportJobs {

    @Test
    public void theReportScreensHoldTheirOrientationWhileOpen() {
        Ui ui = start();
        RuntimeEnvironment.setQualifiers("+land"); // the device is turned
        Applause.getClient().reportProblem();
        assertTrue(ui.until(2000, () -> ui.top() instanceof ProblemActivity));
        Activity problem = ui.top();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, problem.getRequestedOrientation());
        ui.back();
        assertTrue(ui.top() instanceof PMMainActivity);
        // The closed activity is read after back; unspecified means its lock was released.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, problem.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+port");
        Applause.getClient().sendFeedback(null);
        assertTrue(ui.until(2000, () -> ui.top() instanceof FeedbackActivity));
        Activity feedback = ui.top();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, feedback.getRequestedOrientation());
        ui.back();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, feedback.getRequestedOrientation());
    }
}
