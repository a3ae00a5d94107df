package at.jaldatec.android.arbeitszeit.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import at.jaldatec.android.arbeitszeit.PMMainActivity;
import at.jaldatec.android.arbeitszeit.R;

/**
 * Reminder notification telling the user to stamp out. Tapping it opens the main screen.
 */
public class PMWorkTimeNotification {

    /**
     * Fixed ID: every call replaces the previous reminder instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Shows the reminder, replacing one that is still showing.
     *
     * @param longText text shown when the notification is expanded
     * @param number   count shown with the notification, 0 for none
     */
    public static void notify(Context ctx, String title, String text, String longText, int number) {
        Intent intent = new Intent(ctx, PMMainActivity.class);
        // NEW_TASK because ctx need not be an activity; CLEAR_TOP returns to an open main screen
        // instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Same request code each time, so the existing PendingIntent is reused and its intent
        // updated.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(ctx)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(longText))
                .setNumber(number)
                .setContentIntent(pi)
                .setAutoCancel(true);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
