/*
 * Simulates a device restart and checks what the next launch rebuilds: the open working time, the
 * pruning of old synced rows, and the two daily alarms. restart tears down the Ui's activities and
 * windows, cancels the scheduled alarms, clears PMApp's cached fields and runs onCreate again
 * before starting PMMainActivity. closed inserts finished time entries straight through the DAO.
 * alarm and todayAt supply what the alarm assertions compare.
 */
package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import at.jaldatec.android.arbeitszeit.data.PMJobEntry;
import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Job 13: the start-up of the app's process. */
public class StartupTest extends AppTest {

    /**
     * The device restarts: the app's process ends with its windows, the alarms are gone, the files
     * (database, preferences) stay. Then the app is started again from the launcher: a new PMApp
     * state through PMApp.onCreate, and PMMainActivity.
     */
    static void restart(Ui ui) throws Exception {
        // Tears the stack down from the top. Ui.follow already paused and stopped every lower
        // activity when it pushed the next, so only the top one still needs pause and stop before
        // destroy.
        for (int i = ui.stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = ui.stack.get(i);
            if (i == ui.stack.size() - 1) c.pause().stop();
            c.destroy();
        }
        ui.stack.clear();
        // Iterates a copy because removeView changes mViews. Windows left from the old process
        // would otherwise appear in later windows() and texts() calls.
        for (View v : new ArrayList<View>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"))) {
            WindowManagerGlobal.getInstance().removeView(v, true);
        }
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Cancels every scheduled alarm, as a reboot does, so the alarms asserted later must have
        // been armed by the new start.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);

        newProcess();
        PMApp app = (PMApp) RuntimeEnvironment.getApplication();
        // Nulls these PMApp fields so onCreate creates them anew rather than keeping the old
        // objects. The database and preference files stay untouched.
        for (String f : new String[] {"mData", "mSync", "mDownload", "mHelper", "mQueue"}) ReflectionHelpers.setField(app, f, null);
        app.onCreate();
        ui.start(PMMainActivity.class);
        // Waits up to ten seconds for PMLoadingActivity to give way to the next screen.
        ui.until(10000, () -> !(ui.top() instanceof PMLoadingActivity));
    }

    /**
     * Stores a closed eight-hour A4600 time for user 1 that ended hoursAgo hours before now. For
     * example, 1201 gives an end about 50 days and 1 hour back. hoursAgo * 3600000L is computed in
     * long, so 2000 hours does not overflow int.
     */
    static PMTimeEntry closed(int hoursAgo, boolean synced) throws Exception {
        PMTimeEntry t = new PMTimeEntry();
        t.userID = "1";
        t.configEntry = data().getTimeConfig("A4600");
        t.endDate = new Date(System.currentTimeMillis() - hoursAgo * 3600000L);
        t.startDate = new Date(t.endDate.getTime() - 8 * 3600000L);
        t.state = PMTimeEntry.State.CLOSED;
        t.isSynched = synced;
        PMApp.from(RuntimeEnvironment.getApplication()).getDatabase().getDao(PMTimeEntry.class).create(t);
        return t;
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the given action, or null if none
     * matches.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /**
     * Today at hour:00:00 in the default zone, in whole seconds. Milliseconds are left as they
     * are, and the division by 1000 drops them.
     */
    static long todayAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    @Test
    public void aRestartRestoresTheStampedInTimePrunesOldSyncedEntriesAndArmsBothAlarms() throws Exception {
        Ui ui = AppStart.launch(server).anonymous();
        SyncTest.stampTime(ui, "Start");
        int open = data().getCurrentState().currentTime.id;
        // The entry ending 1201 hours ago, with its job, must be pruned. The synced one at 1199
        // hours and the unsynced one at 2000 hours must stay, so the cut lies between 1199 and
        // 1201 hours and spares unsynced rows.
        PMTimeEntry old = closed(1201, true);
        PMJobEntry oldJob = new PMJobEntry();
        oldJob.userID = "1";
        oldJob.timeEntry = old;
        oldJob.configEntry = data().getJobConfig("14-07-2031-1");
        oldJob.startDate = old.startDate;
        oldJob.endDate = old.endDate;
        oldJob.state = PMTimeEntry.State.CLOSED;
        oldJob.isSynched = true;
        PMApp.from(RuntimeEnvironment.getApplication()).getDatabase().getDao(PMJobEntry.class).create(oldJob);
        int recent = closed(1199, true).id;
        int unsent = closed(2000, false).id;

        restart(ui);
        ui.anonymous();
        assertEquals(open, data().getCurrentState().currentTime.id);
        assertNotNull(ui.page(1).find("Stopp"));

        List<Integer> kept = new ArrayList<>();
        for (PMTimeEntry t : times()) kept.add(t.id);
        assertEquals(List.of(open, recent, unsent), kept);
        // The only job entry belonged to the pruned time and went with it.
        assertEquals(0, jobs().size());

        // the sync at the configured 20:00 through the receiver, the reminder at the configured 18:00
        ShadowAlarmManager.ScheduledAlarm sync = alarm(PMBackgroundService.ACTION_START_AUTOSYNC);
        ShadowAlarmManager.ScheduledAlarm remind = alarm(PMBackgroundService.ACTION_START_WORKTIME_CHECK);
        Intent toReceiver = shadowOf(sync.operation).getSavedIntent();
        assertTrue(shadowOf(sync.operation).isBroadcastIntent());
        assertEquals(PMBackgroundService.SyncReceiver.class.getName(), toReceiver.getComponent().getClassName());
        // triggerAtTime is in milliseconds, so it is cut to seconds like todayAt.
        assertEquals(todayAt(20), sync.triggerAtTime / 1000);
        assertTrue(shadowOf(remind.operation).isServiceIntent());
        assertEquals(todayAt(18), remind.triggerAtTime / 1000);
        for (ShadowAlarmManager.ScheduledAlarm a : new ShadowAlarmManager.ScheduledAlarm[] {sync, remind}) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
        }
    }
}
