/*
 * Tests the live location screen against the fake server. bus() opens terminal 201 and waits for
 * its marker. Positions are expected at their jiupian-converted coordinates, and the info window
 * shows status, address and actions. One test adds a newer position and waits for the 15-second
 * refresh to move the marker. Another drives the info window's command, track, fence and detail
 * actions. The last covers a terminal with no positions and refreshes that fail or get no answer,
 * running the refresh task directly through reflection.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.jiupian;
import cn.pelvalor.bracelet.util.RequestConstant;

public class LocationTest extends AppTestBase {
    /**
     * Kept so that stopTimer can pause whichever screen was opened last.
     */
    private ActivityController<LocationActivity> controller;
    /**
     * Time the screen was opened, used to sleep only until shortly before the first refresh is
     * due.
     */
    private long started;

    @After
    public void stopTimer() {
        // Pausing ends the screen's refresh once each test is over.
        if (controller != null) controller.pause();
    }

    private LocationActivity open(String termed, String name, String devid) {
        started = System.currentTimeMillis();
        controller = Robolectric.buildActivity(LocationActivity.class, new Intent(app(), LocationActivity.class)
                .putExtra("termed", termed).putExtra("name", name).putExtra("devid1", devid)).setup();
        return controller.get();
    }

    private static AMap map(LocationActivity a) {
        return ((MapView) a.findViewById(R.id.map)).getMap();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private LocationActivity bus() {
        LocationActivity a = open("201", "校车1号", "868120145233604");
        waitUntil(() -> map(a).getMarkers().size() == 1);
        return a;
    }

    /**
     * Expected points are converted with jiupian.transform first, because the map shows converted
     * coordinates.
     */
    private static void assertAt(double lat, double lng, LatLng p) {
        double[] gcj = jiupian.transform(lat, lng, new double[2]);
        assertEquals(gcj[0], p.latitude, 1e-9);
        assertEquals(gcj[1], p.longitude, 1e-9);
    }

    @Test
    public void showsThePositionAndAddressAndRefreshesEvery15Seconds() throws Exception {
        LocationActivity a = bus();
        AMap map = map(a);
        assertEquals("获取位置成功！", toast());
        LatLng at = map.getMarkers().get(0).getPosition();
        assertAt(30.2741, 120.1551, at);
        // The camera is centred on the marker at zoom 17.
        assertEquals(at, map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        View info = map.getInfoWindowView();
        assertEquals("校车1号 | 868120145233604 | 201", text(info, R.id.marker_title));
        // The address is formatted as lat,lng to six decimals. The window breaks it after its
        // first 17 characters, which is what the endsWith check rebuilds.
        String address = String.format(Locale.US, "%.6f,%.6f", at.latitude, at.longitude);
        String shown = text(info, R.id.marker_text);
        assertTrue(shown, shown.contains("状态:卫星定位, 在线, 停止:"));
        assertTrue(shown, shown.contains("电量:88%  GSM信号:26  卫星信号:9"));
        assertTrue(shown, shown.contains("经度:120.155100    纬度:30.274100"));
        assertTrue(shown, shown.endsWith("位置: " + address.substring(0, 17) + "\n" + address.substring(17)));
        // Clicking the map closes the info window.
        a.findViewById(R.id.map).performClick();
        assertNull(map.getInfoWindowView());

        map.moveCamera(CameraUpdateFactory.zoomTo(12));
        JSONObject moved = new JSONObject();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        moved.fluentPut("terminalid", 201).fluentPut("lng", 120.16).fluentPut("lat", 30.28).fluentPut("speed", 20)
                .fluentPut("gpstime", now).fluentPut("recvtime", now);
        server.positions.add(moved);
        controller.pause().resume(); // the refresh goes on after the screen comes back
        // Sleeps until 14 s after opening, so the wait below catches the 15 s refresh. For
        // example, if 3 s have passed it sleeps 11 s, and max(0, ...) keeps the delay from going
        // negative.
        Thread.sleep(Math.max(0, 14000 - (System.currentTimeMillis() - started)));
        // The new position replaces the last one's marker.
        waitUntil(() -> map.getMarkers().get(0).getPosition().latitude > at.latitude + 0.001);
        assertEquals(1, map.getMarkers().size());
        assertAt(30.28, 120.16, map.getMarkers().get(0).getPosition());
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        assertTrue(text(map.getInfoWindowView(), R.id.marker_text).contains("速度:20km/h"));
    }

    @Test
    public void infoWindowSendsACommandAndLeadsToTrackFencesAndDetails() {
        LocationActivity a = bus();
        View info = map(a).getInfoWindowView();
        info.findViewById(R.id.xiafazhiling).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog shows the name with the terminal id in brackets.
        assertEquals("校车1号(201)", text(d.getWindow().getDecorView(), R.id.dialog_adduser_password));
        d.findViewById(R.id.fasong3).performClick();
        d.findViewById(R.id.dialog_adduser_true).performClick();
        waitUntil(() -> server.commands.size() == 1 && "发送成功".equals(toast()));
        assertEquals("201", server.commands.get(0).getString("termid"));
        assertEquals("3", server.commands.get(0).getString("cmdcode"));

        // Each action starts its own screen with the terminal's extras; next(a) returns the intent
        // just launched.
        info.findViewById(R.id.huifang).performClick();
        Intent track = next(a);
        assertEquals(Gethistory.class.getName(), track.getComponent().getClassName());
        assertEquals("201", track.getStringExtra("termed"));
        assertEquals("校车1号", track.getStringExtra("termedname"));
        info.findViewById(R.id.sanjiweilan).performClick();
        Intent fences = next(a);
        assertEquals(weilan.class.getName(), fences.getComponent().getClassName());
        assertEquals("201", fences.getStringExtra("termed"));
        info.findViewById(R.id.xiangqing).performClick();
        // The details screen is built from the launched intent and filled once the server answers.
        showterminal details = Robolectric.buildActivity(showterminal.class, next(a)).setup().get();
        TextView shown = details.findViewById(R.id.showterminal_info);
        waitUntil(() -> shown.getText().length() > 0);
        assertTrue(shown.getText().toString().startsWith("终端编号：201\n设备号：868120145233604\n名称：校车1号\n类型：车辆"));
        assertTrue(shown.getText().toString().contains("车主姓名：陈师傅"));
        assertFalse(shown.getText().toString().contains("性别")); // a car has none: the server's 0 names no entry
    }

    @Test
    public void aTerminalWithoutPositionsSaysSoAndShowsNoMarker() throws Exception {
        // Terminal 103 has no positions, so the failure toast carries the server's code 2004 and
        // no marker is drawn.
        LocationActivity a = open("103", "王小刚", "C00000000003");
        waitUntil(() -> toast() != null);
        assertEquals("获取位置失败，错误代码：2004, 错误消息：没有位置数据", toast());
        assertTrue(map(a).getMarkers().isEmpty());

        // A refresh that fails, or gets no answer, keeps the last position for the marker's window.
        controller.pause();
        LocationActivity bus = bus();
        // Without 201's positions, the next refresh gets an error answer.
        server.positions.removeIf(p -> p.getIntValue("terminalid") == 201);
        // locationTask is a non-static inner class, so its constructor takes the activity.
        // Building it directly runs one refresh without waiting 15 s.
        Constructor<?> refresh = Class.forName(LocationActivity.class.getName() + "$locationTask").getDeclaredConstructor(LocationActivity.class);
        refresh.setAccessible(true);
        ((AsyncTask<Void, ?, ?>) refresh.newInstance(bus)).execute();
        waitUntil(() -> toast().startsWith("获取位置失败"));
        // Port 1 on the local host gives the second refresh no answer.
        RequestConstant.setBASE_URL("http://127.0.0.1:1/");
        ((AsyncTask<Void, ?, ?>) refresh.newInstance(bus)).execute();
        // The sleep lets the failed request finish, and idling the main looper runs its result
        // before the marker is clicked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        map(bus).getMarkers().get(0).performClick();
        assertTrue(text(map(bus).getInfoWindowView(), R.id.marker_text).contains("经度:120.155100"));
    }
}
