package com.norvavo.android.listener;

/**
 * simple listener that implement callbacks to get the callback response from Login
 *
 */
public interface OnLoginFinishedListener {

    /**
     * This Abstract function will be called after the Login process is ended
     * @param success whether the login succeeded
     */
    public void onLoginFinished ( boolean success );
}
