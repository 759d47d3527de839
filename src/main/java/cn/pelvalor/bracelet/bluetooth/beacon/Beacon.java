package cn.pelvalor.bracelet.bluetooth.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An advertisement's items: the length, type, data structures of a scan record, in their order.
 */
public class Beacon {

    public final List<BeaconItem> mItems = new ArrayList<>();

    /**
     * A null record gives a beacon with no items.
     */
    public Beacon(byte[] scanRecord) {
        if (scanRecord == null) {
            return;
        }
        int i = 0;
        // A structure needs at least its length and type bytes, so a lone trailing byte is
        // ignored.
        while (i + 1 < scanRecord.length) {
            int len = scanRecord[i] & 0xff;
            // A zero length ends the significant part; the rest is padding.
            if (len == 0) {
                break;
            }
            // A structure cut short by the record's end keeps the bytes it has instead of failing.
            // For example, 02 01 06 gives type 1, data {06}, and the next structure starts at 3.
            int end = Math.min(i + 1 + len, scanRecord.length);
            mItems.add(new BeaconItem(len, scanRecord[i + 1] & 0xff,
                    Arrays.copyOfRange(scanRecord, i + 2, end)));
            i += 1 + len;
        }
    }
}
