package at.jaldatec.android.arbeitszeit.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Device related helpers.
 */
public class PMConfig {

    /**
     * The device's ANDROID_ID, a hex string, so it can go into a URL unencoded.
     */
    public static String getDeviceID(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True when a network connection is up or being established.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // Null when there is no default network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Connecting already counts, so a request can still fail right after this returns true.
        return info != null && info.isConnectedOrConnecting();
    }
}
