package com.norvavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import at.jaldatec.android.arbeitszeit.Ui;

import com.google.gson.JsonObject;
import com.norvavo.android.Applause;
import com.norvavo.android.session.AbstractSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 4: an uncaught exception in the app becomes a CRASH report; the handler that was there before still runs. */
public class CrashTest extends ReportJobs {

    /**
     * The default handler before this class, put back in restore().
     */
    static Thread.UncaughtExceptionHandler before;
    /** What the handler installed before the app's start got: the exception, and whether the session was flagged as crashed by then. */
    static final List<String> previous = new CopyOnWriteArrayList<>();
    static AbstractSession session;

    @BeforeClass
    public static void handler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        // session is set by the test before the crash. "true" shows the library flagged the crash
        // before handing on to this handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e.getMessage() + " " + session.getStorage().hasCrashed()));
    }

    @AfterClass
    public static void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void aCrashGoesToTheServerWithAScreenshot() throws Exception {
        Ui ui = start().page(1);
        session = Applause.getClient().getActiveSession();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("the clock stopped");
        });
        t.start();
        // join makes sure the handlers ran on that thread before the check.
        t.join();
        assertEquals(List.of("the clock stopped true"), previous);

        // The crash report is sent as one upload.
        assertTrue(ui.until(10000, () -> uploads().size() == 1));
        List<JsonObject> crashes = issues("CRASH");
        assertEquals(1, crashes.size());
        assertEquals("java.lang.IllegalStateException -> the clock stopped", crashes.get(0).get("message").getAsString());
        // The stack trace holds the throwing lambda's frame, so it names this class.
        assertTrue(crashes.get(0).getAsJsonObject("debug_info").get("stacktrace").getAsString().contains("CrashTest"));
        Bitmap screenshot = upload(crashes.get(0), "screenshot0");
        assertEquals(320, screenshot.getWidth()); // the working times page
    }
}
