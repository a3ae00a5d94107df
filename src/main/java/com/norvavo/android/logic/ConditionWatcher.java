package com.norvavo.android.logic;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.Tree;
import com.norvavo.android.conditions.BluetoothNetworkingCondition;
import com.norvavo.android.conditions.LocationCondition;
import com.norvavo.android.conditions.NetworkingCondition;
import com.norvavo.android.conditions.PowerCondition;
import com.norvavo.android.conditions.ScreenCondition;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.LibLog;

import java.io.File;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible on keeping an eye in the following sub systems:
 * Screen, Power, Location, Networking, Telephony, and general system faults for the respected platform eco system.
 *
 */
public class ConditionWatcher {
    /**
     * Value in seconds; compared against milliseconds after multiplying by 1000.
     */
    public static final int SIGNAL_LEVEL_REPORT_INTERVAL = 30; // 30 seconds
    /**
     * Value in seconds; 5 * 60 = 300 s, passed to the location manager as 300000 ms.
     */
    public static final int LOCATION_MIN_UPDATE_TIME = (5 * 60); // 300 seconds
    /**
     * Log tag of this class
     */
    public final static String TAG = ConditionWatcher.class.getSimpleName ( );

    // Last known conditions, used to compute the reported differences.
    private Tree current = null;
    // The client session associated with this condition watcher.
    private final AbstractClient client;

    // The application context of the client.
    private Context applicationContext;

    /**
     * Currently hooked filters: Screen, Power, Location, Networking, Telephony, and general system faults.
     */
    private EnumSet< ConditionFilters.Filter > hooks;

    /**
     * This class listens to any changes on the screen orientation and rotation mode
     * And notifies through reportChange the system when the orientation was changed.
     */
    private final BroadcastReceiver screenBroadcastReceiver = new BroadcastReceiver ( ) {
        /**
         * Collects the screen orientation and rotation on configuration changes
         * and reports them.
         *
         * @param context of the application that is currently running
         * @param intent  with the specific event configurationChange
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            // The client is final and checked in the constructor, so this guard never returns
            // early here.
            if ( client == null ) {
                return;
            }
            String action = intent.getAction ( );
            Tree data = null;
            // Other actions leave data null, and reportChange ignores a null tree.
            if ( action.equals ( Intent.ACTION_CONFIGURATION_CHANGED ) ) {
                data = new Tree ( );
                ScreenCondition sc = new ScreenCondition ( context );
                data.setValue ( "screen/orientation", sc.getScreenOrientation ( ) );
                data.setValue ( "screen/rotation", sc.getScreenRotation ( ) );

            }
            reportChange ( data, ConditionFilters.Filter.Screen );
        }
    };

    /**
     * Listen to any changes regarding the charge power battery and and custom action broadcast receiver.
     * <ul>
     * <li>Battery changes are reported while the Power filter is hooked</li>
     * <li>Custom broadcast receiver ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED are only relevant
     * if the support api version is 4 / ApiLevel- Android 1.6 (Donut) and above</li>
     * </ul>
     */
    private final BroadcastReceiver powerAndCustomBroadcastReceiver= new BroadcastReceiver ( ) {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( client == null ) {
                return;
            }
            String action = intent.getAction ( );

            // Power connected and disconnected intents also reach this receiver but report
            // nothing; only battery changes do, and only while Power is hooked.
            if ( action.equals ( Intent.ACTION_BATTERY_CHANGED ) ) {
                if ( isHooked ( ConditionFilters.Filter.Power ) ) {
                    Tree data = new Tree ( );
                    data.attachTree ( "power", new PowerCondition ( context, intent ).asTree ( ) );
                    reportChange ( data, ConditionFilters.Filter.Power );
                }
            }
        }
    };

    /**
     * This class listens to any changes on the networking mode
     * (form : connectivity change, wifi rssi, bltuetooth)
     * And notifies through adding the information into @data tree will be marked as reportChange.
     *
     * reportChange( data, ConditionFilters.Filter.Network ); method is responsible on notifying the system.
     */
    private final BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver ( ) {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( client == null ) {
                return;
            }
            String action = intent.getAction ( );
            Tree data = null;
            if ( action.equals ( ConnectivityManager.CONNECTIVITY_ACTION ) ) {
                data = new Tree ( );
                // Without the extra, the default false treats the device as connected.
                boolean noConn = intent.getBooleanExtra ( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
                if ( noConn ) {
                    LibLog.d ( TAG, "Detected no connectivity." );
                    // Reporting "none" lets the diff flag the loss of connectivity as a change
                    // from the last interface.
                    data.setValue ( "networking/active-interface", "none" );
                } else {
                    Tree netCond = new NetworkingCondition ( context ).asTree ( );
                    // An empty networking tree is not attached, so it cannot overwrite the last
                    // known values.
                    if ( netCond.getItems ( ).size ( ) > 0 ) {
                        data.attachTree ( "networking", netCond );
                    }
                    NetworkInfo ni = intent.getParcelableExtra ( ConnectivityManager.EXTRA_NETWORK_INFO );
                    if ( ni.isConnected ( ) ) {
                        // onNetworkConnection runs on a new thread, so the receiver returns
                        // quickly on the main thread.
                        Thread handleNetworkConnectionThread = new Thread ( ) {
                            public void run( ) {
                                client.onNetworkConnection ( );
                            }
                        };
                        handleNetworkConnectionThread.start ( );
                    }
                }
            } else if ( action.equals ( WifiManager.RSSI_CHANGED_ACTION ) ) {
                // An empty tree has no entries, so reportChange reports no diff for RSSI changes.
                data = new Tree ( );

            } else if ( action.equals ( BluetoothAdapter.ACTION_STATE_CHANGED ) ) {
                data = new Tree ( );
                data.attachTree ( "networking/interfaces/bluetooth", BluetoothNetworkingCondition.getSafely ( applicationContext ).asTree ( ) );

            } else if ( action.equals ( BluetoothDevice.ACTION_BOND_STATE_CHANGED ) ) {
                data = new Tree ( );
                // Only a transition to bonded is described; other bond states send an empty tree,
                // which reports nothing.
                if ( intent.getIntExtra ( BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE ) == BluetoothDevice.BOND_BONDED ) {
                    BluetoothDevice dev = intent.getParcelableExtra ( BluetoothDevice.EXTRA_DEVICE );
                    if ( dev != null ) {
                        Tree deviceTree = BluetoothNetworkingCondition.describeBluetoothDevice ( dev );
                        if ( deviceTree != null ) {
                            // The paired-devices entry holds just the newly bonded device, not the
                            // full list.
                            data.setValue ( "networking/interfaces/bluetooth/medium/paired-devices", new Tree[] { deviceTree } );
                        }
                    }
                }
            }
            reportChange ( data, ConditionFilters.Filter.Network );
        }
    };

    /**
     * Listen to system broadcasts and report the current locale on locale changes.
     */
    private BroadcastReceiver systemBroadcastReceiver = new BroadcastReceiver ( ) {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( client == null ) {
                return;
            }
            String action = intent.getAction ( );
            Tree data = null;

            if ( action.equals ( Intent.ACTION_LOCALE_CHANGED ) ) {
                data = new Tree ( );
                // The display name of the current default locale, e.g. "English (United States)".
                data.setValue ( "system/locale", Locale.getDefault ( ).getDisplayName ( ) );
            }
            reportChange ( data, ConditionFilters.Filter.System );
        }
    };

    /**
     * Observes /proc/meminfo for modifications and reports the total and free memory.
     */
    private final FileObserver memoryObserver = new FileObserver ( "/proc/meminfo", FileObserver.MODIFY ) {
        @Override
        @SuppressLint ( "DefaultLocale" )
        public void onEvent( int event, String path ) {
            Tree data = new Tree ( );
            // Values are stored as read from the file; a missing key puts null into the tree.
            Map< String, String > mem = Files.readMap ( new File ( "/proc/meminfo" ) );
            data.setValue ( "system/memory/total", mem.get ( "MemTotal" ) );
            data.setValue ( "system/memory/free", mem.get ( "MemFree" ) );
            reportChange ( data, ConditionFilters.Filter.System );
        }
    };

    /**
     * Reports location changes of the device; status and provider changes are ignored.
     */
    private final LocationListener locationListener = new LocationListener ( ) {
        @Override
        public void onStatusChanged( String provider, int status, Bundle extras ) {
        }

        @Override
        public void onProviderEnabled( String provider ) {
        }

        @Override
        public void onProviderDisabled( String provider ) {
        }

        @Override
        public void onLocationChanged( Location location ) {
            Tree data = new Tree ( );
            data.attachTree ( "location", new LocationCondition ( applicationContext, location ).asTree ( ) );
            reportChange ( data, ConditionFilters.Filter.Location );
        }
    };

    /**
     * adding listeners in order to track down and generate data which
     * is used to fire / notify changes.
     * The listeners are: onServiceStateChanged, onCellLocationChanged and onSignalStrengthChanged
     *
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener ( ) {
        // Starts at creation time, so the first signal level is reported only 30 s after the
        // watcher is built.
        private long lastReportTime = java.lang.System.currentTimeMillis ( );

        @Override
        public void onServiceStateChanged( ServiceState serviceState ) {
            Tree data = new Tree ( );
            data.setValue ( "telephony/carrier", serviceState.getOperatorAlphaLong ( ) );
            data.setValue ( "telephony/roaming", serviceState.getRoaming ( ) );
            reportChange ( data, ConditionFilters.Filter.Telephony );
        }

        @Override
        public void onCellLocationChanged( CellLocation location ) {
            Tree data = new Tree ( );
            data.attachTree ( "location", new LocationCondition ( applicationContext, location ).asTree ( ) );
            reportChange ( data, ConditionFilters.Filter.Location );
        }

        @Override
        public void onSignalStrengthChanged( int asu ) {
            long currTime = java.lang.System.currentTimeMillis ( );
            // With an interval of 30, a report needs at least 30000 ms since the last one; updates
            // in between are dropped, not queued.
            if ( currTime - lastReportTime >= (SIGNAL_LEVEL_REPORT_INTERVAL * 1000) ) {
                Tree data = new Tree ( );
                data.setValue ( "telephony/signal-level", asu );
                reportChange ( data, ConditionFilters.Filter.Telephony );
                // Updated only when a report is sent, so the 30 s window is measured from the last
                // sent value.
                lastReportTime = currTime;
            }
            // else: nothing to report because too soon
        }
    };


    /**
     * Creates a condition watcher reporting to the given client
     *
     * @param client a non-null client object
     */
    public ConditionWatcher( AbstractClient client ) {
        if ( client == null ) {
            throw new IllegalArgumentException ( "Client must not be null" );
        } else {
            this.client = client;
            // The application context is kept, so receivers outlive any single activity and do not
            // hold it.
            this.applicationContext = client.getContext ( ).getApplicationContext ( );
            this.hooks = EnumSet.noneOf ( ConditionFilters.Filter.class );
        }
    }

    /**
     * @return the client this watcher reports to
     */
    public AbstractClient getClient( ) {
        return client;
    }

    /**
     * hook a filter to client, hooking a filter which is responsible on taking action on one of the following systems of the
     * device: | Screen | Power | Location | Network | Telephony | System
     * validating the input filter and then taking a switch case in order to assign the filter into the right sub filter case.
     *
     * @param filter the desired filter to be hooked
     */
    public void hook( ConditionFilters.Filter filter ) {
        if ( filter == null ) {
            throw new IllegalArgumentException ( "Filter cannot be null" );
        } else {
            if ( client == null ) {
                throw new IllegalStateException ( "No client object provided." );
            } else {
                // Hooking the same filter twice registers its receivers or listeners again.
                switch ( filter ) {
                    case Screen:
                        initializeScreenWatchers ( );
                        break;
                    case Power:
                        initializePowerWatchers ( );
                        break;
                    case Location:
                        initializeLocationWatchers ( );
                        break;
                    case Network:
                        initializeNetworkWatchers ( );
                        break;
                    case Telephony:
                        initializeTelephonyWatchers ( );
                        break;
                    case System:
                        initializeSystemWatchers ( );
                        break;
                    default:
                        break;
                }
                // The filter is marked hooked only after registration returns without throwing.
                hooks.add ( filter );
            }
        }
    }

    /**
     * Checks whether the input filter is hooked
     *
     * @param f filter to be checked
     * @return if the filter is hooked true otherwise false
     */
    public boolean isHooked( ConditionFilters.Filter f ) {
        return hooks.contains ( f );
    }

    /**
     * Initialize screen watchers by listening to system intent: configuration changed (ACTION_CONFIGURATION_CHANGED)
     */
    private void initializeScreenWatchers( ) {
        applicationContext.registerReceiver ( screenBroadcastReceiver,
                new IntentFilter ( Intent.ACTION_CONFIGURATION_CHANGED ) );
    }

    /**
     * Initialize power watchers by listening to system intent:
     * battery changed (ACTION_BATTERY_CHANGED)
     * supports api 4 =>
     * power connected (ACTION_POWER_CONNECTED)
     * power disconnected (ACTION_POWER_DISCONNECTED)
     * from every change on those sub condition from power, a broadcast receiver will be registered.
     *
     */
    private void initializePowerWatchers( ) {
        applicationContext.registerReceiver ( powerAndCustomBroadcastReceiver, new IntentFilter ( Intent.ACTION_BATTERY_CHANGED ) );
        // for ApiLevel 4 (1.6, Donut) support for ACTION_POWER_CONNECTED/DISCONNECTED listeners
        if ( DeviceUtils.supportsApiVersion ( 4 ) ) {
            applicationContext.registerReceiver ( powerAndCustomBroadcastReceiver, new IntentFilter ( Intent.ACTION_POWER_CONNECTED ) );
            applicationContext.registerReceiver ( powerAndCustomBroadcastReceiver, new IntentFilter ( Intent.ACTION_POWER_DISCONNECTED ) );
        }
    }

    /**
     * Initialize location watchers by checking the location manager for location updates for:
     * network updates (LocationManager.NETWORK_PROVIDER)
     * gps updates (LocationManager.GPS_PROVIDER)
     * on catching exception, it handles several cases under exception categories:
     * in case of:  IllegalArgumentException   - illegal location argument (do nothing) and stop
     * SecurityException           - Insufficient permissions (log warning of the application) and stop
     * RuntimeException          - prepare a Looper via Looper.prepare() and retry
     */
    private void initializeLocationWatchers( ) {
        // Loops only in the RuntimeException case, which retries once a Looper is prepared on this
        // thread; every other outcome breaks.
        while ( true ) {
            try {
                LocationManager locMgr = (LocationManager) applicationContext.getSystemService ( Context.LOCATION_SERVICE );
                // Distance is 0, so updates are limited only by time: at most one every 300000 ms
                // per provider.
                locMgr.requestLocationUpdates ( LocationManager.NETWORK_PROVIDER, LOCATION_MIN_UPDATE_TIME * 1000, 0, locationListener );
                // If the network request succeeded but this one throws, the network updates stay
                // registered.
                locMgr.requestLocationUpdates ( LocationManager.GPS_PROVIDER, LOCATION_MIN_UPDATE_TIME * 1000, 0, locationListener );
                break;
            } catch ( IllegalArgumentException ignored ) {
                break; // Illegal location arg (do nothing)
            } catch ( SecurityException ignored ) { // Insufficient permissions
                LibLog.w ( TAG, "Permission denied for requesting location updates (ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION)" );
                break;
            } catch ( RuntimeException ignored ) { // Cannot create handle on looper thread.
                // A second call to Looper.prepare on the same thread throws, which ends the loop
                // with that exception.
                Looper.prepare ( );
                LibLog.v ( TAG, "Had to prepare Looper to request location updates" );
            }
        }
    }

    /**
     * Initialize network watchers by listening and adding listener to the following intents:
     * Connectivity change (ConnectivityManager.CONNECTIVITY_ACTION),
     * WIFI RSSI change (WifiManager.RSSI_CHANGED_ACTION),
     * for supported api 5 and above: Bluetooth state change (BluetoothAdapter.ACTION_STATE_CHANGED) and
     * Bluetooth device status change (BluetoothDevice.ACTION_BOND_STATE_CHANGED)
     */
    private void initializeNetworkWatchers( ) {
        applicationContext.registerReceiver ( networkBroadcastReceiver,
                new IntentFilter ( ConnectivityManager.CONNECTIVITY_ACTION ) );
        applicationContext.registerReceiver ( networkBroadcastReceiver,
                new IntentFilter ( WifiManager.RSSI_CHANGED_ACTION ) );

        // for ApiLevel 5 (2.0, Eclair) support for Bluetooth tracking
        if ( DeviceUtils.supportsApiVersion ( 5 ) ) {
            applicationContext.registerReceiver ( networkBroadcastReceiver,
                    new IntentFilter ( BluetoothAdapter.ACTION_STATE_CHANGED ) );
            applicationContext.registerReceiver ( networkBroadcastReceiver,
                    new IntentFilter ( BluetoothDevice.ACTION_BOND_STATE_CHANGED ) );
        }
    }

    /**
     * Initialize Telephony watchers by listening to phone state change via  <name>teleMgr</name>
     * and checking the manager for:
     * - service state changes (PhoneStateListener.LISTEN_SERVICE_STATE)
     * - signal strength changed (PhoneStateListener.LISTEN_SIGNAL_STRENGTH)
     * catch in case of:
     * SecurityException           - Not sufficent permissions (READ_PHONE_STATE)
     * - location change (PhoneStateListener.LISTEN_CELL_LOCATION)
     * catch in case of:
     *  SecurityException           - Not sufficent permissions (ACCESS_COARSE_LOCATION)
     */
    private void initializeTelephonyWatchers( ) {
        TelephonyManager teleMgr = (TelephonyManager) applicationContext.getSystemService ( Context.TELEPHONY_SERVICE );
        // Each listen call replaces the previous event mask, so each call asks for the events
        // granted so far plus its own; a refused one leaves the others in place.
        int events = PhoneStateListener.LISTEN_SERVICE_STATE;
        teleMgr.listen ( phoneStateListener, events );
        // adding signal strength listener
        try {
            teleMgr.listen ( phoneStateListener, events | PhoneStateListener.LISTEN_SIGNAL_STRENGTH );
            events |= PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
        } catch ( SecurityException ignored ) { // Insufficient permissions
            LibLog.w ( TAG, "Permission denied for requesting singnal strength updates (READ_PHONE_STATE)" );
        }

        // adding cell location monitoring listener
        try {
            teleMgr.listen ( phoneStateListener, events | PhoneStateListener.LISTEN_CELL_LOCATION );
        } catch ( SecurityException ignored ) { // Insufficient permissions
            LibLog.w ( TAG, "Permission denied for requesting cell location updates (ACCESS_COARSE_LOCATION)" );
        }
    }

    /**
     * Initialize system wide watchers by tracking system notifications:
     * - device storage status indications (ACTION_DEVICE_STORAGE_LOW, ACTION_DEVICE_STORAGE_OK)
     * - changes to the media (ACTION_MEDIA_MOUNTED, ACTION_MEDIA_BAD_REMOVAL, ACTION_MEDIA_REMOVED)
     * - support of api level 7 or greater ->
     * locale change indication (ACTION_LOCALE_CHANGED)
     * - memory changes, by starting memoryObserver
     */
    @SuppressLint ( "InlinedApi" )
    private void initializeSystemWatchers( ) {
        //register broadcast receivers
        applicationContext.registerReceiver ( systemBroadcastReceiver, new IntentFilter ( Intent.ACTION_DEVICE_STORAGE_LOW ) );
        applicationContext.registerReceiver ( systemBroadcastReceiver, new IntentFilter ( Intent.ACTION_DEVICE_STORAGE_OK ) );
        applicationContext.registerReceiver ( systemBroadcastReceiver, new IntentFilter ( Intent.ACTION_MEDIA_MOUNTED ) );
        applicationContext.registerReceiver ( systemBroadcastReceiver, new IntentFilter ( Intent.ACTION_MEDIA_BAD_REMOVAL ) );
        applicationContext.registerReceiver ( systemBroadcastReceiver, new IntentFilter ( Intent.ACTION_MEDIA_REMOVED ) );
        if ( DeviceUtils.supportsApiVersion ( 7 ) ) { // for ApiLevel 7 (Android 2.1, Eclair) support for Locale change events
            applicationContext.registerReceiver ( systemBroadcastReceiver, new IntentFilter ( Intent.ACTION_LOCALE_CHANGED ) );
        }
        memoryObserver.startWatching ( );
    }

    /**
     * in case of data change, add the difference to the data tree structure by type where the data has been changed,
     * reporting the change to the client with the relevant filter that will notify the client that the change has been detected.
     *
     * @param data   new detected data changes
     * @param filter the filter relevant to the data change to be reported
     */
    private void reportChange( final Tree data, ConditionFilters.Filter filter ) {
        if ( data != null ) {
            Tree diff;
            // The first report is taken whole as both baseline and diff, and the same tree object
            // becomes current.
            if ( current == null ) {
                current = data;
                diff = data;
            } else {
                Map< String, Object > flatCurrent = current.toFlat ( );
                Map< String, Object > flatNew = data.toFlat ( );

                // diff found?
                diff = new Tree ( );
                for ( Map.Entry< String, Object > e : flatNew.entrySet ( ) ) {
                    boolean add;
                    // Keys never seen before always count as changes.
                    if ( !flatCurrent.containsKey ( e.getKey ( ) ) ) {
                        add = true;
                    } else {
                        Object currVal = flatCurrent.get ( e.getKey ( ) );
                        // Two nulls are equal, and null to non-null or non-null to null counts as
                        // a change.
                        if ( currVal != null ) {
                            if ( !currVal.equals ( e.getValue ( ) ) ) {
                                add = true;
                            } else {
                                add = false;
                            }
                        } else if ( e.getValue ( ) != null ) {
                            add = true;
                        } else {
                            add = false;
                        }
                    }
                    if ( add ) {
                        diff.setValue ( e.getKey ( ), e.getValue ( ) );
                    }
                    // The baseline is updated for every key, changed or not, so later reports
                    // compare against the latest values.
                    current.setValue ( e.getKey ( ), e.getValue ( ) );
                }
            }
            // Nothing is sent when all values match the baseline.
            if ( diff.getItems ( ).size ( ) > 0 ) {
                client.reportConditionChange ( diff, filter );
            }
        }
    }

    /**
     * Un-hooking a filter checks that the client is not null and then applies a switch on the
     * type of the filter to detect which watchers should be finalized.
     *
     * @param f the desired filter to be removed
     */
    public void unhook( ConditionFilters.Filter f ) {
        if ( client == null ) {
            throw new IllegalStateException ( "No client object provided." );
        } else {
            // Unhooking an unhooked filter only logs a warning; f must be non-null or toString
            // throws.
            if ( !isHooked ( f ) ) {
                LibLog.w ( TAG, "Attempted to unhook condition filter " + f.toString ( ) + " when it wasn't hooked" );
            } else {
                switch ( f ) {

                    case Screen:
                        finalizeScreenWatchers ( );
                        break;
                    case Power:
                        finalizePowerWatchers ( );
                        break;

                    case Location:
                        finalizeLocationWatchers ( );
                        break;
                    case Network:
                        finalizeNetworkWatchers ( );
                        break;
                    case Telephony:
                        finalizeTelephonyWatchers ( );
                        break;
                    case System:
                        finalizeSystemWatchers ( );
                        break;
                    default:
                        break;
                }
                // Removed only after the watchers were finalized without throwing.
                hooks.remove ( f );
            }
        }

    }


    /**
     * Finalize Screen watchers by removing the screenBroadcastReceiver from being target to system broadcasts
     */
    private void finalizeScreenWatchers( ) {
        com.norvavo.android.util.System.unregisterReceiverSafely ( applicationContext, screenBroadcastReceiver );
    }

    /**
     * Finalize Power watchers by removing the powerAndCustomBroadcastReceiver from being target to system broadcasts
     */
    private void finalizePowerWatchers( ) {
        com.norvavo.android.util.System.unregisterReceiverSafely ( applicationContext, powerAndCustomBroadcastReceiver );
    }

    /**
     * Finalize Location watchers by removing the locationListener from being target to location specified broadcasts
     */
    private void finalizeLocationWatchers( ) {
        LocationManager locMgr = (LocationManager) applicationContext.getSystemService ( Context.LOCATION_SERVICE );
        locMgr.removeUpdates ( locationListener );
    }

    /**
     * Finalize Network watchers by removing the networkBroadcastReceiver from being target to system broadcasts
     */
    private void finalizeNetworkWatchers( ) {
        com.norvavo.android.util.System.unregisterReceiverSafely ( applicationContext, networkBroadcastReceiver );
    }

    /**
     * Finalize Telephony watchers by removing all phone state listening,
     * thus, the applications would not be notified about it
     */
    private void finalizeTelephonyWatchers( ) {
        TelephonyManager teleMgr = (TelephonyManager) applicationContext.getSystemService ( Context.TELEPHONY_SERVICE );
        // LISTEN_NONE stops every telephony event for this listener at once.
        teleMgr.listen ( phoneStateListener, PhoneStateListener.LISTEN_NONE );
    }

    /**
     * Finalize System watchers by removing the systemBroadcastReceiver from being target to system broadcasts
     * and memoryObserver from observing the memory information
     */
    private void finalizeSystemWatchers( ) {
        com.norvavo.android.util.System.unregisterReceiverSafely ( applicationContext, systemBroadcastReceiver );
        // Stops the observer that hooking the System filter started.
        memoryObserver.stopWatching ( );
    }

    /**
     * Unhooking all hooked conditions from ConditionWatcher and
     * stop tracking down system broadcast receivers from taking actions on changes.
     */
    public void unhookAll( ) {
        LibLog.v ( TAG, "Unhooking all condition watcher subsystems" );
        // Goes over every filter value and skips unhooked ones, avoiding the warning from unhook.
        for ( ConditionFilters.Filter f : ConditionFilters.Filter.values ( ) ) {
            if ( isHooked ( f ) ) {
                unhook ( f );
            }
        }
        LibLog.d ( TAG, "Unhooked all condition watcher subsystems" );
    }
}
