/*
 * Serializable record of a user report with a description, a rating, lists of screenshot and
 * overlay strings, and a ready flag, all public and mutable.
 */
package com.norvavo.android.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Report implements Serializable {
	private static final long serialVersionUID = 4006733690342598265L;

	public String description = "";

	public int rating;

	public List<String> screenshots = new ArrayList<String>();

	public List<String> overlays = new ArrayList<String>();

	public boolean ready = false;

}
