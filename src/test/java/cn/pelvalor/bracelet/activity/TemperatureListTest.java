/*
 * Opens a student's temperature history from the class grid and checks paging, refresh and alarm
 * colouring. Ten readings without an alarm are added on top of the seed data, so the first page
 * holds 10 rows and pulling up adds the other 2. Reloading resets the list to one page. The last
 * part pauses the AsyncTask executor so a refresh and a page load are in flight together, then
 * checks that each brings its own page.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;

public class TemperatureListTest extends AppTestBase {
    @Test
    public void studentHistoryPagedAndColouredByAlarm() {
        for (int i = 0; i < 10; i++)   // with the seed's two readings of 李小红: 12
            server.temperatures.add(new JSONObject().fluentPut("terminalid", 102).fluentPut("measureDate", "2020-01-01 08:" + (10 + i) + ":00")
                    .fluentPut("temperature", "34.5").fluentPut("isAlarm", "0"));
        // The ten added readings run from 08:10 to 08:19, all 34.5 with isAlarm "0".
        login();
        ClassActivity cls = ClassActivityTest.shown(c -> true);
        // Item 1 of the grid is expected to be terminal 102, as the extra check below confirms.
        ClassActivityTest.grid(cls).performItemClick(null, 1, 1);
        Intent intent = next(cls);
        assertEquals("102", intent.getStringExtra("terminalid"));
        TemperatureListActivity a = Robolectric.buildActivity(TemperatureListActivity.class, intent).setup().get();
        assertEquals("李小红", ((TextView) a.findViewById(R.id.name)).getText().toString());
        PullToRefreshListView view = a.findViewById(R.id.infolist_list);
        waitUntil(() -> a.adapter.getCount() == 10);
        // Row colours follow the alarm state: a red icon and text for 37.8, green for 36.8.
        assertRow(a, view, 0, "37.8", R.drawable.alarm_red, R.color.red_f9);
        assertRow(a, view, 1, "36.8", R.drawable.alarm_green, R.color.green);
        // Pulling up loads the next page: 12 rows, the last being the oldest added reading, 08:10.
        a.onPullUpToRefresh(view);
        waitUntil(() -> a.adapter.getCount() == 12);
        assertRow(a, view, 11, "34.5", R.drawable.alarm_yellow, R.color.yellow);
        assertEquals("2020-01-01 08:10:00", a.historyList.get(11).measureDate);
        // Pulling down reloads from the first page, so the count drops back to 10.
        a.onPullDownToRefresh(view);
        waitUntil(() -> a.adapter.getCount() == 10);

        // More rows asked for while a refresh is still on its way: each loads its own page.
        PausedExecutorService background = new PausedExecutorService();
        // With the executor paused, both tasks are queued and neither runs until runAll. Idling
        // then delivers their results on the main thread, and 12 rows mean the refresh page and
        // the next page were both kept.
        ShadowPausedAsyncTask.overrideExecutor(background);
        a.onPullDownToRefresh(view);
        a.onPullUpToRefresh(view);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, a.adapter.getCount());
        assertEquals("2020-01-01 08:10:00", a.historyList.get(11).measureDate);
    }

    private static void assertRow(TemperatureListActivity a, PullToRefreshListView view, int i, String reading, int icon, int colour) {
        // A null convertView makes the adapter build a fresh row view for position i.
        View row = a.adapter.getView(i, null, view.getRefreshableView());
        TextView temperature = row.findViewById(R.id.temperature);
        assertEquals(reading, temperature.getText().toString());
        assertEquals(app().getResources().getColor(colour), temperature.getCurrentTextColor());
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.alarm_type)).getDrawable()).getCreatedFromResId());
    }
}
