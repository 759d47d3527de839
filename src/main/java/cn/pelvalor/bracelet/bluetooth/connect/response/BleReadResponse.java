package cn.pelvalor.bracelet.bluetooth.connect.response;

/**
 * Answer to a read; code 0 is success with the value read, any other code a failure.
 */
public interface BleReadResponse {

    /**
     * Use data only when code is 0.
     */
    void onResponse(int code, byte[] data);
}
