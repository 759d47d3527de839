/*
 * Tests the track playback screen and the screen that picks its time range against the positions
 * held in server.positions. The helpers rebuild the expected track by filtering and sorting the
 * gpstime strings, and they convert raw coordinates with jiupian.transform so they can be compared
 * with map points. Other helpers drive the period popup menu and the date-time dialogs. Playback
 * advances on a timer, so the tests wait on screen fields such as histime, marker and isstart
 * rather than on return values. Tests that use preset days call pinToNoon before opening the
 * screen.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupMenu;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.jiupian;

public class TrackTest extends AppTestBase {
    /**
     * The pattern is fixed-width with the most significant field first, so comparing two formatted
     * strings orders them the same way as comparing the times.
     */
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Terminal 201's track, oldest first, between the two times as the server holds it. */
    List<JSONObject> track(String from, String to) {
        // Both bounds are inclusive and are compared as strings, which works only because every
        // gpstime has the TIME layout.
        return server.positions.stream().filter(p -> p.getIntValue("terminalid") == 201
                        && p.getString("gpstime").compareTo(from) >= 0 && p.getString("gpstime").compareTo(to) <= 0)
                .sorted((a, b) -> a.getString("gpstime").compareTo(b.getString("gpstime"))).collect(Collectors.toList());
    }

    List<JSONObject> day(int days) {
        // LocalDate.toString gives yyyy-MM-dd, the date prefix of a gpstime, so a days value of -2
        // selects every point from two days ago.
        String d = LocalDate.now().plusDays(days).toString();
        return track(d + " 00:00:00", d + " 23:59:59");
    }

    /** Moves the seeded times so that "now" is today's noon: each day's points then stay on their day. */
    void pinToNoon() {
        // The shift is today's noon minus now, in milliseconds, and is negative after noon. Adding
        // the same shift to every point keeps the gaps between points unchanged.
        long shift = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis();
        for (JSONObject p : server.positions)
            p.put("gpstime", TIME.format(new Date(TIME.parse(p.getString("gpstime"), new ParsePosition(0)).getTime() + shift)));
    }

    static void assertAt(JSONObject raw, LatLng at) {
        // transform fills the given array with the converted latitude and longitude and returns
        // it. The map holds converted points, so each raw point is converted before the
        // comparison.
        double[] g = jiupian.transform(raw.getDoubleValue("lat"), raw.getDoubleValue("lng"), new double[2]);
        assertEquals(g[0], at.latitude, 1e-9);
        assertEquals(g[1], at.longitude, 1e-9);
    }

    /** Gethistory for terminal 201; its period menu opens after a second. */
    Gethistory open() {
        // The termedname extra is the terminal name that the screen is given; termed selects
        // terminal 201.
        Intent in = new Intent(app(), Gethistory.class).putExtra("termed", "201").putExtra("termedname", "bus");
        Gethistory h = Robolectric.buildActivity(Gethistory.class, in).setup().get();
        // Advancing the main looper by one second runs the delayed step that opens the period
        // menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return h;
    }

    static void choose(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Opens the date-time picker of v, sets it to t (null: as it opened) and confirms. */
    static void pick(View v, Calendar t) {
        v.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is expected to hold the DatePicker as child 0 and the TimePicker as
        // child 1. The time picker sets only the hour and minute.
        ViewGroup g = (ViewGroup) shadowOf(d).getView();
        if (t != null) {
            ((DatePicker) g.getChildAt(0)).updateDate(t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH));
            ((TimePicker) g.getChildAt(1)).setHour(t.get(Calendar.HOUR_OF_DAY));
            ((TimePicker) g.getChildAt(1)).setMinute(t.get(Calendar.MINUTE));
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm button, so that the view's text is set before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void presetPeriodPlaysThatDaysTrackAndANewPeriodReplacesIt() {
        // Must come before open so that the two-days-ago menu item and day(-2) select the same
        // points.
        pinToNoon();
        Gethistory h = open();
        choose(R.id.qiantian);
        List<JSONObject> day = day(-2);
        JSONObject last = day.get(day.size() - 1);
        // The time shown reaching the last point's gpstime marks the end of playback.
        waitUntil(() -> h.histime.getText().toString().equals(last.getString("gpstime")));
        List<Polyline> lines = h.aMap.getPolylines();
        // Each tick draws one segment between consecutive points, so n points give n - 1
        // polylines, with line i running from point i to point i + 1.
        assertEquals(day.size() - 1, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            assertAt(day.get(i), lines.get(i).getPoints().get(0));
            assertAt(day.get(i + 1), lines.get(i).getPoints().get(1));
        }
        assertAt(last, h.marker.getPosition());
        assertEquals("速度:" + last.getIntValue("speed") + "km/h", h.hisspeed.getText().toString());

        // Picking another period while the first has finished must replace the old track: once
        // stopped, the marker sits on yesterday's first point.
        choose(R.id.yesday);
        waitUntil(() -> h.aMap.getMarkers().size() == 2);
        h.hisstop.performClick();
        assertAt(day(-1).get(0), h.marker.getPosition());
    }

    @Test
    public void customRangeFromThePickersLoadsItsPoints() {
        Gethistory h = open();
        choose(R.id.mytime);
        AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
        Calendar from = Calendar.getInstance();
        // The range starts 30 minutes before now, and the end picker is confirmed as it opened.
        from.add(Calendar.MINUTE, -30);
        pick(range.findViewById(R.id.sssst), from);
        pick(range.findViewById(R.id.eeeeet), null);
        range.findViewById(R.id.ture23233).performClick();
        waitUntil(() -> h.marker != null);
        h.hisstop.performClick();
        // The pickers carry only minutes, so the expected range starts on the whole minute.
        from.set(Calendar.SECOND, 0);
        List<JSONObject> points = track(TIME.format(from.getTime()), TIME.format(new Date()));
        assertEquals(6, points.size());
        assertAt(points.get(0), h.marker.getPosition());

        // A range of one point ends playback at the first tick, with nothing read past it.
        String at = points.get(0).getString("gpstime");
        // Given starttime and endtime extras, the screen loads that range without the menu; equal
        // times give a single point.
        Gethistory one = Robolectric.buildActivity(Gethistory.class, new Intent(app(), Gethistory.class).putExtra("termed", "201")
                .putExtra("starttime", at).putExtra("endtime", at)).setup().get();
        waitUntil(() -> one.marker != null);
        // isstart returns to 0 when playback has ended.
        waitUntil(() -> one.isstart == 0);
        assertAt(points.get(0), one.marker.getPosition());
    }

    @Test
    public void stopHaltsPlaybackAndPlayResumesAtTheChosenSpeed() throws InterruptedException {
        pinToNoon();
        Gethistory h = open();
        choose(R.id.qiantian);
        waitUntil(() -> h.marker != null);
        // The timer only posts its ticks: the map is drawn on the main thread, and a tick still
        // waiting there when stop is pressed draws nothing.
        Thread.sleep(2500);
        assertTrue(h.aMap.getPolylines().isEmpty());
        h.hisstop.performClick();
        Thread.sleep(2500);
        // Idling now runs the ticks queued before stop; the empty polyline list shows that they
        // draw nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(h.aMap.getPolylines().isEmpty());

        List<JSONObject> day = day(-2);
        h.speedline.setProgress(10);
        long start = System.currentTimeMillis();
        h.hisstart.performClick();
        // At progress 10 the whole day must play out in under two seconds of wall time.
        waitUntil(() -> h.histime.getText().toString().equals(day.get(day.size() - 1).getString("gpstime")));
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertAt(day.get(day.size() - 1), h.marker.getPosition());

        // The speed bar released as a period plays, its ticks held up on the main thread past the
        // last point: playback still ends on the last point.
        choose(R.id.qiantian);
        waitUntil(() -> h.aMap.getMarkers().size() == 2);
        h.speedline.setProgress(20);
        h.onStartTrackingTouch(h.speedline);
        h.onStopTrackingTouch(h.speedline);
        // Sleeps 100 ms for each point of the day plus three, without idling, so the ticks pile up
        // on the main thread past the last point.
        Thread.sleep(100L * (day.size() + 3));
        waitUntil(() -> h.isstart == 0);
        assertAt(day.get(day.size() - 1), h.marker.getPosition());
        assertEquals(day.get(day.size() - 1).getString("gpstime"), h.histime.getText().toString());
    }

    @Test
    public void guijitimepickNeedsBothTimesThenOpensTheTrack() throws InterruptedException {
        // The screen reads the terminal's name from the "SP" preferences and shows it with the id
        // in brackets.
        app().getSharedPreferences("SP", 0).edit().putString("termidname", "bus").commit();
        Intent in = new Intent(app(), Guijitimepick.class).putExtra("termed", "201");
        Guijitimepick g = Robolectric.buildActivity(Guijitimepick.class, in).setup().get();
        assertEquals("bus(201)", g.ed.getText().toString());
        View ok = g.findViewById(R.id.dialog_adduser_true);
        ok.performClick();
        assertEquals("时间不能为空，请选择时间！", toast());
        // next returns null when no activity was started, so the empty time fields block
        // navigation.
        assertNull(next(g));

        Calendar from = Calendar.getInstance();
        from.add(Calendar.MINUTE, -30);
        pick(g.starttime, from);
        pick(g.endtime, null);
        // The end field shows minutes only, so it must lie within two minutes of now.
        long shown = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").parse(g.endtime.getText().toString(), new ParsePosition(0)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 120_000);
        ok.performClick();
        Intent track = next(g);
        assertEquals(Gethistory.class.getName(), track.getComponent().getClassName());

        // The track opens on the picked range, titled with the terminal's name, and plays its points
        // until the screen is closed.
        ActivityController<Gethistory> screen = Robolectric.buildActivity(Gethistory.class, track).setup();
        Gethistory h = screen.get();
        waitUntil(() -> h.marker != null);
        // Closes the screen through its lifecycle, then sleeps and idles so that any pending ticks
        // run. No polyline may be drawn after destroy.
        screen.pause().stop().destroy();
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(h.aMap.getPolylines().isEmpty());
        assertEquals("bus", h.hisid.getText().toString());
        from.set(Calendar.SECOND, 0);
        assertAt(track(TIME.format(from.getTime()), TIME.format(new Date())).get(0), h.marker.getPosition());
    }
}
