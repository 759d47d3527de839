package cn.pelvalor.bracelet.bluetooth.connect.listener;

/**
 * Told on the main thread when the phone's Bluetooth has been switched on (true) or off (false).
 */
public abstract class BluetoothStateListener {

    /**
     * Runs on the main thread, so long work here holds up the UI.
     */
    public abstract void onBluetoothStateChanged(boolean openOrClosed);
}
