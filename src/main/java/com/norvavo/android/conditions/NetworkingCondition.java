package com.norvavo.android.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvavo.android.common.Tree;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.variant.LibraryType;
import com.norvavo.android.variant.Variant;

import java.util.Locale;

public class NetworkingCondition extends Condition {
    private static final String TAG = NetworkingCondition.class.getSimpleName();

    /**
     * Instance of result tree.
     */
    private Tree resultTree = new Tree();

    /**
     * Instance of {@link ConnectivityManager} system service.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Constructor with context parameter.
     *
     * @param context {@link Context} instance
     */
    public NetworkingCondition(Context context) {
        super(context);
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Everything is fetched in the constructor; asTree only returns the stored tree.
        fetchNetworkingConditionInfo();
    }

    /**
     * Method for acquiring NetworkingCondition as a Tree object.
     *
     * @return networking condition as a tree.
     */
    @Override
    public Tree asTree() {
        return resultTree;
    }

    /**
     * Fetching all network related info:
     * - WIFI info, if available
     * - Bluetooth info, if available
     * - active interface
     */
    private void fetchNetworkingConditionInfo() {
        fetchWifiInterfaceInfo();
        fetchBluetoothInterfaceInfo();
        fetchActiveInterface();
    }

    /**
     * Fetches the info for WIFI networks.
     * Required permissions: ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE is required if WiFi is enabled.
     */
    private void fetchWifiInterfaceInfo() {
        try {
            // Constructing the Wi-Fi condition is what can throw SecurityException; on denial no
            // "interfaces/wifi" key is written.
            WifiNetworkingCondition wnc = new WifiNetworkingCondition(getContext());
            if (Variant.type == LibraryType.PreProduction) {
                resultTree.attachTree("interfaces/wifi", wnc.asTree());
            } else {
                // Outside pre-production only the presence of the interface is reported, not its
                // details.
                resultTree.setValue("interfaces/wifi", true);
            }
        } catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for reading network state " +
                    "(ACCESS_NETWORK_STATE or ACCESS_WIFI_STATE)", e);
        }
    }

    /**
     * Fetches the info for Bluetooth networks.
     * Required permissions: BLUETOOTH is required if Bluetooth is turned on.
     */
    private void fetchBluetoothInterfaceInfo() {
        // Null here means Bluetooth permission was denied, and the interface key is left out.
        BluetoothNetworkingCondition bnc = BluetoothNetworkingCondition.getSafely(getContext());

        if (bnc != null) {
            if (Variant.type == LibraryType.PreProduction) {
                resultTree.attachTree("interfaces/bluetooth", bnc.asTree());
            } else {
                resultTree.setValue("interfaces/bluetooth", true);
            }
        }
    }

    /**
     * This private method tries to determine active network interface.
     *
     * Required permissions: ACCESS_NETWORK_STATE for reading connected network info.
     */
    private void fetchActiveInterface() {
        String activeInterface;
        try {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // No active network leaves "active-interface" absent; the type name is lowercased
            // with the root locale's rules, so "MOBILE" gives "mobile" in every device locale.
            activeInterface = (netInfo == null) ? null : netInfo.getTypeName().toLowerCase(Locale.ROOT);
        } catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for getting active network interface (ACCESS_NETWORK_STATE)");
            activeInterface = null;
        }

        if (activeInterface != null) {
            resultTree.setValue("active-interface", activeInterface);
        }
    }
}
