package com.norvavo.android;

import android.content.Context;

import com.norvavo.android.config.ClientConfig;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.ApplauseUncaughtExceptionHandler;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.listener.LoginFinishListener;
import com.norvavo.android.listener.OnLoginFinishedListener;
import com.norvavo.android.listener.OnProblemReportedListener;
import com.norvavo.android.listener.ProblemReportListener;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.variant.Variant;
import com.norvavo.android.variant.Version;

/**
 * Entry point for the Applause platform.
 */
public final class Applause {
	public static enum Mode {
		QA,
		MARKET,
	}
	
	/** The client created by the injector once Applause is enabled. */
	static AbstractClient client;

	/**
	 * The listener registries exist before any session starts, so listeners can be added ahead of
	 * startNewSession.
	 */
	static LoginFinishListener loginFinishListener = new LoginFinishListener();
	static ProblemReportListener problemReportListener = new ProblemReportListener();

	/** True if already started. */
	static boolean started;

	static {
		started = false;
	}

	private Applause() {
	}

    /**
     * Start a new session and activate logging. This must be the first call to
     * Applause on each time the user opens your application.
     * 
     * @param context
     *            the calling context
     * @param apiKey
     *            the API key for the running application
     * 
     * @return true if Applause initialized successfully, false otherwise
     */
	public static boolean startNewSession(Context context, String apiKey) {
	    return startNewSession(context, new Configuration(apiKey));
	}

    /**
     * Start a new session and activate logging. This must be the first call to
     * Applause on each time the user opens your application.
     * 
     * @param context
     *            the calling context
     * @param conf
     *            the applause configuration
     * 
     * @return true if Applause initialized successfully, false otherwise
     */
	public static synchronized boolean startNewSession(Context context, Configuration conf) {
	    
	    // A null configuration fails fast, before the started flag is touched, so a later valid
	    // call can still start the session.
	    if (conf == null) {
	        throw new IllegalArgumentException("Configuration must not be null");
	    }

		// The started flag is set before init runs and is never reset, so a second call returns
		// false even when the first init found Applause disabled.
		if (started) {
			return false;
		} else  {
			started = true;
		}

		return init(context, conf);
	}

	static boolean init(Context context, Configuration configuration) {
	    return init(context, configuration, null);
	}

	/**
	 * extraModule may be null; the two-argument overload passes null.
	 */
	static boolean init(Context context, Configuration configuration, com.google.inject.Module extraModule) {
		// The injector has to be initialised before anything else, because the client is obtained
		// from it further down.
		AppInjector.init(context, configuration, extraModule);

		// The server URL is copied into Variant before the client is created, so the client sees
		// the configured URL.
		Variant.serverUrl = configuration.serverURL;

		ClientConfig cfg = ClientConfig.get();
		cfg.load(context);

		// When the loaded client config disables Applause, no client is created and client stays
		// null. Every static accessor and Log method has to tolerate that.
		if (cfg.isApplauseDisabled()) {
			return false;
		} else {
			client = AppInjector.getInstance(AbstractClient.class);
	
			// Adding Applause to the exception handling
			Thread.setDefaultUncaughtExceptionHandler(new ApplauseUncaughtExceptionHandler(client));

			// The configuration is read only after the client and exception handler are in place,
			// so nothing here runs for a disabled setup.
			ClientConfig.get().readConfiguration(context, configuration);
			
	    	final Version appVersion = com.norvavo.android.util.System.getApplicationVersion(context);
	    	
			// The login is scheduled rather than performed, so a true return value means
			// initialisation succeeded, not that login succeeded.
			client.scheduleLogin(configuration.apiKey, appVersion, 6L);
			
			return true;
		}
	}

    /**
     * Register a problem report listener.
     * 
     * @param prl
     *            interface implementation
     */
	public static void addOnProblemReportedListener(OnProblemReportedListener prl) {
		problemReportListener.addOnProblemReportedListener(prl);
	}

    /**
     * Remove a problem report listener.
     * 
     * @param prl
     *            interface implementation
     * 
     * @return true if removed successfully, false otherwise
     */
	public static boolean removeOnProblemReportedListener(OnProblemReportedListener prl) {
		return problemReportListener.removeOnProblemReportedListener(prl);
	}

    /**
     * Dispatch a problem report (after user has filled the problem report dialog)
     * 
     * @param body
     *            the problem in text format
     */
	public static void dispatchProblemReport(String body) {
		problemReportListener.dispatchProblemReport(body);
	}

    /**
     * Register a login finish listener.
     * 
     * @param lfl
     *            interface implementation
     */
	public static void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		loginFinishListener.addOnLoginFinishedListener(lfl);
	}

    /**
     * Remove a login finish listener.
     * 
     * @param lfl
     *            interface implementation
     * 
     * @return true if removed successfully, false otherwise
     */
	public static boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		return loginFinishListener.removeOnLoginFinishedListener(lfl);
	}

    /**
     * Dispatch a login finished event.
     * 
     * @param isSuccess
     *            true if launched successfully, false otherwise
     */
	public static void dispatchLoginFinish(boolean isSuccess) {
		loginFinishListener.dispatchLoginFinish(isSuccess);
	}

    /**
     * Is the session open and valid
     * 
     * @return true if valid, false otherwise
     */
	public static boolean isStarted() {
		// A session counts as started only if all of these hold: the start flag is set, a client
		// exists, it has an active session, and that session is initialized and not offline. The
		// session getter is called three times and is not cached.
		return started && client != null && client.getActiveSession() != null && client.getActiveSession().isInitialized() && !client.getActiveSession().isOffline();
	}

    /**
     * Get a reference to the client interface.
     * 
     * @return the applause client
     */
	public static AbstractClient getClient() {
		return client;
	}
}
