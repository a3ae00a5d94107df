/*
 * Offers two choices, report a bug or send feedback, each of which dismisses the overlay and hands
 * off to the QaClient. The shake detector is disabled while the overlay is shown and enabled again
 * in dismiss. Every way of closing it goes through that override: either button, the back key and
 * a background tap.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.logic.QaClient;

public class ReportDialog extends ApplauseDialog {

    private QaClient qaClient;

    public ReportDialog(final Context context, final QaClient qaClient) {
        super(context, R.layout.applause_report);
        this.qaClient = qaClient;
    }

    @Override
    public void show() {
        super.show();
        Applause.getClient().getShakeDetector().disable();
        findViewById(R.id.applause_report_dialog_bug).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                dismiss();
                qaClient.reportProblem();
            }
        });
        findViewById(R.id.applause_report_dialog_feedback).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        dismiss();
                        qaClient.sendFeedback(null);
                    }
                });
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Dismisses on both key down and key up, then passes the event on to the base, which
            // runs the dismiss listener and dismisses again. The repeated removals hit the base's
            // swallowed exception, and enable runs each time.
            dismiss();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Applause.getClient().getShakeDetector().enable();
    }
}
