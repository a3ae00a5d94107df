/*
 * Holds one session's data: timestamp, credentials, app key and version, initial condition as a
 * JSON string, session key, bootstrap and test cycle. Only the timestamp, the session key and the
 * test cycle can change after construction. The session key may start as null but can never be set
 * back to null.
 */
package com.norvavo.android.common;

import com.norvavo.android.session.TestCycle;
import com.norvavo.android.variant.Version;

public final class SessionInfo {

	private static final String TAG = SessionInfo.class.getSimpleName();

	/**
	 * NaN marks a timestamp that has not been set; test it with Double.isNaN, because NaN never
	 * equals itself.
	 */
	private double timestamp = Double.NaN;
	private String email;
	private String password;
	private String appKey;
	private Version appVersion;
	private String initialCondition;
	private String sessionKey;
	private Bootstrap bootstrap;
	private TestCycle testCycle;

	public SessionInfo() {
		// The no-arg instance has no session key until setSessionKey is called.
		this.sessionKey = null;
	}

	public SessionInfo(final double timestamp, final String email,
			final String password, final String appKey,
			final Version appVersion, final String initialCondition,
			final String sessionKey, final Bootstrap bootstrap, final TestCycle testCycle) {
		this.timestamp = timestamp;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;
		this.initialCondition = initialCondition;
		this.sessionKey = sessionKey;
		this.bootstrap = bootstrap;
		this.testCycle = testCycle;
	}

	/**
	 * Delegates to the string constructor after turning the Tree into minified JSON, so
	 * initialCondition must not be null here.
	 */
	public SessionInfo(final double timestamp, final String email,
			final String password, final String appKey,
			final Version appVersion, final Tree initialCondition,
			final String sessionKey, final Bootstrap bootstrap, final TestCycle testCycle) {
		this(timestamp, email, password, appKey, appVersion,
				initialCondition.toMinifiedJSON(), sessionKey, bootstrap,
				testCycle);
	}

	public double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public String getEmail() {
		return this.email;
	}

	public String getPassword() {
		return this.password;
	}

	public String getAppKey() {
		return this.appKey;
	}

	public Version getAppVersion() {
		return this.appVersion;
	}

	public String getInitialCondition() {
		return this.initialCondition;
	}

	public String getSessionKey() {
		return this.sessionKey;
	}

	/**
	 * Once set, the key can be replaced but never cleared, because null throws.
	 */
	public void setSessionKey(final String sessionKey) {
		if (sessionKey == null)
			throw new IllegalArgumentException(
					"New session key cannot be null");
		this.sessionKey = sessionKey;
	}

	public Bootstrap getBootstrap() {
		return this.bootstrap;
	}

	public TestCycle getTestCycle() {
		return testCycle;
	}

	public void setTestCycle(TestCycle testCycle) {
		this.testCycle = testCycle;
	}
}
