package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import bracelet.BraceletDevice;
import bracelet.BraceletStandIn;
import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;

public class TestActivityTest extends AppTestBase {
    private static final String M = "23:21:31:65:61:13";
    private TestActivity activity;

    @Test
    public void eachButtonLogsWhatTheBraceletAnswers() {
        BraceletStandIn.install(app(), new BraceletDevice(M, 36.6f).record(36.4f, 30));
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        press(R.id.search, "D " + M + " 0/0 36.6");
        press(R.id.connect, "连接设备：" + M, "连接设备成功：" + M, "注册通知成功", "连接耗时：0 S");
        press(R.id.get_time, "获取设备时间：" + M, "获取设备时间写入成功：" + M, "接收到设备时间：D");
        press(R.id.temp, "主动测温：" + M, "主动测温写入成功：" + M, "主动温度，正在测温中....", "接收到设备温度记录：D " + M + " 0/0 36.6");
        press(R.id.sync_time, "同步设备时间：" + M, "同步设备时间指令发送成功：" + M, "同步设备时间成功");
        press(R.id.read_cycle, "获取测温周期：" + M, "获取测温周期写入成功：" + M, "收到设备测温周期：[1, 2, 3, 4, 5, 6, 7] 0:0-24:0 30");
        press(R.id.write_cycle, "设置测温周期：[1, 2, 3, 4, 5, 6, 7] 0:0-23:55 10", "设置测温周期写入成功：" + M, "设置测温周期成功");
        press(R.id.read_cycle, "获取测温周期：" + M, "获取测温周期写入成功：" + M, "收到设备测温周期：[1, 2, 3, 4, 5, 6, 7] 0:0-23:55 10");
        press(R.id.history, "获取测温历史记录：" + M, "获取测温历史记录写入成功：" + M,
                "接收到设备温度记录：D " + M + " 1/2 36.4", "接收到设备温度记录：D " + M + " 2/2 36.6");
        press(R.id.disconnect, "断开设备连接：" + M);
        // The history was handed on in full above, so the sync finds it empty.
        press(R.id.sycn_data, "开始同步手环所有数据：" + M, "注册通知成功", "接收到设备时间：D",
                "接收到设备温度记录：D " + M + " 0/0 0.0", "设置测温周期成功", "取消注册通知成功", "结束同步手环所有数据：" + M,
                "SyncData total：1 success：1 failed：0 rate：100.0% avg time：N"); // from 1970 outside a rate test
        // The rate test syncs the bracelet again each time it advertises (every second) until stopped.
        int from = log().getText().length();
        // The first click starts the rate test and the second stops it.
        activity.findViewById(R.id.rate).performClick();
        // Pumps until a sync summary with an average of 0 has been added.
        pump(() -> added(from).contains("avg time：0"));
        activity.findViewById(R.id.rate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(added(from), added(from).startsWith("开始同步手环所有数据：" + M + "\r\n结束同步手环所有数据："
                + M + "\r\nSyncData total：1 success：1 failed：0 rate：100.0% avg time：0"));
        // Once stopped, the button is back to its idle label.
        assertEquals("同步失败率测试", ((TextView) activity.findViewById(R.id.rate)).getText().toString());
        press(R.id.open_status, "手机蓝牙已打开");
        press(R.id.close);
        state(BluetoothAdapter.STATE_OFF, "手机蓝牙已关闭");
        press(R.id.open_status, "手机蓝牙未打开");
        press(R.id.open);
        state(BluetoothAdapter.STATE_ON, "手机蓝牙已打开");
        activity.findViewById(R.id.clear).performClick();
        assertEquals("", log().getText().toString());
    }

    private TextView log() {
        return activity.findViewById(R.id.text);
    }

    /** Robolectric's adapter sends no state broadcast of its own. */
    private void state(int state, String line) {
        expect(() -> app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)), line);
    }

    private void press(int id, String... lines) {
        expect(() -> activity.findViewById(id).performClick(), lines);
    }

    /** The lines the action adds to the log, dates written as D, an epoch-long average as N. */
    private void expect(Runnable action, String... lines) {
        int from = log().getText().length();
        action.run();
        // A split limit of -1 keeps trailing empty pieces, so a trailing separator counts; pumping
        // goes on until at least as many lines as expected have appeared.
        pump(() -> added(from).split("\r\n", -1).length >= lines.length);
        // Another 500 ms lets late lines arrive, so the equality below also catches extra output.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Dates become D and averages of six or more digits become N, then CRLF becomes LF to
        // match the lines joined with "\n".
        assertEquals(String.join("\n", lines), added(from).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "D")
                .replaceAll("avg time：\\d{6,}", "avg time：N")
                .replace("\r\n", "\n"));
    }

    private String added(int from) {
        String s = log().getText().toString().substring(from);
        // A CRLF left in front of the new text is dropped, so the first added line compares
        // directly.
        return s.startsWith("\r\n") ? s.substring(2) : s;
    }
}
