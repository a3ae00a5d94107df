/*
 * Serializable record of a message's location, size and time.
 */
package com.norvavo.android.session;

import java.io.Serializable;

public class MessageEntry implements Serializable {

	private static final long serialVersionUID = -4735987692519403904L;

	public long location;
	public long size;
	public long time;

	/**
	 * size arrives as an int and is widened into the long field.
	 */
	public MessageEntry(long location, int size, long time) {
		this.location = location;
		this.size = size;
		this.time = time;
	}

}
