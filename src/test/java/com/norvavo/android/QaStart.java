package com.norvavo.android;

import android.content.Context;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.ApplauseUncaughtExceptionHandler;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.session.AbstractSession;

import org.robolectric.util.ReflectionHelpers;

/**
 * The reporting library's start and end as a process has them, for the tests and the start's
 * "restart": Robolectric keeps the library's static state (started flag, client) from one app start
 * to the next in the same JVM, where a device starts each process afresh.
 */
public final class QaStart {

    private QaStart() {
    }

    /** Ends the library's work as the end of the process would: its threads stop, its state is gone, its files stay. */
    public static void end() {
        AbstractClient client = Applause.client;
        if (client != null) {
            AbstractSession active = client.getActiveSession();
            // The active session may also be among getSessions. A second interrupt of the same
            // thread does nothing more.
            if (active != null && active.getUploadThread() != null) active.getUploadThread().interrupt();
            for (AbstractSession s : client.getSessions()) {
                if (s.getUploadThread() != null) s.getUploadThread().interrupt();
            }
            try {
                // end() must go on past a client that cannot finish, so the dialogs, handler and
                // flags below are still reset.
                client.finish();
            } catch (RuntimeException ignored) {
                // a client that never got as far as its login
            }
            client.getSessionCleaner().scheduleEnd();
        }
        // Robolectric keeps the windows of open library dialogs here. The list is copied because
        // dismiss removes entries while the loop runs.
        java.util.List<android.view.View> windows = ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        for (android.view.View w : new java.util.ArrayList<>(windows)) {
            if (w instanceof com.norvavo.android.dialog.ApplauseDialog) ((com.norvavo.android.dialog.ApplauseDialog) w).dismiss();
        }
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        while (h instanceof ApplauseUncaughtExceptionHandler) h = ReflectionHelpers.getField(h, "previousExceptionHandler");
        Thread.setDefaultUncaughtExceptionHandler(h);
        Applause.client = null;
        Applause.started = false;
        // A fresh holder drops the listeners of the last start.
        Applause.loginFinishListener = new com.norvavo.android.listener.LoginFinishListener();
    }

    /**
     * The start's "applause [KEY|market|off]": the host app's startNewSession anew, as at its next
     * start, with the app's key, another key, MARKET mode, or with APPLAUSE_DISABLED set.
     */
    public static boolean applause(Context app, String arg) {
        Configuration conf = new Configuration(at.jaldatec.android.arbeitszeit.PMApp.APP_KEY);
        if (arg.equals("off")) {
            // commit writes synchronously, so the flag is in place before the start below reads
            // the preferences.
            app.getSharedPreferences("applause_pref", Context.MODE_PRIVATE).edit().putBoolean("APPLAUSE_DISABLED", true).commit();
        } else if (arg.equals("market")) {
            conf.mode = Applause.Mode.MARKET;
        } else if (!arg.isEmpty()) {
            conf = new Configuration(arg);
        }
        return restart(app, conf);
    }

    /** The start's "log v|d|i|w|e|wtf TEXT": the host app's call of the library's Log with tag AppStart. */
    public static void log(String level, String text) {
        switch (level) {
            case "v": Log.v("AppStart", text); break;
            case "d": Log.d("AppStart", text); break;
            case "i": Log.i("AppStart", text); break;
            case "w": Log.w("AppStart", text); break;
            case "e": Log.e("AppStart", text); break;
            // "wtf" and any unknown level both end up here.
            default: Log.wtf("AppStart", text);
        }
    }

    /** The next start of the process: the host app's startNewSession with the files the last one left. */
    public static boolean restart(Context app, Configuration conf) {
        // Without end(), the started flag and the old client would still be set for
        // startNewSession.
        end();
        return Applause.startNewSession(app, conf);
    }
}
