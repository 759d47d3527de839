package cn.pelvalor.bracelet.bluetooth.receiver.listener;

/**
 * Told on the main thread when a device's bond state (BluetoothDevice.BOND_*) changes.
 */
public abstract class BluetoothBondListener {

    /**
     * bondState is BOND_NONE, BOND_BONDING or BOND_BONDED; this runs on the main thread.
     */
    public abstract void onBondStateChanged(String mac, int bondState);
}
