/*
 * Drives SyncDataManager over two emulated bracelets to check its retry and count rules, then
 * stops a second manager partway through a device to check that it releases that device. The
 * manager does its work through main-looper posts, so each wait idles the looper in 100 ms steps.
 * Device progress is read back from the command byte of each frame a device received.
 */
package cn.pelvalor.bracelet.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bracelet.BraceletDevice;
import bracelet.BraceletStandIn;
import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.data.Temperature;
import cn.pelvalor.bracelet.data.TemperatureCycle;

public class SyncDataManagerTest extends AppTestBase {

    @Test
    public void aFailedNotifyReconnectsOnceAndAFailedDeviceIsRetriedOnceAndCountedOnce() {
        BraceletDevice a = new BraceletDevice("C0:00:00:00:00:01", 36.5f).record(36.4f, 30);
        BraceletDevice b = new BraceletDevice("C0:00:00:00:00:02", 36.5f).record(36.4f, 30);
        a.refuseNotify = 1;
        // a refuses one notify and recovers on its reconnect; b refuses four, more than the single
        // retry, so it fails.
        b.refuseNotify = 4;
        BraceletStandIn.install(app(), a, b);
        List<String> log = new ArrayList<>();
        SyncDataManager sync = new SyncDataManager(app(), new TemperatureCycle(), new ISyncDataResponse() {
            public void onOneStart(String mac) {
                log.add("start " + mac);
            }
            public void onOneEnd(String mac, boolean ok) {
                log.add("end " + mac + " " + ok);
            }
        });
        sync.start();
        sync.addMac(a.mac);
        sync.addMac(b.mac);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return log.size() == 5;
        });
        // Twenty further seconds with the log still at five entries show that b is not retried
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        sync.stop();
        assertEquals("[start C0:00:00:00:00:01, end C0:00:00:00:00:01 true, start C0:00:00:00:00:02,"
                + " start C0:00:00:00:00:02, end C0:00:00:00:00:02 false]", log.toString());
        assertEquals(1, sync.totalSuccess());
        assertEquals(1, sync.totalFailed());
        // a went on to its history after the second notify; b never got that far.
        assertEquals("[5, 3, 4, 6]", commands(a).toString());
        assertEquals("[]", commands(b).toString());

        // Stopped partway through a device (once it has told its clock), the manager lets it go:
        // it stops listening to it and disconnects it.
        TemperatureManager manager = TemperatureManager.getInstance(app());
        SyncDataManager again = new SyncDataManager(app(), new TemperatureCycle(), null);
        IDeviceResponse stopAtTheClock = new IDeviceResponse() {
            // Stops the manager from inside the device-time callback, which is partway through
            // that device's sync.
            public void onDeviceTime(String mac, Calendar calendar) { again.stop(); }
            public void onTemperature(String mac, Temperature data) {}
            public void onTemperature(String mac, boolean start) {}
            public void notifyResponse(String mac, boolean success) {}
            public void unnotifyResponse(String mac, boolean success) {}
            public void onSetTemperatureCycle(String mac, boolean success) {}
            public void onSetDeviceTime(String mac, boolean success) {}
            public void onTemperatureCycle(String mac, TemperatureCycle cycle) {}
        };
        manager.registerDeviceResponse(stopAtTheClock);
        again.start();
        again.addMac(a.mac);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return again.bStop;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the listener this test registered remains, so the manager has removed its own
        // listener.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(manager, "arrayDeviceResponse").size());
        // A status of 0 means a is no longer connected.
        assertEquals(0, manager.getConnectStatus(a.mac));
    }

    private static List<Integer> commands(BraceletDevice d) {
        List<Integer> c = new ArrayList<>();
        // Byte 1 of each frame is its command.
        for (byte[] f : d.received) c.add((int) f[1]);
        return c;
    }
}
