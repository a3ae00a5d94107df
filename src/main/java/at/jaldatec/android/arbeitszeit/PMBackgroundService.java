package at.jaldatec.android.arbeitszeit;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;
import at.jaldatec.android.arbeitszeit.ui.PMWorkTimeNotification;
import com.norvavo.android.Log;
import at.jaldatec.android.arbeitszeit.util.PMConfig;

import java.util.Calendar;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PMBackgroundService extends IntentService {

    private static PowerManager.WakeLock wakeLock;

    /**
     * Woken by the daily sync alarm. It takes a wake lock that keeps the device on while the
     * service syncs; onHandleIntent releases it afterwards.
     */
    public static class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Durch den BroadcastReceiver wird der Service wieder "geweckt",
            // das Device sollte wach bleiben

            // The service thread releases the lock under the same monitor, so the two never
            // interleave.
            synchronized (PMBackgroundService.class) {
                if(wakeLock != null){
                    // A lock still held from a previous alarm is released first, so replacing the
                    // static reference cannot leak it.
                    wakeLock.release();
                }
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SYNC");
                wakeLock.acquire();
            }

            // Jetzt kann der Service gestartet werden und sollte nicht mitten während der Arbeit abgebrochen werden
            Intent serviceIntent = new Intent(context, PMBackgroundService.class);
            serviceIntent.setAction(PMBackgroundService.ACTION_START_AUTOSYNC);
            context.startService(serviceIntent);
        }
    }

    public static final String ACTION_START_AUTOSYNC = "at.jaldatec.android.arbeitszeit.action.ACTION_START_AUTOSYNC";
    /**
     * The action string must stay unique per action, because the PendingIntents below are told
     * apart only by action and target.
     */
    public static final String ACTION_START_WORKTIME_CHECK = "at.jaldatec.android.arbeitszeit.action.BAZ";

    public PMBackgroundService() {
        super("PMBackgroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START_AUTOSYNC.equals(action)) {
                try {
                    Log.d("SYNC", "sync started");

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

                    if (PMConfig.isNetworkAvailable(getApplicationContext())) {
                        PMApp.from(getApplicationContext()).getSyncProvider().doSync();
                    } else {
                        // Der Sync wird dann im onResume der Activity nachgeholt
                        editor.putBoolean("resumeSyncRequired", true);
                        editor.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ACTION_START_WORKTIME_CHECK.equals(action)) {

                boolean reminderEnabled = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("workReminder", true);

                PMTimeEntry current = PMApp.from( getApplicationContext() ).getDataProvider().getCurrentState().currentTime;
                boolean isEnstamped = (current != null);

                Calendar c = Calendar.getInstance();
                int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

                // Reminders fire only on weekdays, and only when a time entry is still running at
                // the configured time, meaning the user forgot to stamp out.
                if (reminderEnabled && isEnstamped && Calendar.SUNDAY != dayOfWeek && Calendar.SATURDAY != dayOfWeek) {
                    displayReminderNotification( getApplicationContext() );
                }
            }
        }

        // Only the sync releases the lock that SyncReceiver took for it; the reminder check never
        // acquires a lock itself and leaves it alone.
        if (intent == null || !ACTION_START_AUTOSYNC.equals(intent.getAction()))
            return;

        synchronized (PMBackgroundService.class) {
            if(wakeLock != null)
                wakeLock.release();

            wakeLock = null;
        }
    }

    // Notification, die daran erinnert, die Arbeitszeit abstempeln zu müssen
    private void displayReminderNotification(Context ctx) {
        PMWorkTimeNotification.notify(ctx, getString(R.string.notif_title), getString(R.string.notif_message), getString(R.string.notif_message_long), 0);
    }

    // Notiz-Service, der zur konfigurierten Zeit aufgerufen wird und die Bedingungen zum Erinnern abstempeln zu vergessen validiert
    public static final void startReminderNotificationService(Context ctx) {

        // Cancel a previously scheduled alarm first
        stopReminderNotificationService( ctx );

        String time = PreferenceManager.getDefaultSharedPreferences( ctx ).getString("offTimeReminder", "20:00");
        int hour = 20, min = 0;

        // Extract stored time
        try {
            // The preference has the format "HH:mm", for example "17:30" gives hour 17 and minute
            // 30. If the value is malformed, the fallback stays at 20:00, or keeps the hour that
            // was already parsed when only the minutes are bad.
            hour = Integer.parseInt( time.split(":")[0] );
            min = Integer.parseInt( time.split(":")[1] );
        } catch (Exception ex) {
            // do nothing
        }

        Calendar calendar = Calendar.getInstance();
        // The alarm is set for today at the given time, even if that time has already passed. In
        // that case AlarmManager fires immediately, then repeats daily.
        calendar.set( Calendar.HOUR_OF_DAY, hour );
        calendar.set( Calendar.MINUTE, min );
        calendar.set( Calendar.SECOND, 0 );

        // Create a PendingIntent to be triggered when the alarm goes off
        PendingIntent pi = getWorktimeReminderCheckIntent(ctx);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at wall-clock time, and INTERVAL_DAY repeats the alarm every
        // 24 hours.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    public static final void stopReminderNotificationService(Context ctx) {
        PendingIntent pi = getWorktimeReminderCheckIntent(ctx);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

    // ************ SYNC ***********************************************************************

    public static final void startSyncService(Context ctx) {

        // Cancel a previously scheduled alarm first
        stopSyncService( ctx );

        // interpret saved time

        String time = PreferenceManager.getDefaultSharedPreferences( ctx ).getString("syncTime", "20:00");
        int hour = 20, min = 0;
        try {
            hour = Integer.parseInt( time.split(":")[0] );
            min = Integer.parseInt( time.split(":")[1] );
        } catch (Exception ex) {
            // do nothing
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set( Calendar.HOUR_OF_DAY, hour );
        calendar.set( Calendar.MINUTE, min );
        calendar.set( Calendar.SECOND, 0 );

        // Create a PendingIntent to be triggered when the alarm goes off
        PendingIntent pi = getSyncIntent(ctx);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

    }

    public static final void stopSyncService(Context ctx) {
        PendingIntent pi = getSyncIntent(ctx);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

    private static PendingIntent getWorktimeReminderCheckIntent(Context ctx) {
        Intent alarmIntent = new Intent(ctx, PMBackgroundService.class);
        alarmIntent.setAction(PMBackgroundService.ACTION_START_WORKTIME_CHECK);
        // Using request code 0 together with FLAG_UPDATE_CURRENT means every call returns an
        // equivalent PendingIntent, so cancel() in the stop method matches the alarm that was
        // scheduled.
        return PendingIntent.getService(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getSyncIntent(Context ctx) {
        // The sync alarm targets the receiver rather than the service, so the wake lock can be
        // taken before the service starts.
        Intent alarmIntent = new Intent(ctx, SyncReceiver.class);
        alarmIntent.setAction(PMBackgroundService.ACTION_START_AUTOSYNC);
        return PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
