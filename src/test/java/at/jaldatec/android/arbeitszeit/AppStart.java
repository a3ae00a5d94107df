package at.jaldatec.android.arbeitszeit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import com.norvavo.android.variant.Variant;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import stubs.ReportServer;
import stubs.TimeClockServer;

/**
 * The app's start here: runs the stand-in time-clock and reporting servers, starts the app under Robolectric from
 * its launcher with the permissions granted as a user would in the system settings, then plays the
 * user's input (system property "input": commands split by ';' or new lines, or @file) and writes
 * what the screen shows, as text to standard output and as PNGs under target/screen/.
 * Commands: show | tap TEXT | tapin WHERE TEXT | longtap TEXT | type ID TEXT | page N | back | wait MS |
 * alarm sync|reminder | network on|off | restart | location LAT LNG | notifications | server on|off | uploads | reports | deny PERMISSION |
 * shake | notification TEXT | touch ID X Y [X Y...] | report problem|feedback [TEXT] | utest on|off | crash [MESSAGE] | screenshots |
 * packets | logins | reportserver on|off | applause [KEY|market|off] | log v|d|i|w|e|wtf TEXT | embed gl|applause |
 * rotate land|port | toast
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static TimeClockServer timeClock;
    static ReportServer report;

    /** Runs before the app is created, so that PMApp's reporting session finds its stand-in. */
    @BeforeClass
    public static void servers() throws Exception {
        // Port 0 asks for any free port. Later restarts reuse port(), so URLs the app has stored
        // still reach the server.
        timeClock = new TimeClockServer(0, new File("stubs/data/timeclock-config.json"));
        report = new ReportServer(0, Collections.singleton(PMApp.APP_KEY),
                Collections.singletonList(new ReportServer.User("tester@example.com", "Test User", "", "")),
                Collections.emptyMap());
        // Variant's default URL is replaced before the app is created, so the reporting library
        // talks to this server.
        Variant.serverUrl = report.url();
    }

    @AfterClass
    public static void stop() {
        timeClock.stop();
        report.stop();
    }

    @Test
    public void run() throws Exception {
        // Without the property, only the first screen is printed and captured.
        String input = System.getProperty("input", "show");
        // A leading @ names a UTF-8 file whose whole text replaces the input.
        if (input.startsWith("@")) input = new String(Files.readAllBytes(Paths.get(input.substring(1))), "UTF-8");
        Ui ui = launch(timeClock);
        // Waits up to 5000 ms for the reporting library's login button, so that commands start on
        // the login dialog.
        ui.until(5000, () -> ui.find(LOGIN) != null);
        int shot = 0;
        // Splitting on ';' or newline lets a file hold one command per line. Blank pieces are
        // skipped.
        for (String line : input.split("[;\n]")) {
            String cmd = line.trim();
            if (cmd.isEmpty()) continue;
            System.out.println("> " + cmd);
            // Only the first space splits, so arg keeps any further spaces. "tap Jetzt
            // synchronisieren" gives arg "Jetzt synchronisieren".
            String[] w = cmd.split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "show":
                    // shot is pre-incremented, so files are numbered 1.png, 2.png and so on. The
                    // "screens" property moves the directory.
                    File png = ui.png(new File(System.getProperty("screens", "target/screen"), (++shot) + ".png"));
                    System.out.println("[" + (ui.top() == null ? "home screen" : ui.top().getClass().getSimpleName()) + "] " + String.join(" | ", ui.texts()));
                    System.out.println("  (" + png + ")");
                    break;
                case "tap": ui.tap(arg); break;
                // arg must hold WHERE and TEXT separated by a space; otherwise index [1] throws
                // ArrayIndexOutOfBoundsException. The same holds for type and log.
                case "tapin": ui.tapIn(arg.split(" ", 2)[0], arg.split(" ", 2)[1]); break;
                case "longtap": ui.longTap(arg); break;
                case "type": ui.type(arg.split(" ", 2)[0], arg.split(" ", 2)[1]); break;
                // A non-numeric N throws NumberFormatException and ends the run.
                case "page": ui.page(Integer.parseInt(arg)); break;
                case "back": ui.back(); break;
                case "wait": // the device's clock runs as well, so the app's timers and delayed messages fire
                    ui.settle(Long.parseLong(arg));
                    // Advancing the main looper's clock by the same MS fires the messages due by
                    // then. The next settle lets their results draw.
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Long.parseLong(arg)));
                    ui.settle(50);
                    break;
                case "deny": // takes a permission back, as a user would in the system settings
                    // arg is the bare constant name: "deny ACCESS_FINE_LOCATION" becomes
                    // android.permission.ACCESS_FINE_LOCATION.
                    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission." + arg);
                    break;
                // alarm throws AssertionError when no matching alarm is scheduled, which ends the
                // run.
                case "alarm": alarm(arg); ui.settle(3000); break;
                case "network": Ui.network(arg.equals("on")); break;
                case "restart": StartupTest.restart(ui); break; // the device restarts, then the app is started again
                case "notifications": // the status bar: title: text of each notification
                    for (android.app.Notification n : shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                        System.out.println(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                    }
                    break;
                // arg is "LAT LNG" split on single spaces, for example "location 48.2 16.37".
                case "location": AppTest.at(Double.parseDouble(arg.split(" ")[0]), Double.parseDouble(arg.split(" ")[1])); break;
                case "server":
                    if (arg.equals("off")) timeClock.stop();
                    else timeClock = new TimeClockServer(timeClock.port(), new File("stubs/data/timeclock-config.json"));
                    break;
                case "uploads": System.out.println(timeClock.uploads()); break;
                case "reports": System.out.println(report.messages()); break;
                case "packets": // what the reporting stand-in received, packet by packet
                    for (ReportServer.Packet pk : report.packets()) {
                        System.out.println(pk.packetId() + " session " + pk.sessionKey() + " (" + report.sessions().get(pk.sessionKey())
                                + ") ut_test_cycle_id " + pk.testCycleId() + ": " + pk.messages().size() + " messages");
                    }
                    break;
                case "logins": System.out.println(report.loginBodies()); break;
                case "reportserver": // starts or stops the reporting stand-in (same port, what it received is kept only while on)
                    // Replacing report drops the messages, packets and uploads received before.
                    // Any argument other than on or off does nothing.
                    if (arg.equals("off")) report.stop();
                    else if (arg.equals("on")) report = new ReportServer(report.port(), Collections.singleton(PMApp.APP_KEY),
                            Collections.singletonList(new ReportServer.User("tester@example.com", "Test User", "", "")),
                            Collections.emptyMap());
                    break;
                case "applause": // the library's next start: app key, another KEY, market or off
                    System.out.println(com.norvavo.android.QaStart.applause(RuntimeEnvironment.getApplication(), arg));
                    ui.settle(1000);
                    break;
                case "log": com.norvavo.android.QaStart.log(arg.split(" ", 2)[0], arg.split(" ", 2)[1]); break;
                case "shake": ui.shake(); break;
                case "toast": System.out.println(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); break;
                case "notification": ui.notification(arg); break;
                case "touch": // touch ID x1 y1 [x2 y2 ...]: a finger's way over the view, in its pixels
                    String[] p = arg.split(" ");
                    // p[0] is the view ID and the rest alternate x and y. "touch pad 10 20 30 40"
                    // gives xy = {10, 20, 30, 40}.
                    float[] xy = new float[p.length - 1];
                    for (int i = 1; i < p.length; i++) xy[i - 1] = Float.parseFloat(p[i]);
                    ui.drag(p[0], xy);
                    break;
                case "report": // the host's own report button: problem or feedback
                    if (arg.equals("problem")) com.norvavo.android.Applause.getClient().reportProblem();
                    else com.norvavo.android.Applause.getClient().sendFeedback(arg.length() > 9 ? arg.substring(9) : null);
                    ui.settle(500);
                    break;
                case "utest": com.norvavo.android.config.ClientConfig.get().setWithUtest(arg.equals("on")); break;
                case "embed": com.norvavo.android.ui.EmbeddedViews.embed(ui.top(), arg); ui.settle(300); break;
                case "rotate": // turns the device (land or port); prints the orientation the top screen asks for
                    // The leading '+' adds the qualifier to the current configuration instead of
                    // replacing all of it.
                    RuntimeEnvironment.setQualifiers("+" + arg);
                    ui.settle(300);
                    System.out.println(ui.top().getClass().getSimpleName() + " asks for orientation " + ui.top().getRequestedOrientation());
                    break;
                case "crash": // an uncaught exception in one of the app's threads
                    // join waits until the thread has died, so the uncaught exception has reached
                    // the default handler before settle runs.
                    Thread t = new Thread(() -> { throw new IllegalStateException(arg.isEmpty() ? "crash" : arg); });
                    t.start();
                    t.join();
                    ui.settle(2000);
                    break;
                case "screenshots": // what the reporting stand-in received at its upload URLs, also as PNGs
                    for (ReportServer.Upload u : report.uploads()) {
                        // These files go in the same directory as the show captures. The
                        // "received-" prefix keeps them apart from the numbered shots.
                        File f = new File(System.getProperty("screens", "target/screen"), "received-" + u.filename());
                        // The directory may not exist yet if no screen has been saved.
                        f.getParentFile().mkdirs();
                        Files.write(f.toPath(), u.data());
                        System.out.println(u.issueId() + " " + u.field() + " " + u.filename() + " (" + f + ")");
                    }
                    break;
                default: System.out.println("unknown command: " + cmd);
            }
        }
    }

    /** The login dialog's button that the reporting library shows at each start. */
    static final String LOGIN = "applause_login_btn_anon_login";

    /** Grants the permissions, points the app at the stand-in and opens the launcher. */
    public static Ui launch(TimeClockServer server) {
        Context app = RuntimeEnvironment.getApplication();
        // a device has an ANDROID_ID (sent as deviceID); Robolectric's is null
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Ui.network(true);
        Ui.power(80, false);
        // The permissions are granted before the activity starts, so checks made at start-up find
        // them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit, not apply, so the URL is written before the activity starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("configApi", server.url() + "/data.php").commit();
        Ui ui = new Ui().start(PMMainActivity.class);
        // The loading screen closes itself. Waits up to 10000 ms for another screen to be on top.
        ui.until(10000, () -> !(ui.top() instanceof PMLoadingActivity));
        return ui.settle(500);
    }

    /** Fires the pending alarm whose intent has the given action, as the alarm manager would. */
    static void alarm(String which) throws Exception {
        // Any word other than "sync" selects the work-time check, so "reminder" and unknown words
        // behave the same.
        String action = which.equals("sync") ? PMBackgroundService.ACTION_START_AUTOSYNC
                : PMBackgroundService.ACTION_START_WORKTIME_CHECK;
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Alarms are matched by the action of their PendingIntent's saved intent. Only the
            // first match is sent, and only once.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                a.operation.send();
                return;
            }
        }
        throw new AssertionError("no alarm scheduled for " + which);
    }
}
