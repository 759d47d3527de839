package cn.pelvalor.bracelet.bluetooth.model;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * The services a connected device offers, as its service discovery found them.
 */
public class BleGattProfile {

    private final List<BluetoothGattService> services;

    /**
     * The list is kept as given, not copied, so later changes to it show through getServices.
     */
    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services;
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }
}
