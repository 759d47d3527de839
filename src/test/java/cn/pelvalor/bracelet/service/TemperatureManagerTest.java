/*
 * Feeds the emulated LE scanner hand-built advertisements and checks which ones
 * TemperatureManager.search reports, and with what reading, date and validity.
 */
package cn.pelvalor.bracelet.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import org.junit.Test;

import java.util.Map;
import java.util.TreeMap;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.data.Temperature;

public class TemperatureManagerTest extends AppTestBase {

    @Test
    public void searchKeepsOnlyBraceletsAndMarksEmptyReadingsInvalid() {
        // Search needs the scan permission and an enabled adapter before it reports any results.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        advertise(adapter, "C0:00:00:00:00:01", 'T', 36, 5, 10, 3, 5, 7, 8, 9);
        // Maker 'X' is not a bracelet and must not be reported.
        advertise(adapter, "C0:00:00:00:00:02", 'X', 36, 5, 10, 3, 5, 7, 8, 9);
        // A zero reading decodes as 0.0 and is marked invalid.
        advertise(adapter, "C0:00:00:00:00:03", 'T', 0, 0, 10, 3, 5, 7, 8, 9);
        // An all-zero date surfaces as 1999-11-30 and is marked invalid.
        advertise(adapter, "C0:00:00:00:00:04", 'T', 36, 5, 0, 0, 0, 0, 0, 0);
        // The TreeMap sorts entries by address, so the asserted string has a fixed order.
        Map<String, String> found = new TreeMap<>();
        TemperatureManager.getInstance(app()).search(new ISearchResponse() {
            public void onSearchStarted() {}
            public void onDeviceFounded(Temperature t) {
                found.put(t.address, t + " " + t.isValid());
            }
            public void onSearchStopped() {}
            public void onSearchCanceled() {}
        });
        // Idling the main looper delivers the queued scan results to the callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{C0:00:00:00:00:01=2010-03-05 07:08:09 C0:00:00:00:00:01 0/0 36.5 true,"
                + " C0:00:00:00:00:03=2010-03-05 07:08:09 C0:00:00:00:00:03 0/0 0.0 false,"
                + " C0:00:00:00:00:04=1999-11-30 00:00:00 C0:00:00:00:00:04 0/0 36.5 false}", found.toString());
    }

    /** Flags, a 16-bit UUID item and a manufacturer item: maker, 6 bytes, reading and date. */
    private static void advertise(BluetoothAdapter adapter, String mac, char maker, int... readingAndDate) {
        byte[] r = new byte[28];
        // The record holds a flags item (length 2, type 0x01), an item of length 2 with type 0x0a,
        // and a type 0xff item. The 0xff item has length 18: its type byte, the maker and 'J' 'D',
        // six zero bytes, and eight bytes of reading and date.
        int[] head = {2, 0x01, 0x06, 2, 0x0a, 0x00, 18, 0xff, maker, 'J', 'D'};
        for (int i = 0; i < head.length; i++) r[i] = (byte) head[i];
        // The reading and date start after the six zero bytes, at offset 11 + 6 = 17.
        for (int i = 0; i < readingAndDate.length; i++) r[head.length + 6 + i] = (byte) readingAndDate[i];
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(r), -60, 0));
    }
}
