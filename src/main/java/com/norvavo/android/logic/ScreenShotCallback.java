/*
 * Receives the path of a captured screenshot; callers treat null as none.
 */
package com.norvavo.android.logic;

public interface ScreenShotCallback {
	public void screenShotTaken(String filePath);
}
