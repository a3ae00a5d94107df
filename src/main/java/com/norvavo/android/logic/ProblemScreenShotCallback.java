/*
 * Collects screenshots for a problem report and turns the finished report into a PROBLEM issue on
 * the active session. Each screenshot is appended to the client's lists, and the whole report is
 * written to interprocess preferences before ProblemActivity opens to edit it. A single
 * data-change listener copies edits back into the client. Once the report is marked ready, the
 * listener attaches each screenshot with its overlay, queues the issue, and resets the client's
 * report state.
 */
package com.norvavo.android.logic;

import android.text.TextUtils;
import android.util.Log;

import com.norvavo.android.Applause;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.messages.Report;
import com.norvavo.android.session.AbstractSession;
import com.norvavo.android.ui.ProblemActivity;
import com.norvavo.android.util.InterprocessPreferences;

import java.io.File;
import java.util.ArrayList;

class ProblemScreenShotCallback implements ScreenShotCallback
{
    private static final String TAG = ProblemScreenShotCallback.class.getSimpleName();

    private QaClient qaClient;
    // Set while a listener waits for the report; later screenshots join that report and add no
    // listener of their own, which would react to the same report again.
    private volatile boolean listening;

    public ProblemScreenShotCallback(QaClient qaClient)
    {
        this.qaClient = qaClient;
    }

    @Override
    public void screenShotTaken(String screenShotPath)
    {
        // A null overlay is appended with each screenshot, so both lists keep equal length and
        // index i pairs screenshot i with overlay i.
        qaClient.getScreenshotPathList().add(screenShotPath);
        qaClient.getOverlayPathList().add(null);

        final Report report = new Report();
        report.screenshots = qaClient.getScreenshotPathList();
        report.description = qaClient.getDescription();
        report.overlays = qaClient.getOverlayPathList();

        final InterprocessPreferences preferences = new InterprocessPreferences(qaClient.getContext(), "applause");
        preferences.write(report);
        // A later screenshot taken while the listener waits only reopens the editor with the
        // extended report.
        if (listening)
        {
            ProblemActivity.start(qaClient, qaClient.getActiveSession().isAnonymous());
            return;
        }
        listening = true;
        preferences.addOnDataChangedListener(new InterprocessPreferences.OnDataChangedListener()
        {
            @Override
            public void dataChanged(Object object)
            {
                Log.e(TAG, "data changed");
                Report newReport = (Report) object;
                if (newReport != null)
                {
                    // Every change, ready or not, replaces the client's lists and description with
                    // the edited ones.
                    qaClient.setScreenshotPathList((ArrayList<String>) newReport.screenshots);
                    qaClient.setOverlayPathList((ArrayList<String>) newReport.overlays);
                    qaClient.setDescription(newReport.description);

                    if (newReport.ready)
                    {
                        Log.e(TAG, "report ready");
                        IssueMessage problem = new IssueMessage("PROBLEM");
                        problem.setMessage(newReport.description);

                        // Example: screenshots [a, null] with overlays [x, null] attach a with
                        // overlay x and skip the second entry.
                        for (int i = 0; i < newReport.screenshots.size(); i++)
                        {
                            String screenshot = newReport.screenshots.get(i);
                            if (screenshot == null)
                            {
                                // No screenshot could be taken (no window was shown): nothing to
                                // attach for it.
                                continue;
                            }
                            String overlay = newReport.overlays.get(i);
                            // A missing overlay still gets an attachment, made from an empty path,
                            // so each screenshot is followed by one overlay entry.
                            if (TextUtils.isEmpty(overlay))
                            {
                                overlay = "";
                            }
                            File screenshotFile = new File(screenshot);
                            problem.addAttachment("screenshot", screenshotFile);
                            problem.addAttachment("overlay", new File(overlay));
                            Log.e(TAG, "attachment added");
                        }

                        // The session is read when the report becomes ready, not when the
                        // screenshot was taken; without one the issue is dropped, but the state
                        // below is still reset.
                        AbstractSession session = Applause.getClient().getActiveSession();
                        if (session != null)
                        {
                            session.putMessage(problem);
                            Applause.dispatchProblemReport(newReport.description);
                            Log.e(TAG, "session dispatched");
                        }
                        // Removing the listener and clearing the flag lets the next screenshot
                        // start a new report with a new listener.
                        preferences.removeOnDataChangedListener(this);
                        listening = false;
                        qaClient.clearScreenshots();
                        qaClient.setDescription("");
                    }
                    else if (newReport.screenshots.isEmpty())
                    {
                        // Back on the screen empties the report: it is dropped, and so is this
                        // listener, which would otherwise send the next report as its own.
                        preferences.removeOnDataChangedListener(this);
                        listening = false;
                    }
                }

            }
        });

        ProblemActivity.start(qaClient, qaClient.getActiveSession().isAnonymous());
    }
}
