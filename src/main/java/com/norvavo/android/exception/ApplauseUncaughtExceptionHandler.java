/*
 * Intercepts uncaught exceptions. It logs a message and the stack trace, has the client clean up
 * its activity and report the crash, then passes the exception on to the default handler that was
 * in place when it was built.
 */
package com.norvavo.android.exception;

import android.util.Log;

import com.norvavo.android.logic.AbstractClient;

public class ApplauseUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = ApplauseUncaughtExceptionHandler.class.getSimpleName();
	Thread.UncaughtExceptionHandler previousExceptionHandler;
	AbstractClient client;


	public ApplauseUncaughtExceptionHandler (AbstractClient client) {
		this.client = client;
		// The default is read here, once, so the handler chained to is whatever was installed at
		// construction time.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}


	public void uncaughtException(Thread thread, Throwable ex) {
		String message;
		// An AssertionError is logged with its message alone; any other throwable gets its class
		// name in front, e.g. "java.lang.IllegalStateException -> bad".
		if (ex instanceof AssertionError) {
			message = ex.getMessage();
		}
		else {
			message = ex.getClass().getName() + " -> " + ex.getMessage();
		}
		Log.e(TAG, "Applause intercepted uncaught exception: " + message);
		ex.printStackTrace();
		if (client != null) {
			client.cleanActivity();
			client.reportCrash(ex, message);
		}
		if (previousExceptionHandler != null) {
			previousExceptionHandler.uncaughtException(thread, ex);
		}
	}

}
