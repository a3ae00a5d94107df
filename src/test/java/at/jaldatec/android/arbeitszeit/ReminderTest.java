package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Job 10: the stamp-out reminder. */
public class ReminderTest extends AppTest {

    /**
     * This is read when the test object is built, before any today() call, so restoreZone always
     * puts back the real zone.
     */
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The service asks Calendar.getInstance() for the day of the week, which reads the clock in the
     * default time zone. The clock can't be set, so the zone is: whole days ahead of the real one,
     * as many as it takes for today to be a weekday, or a day of the weekend.
     */
    void today(boolean weekday) {
        // This ends after at most six rounds: a Monday needs five days to reach Saturday, and a
        // Saturday needs two to reach Monday.
        for (int days = 0; ; days++) {
            Calendar c = Calendar.getInstance(zone);
            c.add(Calendar.DAY_OF_MONTH, days);
            int d = c.get(Calendar.DAY_OF_WEEK);
            if ((d != Calendar.SATURDAY && d != Calendar.SUNDAY) == weekday) {
                // The new offset is the real zone's current offset plus whole days. For example,
                // UTC+1 with days 2 gives 3600000 + 172800000 = 176400000 ms. A SimpleTimeZone
                // built this way has no daylight saving. days * 86400000 stays within int because
                // days is at most 5.
                TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + days * 86400000, "days+" + days));
                return;
            }
        }
    }

    /** Fires the reminder alarm and returns the reminders shown after the service ran (not the reporting library's). */
    static List<Notification> remind(Ui ui) throws Exception {
        AppStart.alarm("reminder");
        // This gives the started service time to run and post its notification.
        ui.settle(1500);
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only notifications with the reminder's title count, so others, such as the reporting
            // library's, are left out.
            if ("Arbeitszeit läuft noch".equals(n.extras.getString(Notification.EXTRA_TITLE))) out.add(n);
        }
        return out;
    }

    @Test
    public void theReminderAlarmNotifiesOnWeekdaysWhileStampedInAndEnabled() throws Exception {
        Ui ui = AppStart.launch(server).anonymous();
        today(true);
        // Stamped out, the alarm shows nothing even on a weekday.
        assertEquals("stamped out", 0, remind(ui).size());

        SyncTest.stampTime(ui, "Start");
        today(false);
        assertEquals("weekend", 0, remind(ui).size());
        today(true);
        prefs().edit().putBoolean("workReminder", false).commit();
        assertEquals("reminder off", 0, remind(ui).size());

        // Removing the key rather than writing true checks the default value.
        prefs().edit().remove("workReminder").commit();   // on by default
        List<Notification> shown = remind(ui);
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Haben Sie vergessen auszustempeln?", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the reminder opens the main screen.
        assertEquals(PMMainActivity.class.getName(), open.getComponent().getClassName());
    }
}
