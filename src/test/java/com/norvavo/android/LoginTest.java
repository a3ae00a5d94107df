/*
 * Tests the library's login on top of the time-clock app: a one-tap login from the identify user
 * list, and the e-mail/password form when identify finds no server. It also covers the back key
 * going on anonymously, an unknown app key, a direct five-argument login, listeners that remove
 * themselves in their callbacks, and a cancelled login. Most tests launch the app and poll the Ui
 * for dialog texts or for the shared finished list. They then check what the report server
 * recorded (login bodies, and sessions mapped to e-mails), along with the notifications and toasts
 * shown.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.os.Parcel;

import at.jaldatec.android.arbeitszeit.AppStart;
import at.jaldatec.android.arbeitszeit.PMApp;
import at.jaldatec.android.arbeitszeit.PMBackgroundService;
import at.jaldatec.android.arbeitszeit.Ui;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.ApplauseDialog;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.ui.util.Notifier;
import com.norvavo.android.session.LoginResult;
import com.norvavo.android.session.QaSession;
import com.norvavo.android.util.Common;
import com.norvavo.android.variant.Version;
import com.norvavo.android.listener.OnLoginFinishedListener;
import com.norvavo.android.logic.IdentifyResponse;
import com.norvavo.android.logic.QaIdentifyHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 1: the library's start with the app, its login dialog and the login's outcomes. */
public class LoginTest extends QaJob {

    @Test
    public void aUserOfTheIdentifyListLogsInWithOneTap() {
        // Registers the shared finished list as a login listener, so each login outcome is
        // appended as a boolean.
        Applause.addOnLoginFinishedListener(finished::add);
        Ui ui = AppStart.launch(timeClock);
        assertTrue(ui.until(10000, () -> ui.find("Test User") != null));
        assertTrue(ui.texts().contains("Team Lead"));

        ui.tap("Test User");
        // Waits for both the outcome and the dialog's removal, since the session and notification
        // checks below need a completed login.
        assertTrue(ui.until(10000, () -> !finished.isEmpty() && ui.find("Continue anonymously") == null));
        assertEquals(List.of(true), finished);
        assertTrue(report.sessions().containsValue("tester@example.com"));
        assertEquals(7, Applause.getClient().getActiveSession().getStorage().getTestCycle().getId()); // the only one, taken by itself
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app().getString(R.string.applause_notification_text_report),
                String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void anUpdateNotificationLeavesTheStatusBarNotificationItsActions() {
        Ui ui = AppStart.launch(timeClock);
        assertTrue(ui.until(10000, () -> ui.find("Test User") != null));
        ui.tap("Test User");
        assertTrue(ui.until(10000, Applause::isStarted));
        Notifier notifier = ((QaClient) Applause.getClient()).getNotifier();
        notifier.createUpdateNotification(new Version(2, "2.0"), report.url() + "/update"); // as for a login's bootstrap with an update
        notifier.setText(app().getString(R.string.applause_notification_text_report));

        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The update notification is posted beside the status notification, not in its place.
        assertEquals(2, shown.size());
        // The status notification is taken as the first one with a delete intent; its text must
        // still be the report prompt after the update notification was posted.
        Notification status = shown.stream().filter(n -> n.deleteIntent != null).findFirst().orElseThrow();
        assertEquals(app().getString(R.string.applause_notification_text_report),
                String.valueOf(status.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void theBackKeyGoesOnAnonymouslyOnceAndRunsAnOverlaysDismissListener() {
        Ui ui = AppStart.launch(timeClock);
        assertTrue(ui.until(10000, () -> ui.find("Test User") != null));
        // Counting the logins so far lets the check below expect exactly one more, the anonymous
        // one.
        int logins = report.loginBodies().size();
        back(ui.find("Test User").getRootView()); // the device's back key goes to the dialog's window
        assertTrue(ui.until(10000, () -> ui.find("Test User") == null && report.loginBodies().size() > logins));
        // The extra second gives a repeated back handling time to send a second login, which the
        // exact count would catch.
        ui.settle(1000);
        assertEquals(logins + 1, report.loginBodies().size());

        List<String> dismissed = new ArrayList<>();
        ApplauseDialog dialog = new ApplauseDialog(app(), R.layout.applause_report);
        dialog.show();
        // The listener is set after show(), yet it must still run when the back key dismisses the
        // dialog.
        dialog.setOnDismissListener(() -> dismissed.add("dismissed"));
        back(dialog);
        assertEquals(List.of("dismissed"), dismissed); // once, as for a tap outside
        assertFalse(dialog.isAttachedToWindow());
    }

    /** A press of the back key on a window: its key down, then its key up. */
    static void back(View window) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theFormAsksAgainAfterAWrongPassword() throws Exception {
        Ui ui = AppStart.launch(timeClock);
        int port = report.port();
        report.stop(); // no users from identify: the dialog shows the e-mail/password form
        restart(new Configuration(PMApp.APP_KEY));
        assertTrue(ui.until(10000, () -> ui.find("Log in") != null));
        // A new report server on the same port comes up only after the form shows, so the login
        // attempts below reach it.
        report = report(port, Map.of(7, "Release 2.1"));

        ui.type("applause_login_email_edit", "lead@example.com").type("applause_login_password_edit", "wrong").tap("Log in");
        // A wrong password yields only the bad-credentials toast: no outcome in finished and no
        // session on the server.
        assertTrue(ui.until(10000, () -> app().getString(R.string.applause_toast_bad_credentials).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(finished.isEmpty());
        assertTrue(report.sessions().isEmpty());

        ui.type("applause_login_password_edit", "secret").tap("Log in");
        assertTrue(ui.until(10000, () -> !finished.isEmpty() && ui.find("Log in") == null));
        assertEquals(List.of(true), finished);
        assertEquals(List.of("lead@example.com"), List.copyOf(report.sessions().values()));
    }

    @Test
    public void anUnknownKeyEndsTheLibraryButNotTheApp() {
        Ui ui = AppStart.launch(timeClock);
        // The server refuses this key, yet the form still appears, so the user can go on
        // anonymously.
        restart(new Configuration("UNKNOWN_KEY"));
        assertTrue(ui.until(10000, () -> ui.find("Log in") != null));

        ui.tap("Continue anonymously");
        assertTrue(ui.until(10000, () -> !finished.isEmpty() && ui.find("Continue anonymously") == null));
        // The refused key gives a false outcome, a bad-application toast and no active session,
        // though a client still exists.
        assertEquals(List.of(false), finished);
        assertEquals(app().getString(R.string.applause_toast_bad_application), ShadowToast.getTextOfLatestToast());
        assertNull(Applause.getClient().getActiveSession());

        // the app's own logging and its daily sync (which logs first) go on
        Log.i("PMApp", "after the refused login");
        app().startService(new Intent(app(), PMBackgroundService.class).setAction(PMBackgroundService.ACTION_START_AUTOSYNC));
        // The sync's no-data error text reaching the screen shows the app's service still runs
        // after the refusal.
        assertTrue(ui.until(10000, () -> ui.texts().contains(app().getString(at.jaldatec.android.arbeitszeit.R.string.error_sync_nodata))));
    }

    @Test
    public void theFiveArgumentLoginUsesTheCredentialsItIsGiven() {
        AppStart.launch(timeClock);
        QaSession session = (QaSession) Applause.getClient().getActiveSession();
        // The call goes straight to the launch's session, without the dialog; the server must then
        // map this session key to the e-mail given here.
        LoginResult result = session.login("lead@example.com", "secret", Common.getCurrentTimestamp(), PMApp.APP_KEY, new Version(1, "1.0"));
        assertEquals(LoginResult.OK, result);
        assertEquals("lead@example.com", report.sessions().get(session.getSessionKey()));
    }

    @Test
    public void listenersMayLeaveInTheirCallbacksAndTheIdentifyAnswerParcels() {
        AppStart.launch(timeClock);
        Ui ui = new Ui();
        restart(as("tester@example.com"));
        List<Object> got = new CopyOnWriteArrayList<>();
        // Read by reflection from the client's identifyHandler field, so a listener can be added
        // beside the client's own.
        QaIdentifyHandler handler = ReflectionHelpers.getField(Applause.getClient(), "identifyHandler");
        QaIdentifyHandler.OnIdentifyFinishedListener once = new QaIdentifyHandler.OnIdentifyFinishedListener() {
            public void onIdentifyFinished(IdentifyResponse response) {
                got.add("identified");
                // Removing itself inside its own callback must not disturb the handler's calls to
                // its other listeners.
                handler.removeOnIdentifyFinishedListener(this);
            }
        };
        handler.addOnIdentifyFinishedListener(once); // after the client's own
        Applause.addOnLoginFinishedListener(new OnLoginFinishedListener() { // after the test's own
            public void onLoginFinished(boolean success) {
                got.add(success);
                Applause.removeOnLoginFinishedListener(this);
            }
        });
        assertTrue(ui.until(10000, () -> !finished.isEmpty()));
        assertEquals(List.of(true), finished);
        // Each self-removing listener ran exactly once, identify before login.
        assertEquals(List.of("identified", true), got);

        IdentifyResponse identified = ((QaClient) Applause.getClient()).retrieveIdentifyResponse();
        Parcel parcel = Parcel.obtain();
        identified.writeToParcel(parcel, 0);
        // The read position goes back to the start before the response is rebuilt from the same
        // parcel.
        parcel.setDataPosition(0);
        IdentifyResponse back = IdentifyResponse.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The second user's e-mail surviving the round trip shows that writeToParcel and CREATOR
        // read and write the users in the same order.
        assertEquals("lead@example.com", back.getUsers()[1].getEmail());
    }

    @Test
    public void aCancelledLoginDoesNotStart() {
        AppStart.launch(timeClock);
        Ui ui = new Ui();
        int logins = report.loginBodies().size();
        restart(as("tester@example.com"));
        ((QaClient) Applause.getClient()).cancelLogin(); // before the identify answer
        // Three seconds give a login that was not cancelled time to reach the server, where the
        // unchanged count would catch it.
        ui.settle(3000);
        assertEquals(logins, report.loginBodies().size());
        assertTrue(finished.isEmpty());
    }
}
