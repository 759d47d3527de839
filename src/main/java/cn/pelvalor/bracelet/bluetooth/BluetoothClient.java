/*
 * Every public call goes through runOnMain, so the listener lists, the search fields and the
 * connections map are used on the main thread. search cancels any running search and then chains
 * scans through the nextSearch Runnable until the count runs out or Bluetooth is off. connect
 * makes one Connection per MAC: connectGatt, then the connected callback, then service discovery.
 * Timeouts and failures go to discoverFailed and retry until the options' counts are spent, and
 * then close. write, notify and unnotify queue Requests on that Connection; next sends one, and
 * finish, called from a write callback or the request timeout, answers it and sends the next.
 */
package cn.pelvalor.bracelet.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.pelvalor.bracelet.bluetooth.connect.listener.BleConnectStatusListener;
import cn.pelvalor.bracelet.bluetooth.connect.listener.BluetoothStateListener;
import cn.pelvalor.bracelet.bluetooth.connect.options.BleConnectOptions;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleConnectResponse;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleNotifyResponse;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleUnnotifyResponse;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleWriteResponse;
import cn.pelvalor.bracelet.bluetooth.model.BleGattProfile;
import cn.pelvalor.bracelet.bluetooth.receiver.listener.BluetoothBondListener;
import cn.pelvalor.bracelet.bluetooth.search.SearchRequest;
import cn.pelvalor.bracelet.bluetooth.search.SearchResult;
import cn.pelvalor.bracelet.bluetooth.search.response.SearchResponse;
import cn.pelvalor.bracelet.bluetooth.utils.BluetoothUtils;
import cn.pelvalor.bracelet.bluetooth.utils.hook.utils.HookUtils;
import cn.pelvalor.bracelet.bluetooth.utils.proxy.ProxyUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's Bluetooth LE client, on Android's own API: the adapter's state, LE searches, and per
 * device a GATT link (connect with retries and timeouts, then service discovery) that sends writes
 * and notification requests one at a time. Its state is kept on the main thread (GATT callbacks
 * are handed there); responses reach the app through ProxyUtils' UI proxies, listeners are called
 * there too. Response codes: 0 success, -1 failure.
 */
public class BluetoothClient {

    private static final int CODE_SUCCESS = 0;
    private static final int CODE_FAILED = -1;
    /**
     * The status values passed to connect status listeners, sent when a link comes up and when a
     * linked link is dropped.
     */
    private static final int STATUS_CONNECTED = 0x10;
    private static final int STATUS_DISCONNECTED = 0x20;
    /**
     * Milliseconds a queued request may wait for its write callback before it is failed with -1.
     */
    private static final int REQUEST_TIMEOUT = 5000;
    /**
     * The standard Client Characteristic Configuration descriptor. Writing it asks the device to
     * send notifications or indications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The application context when there is one, otherwise the given context. The receiver and
     * every GATT link are made with it.
     */
    private final Context context;
    /**
     * Main-looper handler used for runOnMain, scan rounds and all timeouts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private final List<BluetoothBondListener> bondListeners = new ArrayList<>();
    /**
     * Per-MAC status listeners. They are kept apart from connections, so they survive a close and
     * a later connect.
     */
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    /**
     * At most one Connection per MAC. close removes the entry, and connect replaces an unfinished
     * one.
     */
    private final Map<String, Connection> connections = new HashMap<>();

    /**
     * Non-null only while a search runs. Clearing it makes scan results that are still in flight
     * go nowhere.
     */
    private SearchResponse searchResponse;
    private BluetoothLeScanner scanner;
    /**
     * Scan rounds still left, counted down in nextSearch; searchDuration is each round's length in
     * ms.
     */
    private int searchTimes;
    private int searchDuration;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only two actions are registered, so anything else is a bond state change.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // The turning states are passed over: listeners hear only "now on" and "now off".
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    // Iterates over a copy, so a listener can register or unregister during the
                    // call without breaking the loop.
                    for (BluetoothStateListener listener : new ArrayList<>(stateListeners)) {
                        listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                    }
                }
            } else {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                for (BluetoothBondListener listener : new ArrayList<>(bondListeners)) {
                    listener.onBondStateChanged(device.getAddress(), state);
                }
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Scan results come on a binder thread and are moved to the main thread.
            // searchResponse is read when the result is delivered, so results arriving after a
            // stop are dropped.
            runOnMain(() -> {
                SearchResponse response = searchResponse;
                if (response != null) {
                    response.onDeviceFounded(new SearchResult(result.getDevice(), result.getRssi(),
                            result.getScanRecord() == null ? null : result.getScanRecord().getBytes()));
                }
            });
        }
    };

    /**
     * One shared instance, so removeCallbacks(nextSearch) can cancel the pending round.
     */
    private final Runnable nextSearch = this::nextSearch;

    public BluetoothClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        BluetoothUtils.setContext(this.context);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // From Android 13 the flag-taking overload is required for receivers; it is marked
        // exported because these broadcasts come from the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    public void registerBluetoothStateListener(final BluetoothStateListener listener) {
        runOnMain(() -> {
            // Null and duplicate listeners are ignored, so each one is called once per change.
            if (listener != null && !stateListeners.contains(listener)) {
                stateListeners.add(listener);
            }
        });
    }

    public void unregisterBluetoothStateListener(final BluetoothStateListener listener) {
        runOnMain(() -> stateListeners.remove(listener));
    }

    public void registerBluetoothBondListener(final BluetoothBondListener listener) {
        runOnMain(() -> {
            if (!bondListeners.contains(listener)) {
                bondListeners.add(listener);
            }
        });
    }

    public void unregisterBluetoothBondListener(final BluetoothBondListener listener) {
        runOnMain(() -> bondListeners.remove(listener));
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
        // False both when the device has no Bluetooth adapter and when the adapter is off.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the adapter to switch on; the state listeners hear when it is on.
     */
    @SuppressWarnings("deprecation")
    public boolean openBluetooth() {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
        // The return value only says whether the request was accepted; the state listeners report
        // when the adapter is really on.
        return adapter != null && adapter.enable();
    }

    @SuppressWarnings("deprecation")
    public boolean closeBluetooth() {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
        return adapter != null && adapter.disable();
    }

    /**
     * Cancels a running search, then scans request.getTimes() times for request.getDuration() ms
     * each, reporting every advertisement seen.
     */
    public void search(final SearchRequest request, SearchResponse response) {
        // The response is wrapped once, on the caller's thread, so its methods run on the UI
        // thread.
        final SearchResponse r = ProxyUtils.getUIProxy(response, SearchResponse.class);
        runOnMain(() -> {
            // Already on the main thread here, so stopSearch runs inline and the old search is
            // cancelled (and told so) before the new response is stored.
            stopSearch();
            searchResponse = r;
            searchTimes = request.getTimes();
            searchDuration = request.getDuration();
            r.onSearchStarted();
            nextSearch();
        });
    }

    public void stopSearch() {
        runOnMain(() -> {
            // Drops the pending round first, so no new scan starts after the stop.
            handler.removeCallbacks(nextSearch);
            stopScan();
            SearchResponse r = searchResponse;
            searchResponse = null;
            if (r != null) {
                r.onSearchCanceled();
            }
        });
    }

    /**
     * Ends the running scan, then starts the next one, or ends the search when none is left or
     * Bluetooth is off.
     */
    private void nextSearch() {
        stopScan();
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
        // searchTimes drops only when Bluetooth is on. Example: with times 3, calls see 3, 2 and 1
        // and scan; the fourth sees 0 and ends the search. If Bluetooth goes off in between, the
        // search ends early.
        scanner = adapter != null && adapter.isEnabled() && searchTimes-- > 0 ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            // The timer for the end of this round is set before the scan starts. When it fires,
            // nextSearch stops this scan and decides whether another follows.
            handler.postDelayed(nextSearch, searchDuration);
            scanner.startScan(scanCallback);
            return;
        }
        SearchResponse r = searchResponse;
        searchResponse = null;
        if (r != null) {
            // A search that ran out gets onSearchStopped, while one cut short by stopSearch gets
            // onSearchCanceled.
            r.onSearchStopped();
        }
    }

    private void stopScan() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // Bluetooth is already off, which ended the scan.
            }
            // Cleared even when stopScan threw, so stopScan can be called again without harm.
            scanner = null;
        }
    }

    /**
     * Connects over LE and discovers the services; answers 0 with the profile, or -1 once the
     * options' attempts are spent. A device already connected is answered at once.
     */
    public void connect(final String mac, final BleConnectOptions options, BleConnectResponse response) {
        final BleConnectResponse r = ProxyUtils.getUIProxy(response, BleConnectResponse.class);
        runOnMain(() -> {
            Connection c = connections.get(mac);
            // A Connection with a profile has finished discovery, so its profile is returned with
            // no new link.
            if (c != null && c.profile != null) {
                r.onResponse(CODE_SUCCESS, c.profile);
                return;
            }
            if (c != null) {
                // An unfinished connect for the same MAC is closed first, which answers its own
                // response with -1. The new one then takes its place in the map.
                c.close();
            }
            BluetoothDevice device = BluetoothUtils.getRemoteDevice(mac);
            if (device == null) {
                // An address that gives no device fails at once, without a Connection.
                r.onResponse(CODE_FAILED, null);
                return;
            }
            c = new Connection(mac, device, options, r);
            connections.put(mac, c);
            // Put in the map before attempt, so callbacks and the close path find it.
            c.attempt();
        });
    }

    public void disconnect(final String mac) {
        runOnMain(() -> {
            Connection c = connections.get(mac);
            if (c != null) {
                // close drops the link, fails the request in flight and everything queued, and
                // answers a pending connect with -1.
                c.close();
            }
        });
    }

    public void registerConnectStatusListener(final String mac, final BleConnectStatusListener listener) {
        runOnMain(() -> {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list == null) {
                // The list is made the first time a MAC gets a listener; duplicates are ignored.
                statusListeners.put(mac, list = new ArrayList<>());
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        });
    }

    public void unregisterConnectStatusListener(final String mac, final BleConnectStatusListener listener) {
        runOnMain(() -> {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list != null) {
                list.remove(listener);
            }
        });
    }

    private void dispatchStatus(String mac, int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            // A copy again, so a listener may unregister itself while being called.
            for (BleConnectStatusListener listener : new ArrayList<>(list)) {
                listener.onConnectStatusChanged(mac, status);
            }
        }
    }

    /**
     * BluetoothProfile.STATE_* of the device's GATT link as the system sees it; -1 when unknown.
     */
    public int getConnectStatus(String mac) {
        return BluetoothUtils.getConnectStatus(mac);
    }

    public void write(final String mac, final UUID service, final UUID character, final byte[] value,
                      BleWriteResponse response) {
        final BleWriteResponse r = ProxyUtils.getUIProxy(response, BleWriteResponse.class);
        runOnMain(() -> {
            final Connection c = connections.get(mac);
            // characteristic returns null until discovery is done, so a write before connect
            // succeeds, or after close, fails at once.
            final BluetoothGattCharacteristic ch = c == null ? null : c.characteristic(service, character);
            if (ch == null) {
                r.onResponse(CODE_FAILED);
                return;
            }
            c.enqueue(new Request() {
                @Override
                boolean start(BluetoothGatt gatt) {
                    // Sent only when the request reaches the head of the queue; the answer comes
                    // from onCharacteristicWrite or the request timeout.
                    return writeValue(gatt, ch, value);
                }

                @Override
                void done(int code) {
                    r.onResponse(code);
                }
            });
        });
    }

    /**
     * Enables the characteristic's notifications (its client configuration written on the device);
     * then each value it sends goes to response.onNotify.
     */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        final BleNotifyResponse r = ProxyUtils.getUIProxy(response, BleNotifyResponse.class);
        // The same proxy gets each notified value and the final code of the switch-on.
        setNotify(mac, service, character, r, r::onResponse);
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        final BleUnnotifyResponse r = ProxyUtils.getUIProxy(response, BleUnnotifyResponse.class);
        // Passing no notify response is what makes setNotify switch off.
        setNotify(mac, service, character, null, r::onResponse);
    }

    /**
     * Switches notifications on (notify given) or off, and hands the code to answer.
     */
    private void setNotify(final String mac, final UUID service, final UUID character,
                           final BleNotifyResponse notify, final BleWriteResponse answer) {
        runOnMain(() -> {
            final Connection c = connections.get(mac);
            final BluetoothGattCharacteristic ch = c == null ? null : c.characteristic(service, character);
            // Only a characteristic with a configuration descriptor can be switched; any other
            // fails at once with -1.
            final BluetoothGattDescriptor config = ch == null ? null : ch.getDescriptor(CLIENT_CONFIG);
            if (config == null) {
                answer.onResponse(CODE_FAILED);
                return;
            }
            final boolean on = notify != null;
            c.enqueue(new Request() {
                @Override
                boolean start(BluetoothGatt gatt) {
                    // When switching on, notifications are used if the characteristic supports
                    // them; otherwise indications are asked for.
                    byte[] value = !on ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                            : (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    // setCharacteristicNotification only starts local delivery, and the descriptor
                    // write tells the device. Both must succeed, or the request fails at once.
                    return gatt.setCharacteristicNotification(ch, on) && writeValue(gatt, config, value);
                }

                @Override
                void done(int code) {
                    if (code == CODE_SUCCESS && on) {
                        // The map changes only after the device confirmed the write. Its key is
                        // the same "service/characteristic" text that onCharacteristicChanged
                        // looks up.
                        c.notifies.put(service + "/" + character, notify);
                    } else if (code == CODE_SUCCESS) {
                        c.notifies.remove(service + "/" + character);
                    }
                    answer.onResponse(code);
                }
            });
        });
    }

    /**
     * Drops the device's cached services, through BluetoothGatt's hidden refresh(); where that is
     * not offered nothing happens.
     */
    public void refreshCache(final String mac) {
        runOnMain(() -> {
            Connection c = connections.get(mac);
            // Only a Connection that has a live GATT can be refreshed.
            if (c != null && c.gatt != null) {
                try {
                    HookUtils.invoke(BluetoothGatt.class.getMethod("refresh"), c.gatt);
                } catch (NoSuchMethodException e) {
                    // Not offered here.
                }
            }
        });
    }

    private void runOnMain(Runnable r) {
        // On the main thread the work runs before this returns; from any other thread it is posted
        // and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean writeValue(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the value goes straight into the call and the result is a status
            // code. Earlier versions put it into the characteristic and get a boolean. The
            // characteristic's own write type is kept.
            return gatt.writeCharacteristic(ch, value, ch.getWriteType()) == BluetoothStatusCodes.SUCCESS;
        }
        ch.setValue(value);
        return gatt.writeCharacteristic(ch);
    }

    @SuppressWarnings("deprecation")
    private static boolean writeValue(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        // Same split as for characteristics: a status code from Android 13, and before that the
        // value is set on the descriptor and a boolean comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * A GATT request sent on its turn: start gives false when it could not be sent; done gets the
     * code once the device answered (or it failed or timed out).
     */
    private abstract static class Request {

        abstract boolean start(BluetoothGatt gatt);

        abstract void done(int code);
    }

    /**
     * One device's link. Each connect attempt has its own GATT callback, so the late callbacks of
     * an attempt that was dropped are ignored. Once the services are found, requests are sent one
     * at a time, each waiting for its write callback.
     */
    private class Connection {

        final String mac;
        final BluetoothDevice device;
        final BleConnectOptions options;
        /**
         * Notify responses keyed "service/characteristic", cleared when the Connection closes.
         */
        final Map<String, BleNotifyResponse> notifies = new HashMap<>();
        /**
         * Requests waiting behind current. Only one is sent at a time, because GATT accepts a
         * single outstanding operation.
         */
        final ArrayDeque<Request> queue = new ArrayDeque<>();
        /**
         * Set until the connect is answered, and cleared before answering, so success and close
         * cannot both answer it.
         */
        BleConnectResponse connectResponse;
        /**
         * The callback of the live attempt. Callbacks from any other instance, or after it is
         * cleared, are ignored.
         */
        GattCallback callback;
        BluetoothGatt gatt;
        /**
         * True from the connected callback until dropGatt, and decides whether the timeout is for
         * discovery or for connecting.
         */
        boolean linked;
        BleGattProfile profile;
        Request current;
        /**
         * Never reset inside a Connection, so the retry limit counts over its whole life;
         * discoverTries is reset on each new link.
         */
        int connectTries;
        int discoverTries;
        // Fails the attempt that has not linked, or the discovery that has not answered, in time.
        final Runnable timeout = () -> {
            // Connect and discovery share this Runnable, so linked decides which phase it ends.
            if (linked) {
                discoverFailed();
            } else {
                retry();
            }
        };
        /**
         * Fails only the request in flight; finish then sends the next one.
         */
        final Runnable requestTimeout = () -> finish(CODE_FAILED);

        Connection(String mac, BluetoothDevice device, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.device = device;
            this.options = options;
            this.connectResponse = response;
        }

        void attempt() {
            // A new callback for each attempt, so anything still arriving from an earlier GATT
            // object sees callback != this and is ignored.
            GattCallback cb = callback = new GattCallback();
            // Posted before connectGatt, so an attempt that never gets a callback still ends.
            handler.postDelayed(timeout, options.getConnectTimeout());
            BluetoothGatt g = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(context, false, cb);
            // The callbacks may have come already, from inside connectGatt.
            if (callback == cb) {
                // A null from connectGatt counts as a failed attempt, just like a timeout.
                if (g == null) {
                    retry();
                } else {
                    gatt = g;
                }
            }
        }

        void discover() {
            GattCallback cb = callback;
            // Posted before the call, because onServicesDiscovered removes it and may run before
            // discoverServices returns.
            handler.postDelayed(timeout, options.getServiceDiscoverTimeout());
            // If the request could not be sent, and no callback replaced this attempt in the
            // meantime, it counts as a discovery failure at once.
            if (!gatt.discoverServices() && callback == cb) {
                handler.removeCallbacks(timeout);
                discoverFailed();
            }
        }

        void discoverFailed() {
            // Example: with a discover retry of 2, the counter reads 0 and then 1 on the first two
            // failures, which rediscover, and 2 on the third, which drops the link and tries to
            // reconnect. That makes three discoveries per link.
            if (discoverTries++ < options.getServiceDiscoverRetry()) {
                discover();
            } else {
                retry();
            }
        }

        /**
         * This attempt failed: its link is dropped, then another attempt is made or the connect
         * fails.
         */
        void retry() {
            dropGatt();
            // Example: with a connect retry of 2, the first two failures start new attempts, and
            // the third closes, so at most three attempts are made.
            if (connectTries++ < options.getConnectRetry()) {
                attempt();
            } else {
                close();
            }
        }

        void dropGatt() {
            // Stops the pending connect or discovery timeout, then clears callback so no callback
            // from this GATT is acted on.
            handler.removeCallbacks(timeout);
            callback = null;
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) {
                // disconnect ends the link and close releases the client; a GATT that is only
                // disconnected stays held.
                g.disconnect();
                g.close();
            }
            // Listeners hear disconnected only if they had heard connected.
            if (linked) {
                linked = false;
                dispatchStatus(mac, STATUS_DISCONNECTED);
            }
        }

        /**
         * The link is gone for good: the device is forgotten and whatever still waits fails.
         */
        void close() {
            dropGatt();
            // With no profile, characteristic returns null and next fails queued requests without
            // starting them.
            profile = null;
            notifies.clear();
            // Removed only if this is still the entry for the MAC, so a Connection that was
            // replaced cannot remove its successor.
            if (connections.get(mac) == this) {
                connections.remove(mac);
            }
            finish(CODE_FAILED);
            // finish already calls next when a request was in flight. This call drains the queue
            // when none was, failing each request with -1.
            next();
            BleConnectResponse r = connectResponse;
            connectResponse = null;
            if (r != null) {
                r.onResponse(CODE_FAILED, null);
            }
        }

        BluetoothGattCharacteristic characteristic(UUID service, UUID character) {
            // Null until discovery succeeded, and after close.
            BluetoothGattService s = profile == null || gatt == null ? null : gatt.getService(service);
            return s == null ? null : s.getCharacteristic(character);
        }

        void enqueue(Request request) {
            queue.add(request);
            next();
        }

        void next() {
            // Loops so that requests failing at once are all answered, until one is actually
            // waiting for the device or the queue is empty.
            while (current == null && !queue.isEmpty()) {
                Request r = current = queue.poll();
                // Posted before start, so an answer that comes from inside start finds a timeout
                // it can remove.
                handler.postDelayed(requestTimeout, REQUEST_TIMEOUT);
                // The answer may come from inside start; a request not sent fails at once.
                if ((profile == null || !r.start(gatt)) && current == r) {
                    finish(CODE_FAILED);
                }
            }
        }

        void finish(int code) {
            Request r = current;
            // Does nothing when no request is in flight, so a timeout or write callback that
            // arrives after the request was answered is dropped.
            if (r != null) {
                current = null;
                handler.removeCallbacks(requestTimeout);
                r.done(code);
                next();
            }
        }

        class GattCallback extends BluetoothGattCallback {

            @Override
            public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
                // GATT callbacks come on a binder thread, and each is moved to the main thread.
                // There it checks that it still belongs to the live attempt.
                runOnMain(() -> {
                    if (callback != this) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED && !linked) {
                        // Stored here too, because this callback can arrive from inside
                        // connectGatt before attempt stored its result.
                        gatt = g;
                        linked = true;
                        handler.removeCallbacks(timeout);
                        discoverTries = 0;
                        // Listeners are told before discovery starts and may close the link during
                        // the call.
                        dispatchStatus(mac, STATUS_CONNECTED);
                        // Checked again because a status listener may have disconnected during
                        // dispatchStatus, which clears callback.
                        if (callback == this) {
                            discover();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Lost while connecting: another attempt; lost once connected: the end.
                        if (profile == null) {
                            retry();
                        } else {
                            close();
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                runOnMain(() -> {
                    // A later discovery result for a Connection that already has its profile is
                    // ignored.
                    if (callback != this || profile != null) {
                        return;
                    }
                    handler.removeCallbacks(timeout);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        discoverFailed();
                        return;
                    }
                    // The profile is built from the discovered services; from now on
                    // characteristic works and queued requests are sent.
                    profile = new BleGattProfile(g.getServices());
                    BleConnectResponse r = connectResponse;
                    // Cleared before the answer, so a close after this does not answer the connect
                    // a second time.
                    connectResponse = null;
                    r.onResponse(CODE_SUCCESS, profile);
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, final int status) {
                runOnMain(() -> {
                    if (callback == this) {
                        // Any characteristic write answers the request in flight; success only
                        // when the GATT status is GATT_SUCCESS.
                        finish(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAILED);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
                runOnMain(() -> {
                    if (callback == this) {
                        // Descriptor writes come from setNotify and answer the request in flight
                        // the same way.
                        finish(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAILED);
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic ch,
                                                final byte[] value) {
                runOnMain(() -> {
                    UUID service = ch.getService().getUuid();
                    // Only values from the live attempt, on characteristics switched on through
                    // setNotify, reach a response.
                    BleNotifyResponse r = callback == this ? notifies.get(service + "/" + ch.getUuid()) : null;
                    if (r != null) {
                        r.onNotify(service, ch.getUuid(), value);
                    }
                });
            }

            /**
             * Before Android 13 only this form is called, with the value in the characteristic.
             */
            @SuppressWarnings("deprecation")
            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                // Reads the value out of the characteristic and passes it to the three-argument
                // form, so one path handles both.
                onCharacteristicChanged(g, ch, ch.getValue());
            }
        }
    }
}
