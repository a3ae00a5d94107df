/*
 * Runs a login on a background thread and reports the result back on the handler's thread. login
 * stores the session, credentials, app key and version in fields, then starts a thread whose run
 * calls the session's login and posts the result's name in a Bundle. handleMessage turns that name
 * back into a LoginResult. A failure may clear cached credentials and end the session first, and
 * then every listener that is still reachable is notified. Listeners are held weakly and are
 * dropped once collected.
 */
package com.norvavo.android.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norvavo.android.Applause;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.variant.Version;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginHandler extends Handler implements Runnable {

	private static final String TAG = LoginHandler.class.getSimpleName();

	/**
	 * When true, a bad-credentials result keeps both the session and the cached email and
	 * password.
	 */
	private boolean interactiveLogin = false;

	private AbstractSession session;

	private String email, password;
	private String appKey;
	private Version appVersion; /* Current application version. */

	/**
	 * Weak references, so registering does not keep a listener alive; entries whose listener was
	 * collected are removed during dispatch.
	 */
	private List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners =
		new ArrayList<WeakReference<OnLoginFinishedListener>>();

	public boolean isInteractive() {
		return interactiveLogin;
	}

	public void setInteractive(boolean interactive) {
		this.interactiveLogin = interactive;
	}

	public void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		loginFinishedListeners.add(new WeakReference<OnLoginFinishedListener>(lfl));
	}

	public boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		return Common.removeFromReferencesList(loginFinishedListeners, lfl);
	}

	public void login(AbstractSession activeSession, String email, String password, String appKey, Version appVersion) {

		if (activeSession == null) {
			throw new IllegalArgumentException("Session must not be null");
		}

		if ((appKey == null) || (appKey.length() <= 0)) {
			throw new IllegalArgumentException("App key must not be empty");
		}

		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}

		LibLog.v(TAG, "Logging in as " + email);

		// Assigned before the thread starts because run reads these fields on the new thread.
		this.session = activeSession;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;

		Thread loginThread = new Thread(this);
		loginThread.setName("ApplauseLogin");
		loginThread.setPriority(Thread.MIN_PRIORITY);
		loginThread.start();
	}

	public void run() {
		// session.login blocks on the background thread; sendMessage then hands the result to the
		// Looper this Handler is bound to.
		LoginResult res = session.login(email, password, Common.getCurrentTimestamp(), appKey, appVersion);
		Message msg = obtainMessage();
		Bundle b = new Bundle();
		// Sent as the enum name so that handleMessage can restore it with Enum.valueOf.
		b.putString("result", res.toString());
		msg.setData(b);
		sendMessage(msg);
	}

	@Override
	public final void handleMessage(Message msg) {
		String resultString = msg.getData().getString("result");
		LoginResult res = Enum.valueOf(LoginResult.class, resultString);
		handleLoginResult(res);
	}

	private void handleLoginResult(LoginResult loginResult) {

		// Restricted results such as CANT_LOG are not failures and skip this step; listeners are
		// told in every case.
		if (loginResult.isFailure()) {
			handleLoginFailure(loginResult);
		}

		dispatchLoginFinished(loginResult);
	}

	private void dispatchLoginFinished(LoginResult loginResult) {
		for (Iterator<WeakReference<OnLoginFinishedListener>> it = loginFinishedListeners.iterator(); it.hasNext();) {

			OnLoginFinishedListener lfl = it.next().get();
			if (lfl != null) {
				lfl.onLoginFinished(loginResult);
			}
			else {
				it.remove();
			}
		}
	}

	private void handleLoginFailure(LoginResult loginResult) {
		switch (loginResult) {
			case BAD_CREDENTIALS:
				if (!interactiveLogin) {
					forgetStoredCredentials();
				}
				break;

			default:
				/* Just close the application. */
		}

		// Only an interactive BAD_CREDENTIALS result keeps the session. Any other failure, such as
		// TOO_MANY_DEVICES, finishes the client, schedules the session's end and reports failure
		// through Applause.
		boolean keepSession = interactiveLogin && (loginResult == LoginResult.BAD_CREDENTIALS);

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

	public interface OnLoginFinishedListener {

		void onLoginFinished(LoginResult result);

	}
}
