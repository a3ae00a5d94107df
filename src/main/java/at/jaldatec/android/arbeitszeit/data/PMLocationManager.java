package at.jaldatec.android.arbeitszeit.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Keeps the last known position while an activity is in the foreground. Updates come from the
 * network and gps providers; the stamp task reads the position from a background thread, so all
 * access is synchronized.
 */
public class PMLocationManager {

    /**
     * Network comes first, so a gps last-known position read after it replaces the network one.
     */
    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
    /**
     * Hints to the platform: roughly one update per minute, and only after a move of 50 m.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 50;

    private static PMLocationManager sInstance;

    private Location mLocation;
    private boolean mStarted = false;

    /**
     * Called on the main looper while getLocation may run on another thread, hence the
     * synchronized setter.
     */
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private PMLocationManager() {
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized PMLocationManager getInstance() {
        if (sInstance == null) {
            sInstance = new PMLocationManager();
        }
        return sInstance;
    }

    /**
     * Registers for updates unless already registered. Without location permissions the
     * SecurityException is caught and no position is recorded.
     */
    public synchronized void startLocationUpdates(Context ctx) {
        if (mStarted) return;

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;

        try {
            List<String> available = lm.getAllProviders();
            for (String provider : PROVIDERS) {
                // Providers missing on the device are skipped; if none is there, mStarted stays
                // false and a later call tries again.
                if (!available.contains(provider)) continue;

                Location last = lm.getLastKnownLocation(provider);
                if (last != null) {
                    setLocation(last);
                }
                // Callbacks go to the main looper, so this works from threads that have no Looper.
                lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, mListener, Looper.getMainLooper());
                mStarted = true;
            }
        } catch (SecurityException e) {
            Log.d("LOCATION", "no permission for location updates: " + e.getMessage());
            // Drops a registration already made for an earlier provider, leaving no listener
            // behind.
            lm.removeUpdates(mListener);
            mStarted = false;
        }
    }

    /**
     * Removes the listener. Safe to call repeatedly; the last position is kept.
     */
    public synchronized void stopLocationUpdates(Context ctx) {
        if (!mStarted) return;

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(mListener);
        }
        mStarted = false;
    }

    /**
     * The last known position as "latitude,longitude", or null if none is known yet.
     */
    public synchronized String getLocation() {
        if (mLocation == null) return null;
        // For example 47.5 and 13.25 give "47.5,13.25".
        return mLocation.getLatitude() + "," + mLocation.getLongitude();
    }

    private synchronized void setLocation(Location location) {
        mLocation = location;
    }
}
