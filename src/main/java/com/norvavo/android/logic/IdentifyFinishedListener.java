/*
 * Reacts to a finished identify request: stores the response on the client, releases any thread
 * blocked in waitOnLatch, then either logs in directly or shows a status-bar notification and a
 * login dialog. The choice depends on anonymous mode, whether a default user is configured, and
 * whether the server sent a quick-login user list.
 */
package com.norvavo.android.logic;

import com.norvavo.android.R;
import com.norvavo.android.config.ClientConfig;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.LoginDialog;
import com.norvavo.android.util.Common;

import java.util.concurrent.CountDownLatch;

class IdentifyFinishedListener implements QaIdentifyHandler.OnIdentifyFinishedListener {
    private QaClient qaClient;
    private Configuration configuration;

    /**
     * Count of one, so the first identify result opens it for good; later results leave it open.
     */
    private CountDownLatch identifyRequestLatch = new CountDownLatch(1);

    public IdentifyFinishedListener(QaClient qaClient, Configuration configuration) {
        this.qaClient = qaClient;
        this.configuration = configuration;
    }

    @Override
    public void onIdentifyFinished(IdentifyResponse response) {
        qaClient.getIdentifyResponse().set(response);
        // Counted down only after the response is stored, so waiters released here already see it
        // through getIdentifyResponse().
        identifyRequestLatch.countDown();
        // A users array, even an empty one, counts as quick login; a null array does not.
        boolean quickLogin = ((qaClient.getIdentifyResponse().get()).getUsers() != null);

        // Outside anonymous mode with no default user, the dialog opens with an empty email; a
        // default user without quick login gets a prefilled dialog instead, and anonymous mode
        // always logs in directly.
        if (!ClientConfig.get().isInAnonymousMode() && configuration.defaultUser == null) {
            addLoginNotification();
            displayLoginDialog("");
        } else if (!ClientConfig.get().isInAnonymousMode() && configuration.defaultUser != null && quickLogin) {
            qaClient.login(qaClient.appInfo.getApiKey(), qaClient.appInfo.getVersion());
        } else if (!ClientConfig.get().isInAnonymousMode() && configuration.defaultUser != null && !quickLogin) {
            addLoginNotification();
            displayLoginDialog(configuration.defaultUser);
        } else {
            qaClient.login(qaClient.appInfo.getApiKey(), qaClient.appInfo.getVersion());
        }
    }

    private void displayLoginDialog(String email) {
        String password = "";
        LoginDialog loginDialog = new LoginDialog(qaClient, email, password, qaClient.appInfo.getApiKey(),
                qaClient.appInfo.getVersion());
        loginDialog.show();
    }

    private void addLoginNotification() {
        qaClient.getNotifier().addStatusBarNotification();
        qaClient.getNotifier().setText(qaClient.getContext().getString(R.string.applause_notification_text_login));
        qaClient.getNotifier().setAction(qaClient.getNotifier().getNullAction());
    }

    /**
     * Blocks the caller until onIdentifyFinished has run at least once.
     */
    public void waitOnLatch() {
        Common.waitOnLatch(identifyRequestLatch);
    }
}
