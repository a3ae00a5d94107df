/*
 * Runs a QA session login on a background thread and handles its result back on the handler's own
 * thread. login checks its arguments, stores the credentials on the session and the app key and
 * version in fields, then starts a low-priority thread whose run calls session.login and posts the
 * result's name and the session's cycles back as a Message. handleMessage rebuilds the LoginResult
 * and branches: failures show toasts, may drop cached credentials and end the session, while
 * successes adjust the status bar notification and handle update or blocked cases. Every
 * still-reachable weakly held listener is then notified, and cleared references are pruned.
 */
package com.norvavo.android.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.common.Bootstrap;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.ui.util.Notifier;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.variant.Version;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QaLoginHandler extends Handler implements Runnable {
    private static final String TAG = QaLoginHandler.class.getSimpleName();
    private final QaClient qaClient;
    private final Context context;
    private QaSession session;
	private String appKey;
	private Version appVersion;
    /**
     * When true, a BAD_CREDENTIALS result shows no toast and keeps the session open instead of
     * ending it.
     */
    private boolean interactiveLogin = false;
    /**
     * Weak references keep registered listeners collectable; references that have been cleared are
     * removed during dispatch.
     */
    private List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners = new ArrayList<>();

    public interface OnLoginFinishedListener {
    	void onLoginFinished(LoginResult loginResult);
    }

    public QaLoginHandler(QaClient qaClient) {
        super();
        this.qaClient = qaClient;
        this.context = qaClient.getContext();
    }

    public boolean isInteractive() {
        return interactiveLogin;
    }

    public void setInteractive(boolean interactiveLogin) {
        this.interactiveLogin = interactiveLogin;
    }

    public void addOnLoginFinishedListener(OnLoginFinishedListener l) {
        // Each call adds a new entry, so a listener added twice is notified twice.
        loginFinishedListeners.add(new WeakReference<>(l));
    }

    public boolean removeOnLoginFinishedListener(OnLoginFinishedListener l) {
        return Common.removeFromReferencesList(loginFinishedListeners, l);
    }

    /**
     * Only session, appKey and appVersion are checked; email and password may be null. The fields
     * set here are read by run on the new thread.
     */
    public void login(QaSession session, String email, String password, String appKey, Version appVersion) {
    	if (session == null) {
    		throw new IllegalArgumentException("QaSession must not be null");
    	}

    	if (appKey == null || appKey.length() == 0) {
    		throw new IllegalArgumentException("App key must not be empty");
    	}

    	if (appVersion == null) {
    		throw new IllegalArgumentException("App version must be supplied");
    	}

    	LibLog.v(TAG, "Logging in as " + email);
        this.session = session;
        this.session.email = email;
        this.session.password = password;
        this.appKey = appKey;
        this.appVersion = appVersion;

        // The thread runs this object's run method, so the login call stays off the handler's
        // thread.
        Thread loginThread = new Thread(this);
        loginThread.setName("ApplauseLogin");
        loginThread.setPriority(Thread.MIN_PRIORITY);
        loginThread.start();
    }

    @Override
    public void run() {
        LoginResult res = session.login(Common.getCurrentTimestamp(), appKey, appVersion);
        Message msg = this.obtainMessage();
        Bundle bundle = new Bundle();
        // The result travels as a string and is turned back with LoginResult.valueOf, so its
        // toString must return the constant name.
        bundle.putString("result", res.toString());
        bundle.putSerializable("test_cycles", session.getCycles());
        msg.setData(bundle);
        sendMessage(msg);
    }

    @Override
    public final void handleMessage(Message msg) {
        String resultString = msg.getData().getString("result");
        LoginResult res = LoginResult.valueOf(resultString);
        TestCycle[] cycles = (TestCycle[]) msg.getData().get("test_cycles");
        handleLoginResult(res, cycles);
    }

    private void handleLoginResult(LoginResult loginResult, TestCycle[] cycles) {
        if (loginResult.isFailure()) {
            handleLoginFailure(loginResult);
        } else {
            handleLoginSuccess(loginResult);
        }
        // Listeners are told after the failure or success handling, whichever outcome occurred.
        dispatchLoginFinished(loginResult);
    }

    private void dispatchLoginFinished(LoginResult loginResult) {
        // An explicit Iterator is used so cleared entries can be removed during the loop; removing
        // through the list in a for-each loop would throw ConcurrentModificationException.
        for (Iterator<WeakReference<OnLoginFinishedListener>> it = loginFinishedListeners.iterator(); it.hasNext(); ) {
            OnLoginFinishedListener l = it.next().get();
            if (l != null) {
                l.onLoginFinished(loginResult);
            } else {
                it.remove(); // listener was garbage collected
            }
        }
    }

    private void handleLoginFailure(LoginResult loginResult){
        switch (loginResult) {
            case BAD_CREDENTIALS:
                if (!interactiveLogin) {
                	Toast.makeText(context, R.string.applause_toast_bad_credentials, Toast.LENGTH_LONG).show();
                }
                // Cached email and password are deleted whether or not the login is interactive.
                forgetStoredCredentials();
                break;

            case BAD_APPLICATION:
            	Toast.makeText(context, R.string.applause_toast_bad_application, Toast.LENGTH_LONG).show();
                break;

            case TOO_MANY_DEVICES:
            	Toast.makeText(context, R.string.applause_toast_too_many_devices, Toast.LENGTH_LONG).show();
                break;

            case APPLICATION_INACTIVE:
            	Toast.makeText(context, R.string.applause_toast_application_inactive, Toast.LENGTH_LONG).show();
                break;

            // Any other failure shows no toast but still reaches the session-ending step below.
            default:
                break;
        }

        // Only an interactive BAD_CREDENTIALS keeps the session; for example a non-interactive
        // BAD_CREDENTIALS or a TOO_MANY_DEVICES result finishes the client, schedules the session
        // end and reports a failed login.
        boolean keepSession = interactiveLogin
                && loginResult == LoginResult.BAD_CREDENTIALS;
        if (!keepSession) {
        	session.getClient().finish();
        	session.scheduleEnd();
            Applause.dispatchLoginFinish(false);
        }
    }

    private void forgetStoredCredentials() {
        session.getClient().deleteCachedValue("email");
        session.getClient().deleteCachedValue("password");
    }

    private void handleLoginSuccess(LoginResult loginResult) {
    	handlePossibleUpdates(loginResult);
        // For CANT_RUN the process is killed here even after handlePossibleUpdates has shown the
        // mandatory-update toast and notification.
        if (loginResult == LoginResult.CANT_RUN) {
           killSwitch();
        }
    }

	private void killSwitch() {
		Toast.makeText(qaClient.getContext(), 
				       qaClient.getContext().getString(R.string.applause_toast_application_blocked, 
				    		   Applause.getClient().getAppInfo().getVersion().toString()), Toast.LENGTH_LONG).show();
        // Ends this app's own process right after queuing the toast.
        android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void handlePossibleUpdates(LoginResult loginResult) {
		Bootstrap bs = session.getBootstrap();

		boolean cantRun     = (loginResult == LoginResult.CANT_RUN);
		boolean update      = (bs != null && bs.hasUpdate());
	    // A non-null update link requires update to be true first, which guarantees bs is non-null
	    // through short-circuiting.
	    boolean knownUpdate = (update && bs.getUpdateLink() != null);

	    //if the app in general (cantRun cases aside) can still run, does this particular bootstrap suggest an update?
	    boolean recommendedUpdate = (update && !cantRun);

	    // The regular notification is adjusted before any update notification is added.
	    adjustRegularNotification(loginResult);

	    if (knownUpdate) {
	    	Version updateTarget = bs.getCurrentVersion();
	    	String updateUrl = bs.getUpdateLink();
			addUpdateNotification(updateTarget, updateUrl);
		}

	    // Cases: CANT_RUN with a link gives a notification and the mandatory toast; CANT_RUN
	    // without a link kills the process; a runnable app with an update and a link gives the
	    // recommended toast; with an update but no link, the unknown-update toast; no update means
	    // no toast.
	    Integer toastMsgResId = null;
		if (cantRun) {
			if (knownUpdate) {
				toastMsgResId = R.string.applause_toast_mandatory_update;
			} else {
				killSwitch(); //not optional - exits process
			}
		} else if (recommendedUpdate) {
			if (knownUpdate) {
				toastMsgResId = R.string.applause_toast_recommended_update;
			} else {
				toastMsgResId = R.string.applause_toast_unknown_recommended_update;
			}
		}

		if (toastMsgResId != null) {
			// The format argument is the running app's version from the global client, not the
			// update target.
			String toastText = context.getString(toastMsgResId, Applause.getClient().getAppInfo().getVersion());
            Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
		}
	}

	private void addUpdateNotification(Version updateTarget, String updateUrl) {
		// The global client is cast to QaClient, so a client of any other type throws
		// ClassCastException.
		QaClient currentClient = (QaClient)Applause.getClient();
	    Notifier notifier = currentClient.getNotifier();
	    notifier.createUpdateNotification(updateTarget, updateUrl);
	}

	private void adjustRegularNotification(LoginResult loginResult) {
		QaClient currentClient = (QaClient)Applause.getClient();
	    Notifier notifier = currentClient.getNotifier();
		// Restricted results remove the status bar notification; all others turn it into a
		// report-problem entry.
		if (loginResult.isRestricted()) {
	        notifier.removeStatusBarNotification();
        } else {
	        notifier.setAction(notifier.getReportProblemAction());
	        notifier.setText(context.getString(R.string.applause_notification_text_report));
        }
	}

	public QaSession getSession() {
    	return session;
    }

    public void setSession(QaSession session) {
    	// Replaces the session that later result handling and credential removal act on.
    	this.session = session;
    }
}
