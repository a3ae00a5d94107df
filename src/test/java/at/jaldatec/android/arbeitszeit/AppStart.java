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
 * Commands: show | tap TEXT | longtap TEXT | type ID TEXT | page N | back | wait MS |
 * alarm sync|reminder | network on|off | server on|off | uploads | reports
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static TimeClockServer timeClock;
    static ReportServer report;

    /** Runs before the app is created, so that PMApp's reporting session finds its stand-in. */
    @BeforeClass
    public static void servers() throws Exception {
        timeClock = new TimeClockServer(0, new File("stubs/data/timeclock-config.json"));
        report = new ReportServer(0, Collections.singleton(PMApp.APP_KEY),
                Collections.singletonList(new ReportServer.User("tester@example.com", "Test User", "", "")),
                Collections.emptyMap());
        Variant.serverUrl = report.url();
    }

    @AfterClass
    public static void stop() {
        timeClock.stop();
        report.stop();
    }

    @Test
    public void run() throws Exception {
        String input = System.getProperty("input", "show");
        if (input.startsWith("@")) input = new String(Files.readAllBytes(Paths.get(input.substring(1))), "UTF-8");
        Ui ui = launch(timeClock);
        ui.until(5000, () -> ui.find(LOGIN) != null);
        int shot = 0;
        for (String line : input.split("[;\n]")) {
            String cmd = line.trim();
            if (cmd.isEmpty()) continue;
            System.out.println("> " + cmd);
            String[] w = cmd.split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "show":
                    File png = ui.png(new File("target/screen/" + (++shot) + ".png"));
                    System.out.println("[" + ui.top().getClass().getSimpleName() + "] " + String.join(" | ", ui.texts()));
                    System.out.println("  (" + png + ")");
                    break;
                case "tap": ui.tap(arg); break;
                case "longtap": ui.longTap(arg); break;
                case "type": ui.type(arg.split(" ", 2)[0], arg.split(" ", 2)[1]); break;
                case "page": ui.page(Integer.parseInt(arg)); break;
                case "back": ui.top().onBackPressed(); ui.settle(300); break;
                case "wait": ui.settle(Long.parseLong(arg)); break;
                case "alarm": alarm(arg); ui.settle(3000); break;
                case "network": Ui.network(arg.equals("on")); break;
                case "server":
                    if (arg.equals("off")) timeClock.stop();
                    else timeClock = new TimeClockServer(timeClock.port(), new File("stubs/data/timeclock-config.json"));
                    break;
                case "uploads": System.out.println(timeClock.uploads()); break;
                case "reports": System.out.println(report.messages()); break;
                default: System.out.println("unknown command: " + cmd);
            }
        }
    }

    /** The login dialog's button that the reporting library shows at each start. */
    static final String LOGIN = "applause_login_btn_anon_login";

    /** Grants the permissions, points the app at the stand-in and opens the launcher. */
    static Ui launch(TimeClockServer server) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("configApi", server.url() + "/data.php").commit();
        Ui ui = new Ui().start(PMMainActivity.class);
        ui.until(10000, () -> !(ui.top() instanceof PMLoadingActivity));
        return ui.settle(500);
    }

    /** Fires the pending alarm whose intent has the given action, as the alarm manager would. */
    static void alarm(String which) throws Exception {
        String action = which.equals("sync") ? PMBackgroundService.ACTION_START_AUTOSYNC
                : PMBackgroundService.ACTION_START_WORKTIME_CHECK;
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                a.operation.send();
                return;
            }
        }
        throw new AssertionError("no alarm scheduled for " + which);
    }
}
