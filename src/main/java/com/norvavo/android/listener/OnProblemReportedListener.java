package com.norvavo.android.listener;

/**
 * simple listener that implement callbacks to get the callback response from reportProblem
 *
 */
public interface OnProblemReportedListener {

    /**
     * Called when a problem has been reported.
     *
     * @param problemMessage message describing the reported problem
     */
    void onProblemReported (String problemMessage);

}
