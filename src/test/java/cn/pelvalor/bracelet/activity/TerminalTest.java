/*
 * Drives the terminal lists with synthetic touches on the swipe list. Taps open group levels down
 * to a terminal's location. A left swipe uncovers a row's edit and delete buttons, with only one
 * row open at a time. Choosing a terminal marks only its row and keeps the choice in preferences.
 * open, group, swipeList and settle are package statics that other tests use to reach these
 * screens.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;

/**
 * Fixed size and density make row positions, and so the touch coordinates, the same on each run.
 */
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
public class TerminalTest extends AppTestBase {

    static <T extends Activity> T open(Class<T> type, Intent intent, int rows) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        // Both counts must equal rows: taps and getChildAt need rows laid out on screen, not just
        // present in the adapter.
        waitUntil(() -> swipeList(a).getAdapter().getCount() == rows && swipeList(a).getChildCount() == rows);
        return a;
    }

    static Intent group(String id, String name) {
        // id names the group to open, and sonname becomes the screen's title.
        return new Intent(app(), sonterminalactivity.class).putExtra("id", id).putExtra("qiye", "1").putExtra("sonname", name);
    }

    static ListView swipeList(Activity a) {
        return a.findViewById(R.id.terminal_list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void settle() {
        // Advancing the main looper by 200 ms runs the work and short animations due in that time
        // after a touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with meta state 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is returned to the MotionEvent pool once the list has handled it.
        e.recycle();
    }

    /** A tap on the list at x, in the middle of row i. */
    static void tap(ListView l, int i, float x) {
        // getTop is relative to the list, so y is the middle of row i in list coordinates; a row
        // with top 300 and height 150 gives 375.
        float y = l.getChildAt(i).getTop() + l.getChildAt(i).getHeight() / 2f;
        touch(l, MotionEvent.ACTION_DOWN, x, y);
        touch(l, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Swipes row i to the left, from 90% to 20% of the list's width. */
    static void swipe(ListView l, int i) {
        float y = l.getChildAt(i).getTop() + l.getChildAt(i).getHeight() / 2f;
        touch(l, MotionEvent.ACTION_DOWN, l.getWidth() * .9f, y);
        // The finger moves through two steps; on a list 1080 px wide it goes 972, 648, then 216.
        touch(l, MotionEvent.ACTION_MOVE, l.getWidth() * .6f, y);
        touch(l, MotionEvent.ACTION_MOVE, l.getWidth() * .2f, y);
        touch(l, MotionEvent.ACTION_UP, l.getWidth() * .2f, y);
        settle();
    }

    /** The x in the list of the centre of a row's back button. */
    static float xOf(ListView l, int i, int button) {
        View b = l.getChildAt(i).findViewById(button);
        int[] at = new int[2], list = new int[2];
        b.getLocationInWindow(at);
        l.getLocationInWindow(list);
        // Both positions are window coordinates, so their difference is the button's x in the
        // list, plus half its width for the centre: button at 900, list at 0, width 180 gives 990.
        return at[0] - list[0] + b.getWidth() / 2f;
    }

    static float front(ListView l, int i) {
        // The front layer's translationX is negative once the row is swiped open and 0 when it is
        // closed.
        return l.getChildAt(i).findViewById(R.id.front).getTranslationX();
    }

    @Test
    public void groupsOpenLevelByLevelDownToATerminalsLocation() {
        login();
        TerminalActivity top = open(TerminalActivity.class, new Intent(app(), TerminalActivity.class), 2);
        ListView l = swipeList(top);
        // The top list shows the two seeded groups, each with its terminal count.
        assertEquals("一年级一班", text(l.getChildAt(0), R.id.example_row_tv_title));
        assertEquals("(3台)", text(l.getChildAt(0), R.id.example_row_tv_ti));
        assertEquals("校车", text(l.getChildAt(1), R.id.example_row_tv_title));
        assertEquals(View.VISIBLE, top.findViewById(R.id.addterminal).getVisibility());
        // x = 100 lies near the row's left edge, clear of the back buttons.
        tap(l, 1, 100);
        Intent bus = next(top);
        assertEquals(sonterminalactivity.class.getName(), bus.getComponent().getClassName());
        assertEquals("2", bus.getStringExtra("id"));

        sonterminalactivity level1 = open(sonterminalactivity.class, bus, 1);
        assertEquals("校车", ((TextView) level1.findViewById(R.id.sonterminaltitle)).getText().toString());
        assertEquals("1号线", text(swipeList(level1).getChildAt(0), R.id.example_row_tv_title));
        tap(swipeList(level1), 0, 100);

        sonterminalactivity level2 = open(sonterminalactivity.class, next(level1), 1);
        View row = swipeList(level2).getChildAt(0);
        assertEquals("校车1号", text(row, R.id.example_row_tv_title));
        assertEquals("在线", text(row, R.id.example_row_tv_ti));
        // A terminal's stop time is shown as minutes and seconds in this pattern.
        assertTrue(text(row, R.id.example_row_tv).matches("停止:\\d+m\\d+s"));
        tap(swipeList(level2), 0, 100);
        Intent loc = next(level2);
        assertEquals(LocationActivity.class.getName(), loc.getComponent().getClassName());
        assertEquals("201", loc.getStringExtra("termed"));
        assertEquals("校车1号", loc.getStringExtra("name"));
        assertEquals("868120145233604", loc.getStringExtra("devid1"));
    }

    @Test
    public void swipeOpensOneRowAtATimeForEditAndDelete() {
        sonterminalactivity a = open(sonterminalactivity.class, group("1", "一年级一班"), 3);
        ListView l = swipeList(a);
        // This stop is long enough to be shown in hours, minutes and seconds, in a different
        // format from the short one above.
        assertTrue(text(l.getChildAt(0), R.id.example_row_tv).matches("停止:24时2分\\d+秒"));
        assertEquals("离线", text(l.getChildAt(2), R.id.example_row_tv_ti));
        float edit = xOf(l, 0, R.id.example_row_b_action_1);
        // closed: the back buttons lie under the front, so a tap there opens the terminal
        tap(l, 0, edit);
        assertEquals("101", next(a).getStringExtra("termed"));

        // Swiping row 2 closes row 0, so only one row is open at a time.
        swipe(l, 0);
        assertTrue(front(l, 0) < 0);
        swipe(l, 2);
        assertEquals(0f, front(l, 0), 0);
        assertTrue(front(l, 2) < 0);
        // A tap on an open row closes it and starts no activity.
        tap(l, 2, 10);
        assertEquals(0f, front(l, 2), 0);
        assertNull(next(a));

        swipe(l, 0);
        // With row 0 swiped open, the same x now hits the edit button instead of the row.
        tap(l, 0, edit);
        Intent e = next(a);
        assertEquals(xiugaiterminal.class.getName(), e.getComponent().getClassName());
        assertEquals("101", e.getStringExtra("id"));
        assertEquals("C00000000001", e.getStringExtra("devid"));

        // Two rows asked for deletion: the first confirmed reloads the list before the other is,
        // and each still deletes the row it was asked for.
        swipe(l, 1);
        tap(l, 1, xOf(l, 1, R.id.example_row_b_action_2));
        // The first dialog is kept, because the latest dialog changes when the second delete is
        // asked for.
        Dialog second = ShadowDialog.getLatestDialog();
        swipe(l, 0);
        tap(l, 0, xOf(l, 0, R.id.example_row_b_action_2));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_true2).performClick();
        // Confirming the delete for row 0 removes terminal 101 and leaves 2 rows.
        waitUntil(() -> l.getAdapter().getCount() == 2);
        assertEquals("删除成功", toast());
        second.findViewById(R.id.dialog_true2).performClick();
        waitUntil(() -> l.getAdapter().getCount() == 1);
        // The earlier dialog still deletes terminal 102 after the reload, leaving only 王小刚.
        assertNull(server.terminals.stream().filter(t -> t.getIntValue("id") == 102).findAny().orElse(null));
        assertEquals("王小刚", l.getAdapter().getItem(0));
    }

    @Test
    public void topLevelTerminalShowsItsStopAndChoosingItMarksOnlyItsRow() {
        // Moving the seed's fourth terminal to group 0 makes it a third row at the top level.
        server.terminals.get(3).put("groupid", 0);
        TerminalActivity a = open(TerminalActivity.class, new Intent(app(), TerminalActivity.class), 3);
        assertTrue(text(swipeList(a).getChildAt(2), R.id.example_row_tv).matches("停止:4m\\d+s"));
        ListView choose = a.findViewById(R.id.list);
        waitUntil(() -> choose.getChildCount() == 3);
        // Choosing row 0 and then row 2 leaves only the last choice saved and switched on.
        choose.getChildAt(0).findViewById(R.id.teminal_btn).performClick();
        choose.getChildAt(2).findViewById(R.id.teminal_btn).performClick();
        settle();
        SharedPreferences sp = app().getSharedPreferences("SP", 0);
        assertEquals("201", sp.getString("termid", null));
        assertEquals("校车1号", sp.getString("termidname", null));
        for (int i = 0; i < 3; i++)
            assertEquals(i == 2, ((Switch) choose.getChildAt(i).findViewById(R.id.teminal_switch)).isChecked());

        // A new screen reads the saved choice back and checks only that row's switch.
        TerminalActivity again = open(TerminalActivity.class, new Intent(app(), TerminalActivity.class), 3);
        ListView marked = again.findViewById(R.id.list);
        waitUntil(() -> marked.getChildCount() == 3);
        for (int i = 0; i < 3; i++)
            assertEquals(i == 2, ((Switch) marked.getChildAt(i).findViewById(R.id.teminal_switch)).isChecked());
    }
}
