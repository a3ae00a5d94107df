package at.jaldatec.android.arbeitszeit.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import at.jaldatec.android.arbeitszeit.PMJobDetailActivity;

/**
 * Starts the app's screens from anywhere a Context is at hand.
 */
public class PMSchemeHelper {

    /**
     * Opens the detail screen of the given job. Contexts other than an Activity (e.g. a view's
     * wrapped context) need a new task to start it.
     */
    public static void startDetailWithJobID(Context ctx, String jobID) {
        Intent intent = new Intent(ctx, PMJobDetailActivity.class);
        // A null jobID opens the screen with every field empty, as showJob() then finds no config.
        intent.putExtra(PMJobDetailActivity.EXTRA_JOB_ID, jobID);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
