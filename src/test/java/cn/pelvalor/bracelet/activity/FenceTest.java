/*
 * Exercises the fence screens for terminal 201 against the fake server's region list. One test
 * taps the listed fence and checks that the map screen draws its circle and marker at the
 * converted centre. Others edit and delete the fence through the swipe list's row buttons, and one
 * adds a new fence by tapping the map. Server-side checks read each fence's regionjson, where the
 * radius and the lng-then-lat pair are stored.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.jiupian;

public class FenceTest extends AppTestBase {
    /**
     * Both extras are read by the fence list and by the add screen, so every screen here opens for
     * terminal 201 named bus.
     */
    Intent intent(Class<?> screen) {
        return new Intent(app(), screen).putExtra("termed", "201").putExtra("name", "bus");
    }

    /**
     * Only terminal 201's fences are kept, so other terminals' regions on the server never affect
     * the counts.
     */
    List<JSONObject> fences() {
        return server.regions.stream().filter(r -> r.getIntValue("terminalid") == 201).collect(Collectors.toList());
    }

    /** weilan for terminal 201, its list loaded and laid out. */
    weilan open() {
        // After the single row arrives, the main looper is run for 100 ms so the list has laid out
        // a child that row() can reach.
        weilan w = Robolectric.buildActivity(weilan.class, intent(weilan.class)).setup().get();
        SwipeListView list = w.findViewById(R.id.example_lv_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return w;
    }

    /**
     * Looks up the view inside the first visible row, which is the only fence in these tests.
     */
    static View row(weilan w, int id) {
        return ((SwipeListView) w.findViewById(R.id.example_lv_list)).getChildAt(0).findViewById(id);
    }

    @Test
    public void tappingAListedFenceShowsItOnTheMap() {
        weilan w = open();
        View front = row(w, R.id.front);
        assertEquals("学校", ((TextView) row(w, R.id.example_row_tv_title)).getText().toString());
        SwipeListView list = w.findViewById(R.id.example_lv_list);
        // A real down/up pair, 50 ms apart at the front view's centre, is dispatched through the
        // list so its touch handling treats it as a tap rather than a swipe.
        long t = SystemClock.uptimeMillis();
        float x = front.getWidth() / 2f, y = front.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));

        // The intent the tap launched is used to build the map screen.
        showwelan map = Robolectric.buildActivity(showwelan.class, next(w)).setup().get();
        // The expected centre is the stored point passed through jiupian.transform, not the raw
        // stored point.
        double[] at = jiupian.transform(30.2741, 120.1551, new double[2]);
        Circle circle = map.aMap.getCircles().get(0);
        assertEquals(300, circle.getRadius(), 0);
        assertEquals(at[0], circle.getCenter().latitude, 1e-9);
        assertEquals(at[1], circle.getCenter().longitude, 1e-9);
        // The marker sits on the circle's centre.
        assertEquals(circle.getCenter().latitude, map.aMap.getMarkers().get(0).getPosition().latitude, 0);
    }

    @Test
    public void editingAFenceStoresTheNewNameAndRadiusAtTheSameCentre() {
        weilan w = open();
        // The first row action opens the edit dialog, prefilled with the stored radius.
        row(w, R.id.example_row_b_action_1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("300", ((EditText) d.findViewById(R.id.weilan_ed2)).getText().toString());
        // With no radius nothing is sent: the dialog stays open on the marked field.
        ((EditText) d.findViewById(R.id.weilan_ed2)).setText("");
        // With the radius empty, the confirm button sets an error on that field. The server still
        // holds 300.
        d.findViewById(R.id.ture2323).performClick();
        assertTrue(d.isShowing());
        assertEquals(w.getString(R.string.fence_radius), ((EditText) d.findViewById(R.id.weilan_ed2)).getError().toString());
        assertEquals(300, JSON.parseObject(fences().get(0).getString("regionjson")).getIntValue("radius"));
        ((EditText) d.findViewById(R.id.weilan_ed1)).setText("gate");
        ((EditText) d.findViewById(R.id.weilan_ed2)).setText("500");
        // After a valid edit, the row title changes only once the server has answered.
        d.findViewById(R.id.ture2323).performClick();
        waitUntil(() -> "gate".equals(((TextView) row(w, R.id.example_row_tv_title)).getText().toString()));
        JSONObject fence = fences().get(0);
        JSONObject json = JSON.parseObject(fence.getString("regionjson"));
        assertEquals("gate", fence.getString("name"));
        assertEquals(500, json.getIntValue("radius"));
        // lnglats holds longitude first, then latitude, and they still match the original centre.
        assertEquals(120.1551, json.getJSONArray("lnglats").getDoubleValue(0), 1e-9);
        assertEquals(30.2741, json.getJSONArray("lnglats").getDoubleValue(1), 1e-9);
    }

    @Test
    public void deletingAFenceRemovesItFromTheServerAndTheList() {
        weilan w = open();
        // The second row action asks for confirmation before deleting.
        row(w, R.id.example_row_b_action_2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_true2).performClick();
        SwipeListView list = w.findViewById(R.id.example_lv_list);
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertTrue(fences().isEmpty());
    }

    @Test
    public void aFenceIsAddedWhereTheMapIsTapped() {
        weilaiactivity a = Robolectric.buildActivity(weilaiactivity.class, intent(weilaiactivity.class)).setup().get();
        // The screen is ready once its single marker is on the map.
        waitUntil(() -> a.aMap.getMarkers().size() == 1);
        // With both fields empty, tapping the map or confirming only shows a toast and adds
        // nothing, so the marker count stays 1.
        a.mMapView.performClick();
        assertEquals("请输入名称或半径！", toast());
        a.truebtn.performClick();
        assertEquals("名称和半径不能为空！", toast());
        assertEquals(1, a.aMap.getMarkers().size());

        a.regionname.setText("gate");
        a.radius.setText("250");
        a.mMapView.performClick();
        // The circle is centred on the camera target, not on a touch point.
        LatLng centre = a.aMap.getCameraPosition().target;
        assertEquals(centre.toString(), a.aMap.getCircles().get(0).getCenter().toString());
        assertEquals(250, a.aMap.getCircles().get(0).getRadius(), 0);
        // A locale that writes decimal commas still sends the point with decimal points.
        Locale locale = Locale.getDefault();
        // German formatting writes decimal commas. The default locale is restored in finally so
        // later tests do not inherit it.
        Locale.setDefault(Locale.GERMANY);
        try {
            a.truebtn.performClick();
            waitUntil(a::isFinishing);
        } finally {
            Locale.setDefault(locale);
        }
        // The new fence joins the existing one.
        assertEquals(2, fences().size());
        JSONObject fence = fences().get(1);
        assertEquals("gate", fence.getString("name"));
        JSONObject json = JSON.parseObject(fence.getString("regionjson"));
        assertEquals(250, json.getIntValue("radius"));
        JSONArray lnglat = json.getJSONArray("lnglats");
        assertEquals(2, lnglat.size());
        // The tolerance is looser than the 1e-9 used elsewhere because this point comes from the
        // map's centre rather than from a stored value.
        assertEquals(120.1551, lnglat.getDoubleValue(0), 2e-5);
        assertEquals(30.2741, lnglat.getDoubleValue(1), 2e-5);
    }
}
