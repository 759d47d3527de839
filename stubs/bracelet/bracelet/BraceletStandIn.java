package bracelet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the real temperature bracelets (a device that can't be had here), on Robolectric's
 * Bluetooth shadows; used by tests and the start example, never by the app.
 * <pre>
 * List&lt;BraceletDevice&gt; b = BraceletStandIn.install(context);   // C0:00:00:00:00:01..03, or
 * BraceletStandIn.install(context, new BraceletDevice("23:21:31:65:61:13", 36.6f).record(36.4f, 30));
 * </pre>
 * install grants BLUETOOTH_SCAN, BLUETOOTH_CONNECT and ACCESS_FINE_LOCATION, switches the adapter on
 * and makes the bracelets advertise: a new-API scan gets them inside startScan, and every second
 * (main looper time, e.g. shadowOf(getMainLooper()).idleFor(1, SECONDS)) they are delivered again to
 * every running scan, new API and legacy startLeScan; advertise() does that at once. connectGatt to a
 * bracelet connects on the next main-looper turn (and BluetoothManager.getConnectionState follows),
 * offers service 19D0 with write 2E01 and notify 2E00 (CCCD 2902), and answers each frame written
 * to 2E01, once the app has enabled the CCCD, with notifications posted on the main looper after the
 * write response. BraceletDevice holds each bracelet's state: reading, clock(), history, cycle(),
 * received frames, and a failure switch (refuseNotify).
 */
public class BraceletStandIn {

    public static final UUID SERVICE = UUID.fromString("000019D0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("00002E01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("00002E00-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RSSI = -60;

    private static final List<BraceletDevice> bracelets = new ArrayList<>();
    private static final Map<String, ScanResult> added = new HashMap<>();
    private static Application app;
    private static Handler handler;

    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            advertise();
            handler.postDelayed(this, 1000);
        }
    };

    /** Installs the given bracelets, or three with a reading and a short history when none given. */
    public static List<BraceletDevice> install(Context context, BraceletDevice... devices) {
        app = (Application) context.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler(Looper.getMainLooper());
        bracelets.clear();
        added.clear();
        if (devices.length == 0) {
            devices = new BraceletDevice[]{
                    new BraceletDevice("C0:00:00:00:00:01", 36.5f).record(36.4f, 60).record(36.6f, 30),
                    new BraceletDevice("C0:00:00:00:00:02", 36.8f).record(36.7f, 30),
                    new BraceletDevice("C0:00:00:00:00:03", 37.9f).record(37.8f, 30)};
        }
        for (final BraceletDevice b : devices) {
            bracelets.add(b);
            shadowOf(adapter().getRemoteDevice(b.mac)).setGattConnectionInterceptor(gatt -> accept(b, gatt));
        }
        advertise();
        handler.postDelayed(TICK, 1000);
        return new ArrayList<>(bracelets);
    }

    public static List<BraceletDevice> bracelets() {
        return new ArrayList<>(bracelets);
    }

    /** Delivers each bracelet's advertisement to every running scan and keeps it for new scans. */
    public static void advertise() {
        BluetoothAdapter a = adapter();
        BluetoothLeScanner scanner = a.isEnabled() ? a.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        Set<ScanResult> kept = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
        for (BraceletDevice b : bracelets) {
            BluetoothDevice device = a.getRemoteDevice(b.mac);
            byte[] record = b.advertisement();
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), RSSI,
                    SystemClock.elapsedRealtimeNanos());
            kept.remove(added.put(b.mac, result));
            kept.add(result);
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(a).getLeScanCallbacks())) {
                callback.onLeScan(device, RSSI, record);
            }
        }
    }

    private static BluetoothManager manager() {
        return app.getSystemService(BluetoothManager.class);
    }

    private static BluetoothAdapter adapter() {
        return manager().getAdapter();
    }

    /** A connectGatt to bracelet b: offer its service, answer its writes, connect on the next turn. */
    private static void accept(BraceletDevice b, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(b, shadow.getGattCallback(), notify));
        handler.post(() -> shadow.notifyConnection(b.mac));
    }

    /** Sets the GATT state BluetoothManager.getConnectionState reports for the device. */
    private static void state(BluetoothDevice device, boolean connected) {
        List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        devices.removeIf(d -> device.equals(ReflectionHelpers.callInstanceMethod(d, "device")));
        shadowOf(manager()).addDevice(BluetoothProfile.GATT,
                connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED, device);
        shadowOf(device).setConnected(connected);
    }

    /** The bracelet's end of one connection, between the shadow gatt and the app's callback. */
    private static class Link extends BluetoothGattCallback {
        final BraceletDevice b;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
        boolean notifying;

        Link(BraceletDevice b, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.b = b;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            state(adapter().getRemoteDevice(b.mac), newState == BluetoothProfile.STATE_CONNECTED);
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Answers are queued in write order before the app sees the write response (it may
            // write again from there), and sent after it.
            if (status == BluetoothGatt.GATT_SUCCESS && WRITE.equals(c.getUuid())) {
                outbox.addAll(b.answer(c.getValue()));
            }
            app.onCharacteristicWrite(gatt, c, status);
            handler.post(() -> {
                while (!outbox.isEmpty()) {
                    byte[] frame = outbox.poll();
                    if (notifying && shadowOf(gatt).isConnected()) {
                        notify.setValue(frame);
                        app.onCharacteristicChanged(gatt, notify, frame);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (on && b.refuseNotify > 0) {
                    b.refuseNotify--;
                    status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                } else {
                    notifying = on;
                }
            }
            app.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] v) {
            app.onCharacteristicChanged(gatt, c, v);
        }
    }
}
