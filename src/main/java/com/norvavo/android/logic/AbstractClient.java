package com.norvavo.android.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;

import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.session.AbstractSession;
import com.norvavo.android.util.ShakeDetector;
import com.norvavo.android.variant.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract Client that taking care in all the parameters regarding the client,
 * This class will take care in all the controlling operations such as
 * App information storage, & important details for detecting bugs and finally
 * important implementation of stopping, finalizing and deciding what methods
 * needs to be done while the application is running.
 *
 */
@SuppressWarnings ( "UnusedDeclaration" )
public abstract class AbstractClient {
    //The Application environment which this object has been bound to.

    Context context;

    //Application  information needed for reporting issues and logs to Applause
    AppInfo appInfo;

    //Application  configuration parameters that are enabled
    Configuration configuration;

    //Watches device conditions and reports their changes
    ConditionWatcher conditionWatcher;

    //Cleans up the session
    SessionCleaner sessionCleaner;

    //The set of current active sessions that have not yet been disposed.
    List< AbstractSession > sessions;
    // Computed once in the constructor; later attaching or detaching a debugger does not change
    // it.
    Boolean emulatorOrDebug;

    /**
     * Instantiate a new application: Sets the context, configuration file and create a new collection of active
     * sessions that have not disposed.
     *
     * @param context       The application context environment
     * @param configuration The parameters that needs to be in action for this application
     */
    public AbstractClient( Context context, Configuration configuration ) {
        this.context = context;
        this.configuration = configuration;
        sessions = new ArrayList <> ( );
        // The emulator check comes first, so the debugger is only queried on a real device.
        emulatorOrDebug = DeviceUtils.isEmulator ( context ) || Debug.isDebuggerConnected ( );
        // The watcher and cleaner receive this client before any subclass constructor body has
        // run.
        conditionWatcher = new ConditionWatcher ( this );
        sessionCleaner = new SessionCleaner ( this );
    }

    /**
     * saving the application information needed for reporting time to Applause including the name of the application,
     * the version of the application and the API key.
     *
     * @param apiKey     The API key of the application
     * @param appVersion the version name of the application
     */
    void saveAppInfo( String apiKey, Version appVersion ) {
        // The application name is looked up from this client's own package.
        String appName = com.norvavo.android.util.System.getApplicationName ( context, context.getPackageName ( ) );
        appInfo = new AppInfo ( appName, appVersion, apiKey );
    }

    /**
     * Caches a value in the "applause" shared preferences.
     *
     * @param key   key of the cached value
     * @param value value to be cached
     */
    public void cacheValue( String key, String value ) {
        // The same "applause" file is shared by the cache, uncache and delete methods.
        SharedPreferences sp = context.getSharedPreferences ( "applause", Context.MODE_PRIVATE );
        SharedPreferences.Editor spe = sp.edit ( );
        spe.putString ( key, value );
        // commit writes synchronously, so the value is stored before this method returns.
        spe.commit ( );
    }

    /**
     * Uncaching cached value and return the cached variable back
     *
     * @param key   key of the cached value
     * @param defaultValue will be the default value to be returned
     * @return the cached value, or the default value if nothing is cached
     */
    public String uncacheValue( String key, String defaultValue ) {
        SharedPreferences sp = context.getSharedPreferences ( "applause", Context.MODE_PRIVATE );
        // Returns the given default when the key has never been cached or was deleted.
        return sp.getString ( key, defaultValue );
    }

    /**
     * Delete cached value from the cache in case that we
     * don't need the cached value anymore
     *
     * @param key keys to identify the cached object
     */
    public void deleteCachedValue( String key ) {
        SharedPreferences sp = context.getSharedPreferences ( "applause", Context.MODE_PRIVATE );
        SharedPreferences.Editor spe = sp.edit ( );
        spe.remove ( key );
        // commit writes synchronously, so the key is gone before this method returns.
        spe.commit ( );
    }

    /**
     * Get the context that has been bound to this client
     *
     * @return the Android context used to create this client.
     */
    public Context getContext( ) {
        return context;
    }

    /**
     * Get the application info for the specific application
     *
     * @return the application name, version and API key saved by saveAppInfo
     */
    public AppInfo getAppInfo( ) {
        // Null until saveAppInfo has been called.
        return appInfo;
    }

    public ConditionWatcher getConditionWatcher( ) {
        return conditionWatcher;
    }

    public SessionCleaner getSessionCleaner( ) {
        return sessionCleaner;
    }

    public boolean isOnEmulatorOrDebugged( ) {
        // Auto-unboxes the flag set in the constructor.
        return emulatorOrDebug;
    }

    public Collection< AbstractSession > getSessions( ) {
        // Returns the live list, so callers see and can change the client's own sessions.
        return sessions;
    }

    abstract File getFilesDir( );

    abstract void onNetworkConnection( );

    abstract void reportConditionChange( Tree diff, ConditionFilters.Filter filter );

    abstract public void putLog( double timestamp, String type, String level, String message, String tag, DebugInfo debugInfo );

    abstract public void putIssue( double timestamp, String type, String message, DebugInfo debugInfo );

    abstract public AbstractSession getActiveSession( );

    abstract public void cleanActivity( );

    abstract public boolean sendFeedback( String feedback );

    abstract public void reportProblem( );

    abstract public void setReportOnShakeEnabled( boolean isEnabled );

    abstract public void reportCrash( Throwable exception, String message );

    abstract public ShakeDetector getShakeDetector( );

    abstract public Version getClientVersion( );

    abstract public void scheduleLogin( String apiKey, Version appVersion, long time );

    abstract public void finalizeLogin( );

    abstract public void finish( );
}
