/*
 * Login outcomes in three classes: OK and OFFLINE succeed, CANT_LOG and CANT_RUN are restricted,
 * and every other value is a failure.
 */
package com.norvavo.android.session;

public enum LoginResult {

	OK,
	CANT_LOG,
	CANT_RUN,
	BAD_CREDENTIALS,
	BAD_APPLICATION,
	TOO_MANY_DEVICES,
	APPLICATION_INACTIVE, OFFLINE;

	public boolean isOK() {
		return (this == OK) || (this == OFFLINE);
	}

	/**
	 * OFFLINE counts as OK but not as valid credentials.
	 */
	public boolean isValidCredentials() {
		return (this == OK) || (this == CANT_LOG) || (this == CANT_RUN);
	}

	public boolean isRestricted() {
		return (this == CANT_LOG) || (this == CANT_RUN);
	}

	public boolean isFailure() {
		return !(isOK() || isRestricted());
	}
}
