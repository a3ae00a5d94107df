package com.norvavo.android.conditions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.norvavo.android.common.Tree;
import com.norvavo.android.device.BluetoothDeviceClassMapper;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.util.LibLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth-related condition, includes:
 * - Bluetooth device name
 * - Hardware (MAC) address
 * - State
 * - Availability
 * - For each paired devices it's name, MAC address, major and minor classes
 */
public class BluetoothNetworkingCondition extends Condition {
    /**
     * Logging tag.
     */
    private static final String TAG = BluetoothNetworkingCondition.class.getSimpleName();

    /**
     * Resulting tree.
     */
    private Tree resultTree = new Tree();

    /**
     * Extracting information from a paired device into one tree instance.
     *
     * @param device a given Bluetooth device
     * @return the tree presenting given device, or null in case when given device doesn't have Bluetooth class
     */
    public static Tree describeBluetoothDevice(BluetoothDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("Device can not be null.");
        }

        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // A device with no Bluetooth class yields null rather than a partial tree, so callers must
        // skip it.
        Tree res = bluetoothClass == null ? null : new Tree();
        if (res != null) {
            res.setValue("name", device.getName());
            res.setValue("mac", device.getAddress());

            // Major and minor class names come from the mapper; this class only stores them under
            // "class/".
            BluetoothDeviceClassMapper bdcm = new BluetoothDeviceClassMapper(bluetoothClass);
            res.setValue("class/major", bdcm.getMajorClass());
            res.setValue("class/minor", bdcm.getMinorClass());
        }

        return res;
    }

    /**
     * Attempts to get the BluetoothNetworkingCondition object and returns null if the permission denied.
     *
     * @param context application context
     * @return BluetoothNetworkingCondition instance or null if permission denied
     */
    public static BluetoothNetworkingCondition getSafely(Context context) {
        BluetoothNetworkingCondition condition;

        try {
            // Only SecurityException is turned into null here; any other exception from get
            // propagates to the caller.
            condition = get(context);
        } catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for getting Bluetooth info (BLUETOOTH)");
            condition = null;
        }

        return condition;
    }

    /**
     * Proxy method for creating a new BluetoothNetworkingCondition instance.
     * Might fail with a Looper.prepare() exception (if current thread is not a looper).
     * In this case prepares a looper and tries again.
     *
     * @param context an application context
     * @return BluetoothNetworkingCondition instance with filled parameters
     */
    private static BluetoothNetworkingCondition get(Context context) {
        BluetoothNetworkingCondition condition;

        try {
            // Creating the adapter on a thread without a looper can throw a RuntimeException; that
            // case is retried once after preparing one.
            condition = new BluetoothNetworkingCondition(context);
        } catch (SecurityException e) {
            // Rethrown first so a permission failure is not mistaken for a missing looper and
            // retried.
            throw e;
        } catch (RuntimeException e) {
            // Looper.prepare throws if this thread already has a looper, so a RuntimeException
            // with another cause surfaces from here instead.
            Looper.prepare();
            // A second failure here is not caught and reaches the caller.
            condition = new BluetoothNetworkingCondition(context);
        }

        return condition;
    }

    /**
     * Method for acquiring BluetoothNetworkingCondition tree.
     *
     * @return BluetoothNetworking condition as a tree.
     */
    @Override
    public Tree asTree() {
        return resultTree;
    }

    /**
     * Constructor, assigns context.
     *
     * @param context application context
     */
    public BluetoothNetworkingCondition(Context context) {
        super(context);

        // Below API 5 there is no BluetoothAdapter, so the tree stays empty.
        if (DeviceUtils.supportsApiVersion(5)) {
            fetchBluetoothInfo();
        }
    }

    /**
     * Helper field that represents a reference to BluetoothAdapter instance (available since SDK 5).
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Attempts to fetch all Bluetooth related information into this.tree.
     * Required permissions: BLUETOOTH is required if Bluetooth is turned on.
     */
    private void fetchBluetoothInfo() {
        // Null means the device has no Bluetooth at all; nothing is recorded in that case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // device supports Bluetooth
            fetchDeviceName();
            // Address, state, scan mode and paired devices are read only while the adapter is
            // enabled; a disabled adapter contributes just its name.
            if (bluetoothAdapter.isEnabled()) {
                fetchMoreInfo();
            }
        }
    }

    /**
     * Attempts to fetch the Bluetooth device name into the resultTree
     */
    private void fetchDeviceName() {
        try {
            // A NullPointerException from reading the name is swallowed, leaving
            // "medium/device-name" absent.
            resultTree.setValue("medium/device-name", bluetoothAdapter.getName());
        } catch (NullPointerException e) {
            // Device does not support Bluetooth
        }
    }

    /**
     * Method to call if Bluetooth is enabled.
     * Fetches all Bluetooth related information:
     * - MAC address,
     * - State
     * - Availability
     * - Paired devices, including their name, mac address and device class.
     */
    private void fetchMoreInfo() {
        fetchMacAddress();
        fetchAdapterState();
        fetchAvailability();
        fetchPairedDevices();
    }

    /**
     * Attempts to extract the MAC address of a local device, and put it into the resultTree.
     */
    private void fetchMacAddress() {
        resultTree.setValue("mac", bluetoothAdapter.getAddress());
    }

    /**
     * Attempts to fetch a local device state reported by the BluetoothAdapter instance.
     */
    private void fetchAdapterState() {
        String state;
        switch (bluetoothAdapter.getState()) {
            case BluetoothAdapter.STATE_OFF:
                state = "off";
                break;

            case BluetoothAdapter.STATE_ON:
                state = "on";
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                state = "turning off";
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                state = "turning on";
                break;

            // States other than the four listed are reported as "unknown" rather than failing.
            default:
                state = "unknown";
        }
        resultTree.setValue("state", state);
    }

    /**
     * Attempts to fetch a local device availability.
     * It's a bit different from the visibility state.
     * This method uses the scanning mode of Bluetooth setup for a local device.
     */
    private void fetchAvailability() {
        String availability;
        switch (bluetoothAdapter.getScanMode()) {
            case BluetoothAdapter.SCAN_MODE_NONE:
                availability = "none";
                break;

            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                availability = "connectable";
                break;

            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                availability = "discoverable";
                break;

            default:
                // Any scan mode not listed is reported as "unknown".
                availability = "unknown";
        }
        resultTree.setValue("medium/availability", availability);
    }

    /**
     * An attempt to fetch all paired devices and related information both with a local Bluetooth device.
     * Fetches information: paired device name, mac address, major and minor class.
     */
    private void fetchPairedDevices() {
        List<Tree> devices = new ArrayList<Tree>();
        for (BluetoothDevice dev : bluetoothAdapter.getBondedDevices()) {
            Tree deviceTree = describeBluetoothDevice(dev);
            // Devices without a Bluetooth class are left out of the list.
            if (deviceTree != null) {
                devices.add(deviceTree);
            }
        }

        // The key is written only when at least one device was described, so an empty list never
        // appears.
        if (devices.size() > 0) {
            resultTree.setValue("medium/paired-devices", devices);
        }
    }

}
