/*
 * Wraps one BluetoothClient to scan for, connect to and exchange command packets with BLE
 * temperature bracelets. Scanning decodes a temperature and timestamp straight from each device's
 * advertising data and hands it to the caller's ISearchResponse. Once connected, the command
 * methods write Protocol packets to the write characteristic. Replies come back as notifications
 * on the read characteristic after notify() succeeds. Incoming packets go through parseData, which
 * checks the CRC, switches on the command code and passes the decoded value to every registered
 * IDeviceResponse, so callers should connect and notify before expecting replies.
 */
package cn.pelvalor.bracelet.service;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import cn.pelvalor.bracelet.ELog;
import cn.pelvalor.bracelet.bluetooth.BluetoothClient;
import cn.pelvalor.bracelet.bluetooth.beacon.Beacon;
import cn.pelvalor.bracelet.bluetooth.beacon.BeaconItem;
import cn.pelvalor.bracelet.bluetooth.connect.listener.BleConnectStatusListener;
import cn.pelvalor.bracelet.bluetooth.connect.listener.BluetoothStateListener;
import cn.pelvalor.bracelet.bluetooth.connect.options.BleConnectOptions;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleConnectResponse;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleNotifyResponse;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleReadResponse;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleUnnotifyResponse;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleWriteResponse;
import cn.pelvalor.bracelet.bluetooth.receiver.listener.BluetoothBondListener;
import cn.pelvalor.bracelet.bluetooth.search.SearchRequest;
import cn.pelvalor.bracelet.bluetooth.search.SearchResult;
import cn.pelvalor.bracelet.bluetooth.search.response.SearchResponse;
import cn.pelvalor.bracelet.bluetooth.utils.BluetoothUtils;
import cn.pelvalor.bracelet.data.Temperature;
import cn.pelvalor.bracelet.data.TemperatureCycle;
import cn.pelvalor.bracelet.protocol.Protocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * Process-wide singleton; every manager method shares the one BluetoothClient created in the
 * constructor.
 */
public class TemperatureManager {

    private Context context;
    private BluetoothClient client;
    /**
     * Created by the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static TemperatureManager sInstance;
    /**
     * Passed with SEARCH_TIME as the two arguments of searchBluetoothLeDevice, 30000 ms and 2.
     */
    private final int SEARCH_DURATION = 30 * 1000;
    private final int SEARCH_TIME = 2;

    /**
     * Connect and service-discovery settings for BleConnectOptions: one retry each and a 15000 ms
     * timeout each.
     */
    private final int CONNECT_RETRY = 1;
    private final int CONNECT_TIMEOUT = 15 * 1000;
    private final int SERVICE_DISCOVER_RETRY = 1;
    private final int SERVICE_DISCOVER_TIMEOUT = 15 * 1000;

    /**
     * Commands are written to UUID_CHARACTER_WRITE under this service, and replies are subscribed
     * to on UUID_CHARACTER_READ.
     */
    private final UUID UUID_SERVICE = UUID.fromString("000019D0-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_CHARACTER_READ = UUID.fromString("00002E00-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_CHARACTER_WRITE = UUID.fromString("00002E01-0000-1000-8000-00805f9b34fb");

    /**
     * Listeners that receive parsed packets and notify or unnotify results. registerDeviceResponse
     * keeps out null and duplicates, and the loops still skip null entries.
     */
    private ArrayList<IDeviceResponse> arrayDeviceResponse = new ArrayList<>();
    /**
     * Keyed by MAC. A notify callback is put here when its subscription succeeds and removed when
     * an unnotify for that MAC succeeds.
     */
    HashMap<String, MyBleNotifyResponse> mapNotifyResponse = new HashMap<>();

    private TemperatureManager(Context context) {
        this.context = context;
        client = new BluetoothClient(this.context);
    }

    /**
     * Lazily creates the instance with no locking, so the first caller's context is the one kept.
     */
    public static TemperatureManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TemperatureManager(context);
        }
        return sInstance;
    }

    /**
     * The bluetooth-state and open/close/stop wrappers below only guard against a null client,
     * log, and delegate. On a null client the boolean ones return false.
     */
    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }

        client.registerBluetoothStateListener(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }

        client.unregisterBluetoothStateListener(listener);
    }

    public boolean isBluetoothOpened() {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return false;
        }

        return client.isBluetoothOpened();
    }

    public boolean openBluetooth() {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return false;
        }

        return client.openBluetooth();
    }

    public boolean closeBluetooth() {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return false;
        }

        return client.closeBluetooth();
    }

    public void stopSearch() {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }

        client.stopSearch();
    }

    /**
     * Starts an LE scan and adapts each raw SearchResult into a Temperature before calling the
     * caller's response. Devices whose advertising data fails the checks below are dropped without
     * any callback.
     */
    public void search(final ISearchResponse response) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }

        if (response == null) {
            ELog.e("Bluetooth search response is null");
            return;
        }

        SearchRequest request = new SearchRequest.Builder()
        .searchBluetoothLeDevice(SEARCH_DURATION, SEARCH_TIME)
        .build();
        client.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                ELog.d("begin search");
                response.onSearchStarted();
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // All three flags must be set by the end of the loop for a device to be reported.
                boolean isType_Flags = false;
                boolean isType_UUID16_Complete = false;
                boolean isType_Manufacturer_Specific = false;
                // Beacon splits the raw scan record into typed advertising items, which are walked
                // one by one.
                Beacon beacon = new Beacon(device.scanRecord);
                BeaconItem manufacturer_item_verify = null;
                for (BeaconItem item : beacon.mItems) {

                    // Skipping empty items keeps the bytes[0] reads below in range.
                    if (item.bytes == null || item.bytes.length == 0) {
                        continue;
                    }

                    // Flags item (type 0x01) must carry the value 0x06.
                    if (item.type == 0x01 && item.bytes[0] == 0x06) {
                        isType_Flags = true;
                    }

                    // A type 0x0a item whose first byte is zero is also required.
                    if (item.type == 0x0a && item.bytes[0] == 0x00) {
                        isType_UUID16_Complete = true;
                    }

                    // Manufacturer-specific item (type 0xff) with a fixed three-byte prefix.
                    // Length above 16 guarantees bytes[9] to bytes[16] read below exist. If
                    // several items match, the last one wins.
                    if (item.type == 0xff && item.bytes.length > 16 && item.bytes[0] == 0x54
                            && item.bytes[1] == 0x4a && item.bytes[2] == 0x44) {
                        isType_Manufacturer_Specific = true;
                        manufacturer_item_verify = item;
                    }
                }

                if (manufacturer_item_verify == null) return;
                // Uses non-short-circuit & on booleans. The result is the same as && here, since
                // every operand is already computed.
                if (!(isType_Flags & isType_UUID16_Complete & isType_Manufacturer_Specific)) return;

                Temperature temperature = new Temperature();
                temperature.type = Temperature.TYPE_LAST;
                temperature.address = device.getAddress();

                // Builds the reading as a decimal string, e.g. bytes 36 and 5 give "36.5" and
                // 36.5f. The fraction byte is text, not tenths, so 5 and 50 both yield 36.5, and
                // 12 yields 36.12.
                int int_part = manufacturer_item_verify.bytes[9] & 0xff;
                int float_part = manufacturer_item_verify.bytes[10] & 0xff;
                temperature.temperature = Float.valueOf(String.valueOf(int_part) + "." + String.valueOf(float_part));
                // A zero reading is flagged invalid but still reported to the caller.
                if (temperature.temperature == 0) {
                    temperature.setValid(false);
                }

                // Bytes 11 to 16 hold year-since-2000, month (1-based), day, hour, minute and
                // second, each read unsigned.
                int year = manufacturer_item_verify.bytes[11] & 0xff;
                int month = manufacturer_item_verify.bytes[12] & 0xff;
                int day = manufacturer_item_verify.bytes[13] & 0xff;
                int hour = manufacturer_item_verify.bytes[14] & 0xff;
                int minute = manufacturer_item_verify.bytes[15] & 0xff;
                int second = manufacturer_item_verify.bytes[16] & 0xff;
                // An all-zero date marks the record invalid, though the calendar below is still
                // built and delivered.
                if (year == 0 && month == 0 && day == 0) {
                    temperature.setValid(false);
                }
                // Starts from the current time and overwrites each field. For example, year byte
                // 24 becomes 2024, and month byte 1 becomes 0 because Calendar months are
                // zero-based.
                temperature.calendar = Calendar.getInstance();
                temperature.calendar.set(Calendar.YEAR, 2000 + year);
                temperature.calendar.set(Calendar.MONTH, month - 1);
                temperature.calendar.set(Calendar.DATE, day);
                temperature.calendar.set(Calendar.HOUR_OF_DAY, hour);
                temperature.calendar.set(Calendar.MINUTE, minute);
                temperature.calendar.set(Calendar.SECOND, second);
                // Zeroing milliseconds keeps the current time's milliseconds out of the device
                // timestamp.
                temperature.calendar.set(Calendar.MILLISECOND, 0);
                response.onDeviceFounded(temperature);
            }

            @Override
            public void onSearchStopped() {
                ELog.d("stop search");
                response.onSearchStopped();
            }

            @Override
            public void onSearchCanceled() {
                ELog.d("cancel search");
                response.onSearchCanceled();
            }
        });
    }

    public void registerBluetoothBondListener(BluetoothBondListener listener) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }

        if (listener == null) {
            ELog.e("Bluetooth bond listener is null");
            return;
        }

        client.registerBluetoothBondListener(listener);
    }

    public void unregisterBluetoothBondListener(BluetoothBondListener listener) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }

        if (listener == null) {
            ELog.e("Bluetooth bond listener is null");
            return;
        }

        client.unregisterBluetoothBondListener(listener);
    }

    /**
     * Returns true once the request is handed to the client, not when connected. The outcome
     * arrives through response. Fails early only on a null client or an empty MAC.
     */
    public boolean connect(String MAC, BleConnectResponse response) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return false;
        }

        if (TextUtils.isEmpty(MAC)) {
            ELog.e("connect mac is null");
            return false;
        }

        // One retry and a 15000 ms timeout for both the connection and service discovery.
        BleConnectOptions options = new BleConnectOptions.Builder()
        .setConnectRetry(CONNECT_RETRY)
        .setConnectTimeout(CONNECT_TIMEOUT)
        .setServiceDiscoverRetry(SERVICE_DISCOVER_RETRY)
        .setServiceDiscoverTimeout(SERVICE_DISCOVER_TIMEOUT)
        .build();
        client.connect(MAC, options, response);

        return true;
    }

    /**
     * Disconnect and the connect-status listener methods validate client, MAC and listener, log
     * and return on the first failure, then delegate.
     */
    public void disconnect(String MAC) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }

        if (TextUtils.isEmpty(MAC)) {
            ELog.e("connect mac is null");
            return;
        }

        client.disconnect(MAC);
    }

    public void registerConnectStatusListener(String MAC, BleConnectStatusListener listener) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }

        if (TextUtils.isEmpty(MAC)) {
            ELog.e("connect mac is null");
            return;
        }

        if (listener == null) {
            ELog.e("listener is null");
            return;
        }

        client.registerConnectStatusListener(MAC, listener);
    }

    public void unregisterConnectStatusListener(String MAC, BleConnectStatusListener listener) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }

        if (TextUtils.isEmpty(MAC)) {
            ELog.e("connect mac is null");
            return;
        }

        if (listener == null) {
            ELog.e("listener is null");
            return;
        }

        client.unregisterConnectStatusListener(MAC, listener);
    }

    /**
     * Sends the temperature command if the client reports any status other than -1, connecting,
     * disconnecting or disconnected. The write result comes through response, while the device's
     * reply arrives later through the notification path into parseData.
     */
    public boolean temperature(String MAC, BleWriteResponse response) {
        int status = client.getConnectStatus(MAC);
        if (status == -1 || status == BluetoothProfile.STATE_CONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }

        // The same status gate and write pattern is used by getDeviceTime, syncDeviceTime, the
        // cycle methods and getHistory, differing only in the Protocol packet built.
        byte[] value = Protocol.packetTemperature();
        client.write(MAC, UUID_SERVICE, UUID_CHARACTER_WRITE, value, response);
        return true;
    }

    public boolean getDeviceTime(String MAC, BleWriteResponse response) {
        int status = client.getConnectStatus(MAC);
        if (status == -1 || status == BluetoothProfile.STATE_CONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }

        byte[] value = Protocol.packetGetTime();
        client.write(MAC, UUID_SERVICE, UUID_CHARACTER_WRITE, value, response);
        return true;
    }

    public boolean syncDeviceTime(String MAC, BleWriteResponse response) {
        int status = client.getConnectStatus(MAC);
        if (status == -1 || status == BluetoothProfile.STATE_CONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }

        byte[] value = Protocol.packetSetTime();
        client.write(MAC, UUID_SERVICE, UUID_CHARACTER_WRITE, value, response);
        return true;
    }

    public boolean getTemperatureCycle(String MAC, BleWriteResponse response) {
        int status = client.getConnectStatus(MAC);
        if (status == -1 || status == BluetoothProfile.STATE_CONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }

        byte[] value = Protocol.packetGetCycle();
        client.write(MAC, UUID_SERVICE, UUID_CHARACTER_WRITE, value, response);
        return true;
    }

    /**
     * Also refuses a null cycle before building the packet, returning false with nothing written.
     */
    public boolean setTemperatureCycle(String MAC, TemperatureCycle data, BleWriteResponse response) {
        int status = client.getConnectStatus(MAC);
        if (status == -1 || status == BluetoothProfile.STATE_CONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTED
                || data == null) {
            return false;
        }

        byte[] value = Protocol.packetSetCycle(data);
        client.write(MAC, UUID_SERVICE, UUID_CHARACTER_WRITE, value, response);
        return true;
    }

    /**
     * Queries BluetoothUtils directly rather than the client used by the command methods' status
     * checks.
     */
    public int getConnectStatus(String MAC) {
        return BluetoothUtils.getConnectStatus(MAC);
    }

    /**
     * Bond state likewise comes from BluetoothUtils by MAC.
     */
    public int getBondState(String MAC) {
        return BluetoothUtils.getBondState(MAC);
    }

    /**
     * Read callback bound to one MAC. Only code 0 data is parsed; any other code is dropped with
     * no callback to listeners.
     */
    class MyBleReadResponse implements BleReadResponse {
        public String MAC;

        MyBleReadResponse(String MAC) {
            this.MAC = MAC;
        }

        @Override
        public void onResponse(int code, byte[] data) {
            if (code == 0) {
                parseData(MAC, data);
            }
        }
    }

    /**
     * Central decoder for device replies from notifications and reads. Packets failing the CRC
     * check are logged and dropped before any command is read.
     */
    public void parseData(String MAC, byte[] data) {
        if (!Protocol.checkCRC(data)) {
            ELog.e("invalid package:" + data);
            return;
        }

        // Codes 1, 4 and 6 are acknowledgements parsed to a success flag. Codes 2 and 3 carry
        // Temperature records (current and history), 5 the device clock and 7 the measurement
        // cycle.
        int command = Protocol.getCommand(data);
        switch (command) {
            case 1:
                boolean isSuccess = Protocol.parseAck(data);
                // Each case loops over the shared listener list, skipping null entries, so every
                // registered listener receives every decoded reply for every MAC.
                for (IDeviceResponse r : arrayDeviceResponse) {
                    if (r != null) {
                        r.onTemperature(MAC, isSuccess);
                    }
                }
                break;
            case 2:
                Temperature temp = Protocol.parseTemperatureValue(MAC, data);
                for (IDeviceResponse r : arrayDeviceResponse) {
                    if (r != null) {
                        r.onTemperature(MAC, temp);
                    }
                }
                break;
            case 3:
                Temperature history = Protocol.parseHistory(MAC, data);
                for (IDeviceResponse r : arrayDeviceResponse) {
                    if (r != null) {
                        r.onTemperature(MAC, history);
                    }
                }
                break;
            case 4:
                boolean isSetTimeSuccess = Protocol.parseAck(data);
                for (IDeviceResponse r : arrayDeviceResponse) {
                    if (r != null) {
                        r.onSetDeviceTime(MAC, isSetTimeSuccess);
                    }
                }
                break;
            case 5:
                Calendar time = Protocol.parseDevicesTime(data);
                for (IDeviceResponse r : arrayDeviceResponse) {
                    if (r != null) {
                        r.onDeviceTime(MAC, time);
                    }
                }
                break;
            case 6:
                boolean isSetCycleSuccess = Protocol.parseAck(data);
                for (IDeviceResponse r : arrayDeviceResponse) {
                    if (r != null) {
                        r.onSetTemperatureCycle(MAC, isSetCycleSuccess);
                    }
                }
                break;
            case 7:
                TemperatureCycle cycle = Protocol.parseCycle(data);
                for (IDeviceResponse r : arrayDeviceResponse) {
                    if (r != null) {
                        r.onTemperatureCycle(MAC, cycle);
                    }
                }
                break;
            // Unrecognised command codes are logged and not forwarded.
            default:
                ELog.e("unknow response:" + data);
                break;
        }
    }

    /**
     * Notification subscription for one MAC. onNotify feeds every notified value into parseData,
     * and onResponse reports whether the subscription itself succeeded.
     */
    class MyBleNotifyResponse implements BleNotifyResponse {
        public String MAC;
        MyBleNotifyResponse(String MAC) {
            this.MAC = MAC;
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            parseData(MAC, value);
        }

        @Override
        public void onResponse(int code) {
            boolean isNotifySucc = false;

            if (code == 0) {
                // Recording on success replaces any earlier callback stored for the same MAC.
                mapNotifyResponse.put(MAC, this);
                isNotifySucc = true;
            } else {
                isNotifySucc = false;
                ELog.e("notify failed");
            }

            // Listeners are told the outcome in both branches, with the MAC so they can tell
            // devices apart.
            for (IDeviceResponse r : arrayDeviceResponse) {
                if (r != null) {
                    r.notifyResponse(MAC, isNotifySucc);
                }
            }
        }
    }

    /**
     * Subscribes to the read characteristic so replies reach parseData. Returns true once
     * requested; the real result arrives via notifyResponse on the listeners.
     */
    public boolean notify(String MAC) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return false;
        }

        client.notify(MAC, UUID_SERVICE, UUID_CHARACTER_READ, new MyBleNotifyResponse(MAC));

        return true;
    }

    /**
     * Mirrors MyBleNotifyResponse: success drops the MAC's stored callback, and listeners hear the
     * result either way.
     */
    class MyBleUnnotifyResponse implements BleUnnotifyResponse {
        public String MAC;

        MyBleUnnotifyResponse(String MAC) {
            this.MAC = MAC;
        }

        @Override
        public void onResponse(int code) {
            boolean isUnnotifySucc = false;

            if (code == 0) {
                mapNotifyResponse.remove(MAC);
                isUnnotifySucc = true;
            } else {
                isUnnotifySucc = false;
                ELog.e("unnotify failed");
            }

            for (IDeviceResponse r : arrayDeviceResponse) {
                if (r != null) {
                    r.unnotifyResponse(MAC, isUnnotifySucc);
                }
            }
        }
    }

    /**
     * Returns true once the unsubscribe is requested. Listeners get unnotifyResponse when it
     * completes.
     */
    public boolean unnotify(String MAC) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return false;
        }

        client.unnotify(MAC, UUID_SERVICE, UUID_CHARACTER_READ, new MyBleUnnotifyResponse(MAC));
        return true;
    }

    /**
     * Null is logged and ignored. An already-present listener, by equals, is not added twice, so
     * it is never called twice per packet.
     */
    public void registerDeviceResponse(IDeviceResponse response) {
        if (response == null) {
            ELog.e("register device response is null");
            return;
        }

        if (!arrayDeviceResponse.contains(response)) {
            arrayDeviceResponse.add(response);
        }
    }

    /**
     * Removes the listener if present; removing one that was never registered does nothing.
     */
    public void unregisterDeviceResponse(IDeviceResponse response) {
        if (response == null) {
            ELog.e("unregister device response is null");
            return;
        }

        arrayDeviceResponse.remove(response);
    }

    /**
     * Requests stored history. Each returned record arrives in parseData and is parsed by
     * Protocol.parseHistory.
     */
    public boolean getHistory(String MAC, BleWriteResponse response) {
        int status = client.getConnectStatus(MAC);
        if (status == -1 || status == BluetoothProfile.STATE_CONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTING
                || status == BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }

        byte[] value = Protocol.packetHistory();
        client.write(MAC, UUID_SERVICE, UUID_CHARACTER_WRITE, value, response);
        return true;
    }

    /**
     * Asks the client to refresh its cached state for this device. Guarded only against a null
     * client, not an empty MAC.
     */
    public void refreshCache(String MAC) {
        if (client == null) {
            ELog.e("Bluetooth Client is null");
            return;
        }
        client.refreshCache(MAC);
    }
}
