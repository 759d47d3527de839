package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bracelet.BraceletDevice;
import bracelet.BraceletStandIn;
import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.Bracelet;
import cn.pelvalor.bracelet.model.BraceletsList;

public class ClassSyncTest extends AppTestBase {

    @Test
    public void syncUploadsReadingsAndRetriesFailures() throws Exception {
        login();
        List<BraceletDevice> bracelets = BraceletStandIn.install(app());
        bracelets.get(1).refuseNotify = 4; // fails both its attempts
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // These counts are taken before the sync, so the later checks count only what this sync
        // adds to the server's lists.
        int before = server.temperatures.size(), alarms = server.alarms.size();

        ClassActivity activity = Robolectric.buildActivity(ClassActivity.class).setup().get();
        // Sync is clicked only after all three bracelets are listed and the activity's cycle is
        // set.
        waitUntil(() -> BraceletsList.getBraceletsList().size() == 3 && activity.cycle != null);
        activity.findViewById(R.id.button_sync).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_true2).performClick();
        assertTrue(adapter.isEnabled());
        // Robolectric's adapter sends no state broadcast of its own.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

        // Waits for an alert dialog other than the confirm one, which is the first round's result.
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(result).getMessage().toString();
        // Two synced, one failed, none undetected, followed by the question whether to continue.
        assertTrue(text, text.contains("同步成功2个\n同步失败1个\n未检测到设备0个\n\n是否继续"));
        assertEquals(Bracelet.Status.FAIL, BraceletsList.getBraceletInfo("C00000000002").getDevStatus());

        // The positive button continues, which retries only the failed bracelet, so the next
        // report shows all three synced.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != result);
        text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.contains("同步成功3个\n同步失败0个\n未检测到设备0个"));
        assertEquals(" 3/3\n上报:3", ((TextView) activity.findViewById(R.id.sync_total)).getText().toString());

        // Each bracelet's history is on the server, its 37.8 an alarm; its clock and cycle are set.
        waitUntil(() -> server.temperatures.size() == before + 4);
        List<String> added = new ArrayList<>();
        for (JSONObject t : server.temperatures.subList(before, before + 4)) {
            // The age of each reading is rounded to the nearest ten minutes: ago / 600000.0 counts
            // tens of minutes, so 29.5 minutes gives 2.95, which rounds to 3 and then to 30.
            long ago = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t.getString("measureDate")).getTime();
            added.add(t.get("terminalid") + " " + t.get("temperature") + " " + t.get("isAlarm") + " " + Math.round(ago / 600000.0) * 10);
        }
        // Sorting makes the comparison independent of the order in which the uploads arrive.
        Collections.sort(added);
        // Bracelet 101 uploads two readings, 60 and 30 minutes old. Only 103's 37.8 carries
        // isAlarm 1. That is four readings in all.
        assertEquals("[101 36.4 0 60, 101 36.6 0 30, 102 36.7 0 30, 103 37.8 1 30]", added.toString());
        assertEquals(alarms + 1, server.alarms.size());
        for (BraceletDevice b : bracelets) {
            // Each bracelet's clock must be within one minute of the test's current time.
            assertTrue(Math.abs(b.clockMillis() - System.currentTimeMillis()) < 60000);
            assertEquals("[1, 2, 3, 4, 5] 8:0-17:0 30", b.cycle());
        }

        // A second sync finds no history left on the bracelets: nothing is uploaded again.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The second sync needs only the confirm click, because the adapter is already on.
        activity.findViewById(R.id.button_sync).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.dialog_true2).performClick();
        // The new result must differ from the last result and from the new confirm dialog.
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog() != again);
        text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.contains("同步成功3个\n同步失败0个"));
        // The pause gives any late upload time to land before checking that the count did not
        // grow.
        Thread.sleep(1000);
        assertEquals(before + 4, server.temperatures.size());
    }
}
