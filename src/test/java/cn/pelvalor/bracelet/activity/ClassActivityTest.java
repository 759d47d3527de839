/*
 * Tests the class screen against the test server: cells coloured by the company's threshold, the
 * measuring cycle built from the temperature config, the toasts for a missing config or an
 * unreachable server, and a pull-down that merges the refreshed list into the shared
 * BraceletsList, keeping each surviving Bracelet object and its state.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.data.Temperature;
import cn.pelvalor.bracelet.model.Bracelet;
import cn.pelvalor.bracelet.model.BraceletsList;
import cn.pelvalor.bracelet.util.RequestConstant;

public class ClassActivityTest extends AppTestBase {
    private ClassActivity open(Predicate<ClassActivity> loaded) {
        login();
        return shown(loaded);
    }

    /** Opens the class screen (logged in) once its class list and its config reply are in. */
    static ClassActivity shown(Predicate<ClassActivity> loaded) {
        ClassActivity a = Robolectric.buildActivity(ClassActivity.class).setup().get();
        // The grid and the config reply arrive separately, so the wait needs both the three cells
        // and the caller's own condition.
        waitUntil(() -> grid(a).getAdapter().getCount() == 3 && loaded.test(a));
        return a;
    }

    static GridView grid(ClassActivity a) {
        return ((PullToRefreshGridView) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
    }

    private static View cell(ClassActivity a, int i) {
        // Builds a new view each call, so it reflects the Bracelet's state at that moment.
        return grid(a).getAdapter().getView(i, null, grid(a));
    }

    private static int colour(int id) {
        return app().getResources().getColor(id);
    }

    @Test
    public void showsClassGridColouredByCompanyThreshold() {
        // With a threshold of 36.8: 36.7 shows green, 36.8 red, so a reading equal to the
        // threshold counts as high, and 34.9 yellow; before any reading every cell is gray.
        server.configs.getJSONObject("1").put("temperatureThreshold", "36.8");
        ClassActivity a = open(c -> c.cycle != null);
        assertEquals("一年级一班", a.className.getText().toString());
        String[] names = {"张小明", "李小红", "王小刚"}, readings = {"36.7", "36.8", "34.9"};
        int[] colours = {R.color.green, R.color.red_f9, R.color.yellow};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) cell(a, i).findViewById(R.id.student_name)).getText().toString());
            assertEquals(colour(R.color.gray_c), ((ColorDrawable) cell(a, i).getBackground()).getColor());
            BraceletsList.getBraceletsList().get(i).setTemperature(readings[i]);   // as a scan shows them
            assertEquals(names[i], colour(colours[i]), ((ColorDrawable) cell(a, i).getBackground()).getColor());
        }
    }

    @Test
    public void cycleIsBuiltFromTheTemperatureConfig() {
        server.configs.getJSONObject("1").fluentPut("temperaturePeriod", "1,3,3,7").fluentPut("temperatureInterval", "300")
                .fluentPut("temperatureTimestart", "7:45").fluentPut("temperatureTimeend", "16:30");
        // The period 1,3,3,7 lists day 3 once, and the interval 300 comes out as 240 in the cycle.
        assertEquals("[1, 3, 7] 7:45-16:30 240", open(c -> c.cycle != null).cycle.toString());
    }

    @Test
    public void missingConfigOrNoAnswerSaysSoAndBuildsNoCycle() {
        // With no config at all the server answers error 4001, whose code and message make up the
        // toast.
        server.configs.clear();
        ClassActivity a = open(c -> toast() != null);
        assertEquals("请求失败，错误代码：4001, 错误消息：未找到体温配置", toast());
        assertNull(a.cycle);

        // No answer to the config, or to an upload of readings, says so too.
        RequestConstant.URL_getTemperatureConfig = "http://127.0.0.1:1/getTemperatureConfig";
        // This and the config address above now point at a port nothing listens on, so both
        // requests fail with no answer.
        RequestConstant.URL_batAdd = "http://127.0.0.1:1/reportTemperatureList";
        ClassActivity b = shown(c -> "请求失败，未知异常!".equals(toast()));
        assertNull(b.cycle);
        // Cleared so the next wait sees only the toast the upload raises.
        ShadowToast.reset();
        Temperature last = new Temperature();
        last.type = Temperature.TYPE_HISTORY;
        last.calendar = Calendar.getInstance();
        last.temperature = 36.5f;
        // A history reading handed to onTemperature leads to an upload of readings, whose failure
        // raises the same toast.
        b.onTemperature("C0:00:00:00:00:01", last);
        waitUntil(() -> "请求失败，未知异常!".equals(toast()));
    }

    @Test
    public void pullDownMergesTheRefreshedClassList() {
        ClassActivity a = open(c -> c.cycle != null);
        Bracelet kept = BraceletsList.getBraceletsList().get(0);
        kept.setTemperature("36.6");
        kept.setDevStatus(Bracelet.Status.SUCCESS);
        // The server's list now has the first student renamed, the third gone, one new student
        // with a bracelet and one without.
        server.terminals.get(0).put("name", "张明");
        server.terminals.remove(2);
        server.terminals.add(new JSONObject().fluentPut("id", 104).fluentPut("groupid", 1).fluentPut("devid", "C00000000004").fluentPut("name", "赵小雨"));
        server.terminals.add(new JSONObject().fluentPut("id", 105).fluentPut("groupid", 1).fluentPut("name", "无手环"));
        PullToRefreshGridView view = a.findViewById(R.id.pull_refresh_grid);
        // The listener is taken by reflection and called directly, in place of a pull gesture.
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<GridView>>getField(view, "mOnRefreshListener2").onPullDownToRefresh(view);
        // total counts all four rows from the server, while the list below holds three: the
        // student without a devid gets no bracelet.
        waitUntil(() -> a.total == 4);
        List<Bracelet> list = BraceletsList.getBraceletsList();
        assertEquals("[张明, 李小红, 赵小雨]", list.stream().map(Bracelet::getName).toList().toString());
        // The same object survives, renamed, with its reading and status kept.
        assertSame(kept, list.get(0));
        assertEquals("36.6", kept.getTemperature());
        assertEquals(Bracelet.Status.SUCCESS, kept.getDevStatus());
        assertEquals(3, grid(a).getAdapter().getCount());
    }
}
