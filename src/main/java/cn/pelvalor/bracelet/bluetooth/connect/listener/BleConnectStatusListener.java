package cn.pelvalor.bracelet.bluetooth.connect.listener;

/**
 * Told on the main thread when a device's link comes up (0x10) or goes down (0x20).
 */
public abstract class BleConnectStatusListener {

    /**
     * Runs on the main thread, so long work here holds up the UI.
     */
    public abstract void onConnectStatusChanged(String mac, int status);
}
