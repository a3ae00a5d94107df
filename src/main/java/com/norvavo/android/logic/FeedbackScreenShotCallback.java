package com.norvavo.android.logic;

import android.util.Log;

import com.norvavo.android.Applause;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.messages.Report;
import com.norvavo.android.session.AbstractSession;
import com.norvavo.android.ui.FeedbackActivity;
import com.norvavo.android.util.InterprocessPreferences;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds a feedback report from each captured screenshot, shares it with the feedback screen
 * through interprocess preferences, and sends it once that screen marks it ready.
 */
class FeedbackScreenShotCallback implements ScreenShotCallback {

    private final static String TAG = FeedbackScreenShotCallback.class.getSimpleName();

    private QaClient qaClient;
    // Set while a listener waits for the report; later screenshots join that report and add no
    // listener of their own, which would react to the same report again.
    private volatile boolean listening;

    public FeedbackScreenShotCallback(QaClient qaClient) {
        this.qaClient = qaClient;
    }

    public void screenShotTaken(String path) {
        qaClient.getScreenshotPathList().add(path);
        // Keeps the overlay list the same length as the screenshot list; a new screenshot starts
        // with no overlay.
        qaClient.getOverlayPathList().add(null);

        Report report = new Report();
        report.screenshots = qaClient.getScreenshotPathList();
        report.description = qaClient.getDescription();
        report.overlays = qaClient.getOverlayPathList();

        final InterprocessPreferences preferences = new InterprocessPreferences(qaClient.getContext(), "applause");
        preferences.write(report);
        // The listener is registered after the write, so it reacts to later changes rather than to
        // the report written just above.
        if (listening) {
            FeedbackActivity.start(qaClient, qaClient.getActiveSession().isAnonymous());
            return;
        }
        listening = true;
        preferences.addOnDataChangedListener(new InterprocessPreferences.OnDataChangedListener() {
            @Override
            public void dataChanged(Object data) {
                Log.e(TAG, "data changed");
                Report newReport = (Report) data;
                if (newReport != null) {
                    // The casts assume the report holds ArrayList instances; another List type
                    // would throw ClassCastException here.
                    qaClient.setScreenshotPathList((ArrayList<String>) newReport.screenshots);
                    qaClient.setOverlayPathList((ArrayList<String>) newReport.overlays);
                    qaClient.setDescription(newReport.description);
                    if (newReport.ready) {
                        Log.e(TAG, "report ready");
                        IssueMessage feedback = new IssueMessage("FEEDBACK");

                        feedback.setMessage(newReport.description);
                        feedback.setRating(newReport.rating);

                        // Only the first screenshot is attached, if one could be taken; an empty
                        // screenshot list throws IndexOutOfBoundsException.
                        if (newReport.screenshots.get(0) != null) {
                            File screenshot = new File(newReport.screenshots.get(0));
                            feedback.addAttachment("screenshot", screenshot);

                            // The report's overlay for this screenshot, or an empty path when
                            // none was drawn, as in the problem report.
                            String overlayPath = newReport.overlays.get(0);
                            File overlay = new File(overlayPath != null ? overlayPath : "");
                            feedback.addAttachment("overlay", overlay);
                            Log.e(TAG, "attachment added");
                        }

                        AbstractSession session = Applause.getClient().getActiveSession();
                        // With no active session the report is dropped, but the listener is still
                        // removed and the client state cleared below.
                        if (session != null) {
                            session.putMessage(feedback);
                            Applause.dispatchProblemReport(newReport.description);
                            Log.e(TAG, "session dispatched");
                        }
                        // Removing the listener keeps a later change from sending the same report
                        // twice.
                        preferences.removeOnDataChangedListener(this);
                        listening = false;
                        qaClient.clearScreenshots();
                        qaClient.setDescription("");
                    } else if (newReport.screenshots.isEmpty()) {
                        // Back on the screen empties the report: it is dropped, and so is this
                        // listener, which would otherwise send the next report as its own.
                        preferences.removeOnDataChangedListener(this);
                        listening = false;
                    }
                }

            }
        });

        FeedbackActivity.start(qaClient, qaClient.getActiveSession().isAnonymous());
    }
}
