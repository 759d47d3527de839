package cn.pelvalor.bracelet.bluetooth.connect.response;

import java.util.UUID;

/**
 * Answer to a notify request (code 0 once the device's client configuration is written), then
 * each value the characteristic sends.
 */
public interface BleNotifyResponse {

    /**
     * May come many times after onResponse(0), once per value the characteristic sends.
     */
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
