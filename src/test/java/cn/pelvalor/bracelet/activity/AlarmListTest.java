/*
 * Drives the alarm list screen through the test server: the first load shows ten rows, a pull-up
 * appends the remaining three, and a pull-down reloads only the first page, now led by a newly
 * added alarm. Each checked row is matched on the student's name, the alarm's label or reading,
 * and its icon.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;

public class AlarmListTest extends AppTestBase {
    @Test
    public void pagesByTenPullUpAppendsPullDownReloads() {
        for (int i = 0; i < 11; i++)   // with the seed's two class alarms: 13
            server.alarms.add(new JSONObject().fluentPut("terminalid", 103).fluentPut("alarmcode", 24)
                    .fluentPut("sgpstime", "2020-01-01 08:" + (10 + i) + ":00").fluentPut("temperature", "38.0"));
        login();
        infolistactivity a = Robolectric.buildActivity(infolistactivity.class).setup().get();
        PullToRefreshListView view = a.findViewById(R.id.infolist_list);
        waitUntil(() -> a.adapter.getCount() == 10);
        assertRow(a, view, 0, "李小红", "温度报警", R.drawable.alarm_temp);
        assertRow(a, view, 1, "张小明", "低电量报警", null);
        a.onPullUpToRefresh(view);
        waitUntil(() -> a.adapter.getCount() == 13);
        assertRow(a, view, 12, "王小刚", "38.0", R.drawable.alarm_temp);
        // Its gps time is later than every other alarm's, and after the reload it is row 0.
        server.alarms.add(new JSONObject().fluentPut("terminalid", 101).fluentPut("alarmcode", 21).fluentPut("sgpstime", "2999-01-01 00:00:00"));
        a.onPullDownToRefresh(view);
        // The reload replaces the rows rather than appending, so the count falls back to 10.
        waitUntil(() -> a.adapter.getCount() == 10);
        assertRow(a, view, 0, "张小明", "心率异常报警", R.drawable.alarm_hr);
    }

    private static void assertRow(infolistactivity a, PullToRefreshListView view, int i, String name, String what, Integer icon) {
        ListView list = view.getRefreshableView();
        android.view.View row = a.adapter.getView(i, null, list);
        String text = ((TextView) row.findViewById(R.id.infotext)).getText().toString();
        assertTrue(text, text.startsWith(name) && text.contains(what));
        // The icon is checked by the resource the drawable was made from; null skips that check,
        // as for the low-battery row.
        if (icon != null)
            assertEquals((int) icon, shadowOf(((ImageView) row.findViewById(R.id.alarm_type)).getDrawable()).getCreatedFromResId());
    }
}
