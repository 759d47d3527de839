/*
 * Syncs temperature devices one at a time. Each MAC passed to addMac becomes a task on a
 * single-thread executor, whose worker posts the first step to a Handler and then blocks on a
 * semaphore until the device is done. The Handler walks fixed steps: connect, read history, write
 * the clock and cycle, unnotify and disconnect. Each device step moves on through a callback or
 * write response that checks the current step. Failures jump to disconnect, and the end step frees
 * the worker, retries a failed device once, then counts and reports it. stop() sets a shared flag
 * that makes every later step release the device.
 */
package cn.pelvalor.bracelet.service;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.pelvalor.bracelet.ELog;
import cn.pelvalor.bracelet.bluetooth.connect.listener.BleConnectStatusListener;
import cn.pelvalor.bracelet.bluetooth.connect.listener.BluetoothStateListener;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleConnectResponse;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleWriteResponse;
import cn.pelvalor.bracelet.bluetooth.model.BleGattProfile;
import cn.pelvalor.bracelet.data.Temperature;
import cn.pelvalor.bracelet.data.TemperatureCycle;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SyncDataManager {
    /**
     * One core thread and one maximum thread make the executor run a single device at a time.
     * queueSize bounds the MACs waiting. keepAliveTime has no effect, since no thread beyond the
     * core thread is ever created.
     */
    public static final int corePoolSize = 1;
    public static final int maximumPoolSize = 1;
    public static final int queueSize = 200;
    public static final int keepAliveTime = 0;

    /**
     * Step codes double as Handler message codes and normally run in ascending order from 1 to 10.
     * Failures jump to STEP_DISCONNECT, and a failed notify may go back to STEP_CONNECT once.
     */
    public static final int STEP_START_ONE = 1;
    public static final int STEP_CONNECT = 2;
    public static final int STEP_NOTIFY = 3;
    public static final int STEP_GET_TIME = 4;
    public static final int STEP_GET_HISTORY = 5;
    public static final int STEP_SYNC_TIME = 6;
    public static final int STEP_SYNC_SETTINGS = 7;
    public static final int STEP_UNNOTIFY = 8;
    public static final int STEP_DISCONNECT = 9;
    public static final int STEP_END_ONE = 10;

    private TemperatureCycle cycle;
    private ThreadPoolExecutor threadPoolExecutor;
    private Context context;
    ISyncDataResponse response;

    /**
     * Updated only when a device's last attempt ends, so a device that succeeds on its retry
     * counts once, as a success.
     */
    public int totalSuccess = 0;
    public int totalFailed = 0;
    /**
     * Checked by run() before a queued device starts and by the Handler on every step. Nothing
     * clears it once set.
     */
    boolean bStop = false;

    private MyBleConnectStatusListener connectListener;
    private MyBluetoothStateListener stateListener;

    public SyncDataManager(final Context context, final TemperatureCycle cycle, final ISyncDataResponse response) {
        this.context = context;
        this.cycle = cycle;
        this.response = response;
        connectListener = new MyBleConnectStatusListener();
        stateListener = new MyBluetoothStateListener();
        // The queue is bounded, so execute throws once 200 tasks are waiting; addMac checks the
        // size before queuing.
        threadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(queueSize)
        );
    }

    /**
     * Work does not wait for this call, because addMac queues tasks straight onto the executor.
     * This only registers the Bluetooth state listener that stop() removes.
     */
    public void start()
    {
        TemperatureManager.getInstance(context).registerBluetoothStateListener(stateListener);
    }

    /**
     * Sets bStop so the device partway through its steps is let go and the worker released at its
     * next step; shutdown lets queued tasks still run, but each exits at once on bStop.
     */
    public void stop()
    {
        bStop = true;
        threadPoolExecutor.shutdown();
        TemperatureManager.getInstance(context).unregisterBluetoothStateListener(stateListener);
    }

    /**
     * Synchronized, so the queue-size check and execute happen together for concurrent callers of
     * this method. Null or empty MACs are ignored, and a MAC is dropped without notice once 199
     * tasks are waiting. Anything execute throws, such as a rejection after stop() has shut the
     * executor down, is printed and swallowed.
     */
    public synchronized void addMac(String mac){

        if (!TextUtils.isEmpty(mac)) {
            try {
                if (threadPoolExecutor.getQueue().size() < queueSize - 1) {
                    // Building the task creates its Handler on the calling thread, so that thread
                    // must have a Looper. All step logic then runs on that thread, while the pool
                    // thread only waits.
                    threadPoolExecutor.execute(new CustomerRunnable(mac));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int totalSuccess(){return totalSuccess;}
    public int totalFailed(){return totalFailed;}

    class MyBleConnectStatusListener extends BleConnectStatusListener {
        @Override
        public void onConnectStatusChanged(String mac, int status) {

        }
    }

    class MyBluetoothStateListener extends BluetoothStateListener {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {

        }
    }

    /**
     * One device's sync attempt. It receives TemperatureManager's device callbacks, and connection
     * callbacks once disconnect() registers it. Callbacks that move on after a success act only
     * when the MAC matches case-insensitively and step still equals the step they complete, so
     * late replies are dropped.
     */
    class CustomerRunnable extends BleConnectStatusListener implements Runnable, IDeviceResponse{
        private String MAC;
        private long beginTime, endTime;
        Calendar calendar;
        /**
         * Starts with no permits. run() blocks on it until endOne or the stop path releases one,
         * which frees the single worker for the next device.
         */
        private volatile Semaphore semCompleted = new Semaphore(0);
        private int step = 0;
        /**
         * renotify counts failed notify replies and retryTimeout counts timer expiries across the
         * whole attempt, not per step. retry() resets both, while retryTime counts retries and is
         * never reset.
         */
        private int renotify = 0;
        private boolean bSuccess = true;
        private int retryTimeout = 0;
        private int retryTime = 0;
        /**
         * Each limit is 1: one retry of the whole device, one timer-driven resend of a step, and
         * one reconnect after a failed notify.
         */
        private static final int RETRY_TIME = 1;
        private static final int RETRY_IF_TIMEOUT = 1;
        private static final int RETRY_IF_NOTIFY_UNSUCCESS = 1;

        // Per-step timeout: the current step is retried once, then the device is disconnected
        CountDownTimer timer = new CountDownTimer(8 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                ELog.d(MAC + ":SyncData step time out:" + step);
                // Timeouts while unnotifying or disconnecting never fail the device. They just
                // move on: unnotify goes to disconnect, and disconnect goes to end.
                if (step == STEP_DISCONNECT || step == STEP_UNNOTIFY) {
                    step++;
                    handler.sendEmptyMessage(step);
                }
                else {
                    // retryTimeout is shared by all timed steps, so only the first timeout in an
                    // attempt resends. For example, a timeout in get-history resends it (0 to 1),
                    // and a later timeout in sync-settings fails the device and disconnects.
                    if (retryTimeout < RETRY_IF_TIMEOUT) {
                        handler.sendEmptyMessage(step);
                    }
                    else {
                        bSuccess = false;
                        step = STEP_DISCONNECT;
                        handler.sendEmptyMessage(step);
                    }
                    retryTimeout++;
                }
            }
        };

        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // After stop, any step lets the device go (listeners, connection, timer) and releases
                // the worker so shutdown can finish.
                if (bStop) {
                    timer.cancel();
                    TemperatureManager.getInstance(context).unregisterConnectStatusListener(MAC, CustomerRunnable.this);
                    TemperatureManager.getInstance(context).unregisterDeviceResponse(CustomerRunnable.this);
                    TemperatureManager.getInstance(context).disconnect(MAC);
                    semCompleted.release();
                    return;
                }
                // From STEP_GET_TIME on, each step cancels and restarts the timer for a fresh 8 s
                // window. STEP_CONNECT and STEP_NOTIFY start no timer and move on only through
                // their callbacks, and STEP_END_ONE only cancels it.
                switch (msg.what) {
                    case STEP_START_ONE:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_START_ONE);
                        startOne();
                        break;
                    case STEP_CONNECT:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_CONNECT);
                        connect();
                        break;
                    case STEP_NOTIFY:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_NOTIFY);
                        regNotify();
                        break;
                    case STEP_GET_TIME:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_GET_TIME);
                        timer.cancel();
                        timer.start();
                        getDeviceTime();
                        break;
                    case STEP_GET_HISTORY:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_GET_HISTORY);
                        timer.cancel();
                        timer.start();
                        getHistory();
                        break;
                    case STEP_SYNC_TIME:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_SYNC_TIME);
                        timer.cancel();
                        timer.start();
                        syncTime();
                        break;
                    case STEP_SYNC_SETTINGS:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_SYNC_SETTINGS);
                        timer.cancel();
                        timer.start();
                        writeCycle();
                        break;
                    case STEP_UNNOTIFY:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_UNNOTIFY);
                        timer.cancel();
                        timer.start();
                        unnotify();
                        break;
                    case STEP_DISCONNECT:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_DISCONNECT);
                        timer.cancel();
                        timer.start();
                        disconnect();
                        break;
                    case STEP_END_ONE:
                        ELog.d(MAC + ":" + "SyncData step:" + STEP_END_ONE);
                        timer.cancel();
                        endOne();
                        break;
                    default:
                        break;
                }
            }
        };

        CustomerRunnable(String mac) {
            this.MAC = mac;
            ELog.d("execute runnalbe:"+MAC);
        }

        @Override
        public void onTemperature(String MAC, Temperature data) {
            // History records stream in during STEP_GET_HISTORY. Only the record whose index
            // equals its total moves the attempt on to clock sync; if that record never arrives,
            // the timer decides.
            if (MAC.equalsIgnoreCase(this.MAC)) {
                if (data.type == Temperature.TYPE_HISTORY) {
                    if (data.index == data.total) {
                        if (step == STEP_GET_HISTORY) {
                            step = STEP_SYNC_TIME;
                            handler.sendEmptyMessage(step);
                        }
                    }
                }
            }
        }

        @Override
        public void onTemperature(String MAC, boolean bStart) {

        }

        @Override
        public void onDeviceTime(String MAC, Calendar calendar) {
            // The device clock is stored even outside STEP_GET_TIME; syncTime later compares it
            // with the phone's clock.
            if (MAC.equalsIgnoreCase(this.MAC)) {
                this.calendar = calendar;
                if (step == STEP_GET_TIME) {
                    step = STEP_GET_HISTORY;
                    handler.sendEmptyMessage(step);
                }
            }
        }

        @Override
        public void onSetDeviceTime(String MAC, boolean bSuccess) {
            // Moves on whatever the outcome, because the bSuccess parameter shadows the field and
            // is not read here.
            if (MAC.equalsIgnoreCase(this.MAC)) {
                if (step == STEP_SYNC_TIME) {
                    step = STEP_SYNC_SETTINGS;
                    handler.sendEmptyMessage(step);
                }
            }
        }

        @Override
        public void onSetTemperatureCycle(String MAC, boolean bSuccess) {
            // Likewise moves on to unnotify whether or not the write succeeded.
            if (MAC.equalsIgnoreCase(this.MAC)) {
                if (step == STEP_SYNC_SETTINGS) {
                    step = STEP_UNNOTIFY;
                    handler.sendEmptyMessage(step);
                }
            }
        }

        @Override
        public void onTemperatureCycle(String MAC, TemperatureCycle cycle) {

        }

        @Override
        public void notifyResponse(String MAC, boolean bSuccess) {
            // A failed notify reconnects once (renotify limit 1); a second failure ends the
            // attempt as failed.
            if (MAC.equalsIgnoreCase(this.MAC)) {
                if (bSuccess) {
                    if (step == STEP_NOTIFY) {
                        step = STEP_GET_TIME;
                        handler.sendEmptyMessage(step);
                    }
                } else {
                    ELog.d(this.MAC + ":SyncData step notify response false");
                    if (renotify < RETRY_IF_NOTIFY_UNSUCCESS) {
                        ELog.d(this.MAC + ":SyncData reconnect");
                        // Going back to STEP_CONNECT reruns connect(), whose success path posts
                        // STEP_NOTIFY again.
                        step = STEP_CONNECT;
                        handler.sendEmptyMessage(step);
                    } else {
                        this.bSuccess = false;
                        step = STEP_DISCONNECT;
                        handler.sendEmptyMessage(step);
                    }
                    renotify++;
                }
            }
        }

        @Override
        public void unnotifyResponse(String MAC, boolean bSuccess) {
            if (MAC.equalsIgnoreCase(this.MAC)) {
                if (bSuccess) {
                    if (step == STEP_UNNOTIFY) {
                        step = STEP_DISCONNECT;
                        handler.sendEmptyMessage(step);
                    }
                } else {
                    // A failed unnotify still disconnects but leaves bSuccess alone, so the device
                    // can still count as a success.
                    ELog.d(this.MAC + ":SyncData step unnotify response false");
                    step = STEP_DISCONNECT;
                    handler.sendEmptyMessage(step);
                }
            }
        }

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            // This listener is registered only in disconnect(), so the status checked here ends
            // the attempt whatever the step.
            if (mac.equalsIgnoreCase(this.MAC)) {
                // 32: device disconnected
                if (status == 32) {
                    step = STEP_END_ONE;
                    handler.sendEmptyMessage(step);
                }
            }
        }

        public void connect() {
            // Two failure paths lead to disconnect: connect returning false at once, or a later
            // response with a non-zero code. Success acts only if the attempt is still at
            // STEP_CONNECT, and it posts notify after 100 ms.
            if (!TemperatureManager.getInstance(context).connect(MAC, new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {
                    if (code == 0) {
                        if (step == STEP_CONNECT) {
                            step = STEP_NOTIFY;
                            handler.sendEmptyMessageDelayed(step, 100);
                        }
                    } else {
                        ELog.d(MAC + ":SyncData step connect unsuccess");
                        bSuccess = false;
                        step = STEP_DISCONNECT;
                        handler.sendEmptyMessage(step);
                    }
                }
            })) {
                ELog.d(MAC + ":SyncData step connect false");
                bSuccess = false;
                step = STEP_DISCONNECT;
                handler.sendEmptyMessage(step);
            }
        }

        private void regNotify() {
            // Nothing happens here on a true return; notifyResponse moves the attempt on.
            if (!TemperatureManager.getInstance(context).notify(MAC)) {
                bSuccess = false;
                step = STEP_DISCONNECT;
                handler.sendEmptyMessage(step);
            }
        }

        private void unnotify() {
            // A false return skips to disconnect without marking the device failed.
            if (!TemperatureManager.getInstance(context).unnotify(MAC)) {
                step = STEP_DISCONNECT;
                handler.sendEmptyMessage(step);
            }
        }

        public void getDeviceTime() {
            // The write response only reports failure, and success waits for onDeviceTime. A
            // failing code clears bSuccess even when step has moved on, but jumps to disconnect
            // only from STEP_GET_TIME.
            if (!TemperatureManager.getInstance(context).getDeviceTime(MAC, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code != 0) {
                        ELog.d(MAC + ":SyncData step get device tiem unsuccess");
                        bSuccess = false;
                        if (step == STEP_GET_TIME) {
                            step = STEP_DISCONNECT;
                            handler.sendEmptyMessage(step);
                        }
                    }
                }
            })) {
                ELog.d(MAC + ":SyncData step get device tiem false");
                bSuccess = false;
                step = STEP_DISCONNECT;
                handler.sendEmptyMessage(step);
            }
        }

        public void getHistory() {
            // Follows the same pattern as getDeviceTime, with the final history record in
            // onTemperature as the success signal.
            if (!TemperatureManager.getInstance(context).getHistory(MAC, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code != 0) {
                        ELog.d(MAC + ":SyncData step get history unsuccess");
                        bSuccess = false;
                        if (step == STEP_GET_HISTORY) {
                            step = STEP_DISCONNECT;
                            handler.sendEmptyMessage(step);
                        }
                    }
                }
            })) {
                ELog.d(MAC + ":SyncData step get history false");
                bSuccess = false;
                step = STEP_DISCONNECT;
                handler.sendEmptyMessage(step);
            }
        }

        public void syncTime() {
            // The write is skipped when the clocks differ by under a minute. A device 30 s behind
            // gives 30000 < 60000 and goes straight to settings, while 90 s gives 90000 and
            // rewrites the clock. calendar is set by onDeviceTime, which must have fired for this
            // step to be reached.
            if (Math.abs(Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) < 60000) {
                ELog.d(MAC + ":SyncData step sync time skip");
                step = STEP_SYNC_SETTINGS;
                handler.sendEmptyMessage(step);
            } else {
                if (!TemperatureManager.getInstance(context).syncDeviceTime(MAC, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code != 0) {
                            ELog.d(MAC + ":SyncData step sync time unsuccess");
                            bSuccess = false;
                            if (step == STEP_SYNC_TIME) {
                                step = STEP_DISCONNECT;
                                handler.sendEmptyMessage(step);
                            }
                        }
                    }
                })) {
                    ELog.d(MAC + ":SyncData step sync time false");
                    bSuccess = false;
                    step = STEP_DISCONNECT;
                    handler.sendEmptyMessage(step);
                }
            }
        }

        public void writeCycle() {
            // Writes the one cycle passed to the constructor, so every device gets the same
            // settings; success waits for onSetTemperatureCycle.
            if (!TemperatureManager.getInstance(context).setTemperatureCycle(MAC, cycle, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code != 0) {
                        ELog.d(MAC + ":SyncData step sync settings unsuccess");
                        bSuccess = false;
                        if (step == STEP_SYNC_SETTINGS) {
                            step = STEP_DISCONNECT;
                            handler.sendEmptyMessage(step);
                        }
                    }
                }
            })) {
                ELog.d(MAC + ":SyncData step sync settings false");
                bSuccess = false;
                step = STEP_DISCONNECT;
                handler.sendEmptyMessage(step);
            }
        }

        private void startOne() {
            // Registers for device callbacks before connecting, so replies to the first request
            // already reach this object. onOneStart fires on every attempt, including a retry,
            // while onOneEnd fires only after the last attempt.
            beginTime = Calendar.getInstance().getTimeInMillis();
            TemperatureManager.getInstance(context).registerDeviceResponse(this);
            // An empty MAC, which addMac never queues, ends the attempt as failed without
            // connecting.
            if (!TextUtils.isEmpty(MAC)) {
                if (response != null) {
                    response.onOneStart(MAC);
                }
                step = STEP_CONNECT;
                handler.sendEmptyMessage(step);
            } else {
                bSuccess = false;
                step = STEP_END_ONE;
                handler.sendEmptyMessage(step);
            }
        }

        /**
         * Resets per-attempt state except retryTime and queues this same object again, reusing its
         * Handler, timer and semaphore. It therefore runs after the devices already waiting.
         * endOne has released the worker before this call.
         */
        private void retry()
        {
            ELog.d(MAC + ":SyncData retry later");
            step = 0;
            renotify = 0;
            bSuccess = true;
            retryTimeout = 0;
            retryTime++;
            threadPoolExecutor.execute(this);
        }

        /**
         * Releases the worker before deciding, so a retry queued here can be taken by the freed
         * thread. With RETRY_TIME at 1, a first failure (retryTime 0) retries, and a second
         * failure counts as failed.
         */
        private void endOne() {
            TemperatureManager.getInstance(context).unregisterConnectStatusListener(MAC, this);
            TemperatureManager.getInstance(context).unregisterDeviceResponse(this);
            semCompleted.release();
            endTime = Calendar.getInstance().getTimeInMillis();
            ELog.d(MAC + ":SyncData elapsed time " + (endTime - beginTime) / 1000 + " S");
            if ((retryTime < RETRY_TIME) && (!bSuccess)) {
                retry();
            }
            else {
                if (bSuccess) {
                    totalSuccess++;
                } else {
                    totalFailed++;
                }
                // Rate example: 3 successes and 1 failure log 75.0%. The sum is at least 1 here,
                // since a device was just counted.
                ELog.d("SyncData total：" + (totalSuccess + totalFailed) + " success：" + totalSuccess + " failed：" + totalFailed + " rate：" + (totalSuccess * 100.0F / (totalSuccess + totalFailed)) + "%");
                if (response != null) {
                    response.onOneEnd(MAC, bSuccess);
                }
            }
        }

        /**
         * Registers for connection changes only when a link exists, so the disconnect event drives
         * STEP_END_ONE; without a link the attempt ends at once. If the event never comes, the
         * disconnect-step timeout ends the attempt.
         */
        private void disconnect() {
            // 2: device connected
            if (TemperatureManager.getInstance(context).getConnectStatus(MAC) == BluetoothProfile.STATE_CONNECTED) {
                TemperatureManager.getInstance(context).registerConnectStatusListener(MAC, CustomerRunnable.this);
                TemperatureManager.getInstance(context).disconnect(MAC);
            } else {
                step = STEP_END_ONE;
                handler.sendEmptyMessage(step);
            }
        }

        @Override
        public void run() {
            // Runs on the pool thread but does no device work itself. It posts the first step to
            // the Handler's thread and blocks until the semaphore is released, holding the single
            // worker for the whole device. If stop() came first, the task returns at once.
            try {
                if (!bStop) {
                    step = STEP_START_ONE;
                    handler.sendEmptyMessage(step);
                    semCompleted.acquire();
                }
            } catch (Exception e) {
                ELog.d(e.toString());
            }
        }
    }
}
