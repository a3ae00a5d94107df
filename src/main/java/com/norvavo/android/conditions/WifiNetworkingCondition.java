package com.norvavo.android.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.norvavo.android.common.Tree;
import com.norvavo.android.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * This class records information about Wifi Condition if the device is using
 * a WiFi interface.
 */
public class WifiNetworkingCondition extends Condition {
    private static final String TAG = WifiNetworkingCondition.class.getSimpleName();

    private Tree resultTree;

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    private WifiInfo wifiInfo;
    private NetworkInfo networkInfo;

    public WifiNetworkingCondition(Context context) {
        super(context);

        resultTree = new Tree();

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        fetchWifiConditionInfo();
    }

    /**
     * Gets the Wifi network condition info
     *
     * @return Tree that holds the current Wifi Condition property values
     */
    @Override
    public Tree asTree() {
        return resultTree;
    }

    /**
     * Collects information about the current state of the wifi network and stores it into a result data tree.
     */
    private void fetchWifiConditionInfo() {
        // wifiInfo is kept in a field because fetchWifiMediumInfo reads it later instead of taking
        // it as a parameter.
        wifiInfo = wifiManager.getConnectionInfo();
        fetchMacAddress(wifiInfo);

        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // check if network connectivity; a device without Wi-Fi has no Wi-Fi network info
        if (networkInfo != null && networkInfo.isConnected()) {
            fetchConnectedNetworkInfo();
        }
    }

    /**
     * Fetch the MAC address of the primary Wifi network hardware interface
     * and stores it into a global result data tree.
     *
     * @param wifiInfo - WifiInfo object containing the latest details about the current Wi-Fi connection.
     */
    private void fetchMacAddress(WifiInfo wifiInfo) {
        resultTree.setValue("mac", wifiInfo.getMacAddress());
    }

    /**
     * Calls other functions in order to collect network information about current active Wi-Fi connection.
     */
    private void fetchConnectedNetworkInfo() {

        fetchDhcpInfo();
        String ssid = fetchWifiMediumInfo();

        WifiConfiguration wifiConfiguration = fetchWifiConfiguration(ssid);

        if (wifiConfiguration != null) {
            // Security details exist only when a saved configuration matches the current SSID.
            fetchWifiSecurityInfo(wifiConfiguration);
        }

    }

    /**
     * Collects DHCP information from WifiManager regarding currently active Wi-Fi connection and
     * stores it into a result data tree.
     */
    private void fetchDhcpInfo() {
        DhcpInfo wifiDhcpInfo = wifiManager.getDhcpInfo();

        // formatIpAddress turns the packed int into dotted form; a value of 0 prints as 0.0.0.0.
        resultTree.setValue("ip", Formatter.formatIpAddress(wifiDhcpInfo.ipAddress));
        resultTree.setValue("netmask", Formatter.formatIpAddress(wifiDhcpInfo.netmask));
        resultTree.setValue("gateway", Formatter.formatIpAddress(wifiDhcpInfo.gateway));
    }

    /**
     * Collects Wi-Fi network medium information from the wifi manager
     * and stores it into the result data tree.
     *
     * @return ssid the SSID as reported by the current connection info
     */
    private String fetchWifiMediumInfo() {

        String ssid = wifiInfo.getSSID();

        resultTree.setValue("medium/ssid", ssid);
        resultTree.setValue("medium/bssid", wifiInfo.getBSSID());
        resultTree.setValue("medium/hidden", wifiInfo.getHiddenSSID());
        resultTree.setValue("medium/signal-level", wifiInfo.getRssi());

        // getLinkSpeed is in Mbps, so a speed of 54 is stored as "54Mbps".
        resultTree.setValue("medium/data-rate", Integer.toString(wifiInfo.getLinkSpeed()) + "Mbps");

        return ssid;
    }

    /**
     * Get the Wi-Fi configuration from the Wi-Fi Manager
     * @param ssid the SSID, with or without quotation marks around it
     * @return the matching WifiConfiguration, or null if none matches
     */
    private WifiConfiguration fetchWifiConfiguration(String ssid) {

        // If getConfiguredNetworks returns null, this loop throws a NullPointerException.
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();

        // Configured SSIDs are usually stored in double quotes, so both the bare and the quoted
        // form are tried; the first match wins.
        for (WifiConfiguration wc : wifiConfigurations)
            if (wc.SSID.equals(ssid) || wc.SSID.equals("\"" + ssid + "\""))
                return wc;

        return null;
    }

    /**
     * Fetches the Wi-Fi security information and stores it into the result data tree.
     *
     * @param wifiConfiguration WifiConfiguration object from the wifi manager
     */
    private void fetchWifiSecurityInfo(WifiConfiguration wifiConfiguration) {

        String[] authAlgorithms = fetchAuthAlgorithms(wifiConfiguration);
        String[] protocols = fetchProtocols(wifiConfiguration);
        String[] keyManagements = fetchKeyManagements(wifiConfiguration);

        String networkSecurity = formatWifiSecurityInfo(authAlgorithms, protocols, keyManagements);

        // The security entry is skipped when the formatted text is empty, so medium/security may
        // be absent even with a matching configuration.
        if (!Strings.isEmptyString(networkSecurity))
            resultTree.setValue("medium/security", networkSecurity);
    }

    /**
     * Collects the WPA / WEP authentication algorithms
     *
     * @param wifiConfiguration WifiConfiguration contains security settings inherent to network
     * @return algorithmsArray array of algorithms currently in use for authentication to the network
     */
    private String[] fetchAuthAlgorithms(WifiConfiguration wifiConfiguration) {

        List<String> authAlgorithmsList = new ArrayList<String>();

        if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN))
            authAlgorithmsList.add("OPEN");

        if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED))
            authAlgorithmsList.add("SHARED");

        if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.LEAP))
            authAlgorithmsList.add("LEAP");

        return authAlgorithmsList.toArray(new String[authAlgorithmsList.size()]);

    }

    /**
     * Collects all the protocols used by the current wifi connection
     *
     * @param wifiConfiguration the current configured Wi-Fi networks, contains algorithms as available..
     * @return protocolsArray all the protocols being used by the current WiFi connection
     */
    private String[] fetchProtocols(WifiConfiguration wifiConfiguration) {

        List<String> protocolsList = new ArrayList<String>();

        if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
            protocolsList.add("WPA");

        // The RSN protocol bit is reported as "WPA2".
        if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
            protocolsList.add("WPA2");
        return protocolsList.toArray(new String[protocolsList.size()]);
    }

    /**
     * This function collects all of the key management methods (e.g. WPA-PSK, IEEE 802.1X etc.)
     *
     * @param wifiConfiguration WifiConfiguration contains the Wi-Fi security configuration
     * @return keyManagementsArray the array of key management methods, e.g. WPA-PSK, IEEE 802.1X, etc.
     */
    private String[] fetchKeyManagements(WifiConfiguration wifiConfiguration) {

        List<String> keyManagementsList = new ArrayList<String>();

        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
            keyManagementsList.add("WPA-EAP");

        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
            keyManagementsList.add("WPA-PSK");

        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
            keyManagementsList.add("IEEE 802.1X");

        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
            keyManagementsList.add("no key man.");

        return keyManagementsList.toArray(new String[keyManagementsList.size()]);
    }

    /**
     * Convert the given Wi-Fi security information into a long string
     *
     * @param authAlgorithms   array of authentication algorithms.
     * @param protocols        array of protocols.
     * @param keyManagements    array of key management methods.
     * @return the formatted description.
     */
    private String formatWifiSecurityInfo(String[] authAlgorithms, String[] protocols,
                                          String[] keyManagements) {

        List<String> networksInfoList = new ArrayList<String>();

        // Auth and protocol parts are always added, even when empty, so an empty array still adds
        // its joined text and a separating space.
        networksInfoList.add(Strings.join(authAlgorithms, "/"));
        networksInfoList.add(Strings.join(protocols, "/"));
        // Key managements are wrapped in parentheses only when present; e.g. OPEN, WPA2 and
        // WPA-PSK give "OPEN WPA2 (WPA-PSK)".
        if (keyManagements.length > 0) {
            networksInfoList.add("(" + Strings.join(keyManagements, " or ") + ")");
        }
        return Strings.join(networksInfoList, " ");
    }
}
