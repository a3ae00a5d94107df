package com.norvavo.android.session;

/**
 * A container that stores user credentials and a login timestamp together 
 */
public class LoginData {
	/**
	 * Timestamp of login operation
	 */
	public double timestamp;
	/**
	 * Email address specified during login
	 */
	public String email;
	/**
	 * Password used during login
	 */
	public String password;
	/**
	 * Test cycle of this login
	 */
	public TestCycle testCycle;
	/**
	 * A plain holder; no argument is checked, so any field may be null.
	 */
	public LoginData(double timestamp, String email, String password, TestCycle testCycle) {
		super();
		this.timestamp = timestamp;
		this.email = email;
		this.password = password;
		this.testCycle = testCycle;
	}

}
