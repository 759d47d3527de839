package cn.pelvalor.bracelet.bluetooth.beacon;

/**
 * One advertisement structure: its length byte (type and data), its type as an unsigned value,
 * and its data without the type.
 */
public class BeaconItem {

    /**
     * This counts the type byte too, so bytes holds at most len - 1 bytes.
     */
    public int len;
    public int type;
    public byte[] bytes;

    public BeaconItem(int len, int type, byte[] bytes) {
        this.len = len;
        this.type = type;
        this.bytes = bytes;
    }
}
