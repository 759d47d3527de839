package cn.pelvalor.bracelet.bluetooth.connect.response;

import cn.pelvalor.bracelet.bluetooth.model.BleGattProfile;

/**
 * Answer to a connect; code 0 with the device's services once they are discovered, any other
 * code (and no profile) when every attempt failed.
 */
public interface BleConnectResponse {

    /**
     * Check code before using data; a failure carries no profile.
     */
    void onResponse(int code, BleGattProfile data);
}
