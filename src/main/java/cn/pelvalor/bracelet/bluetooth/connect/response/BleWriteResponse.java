package cn.pelvalor.bracelet.bluetooth.connect.response;

/**
 * Answer to a request; code 0 is success, any other code a failure.
 */
public interface BleWriteResponse {

    /**
     * Test for 0 rather than for a particular failure code.
     */
    void onResponse(int code);
}
