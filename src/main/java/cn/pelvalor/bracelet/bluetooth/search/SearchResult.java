package cn.pelvalor.bracelet.bluetooth.search;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen by a search: the device, its signal strength and the raw scan record.
 */
public class SearchResult {

    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * Throws NullPointerException when device is null, since the constructor does not check it.
     */
    public String getAddress() {
        return device.getAddress();
    }
}
