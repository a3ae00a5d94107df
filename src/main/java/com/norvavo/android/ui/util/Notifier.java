/*
 * Runs one persistent status-bar notification for the QA client and posts one-off update
 * notifications. addStatusBarNotification builds it, registers three receivers filtered by action
 * plus the app package name as category, and posts it under a random id. notificationId is -1
 * while none exists, and pause, resume, setText, setAction and remove do nothing then. Tapping it
 * broadcasts the interrupt-login action, which cancels the client's login and clears its cached
 * credentials. Clearing it broadcasts the cleared action, which reposts it while isUsed holds.
 */
package com.norvavo.android.ui.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Network;
import com.norvavo.android.util.System;
import com.norvavo.android.variant.Version;

import java.util.Random;

public final class Notifier {

    private static final String TAG = Notifier.class.getSimpleName();
    /**
     * The pending intents built for these actions carry the package name as category, matching the
     * filters that registerReceiver sets up.
     */
    private static final String CLEAR_ACTION = "com.norvavo.android.NOTIFICATION_CLEARED";
    private static final String LOGIN_ACTION = "com.norvavo.android.INTERRUPT_LOGIN";
    private static final String PROBLEM_ACTION = "com.norvavo.android.PROBLEM_FROM_STATUSBAR";
    private QaClient client;

    private Context context;
    private int notificationId = -1;
    private NotificationManager notificationManager;

    AppInfo appInfo;

    private Notification notification;

    private final BroadcastReceiver statusBarLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself after cancelling the login, so further login broadcasts reach no
            // receiver until the notification is rebuilt.
            client.cancelLogin();
            System.unregisterReceiverSafely(context, this);
            client.uncacheValue("email", "");
            client.uncacheValue("password", "");
        }
    };

    private final BroadcastReceiver statusBarProblemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Common.getCurrentTimestamp();
            client.reportProblem();
        }
    };

    private final BroadcastReceiver notificationClearedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reposts the same object under the same id when the user clears it from the status
            // bar.
            if (isUsed()) {
                notificationManager.notify(notificationId, notification);
            }
        }
    };

    public Notifier(QaClient client, Context context, AppInfo appInfo) {
        this.client = client;
        // Receivers are registered on, and pending intents built from, the application context.
        this.context = context.getApplicationContext();
        this.appInfo = appInfo;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean isUsed() {
        return notificationId > 0;
    }

    /**
     * Posts a self-cancelling notification that opens updateUrl when tapped. Its fresh id is kept
     * nowhere, so it stays separate from the status-bar notification; the posted object is
     * returned.
     */
    public Notification createUpdateNotification(Version updateTarget, String updateUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Network.getUri(updateUrl));
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        String updateTitle = context.getString(R.string.applause_notification_update_title, appInfo.getName());
        String updateText = context.getString(R.string.applause_notification_update_text, updateTarget.getNumber(),
                updateTarget.getName());
        Notification updateNotification = createNotificationObject();
        updateNotification.tickerText = context.getString(R.string.applause_notification_update_ticker);
        updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
        updateNotification.setLatestEventInfo(context, updateTitle, updateText, pi);
        int updateNotificationId = generateNotificationId();
        notificationManager.notify(updateNotificationId, updateNotification);
        return updateNotification;
    }

    public void addStatusBarNotification() {
        // Only the first call builds and posts; while a notification exists, further calls do
        // nothing.
        if (notificationId < 0) {
            LibLog.i(TAG, "Adding status bar notification");
            // Build our notification
            notification = createNotificationObject();
            notification.deleteIntent = getOnClearAction();
            String appPackage = client.getContext().getPackageName();
            // Receivers are registered before notify, so a tap or clear right after posting
            // already finds them.
            registerReceiver(notificationClearedReceiver, CLEAR_ACTION, appPackage);
            registerReceiver(statusBarLoginReceiver, LOGIN_ACTION, appPackage);
            registerReceiver(statusBarProblemReceiver, PROBLEM_ACTION, appPackage);
            // Starts with empty text; a tap sends the interrupt-login broadcast until setAction
            // replaces the content intent.
            notification.setLatestEventInfo(context, appInfo.getName(),
                    "", getInterruptLoginAction());
            notificationId = generateNotificationId();
            notificationManager.notify(notificationId, notification);
        }
    }

    private Notification createNotificationObject() {
        int appIconId = System.getApplicationIconId(context, context.getPackageName());
        // A new object each time, kept in no field: the status bar notification is the caller's.
        return new Notification(appIconId, null, java.lang.System.currentTimeMillis());
    }

    private int generateNotificationId() {
        // Draws from 0 to Integer.MAX_VALUE - 2; two notifications can share an id only by chance.
        int num = new Random().nextInt(Integer.MAX_VALUE - 1);
        return Math.abs(num);
    }

    public void pauseStatusBarNotification() {
        // Pausing hides the notification but keeps the id, receivers and object, so resume reposts
        // it unchanged.
        if (notificationId >= 0) {
            notificationManager.cancel(notificationId);
        }
    }

    public void resumeStatusBarNotification() {
        if (notificationId >= 0) {
            notificationManager.notify(notificationId, notification);
        }
    }

    public void removeStatusBarNotification() {
        if (notificationId >= 0) {
            LibLog.i(TAG, "Removing status bar notification");
            // Cancel the previous status bar action if any
            notificationManager.cancel(notificationId);
            // With the id reset, a cleared broadcast arriving now no longer reposts, and
            // addStatusBarNotification can build a new one.
            notificationId = -1;
            System.unregisterReceiverSafely(context, notificationClearedReceiver);
            System.unregisterReceiverSafely(context, statusBarLoginReceiver);
            System.unregisterReceiverSafely(context, statusBarProblemReceiver);
        }
    }

    public void setText(final CharSequence text) {
        if (notificationId >= 0) {
            if (notification == null) {
                throw new IllegalStateException("Notification not created");
            }
            // Replaces the text but keeps the current content intent; the title becomes the full
            // app name rather than the name used at creation.
            notification.setLatestEventInfo(context, appInfo.getFullName(), text, notification.contentIntent);
            notificationManager.notify(notificationId, notification);
        }
    }

    public void setAction(final PendingIntent intent) {
        if (notificationId >= 0) {
            if (notification == null) {
                throw new IllegalStateException("Notification not created");
            }
            if (intent == null) {
                throw new IllegalArgumentException("Intent must not be null");
            }
            // Reposting with the new content intent changes what a tap on the notification does.
            notification.contentIntent = intent;
            notificationManager.notify(notificationId, notification);
        }
    }

    private void registerReceiver(final BroadcastReceiver br, String action,
            String category) {
        IntentFilter ifilter = new IntentFilter(action);
        ifilter.addCategory(category);
        context.registerReceiver(br, ifilter);
    }

    public PendingIntent getOnClearAction() {
        Intent clearIntent = new Intent(CLEAR_ACTION);
        clearIntent.addCategory(client.getContext().getPackageName());
        // Request code 0 and no flags mean equal intents map to the same system pending intent, so
        // repeated calls return an equivalent token.
        return PendingIntent.getBroadcast(context, 0, clearIntent, 0);
    }

    public PendingIntent getInterruptLoginAction() {
        Intent loginIntent = new Intent(LOGIN_ACTION);
        loginIntent.addCategory(client.getContext().getPackageName());
        return PendingIntent.getBroadcast(context, 0, loginIntent, 0);
    }

    public PendingIntent getNullAction() {
        Intent nullIntent = new Intent();
        return PendingIntent.getBroadcast(context, 0, nullIntent, 0);
    }

    public PendingIntent getReportProblemAction() {
        Intent problemIntent = new Intent(PROBLEM_ACTION);
        // While registered, statusBarProblemReceiver handles this broadcast and asks the client to
        // report a problem.
        problemIntent.addCategory(client.getContext().getPackageName());
        return PendingIntent.getBroadcast(context, 0, problemIntent, 0);
    }
}
