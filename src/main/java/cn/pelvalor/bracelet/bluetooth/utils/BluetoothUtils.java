package cn.pelvalor.bracelet.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * The phone's Bluetooth, reached through the context BluetoothClient hands in.
 */
public class BluetoothUtils {

    /**
     * Until setContext is called, every getter here gives null or -1.
     */
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static BluetoothManager getBluetoothManager() {
        return sContext == null ? null : (BluetoothManager) sContext.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = getBluetoothManager();
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * The device for the MAC, or null when there is no adapter or the MAC is not an address.
     */
    public static BluetoothDevice getRemoteDevice(String mac) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // checkBluetoothAddress accepts only upper-case hex, so the MAC is upper-cased first;
        // "aa:bb:..." would otherwise be refused.
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
            return null;
        }
        return adapter.getRemoteDevice(mac.toUpperCase());
    }

    /**
     * The GATT link's BluetoothProfile.STATE_* as the system sees it; -1 when unknown.
     */
    public static int getConnectStatus(String mac) {
        BluetoothDevice device = getRemoteDevice(mac);
        if (device == null) {
            return -1;
        }
        try {
            // The manager cannot be null here, because a device was found through its adapter.
            return getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * The device's BluetoothDevice.BOND_* state; -1 when unknown.
     */
    public static int getBondState(String mac) {
        BluetoothDevice device = getRemoteDevice(mac);
        if (device == null) {
            return -1;
        }
        try {
            return device.getBondState();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
