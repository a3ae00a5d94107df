package com.norvavo.android.conditions;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.norvavo.android.Applause;
import com.norvavo.android.common.ConditionFilters;
import com.norvavo.android.common.Tree;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.variant.LibraryType;
import com.norvavo.android.variant.Variant;

/**
 * Location condition class, stores all the location-related information:
 * - Cell location (for GSM and CDMA separately), if available
 * - Geolocation: last known GPS location, if available
 */
public class LocationCondition extends Condition {
    /**
     * Logging tag.
     */
    private static final String TAG = LocationCondition.class.getSimpleName();

    /**
     * An instance of {@link LocationManager} system service.
     */
    private LocationManager locationManager;

    /**
     * An instance of {@link TelephonyManager} system service.
     */
    private TelephonyManager telephonyManager;

    private Tree resultTree;

    /**
     * An array of two objects, can be null:
     * 1. CellLocation
     * 2. GeoLocation (instance of {@link Location})
     */
    private Object[] locations = null;

    /**
     * Purpose of this method is to reformat given object and put it into a tree
     * in a way to support web-part processing.
     */
    private void formatLocations() {
        // Entries may be null; each is formatted by its runtime type, so one array can carry both
        // cell and geo data.
        for(Object loc : locations) {
            if (loc != null) {
                if (loc instanceof CellLocation) {
                    formatCellLocation((CellLocation)loc);
                }

                if (loc instanceof Location) {
                    formatGeoLocation((Location)loc);
                }
            }
        }
    }

    /**
     * Formatting cell location object.
     *
     * @param loc cell location object
     */
    private void formatCellLocation(CellLocation loc) {
        // GSM and CDMA are different!

        String cellLoc = null;

        if (loc instanceof GsmCellLocation) {
            GsmCellLocation gsmCell = (GsmCellLocation) loc;
            // Written as "cid:lac".
            cellLoc = gsmCell.getCid() + ":" + gsmCell.getLac();
        }

        // CdmaCellLocation exists only from API 5, so the version is checked before the type test.
        if (DeviceUtils.supportsApiVersion(5) && loc instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaCell = (CdmaCellLocation) loc;
            // Written as "baseStationId:networkId:systemId".
            cellLoc = cdmaCell.getBaseStationId() + ":" + cdmaCell.getNetworkId() + ":" + cdmaCell.getSystemId();
        }

        // Cell location types other than GSM and CDMA are left out.
        if (cellLoc != null) {
            resultTree.setValue("cell", cellLoc);
        }
    }

    /**
     * Formatting geo-location object.
     *
     * @param loc an instance of geolocation object
     */
    private void formatGeoLocation(Location loc) {
        // for pre-production builds we know an exact coordinates, otherwise - rounded to three decimals
        if (Variant.type == LibraryType.PreProduction) {
            resultTree.setValue("geo/latitude", loc.getLatitude());
            resultTree.setValue("geo/longitude", loc.getLongitude());
        } else {
            // Rounds to three decimals, e.g. 52.229676 gives round(52229.676) = 52230, then 52.23.
            resultTree.setValue("geo/latitude", Math.round(loc.getLatitude() * 1000) / 1000.0);
            resultTree.setValue("geo/longitude", Math.round(loc.getLongitude() * 1000) / 1000.0);
        }

        if (loc.hasAltitude()) {
            resultTree.setValue("geo/altitude", loc.getAltitude());
        }

        // TODO: investigate what's the difference between vertical and horizontal accuracy
        if (loc.hasAccuracy()) {
            float accuracy = loc.getAccuracy();
            // Only one accuracy value exists, so horizontal and vertical always hold the same
            // number.
            resultTree.setValue("geo/accuracy/horizontal", accuracy);
            resultTree.setValue("geo/accuracy/vertical", accuracy);
        }
    }

    /**
     * Constructor.
     * @param context {@link Context} instance
     */
    public LocationCondition(Context context) {
        super(context);

        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        resultTree = new Tree();
    }

    /**
     * Constructor with required parameters.
     *
     * @param context {@link Context} instance
     * @param locations array of two objects: CellLocation and {@link Location} instances.
     * One or both of them can be null.
     */
    public LocationCondition(Context context, Object... locations) {
        this(context);

        // The array is copied, so later changes by the caller do not affect this condition; a null
        // array throws here.
        this.locations = locations.clone();
        formatLocations();
    }

    /**
     * Returns Tree representation of this location.
     *
     * @return Tree-compatible tree
     */
    @Override
    public Tree asTree() {
        // Without preset locations, fetching happens on the first asTree call only; afterwards
        // locations is set and the same tree is returned.
        if (locations == null) {
            // get actual information
            fetchLocations();
            formatLocations();
        }

        return resultTree;
    }

    /**
     * Running fetchCellLocation and fetchGeoLocation.
     */
    private void fetchLocations() {
        // cell
        CellLocation cellLocation = fetchCellLocation();

        // geo
        Location geoLocation = fetchGeoLocation();

        // Order matters only for readability; formatting decides by type, not position.
        locations = new Object[]{ cellLocation, geoLocation };
    }

    /**
     * Method to get cell location information.
     *
     * @return cell location or null in case of failure
     */
    private CellLocation fetchCellLocation() {
        CellLocation cellLocation;

        try {
            // A denied permission yields null rather than failing the whole condition.
            cellLocation = telephonyManager.getCellLocation();
        } catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for fetching last know cell location (ACCESS_COARSE_LOCATION)");
            cellLocation = null;
        }

        return cellLocation;
    }

    /**
     * Method to get geolocation information.
     *
     * @return object representing last known GPS coordinates
     */
    private Location fetchGeoLocation() {
        Location lastKnownLocation;

        try {
            if (Variant.type == LibraryType.PreProduction) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Outside pre-production, location watching stops once a GPS fix is obtained.
                if (lastKnownLocation != null) {
                    // Unhook after getting last known location
                    Applause.getClient().getConditionWatcher().unhook(ConditionFilters.Filter.Location);
                }
            }
        } catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for fetching last known GPS location (ACCESS_FINE_LOCATION)");
            lastKnownLocation = null;
        }

        return lastKnownLocation;
    }
}
