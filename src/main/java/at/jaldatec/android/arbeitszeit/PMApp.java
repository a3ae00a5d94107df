/*
 * Application-wide holder for shared services. On start it opens the database helper, deletes old
 * unsynced entries, schedules the reminder and sync alarms and starts a session with the app key.
 * The getters create the data provider, sync provider, request queue and PDF downloader on first
 * call and return the same instance after that. from casts a context to this class.
 */
package at.jaldatec.android.arbeitszeit;

import android.app.Application;
import android.content.Context;

import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.PMDatabaseHelper;
import at.jaldatec.android.arbeitszeit.data.PMSyncProvider;
import at.jaldatec.android.arbeitszeit.util.PMPDFDownloadManager;

import com.android.volley.RequestQueue;
import com.norvavo.android.Applause;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class PMApp extends Application {

    public static final String APP_KEY = "YOUR_APP_KEY";

    private volatile PMDataProvider mData;
    private volatile PMSyncProvider mSync;
    private volatile PMPDFDownloadManager mDownload;
    private volatile PMDatabaseHelper mHelper;
    private volatile RequestQueue mQueue;

    /**
     * These flags are only read by getDatabase, to pick the message of the exception it throws.
     */
    private volatile boolean created = false;
    private volatile boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (mHelper == null) {
            mHelper = OpenHelperManager.getHelper(getApplicationContext(), PMDatabaseHelper.class);
            created = true;
            destroyed = false;
        }

        // Calling getDataProvider here creates the provider and runs its first updateState at app
        // start, before old unsynced entries are deleted.
        getDataProvider().deleteOldUnsynchedEntries();

        PMBackgroundService.startReminderNotificationService( getApplicationContext() );
        PMBackgroundService.startSyncService( getApplicationContext() );

        Applause.startNewSession(this, APP_KEY);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only marks the flags; the database helper is not released here.
        destroyed = true;
        created = false;
    }

    public PMDataProvider getDataProvider() {
        if (mData == null) {
            mData = new PMDataProvider(getApplicationContext());
            // The state is loaded once when the provider is created, so the first caller already
            // sees the current state.
            mData.updateState();
        }
        return mData;
    }

    public PMSyncProvider getSyncProvider() {
        if (mSync == null) {
            mSync = new PMSyncProvider(getApplicationContext());
        }
        return mSync;
    }

    public RequestQueue getVolleyQueue() {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue( getApplicationContext() );
        }
        return mQueue;
    }

    public PMPDFDownloadManager getDownloader() {
        if (mDownload == null) {
            mDownload = new PMPDFDownloadManager( getApplicationContext() );
        }
        return mDownload;
    }

    public static PMApp from(Context ctx) {
        PMApp app = null;
        try {
            // A context that is not this application makes the cast fail; the stack trace is
            // printed and null is returned. Callers in this code pass getApplicationContext().
            app = (PMApp) ctx;
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
        return app;
    }

    public PMDatabaseHelper getDatabase() {
        // Throws rather than returning null; the message tells whether onCreate has not run yet or
        // onTerminate has already run.
        if (mHelper == null) {
            if (!created) {
                throw new IllegalStateException("A call has not been made to onCreate() yet so the helper is null");
            } else if (destroyed) {
                throw new IllegalStateException(
                        "A call to onDestroy has already been made and the helper cannot be used after that point");
            } else {
                throw new IllegalStateException("Helper is null for some unknown reason");
            }
        } else {
            return mHelper;
        }
    }
}
