/*
 * Shows one class's bracelets in a pull-to-refresh grid and runs a Bluetooth sync that reads each
 * bracelet's stored temperatures and uploads them to the server. GetterminalTask fetches the
 * class's terminal list and merges it into the shared BraceletsList store, and
 * GetTemperatureConfig turns the company configuration into the TemperatureCycle handed to
 * SyncDataManager. A sync goes requestSync, then the confirm dialog, then syncAllData and search:
 * each scanned bracelet that matches a listed devid has its MAC queued on syncData. The per-device
 * callbacks onOneStart, onTemperature and onOneEnd collect and upload records and set statuses.
 * Both onOneEnd and onSearchStopped use the status counts to decide when the round is finished,
 * and the isSyncing and isScanning flags keep a second sync or refresh from starting during one.
 */
package cn.pelvalor.bracelet.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.ELog;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.adapter.StudentListAdapter;
import cn.pelvalor.bracelet.bluetooth.connect.listener.BluetoothStateListener;
import cn.pelvalor.bracelet.data.Temperature;
import cn.pelvalor.bracelet.data.TemperatureConfig;
import cn.pelvalor.bracelet.data.TemperatureCycle;
import cn.pelvalor.bracelet.data.TemperatureReport;
import cn.pelvalor.bracelet.model.Bracelet;
import cn.pelvalor.bracelet.model.BraceletsList;
import cn.pelvalor.bracelet.service.IDeviceResponse;
import cn.pelvalor.bracelet.service.ISearchResponse;
import cn.pelvalor.bracelet.service.ISyncDataResponse;
import cn.pelvalor.bracelet.service.SyncDataManager;
import cn.pelvalor.bracelet.service.TemperatureManager;
import cn.pelvalor.bracelet.util.RequestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the device and sync callback interfaces so TemperatureManager and SyncDataManager can
 * report back here. MaintabActivity.RequestPermissions lets the tab host pass a permission result
 * back through callBackPermissions.
 */
public class ClassActivity extends Activity implements IDeviceResponse, ISyncDataResponse, MaintabActivity.RequestPermissions {

    /**
     * These three values are read once in onCreate from the "SP" preferences and default to an
     * empty string. groupid selects the terminal list, companyid the temperature configuration,
     * and groupname is only displayed.
     */
    private String groupid;
    private String companyid;
    private String groupname;
    TextView className;//显示班级名
    private PullToRefreshGridView mPullRefreshGridView;
    private StudentListAdapter mAdapter;
    /**
     * Holds the valid records of the device currently being synced. onOneStart clears it,
     * onTemperature appends to it, and HistoryReportTemperatureTask uploads a copy of it.
     */
    private ArrayList<TemperatureReport> historyReportList = new ArrayList<>();
    TemperatureManager temperatureManager;
    TextView sync_total;
    private RelativeLayout button_sync;
    /**
     * Stays null until GetTemperatureConfig succeeds, and is passed as-is to each new
     * SyncDataManager.
     */
    TemperatureCycle cycle;
    /**
     * Non-null only while a sync round runs. Each stop path calls stop() and then nulls it, and
     * onSearchStopped uses the null test to tell whether a sync is active.
     */
    SyncDataManager syncData;
    ImageView whirl;
    /**
     * Backs the grid adapter and is the list scanned devices are matched against by devid.
     */
    private ArrayList<Bracelet> termList;        // 手环列表
    /**
     * Scan results keyed by colon-separated address, so a device seen twice in one sync is handled
     * only once. Cleared when a sync starts.
     */
    HashMap<String, Temperature> mapTemps = new HashMap<>();

    /**
     * Number of terminals in the last successful server reply, including entries without a devid.
     * The sync counters and result dialogs use it as the class size.
     */
    int total = 0;
    /**
     * True from the dialog's start button until the user cancels or every device ends
     * successfully. It blocks requestSync and pull-down refresh.
     */
    boolean isSyncing = false;
    /**
     * Set by onSearchStarted and cleared when the search stops or is cancelled. onOneEnd needs it
     * false before it treats "all found devices finished" as the end of the round.
     */
    boolean isScanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class);

        className = findViewById(R.id.className);
        whirl = findViewById(R.id.whirl);
        sync_total = findViewById(R.id.sync_total);

        // The keys are read from the private "SP" preferences. A missing key yields an empty
        // string, which then goes into both server requests.
        SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
        groupid = sp.getString("groupid", "");
        companyid = sp.getString("companyid", "");
        groupname = sp.getString("groupname", "");
        className.setText(groupname);

        mPullRefreshGridView = findViewById(R.id.pull_refresh_grid);
        button_sync = findViewById(R.id.button_sync);
        button_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 on, Bluetooth scanning needs coarse location. Without it the request
                // is routed through the tab host, and requestSync runs later from
                // callBackPermissions; otherwise it runs at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (null != MaintabActivity.sInstance) {
                        // The request goes through MaintabActivity.sInstance with code 101, and
                        // this activity is registered as the callback. If sInstance is null, the
                        // click does nothing.
                        MaintabActivity.sInstance.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
                        MaintabActivity.sInstance.setCallBack(ClassActivity.this);
                    }
                } else {
                    requestSync();
                }
            }
        });

        // The shared store is emptied before the first fetch, so bracelets, statuses and clock
        // offsets left from an earlier screen are not merged into this class.
        BraceletsList.clear();
        initDatas();
        initIndicator();
        initTemperatureManager();

        // Captured once. The adapter, the item-click handler and the scan matching all read this
        // reference.
        termList = BraceletsList.getBraceletsList();

        mAdapter = new StudentListAdapter(this, termList);
        mPullRefreshGridView.setAdapter(mAdapter);
        // 网格上拉下拉刷新监听
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // A refresh during a sync would rebuild the bracelet store under the running
                // round, so it is refused. onRefreshComplete still runs so the pull indicator is
                // released.
                if (isSyncing) {
                    showTipInfo("正在同步中...");
                    mPullRefreshGridView.onRefreshComplete();
                    return;
                }
                // Hides the progress counter and spinner left from the last sync before the list
                // is reloaded.
                whirl.setVisibility(View.GONE);
                sync_total.setVisibility(View.GONE);
                sync_total.setText("0/0");

                ELog.i("onPullDownToRefresh");
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // 班级终端列表接口
                new GetterminalTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

                ELog.i("onPullUpToRefresh");
                // 班级终端列表接口
                new GetterminalTask().execute();
            }
        });
        // Opens the per-terminal temperature history. The terminal id is passed as a string built
        // from the bracelet's numeric id, together with its display name.
        mPullRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String terminalid = String.valueOf(termList.get(position).getId());
                String terminalName = termList.get(position).getName();
                ELog.i("terminalid = " + terminalid);
                ELog.i("terminalName = " + terminalName);
                Intent intent = new Intent(ClassActivity.this, TemperatureListActivity.class);
                intent.putExtra("terminalid", terminalid);
                intent.putExtra("terminalName", terminalName);
                startActivity(intent);
            }
        });
        // 班级终端列表接口
        new GetterminalTask().execute();
        // 公司体温配置接口
        new GetTemperatureConfig().execute();
    }

    /**
     * Runs requestSync whatever the grant results contain. requestSync then shows the confirm
     * dialog, and the permission is not checked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ELog.i("requestCode : " + requestCode);
        requestSync();
    }

    /**
     * The two registrations are undone in onDestroy. Without that, the shared manager would keep
     * calling this activity after it is gone.
     */
    private void initTemperatureManager() {
        temperatureManager = TemperatureManager.getInstance(this);
        temperatureManager.registerDeviceResponse(this);
        temperatureManager.registerBluetoothStateListener(bluetoothStateListener);
    }

    private void initIndicator() {
        // Pull to Refresh of header
        final ILoadingLayout startLabels = this.mPullRefreshGridView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("获取服务器班级数据...");// 下来达到一定距离时，显示的提示
    }

    /**
     * Shows the confirm dialog only when no sync or scan is running and the class has at least one
     * bracelet. Each refusal is shown as a toast.
     */
    private void requestSync() {
        if (isSyncing) {
            showTipInfo("正在同步中...");
            return;
        }
        if (isScanning) {
            showTipInfo("扫描还未结束...");
            return;
        }
        if (termList.size() == 0) {
            showTipInfo("班级没有学生");
            return;
        }
        // The dialog is shown before its window content is replaced with the custom layout. The
        // views below are then looked up in that window.
        final AlertDialog dialog = new AlertDialog.Builder(ClassActivity.this).create();
        dialog.show();
        Window w = dialog.getWindow();
        w.setContentView(R.layout.dialog_tuichu);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btnCancel = w.findViewById(R.id.dialog_true1);
        TextView title = w.findViewById(R.id.tuichtitle);
        title.setText("即将开启蓝牙同步学生手环体温,请确认所有学生在教室内");
        title.setTextColor(getResources().getColor(R.color.red_f9));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnStart = w.findViewById(R.id.dialog_true2);
        btnStart.setText("开始同步");
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSyncing is set first so a pull-down or a second tap during setup is refused.
                // Clearing mapTemps lets devices seen in a previous sync be handled again.
                isSyncing = true;
                mapTemps.clear();
                dialog.dismiss();
                // Every bracelet goes back to UNKNOWN with no temperature, so the success, fail
                // and unknown counts used to finish the round start from zero.
                for (int i = 0; i < termList.size(); i++) {
                    termList.get(i).setTemperature(null);
                    termList.get(i).setDevStatus(Bracelet.Status.UNKNOWN);
                }
                mAdapter.notifyDataSetChanged();
                whirl.setVisibility(View.VISIBLE);
                sync_total.setVisibility(View.VISIBLE);
                sync_total.setText("0/0");

                // 同步期间持续旋转的动画
                RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setRepeatMode(Animation.RESTART);
                whirl.startAnimation(rotateAnimation);
                // syncData must exist before scanning, because onDeviceFounded calls
                // syncData.addMac for each matching device. When Bluetooth is off, the state
                // listener starts the search once it turns on.
                syncAllData();
                if (temperatureManager.isBluetoothOpened()) {
                    search();
                } else {
                    temperatureManager.openBluetooth();
                }
            }
        });
    }

    @Override
    public void onTemperature(String mac, Temperature temperature) {

        ELog.i("5:接收到设备温度记录：" + temperature.toString());
        String devid = mac.replaceAll(":", "");
        TemperatureReport temperatureReport = new TemperatureReport();
        // The loop does not stop at the first match, so with duplicate devids the last matching
        // bracelet's id is used. With no match the terminal id stays unset.
        for (Bracelet element : termList) {
            if (element.getDevid().equals(devid)) {
                temperatureReport.setTerminalid(element.getId());
            }
        }
        // Minute precision with seconds fixed to ":00". A record at 08:15:42 on 2021-03-04 gives
        // "2021-03-04 08:15:00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = sdf.format(temperature.calendar.getTime()) + ":00";

        if (temperature.isValid()) {

            // A formatted time containing "2010" is shifted by the offset onDeviceTime stored for
            // this bracelet and then reformatted the same way.
            if (time.contains("2010")) {
                Bracelet bracelet = BraceletsList.getBraceletInfo(devid);
                if (bracelet != null) {
                    long diffTime = bracelet.getDiffTime();
                    long temperature_time = temperature.calendar.getTimeInMillis();
                    // Example: an offset of 300000 ms turns a record at 2010-01-01 09:00 into
                    // 2010-01-01 09:05:00.
                    long get_final_time = temperature_time + diffTime;
                    Date date = new Date(get_final_time);
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    time = sdf1.format(date) + ":00";
                    temperatureReport.setMeasureDate(time);
                } else {
                    ELog.i("获取不到手环时间");
                }
            } else {
                temperatureReport.setMeasureDate(time);
            }

            temperatureReport.setTemperature(String.valueOf(temperature.temperature));
            historyReportList.add(temperatureReport);
        } else {
            ELog.i("温度历史数据无效" + temperature.toString());
        }
        // index == total marks the device's last record. If no record was valid, nothing is
        // uploaded for that device.
        if (historyReportList.size() > 0 && temperature.index == temperature.total) {
            ELog.i("historyReportList.size() = " + historyReportList.size());
            new ClassActivity.HistoryReportTemperatureTask().execute();
        } else {
            ELog.i("historyReportList.size() = " + historyReportList.size());
        }
    }

    /**
     * Answers an active measurement request. Only the outcome is logged, and no list or view
     * changes.
     */
    @Override
    public void onTemperature(String mac, boolean isSucc) {
        // 主动测温回应
        if (isSucc) {
            ELog.i("主动温度，正在测温中....");
        } else {
            ELog.i("主动温度失败");
        }
    }

    @Override
    public void onDeviceTime(String mac, Calendar time) {

        ELog.i("4:接收到设备时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time.getTime()));
        // 固件时间
        String devid = mac.replaceAll(":", "");
        // Offsets are kept only for bracelets in the shared store. Time reports from other devices
        // are ignored.
        if (BraceletsList.containDevid(devid)) {
            Long pcTime = System.currentTimeMillis();
            Long braceletTime = time.getTimeInMillis();

            long diffTime = pcTime - braceletTime;

            ELog.i("diffTime = " + diffTime);

            Bracelet bracelet = BraceletsList.getBraceletInfo(devid);
            bracelet.setDiffTime(diffTime);
        }

    }

    @Override
    public void onSetDeviceTime(String mac, boolean isSucc) {
        if (isSucc) {
            ELog.i("6:同步设备时间成功");
        } else {
            ELog.i("6:同步设备时间失败");
        }
    }

    @Override
    public void onSetTemperatureCycle(String mac, boolean isSucc) {
        if (isSucc) {
            ELog.i("7:设置测温周期成功");
        } else {
            ELog.i("7:设置测温周期失败");
        }
    }

    @Override
    public void onTemperatureCycle(String address, TemperatureCycle cycle) {
        ELog.i("收到设备测温周期：" + cycle.toString());
    }

    @Override
    public void notifyResponse(String address, boolean isSucc) {
        if (isSucc) {
            ELog.i("注册通知成功");
        } else {
            ELog.i("注册通知失败");
        }
    }

    @Override
    public void unnotifyResponse(String address, boolean isSucc) {
        if (isSucc) {
            ELog.i("取消注册通知成功");
        } else {
            ELog.i("取消注册通知失败");
        }
    }

    @Override
    public void onOneStart(String address) {
        ELog.i("1:开始同步手环所有数据：" + address);
        if (historyReportList.size() > 0) historyReportList.clear();
    }

    @Override
    public void onOneEnd(String address, boolean isSucc) {
        ELog.i("10:结束同步手环所有数据：" + address);
        Bracelet bracelet = BraceletsList.getBraceletInfo(address.replaceAll(":", ""));

        if (isSucc) {
            bracelet.setDevStatus(Bracelet.Status.SUCCESS);
        } else {
            bracelet.setDevStatus(Bracelet.Status.FAIL);
        }

        // newTotal is the number of bracelets no longer UNKNOWN. With total 30 and 5 unknown, the
        // counter shows " 25/30" and then the success count on a second line.
        int newTotal = total - BraceletsList.getUnknownCount();
        sync_total.setText(" " + newTotal + "/" + total + "\n上报:" + BraceletsList.getSuccessCount());

        // connect_total counts devices whose sync has ended either way. It is compared with
        // newTotal to see whether every found device has finished.
        int connect_total = BraceletsList.getSuccessCount() + BraceletsList.getFailCount();
        // The round ends when every found device has finished and the scan has stopped, or when
        // every listed bracelet has finished even if the scan is still running.
        if ((connect_total == newTotal && !isScanning) || connect_total == termList.size()) {

            // Any failed or never-found bracelet leads to a dialog that offers another pass. When
            // every bracelet succeeded, the sync is stopped at once.
            if (BraceletsList.getFailCount() + BraceletsList.getUnknownCount() != 0) {

                AlertDialog dialog = new AlertDialog.Builder(ClassActivity.this)
                        .setTitle("同步结果")
                        .setMessage("同步完成！\n班级总人数" + total + "个\n共扫描到班级设备" + newTotal + "个\n同步成功" + BraceletsList.getSuccessCount() + "个\n同步失败" + BraceletsList.getFailCount() + "个\n未检测到设备" + BraceletsList.getUnknownCount() + "个\n\n是否继续扫描同步？")
                        .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 再次扫描手环
                                ArrayList<Bracelet> fail_list = BraceletsList.getFailList();
                                if (fail_list.size() != 0) {
                                    for (Bracelet b : fail_list) {
                                        b.setDevStatus(Bracelet.Status.KNOWN);
                                        // Rebuilds a colon-separated MAC from the devid.
                                        // "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6:", and the
                                        // substring drops the trailing colon.
                                        String mac = b.getDevid().replaceAll("(.{2})", "$1:");
                                        String address = mac.substring(0, mac.length() - 1);
                                        ELog.i(address);
                                        syncData.addMac(address);
                                    }

                                }
                                // A new scan is started only when some bracelet was never found.
                                // With failures alone, the queued MACs are retried without
                                // scanning.
                                if (BraceletsList.getUnknownCount() != 0) {
                                    if (temperatureManager.isBluetoothOpened()) {
                                        search();
                                    } else {
                                        temperatureManager.openBluetooth();
                                    }
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel ends the round: the spinner stops, syncData is stopped
                                // and released, and syncs become possible again.
                                whirl.clearAnimation();
                                ELog.i("clearAnimation");
                                if (syncData != null) {
                                    ELog.i("syncData stop");
                                    syncData.stop();
                                    syncData = null;
                                }
                                isSyncing = false;
                            }
                        }).setIcon(R.mipmap.ic_launcher)
                        .create();
                // The dialog cannot be dismissed without a choice. Otherwise the sync would stay
                // marked running, with the spinner turning and no way to end it.
                dialog.setCancelable(false);//点击对话框外，对话框不消失
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                ELog.i("班级总人数" + total + "个,共扫描到班级设备" + newTotal + "个,同步成功" + BraceletsList.getSuccessCount() + "个,同步失败" + BraceletsList.getFailCount() + "个,未检测到设备" + BraceletsList.getUnknownCount() + "个");
            } else {
                // Everything succeeded, so the sync state is released before the summary is shown.
                // The summary can then be dismissed freely.
                whirl.clearAnimation();
                ELog.i("clearAnimation");
                if (syncData != null) {
                    ELog.i("syncData stop");
                    syncData.stop();
                    syncData = null;
                }
                isSyncing = false;

                AlertDialog dialog = new AlertDialog.Builder(ClassActivity.this)
                        .setTitle("同步结果")
                        .setMessage("同步完成！\n班级总人数" + total + "个\n共扫描到班级设备" + newTotal + "个\n同步成功" + BraceletsList.getSuccessCount() + "个\n同步失败" + BraceletsList.getFailCount() + "个\n未检测到设备" + BraceletsList.getUnknownCount() + "个")
                        .setIcon(R.mipmap.ic_launcher)
                        .create();
                dialog.setCancelable(true);//点击对话框外，对话框消失
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                ELog.i("班级总人数" + total + "个,共扫描到班级设备" + newTotal + "个,同步成功" + BraceletsList.getSuccessCount() + "个,同步失败" + BraceletsList.getFailCount() + "个,未检测到设备" + BraceletsList.getUnknownCount() + "个");
            }
        }
    }

    @Override
    public void callBackPermissions(int RequestCode) {
        ELog.i("callBackPermissions : " + RequestCode);
        requestSync();
    }

    /**
     * Loads the company temperature configuration in the background. On success it sets the
     * adapter's threshold and builds a new cycle.
     */
    private class GetTemperatureConfig extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            return RequestUtil.getTemperatureConfig(companyid);
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            JSONObject jsonObj = JSON.parseObject(message);
            // The configuration builds the TemperatureCycle that is handed to SyncDataManager.
            // Until this reply succeeds, cycle stays null; no answer says so.
            if (jsonObj == null) {
                showTipInfo("请求失败，未知异常!");
                return;
            }
            // fastjson's getBooleanValue treats a missing "success" as false, so such a reply
            // falls through to the error toast.
            if (jsonObj.getBooleanValue("success")) {

                // A new cycle replaces the old one on each success, so fields the reply leaves
                // null keep TemperatureCycle's defaults.
                cycle = new TemperatureCycle();
                TemperatureConfig temperatureConfig = jsonObj.getJSONObject("content").toJavaObject(TemperatureConfig.class);
                if (mAdapter != null) {
                    // The adapter may still be null when the reply arrives, and the threshold is
                    // then skipped.
                    mAdapter.setTemperatureThreshold(temperatureConfig.getTemperatureThreshold());
                }
                String temperaturePeriod = temperatureConfig.getTemperaturePeriod();
                if (temperaturePeriod != null) {
                    // The period is a comma-separated list of weekday numbers, stored without
                    // duplicates. "1,3,1" gives [1, 3].
                    String[] arrWeekDays = temperaturePeriod.split(",");
                    for (String str : arrWeekDays) {
                        if (!cycle.arrayWeekDays.contains(Integer.valueOf(str))) {
                            cycle.arrayWeekDays.add(Integer.valueOf(str));
                        }
                    }
                }
                String temperatureInterval = temperatureConfig.getTemperatureInterval();
                if (temperatureInterval != null) {
                    // The interval is capped at 240. A configured 300 becomes 240, while 90 stays
                    // 90.
                    int interval = Integer.valueOf(temperatureInterval);
                    if (interval > 240) {
                        interval = 240;
                    }
                    cycle.interval = interval;
                }
                String temperatureTimestart = temperatureConfig.getTemperatureTimestart();
                if (temperatureTimestart != null) {
                    // Only an "H:M" value with exactly two parts is used. "07:30" sets beginH 7
                    // and beginM 30, and any other shape leaves the defaults.
                    String[] arrTimeStart = temperatureTimestart.split(":");
                    if (arrTimeStart.length == 2) {
                        cycle.beginH = Integer.valueOf(arrTimeStart[0]);
                        cycle.beginM = Integer.valueOf(arrTimeStart[1]);
                    }
                }
                String temperatureTimeend = temperatureConfig.getTemperatureTimeend();
                if (temperatureTimeend != null) {
                    String[] arrTimeEnd = temperatureTimeend.split(":");
                    if (arrTimeEnd.length == 2) {
                        cycle.endH = Integer.valueOf(arrTimeEnd[0]);
                        cycle.endM = Integer.valueOf(arrTimeEnd[1]);
                    }
                }
                ELog.i(cycle.toString());
            } else {
                showTipInfo("请求失败，错误代码：" + jsonObj.getString("errCode") + ", 错误消息：" + jsonObj.getString("errString"));
            }
        }
    }

    /**
     * Loads the class terminal list and merges it into the shared store. New devids are added,
     * existing ones keep their state but take the server name, and devids the server no longer
     * lists are removed.
     */
    private class GetterminalTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            return RequestUtil.getTermTemperatureList(groupid);
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            ArrayList<Bracelet> newTermListDatas = new ArrayList<>();
            JSONObject jsonObj = JSON.parseObject(message);
            // A null reply is skipped without a toast, but the adapter refresh and
            // onRefreshComplete below still run.
            if (jsonObj != null) {
                if (jsonObj.getBoolean("success")) {
                    JSONArray jsonArr = jsonObj.getJSONArray("rows");
                    Iterator<Object> it = jsonArr.iterator();
                    // 遍历手环信息
                    while (it.hasNext()) {
                        JSONObject ob = (JSONObject) it.next();
                        Bracelet item = ob.toJavaObject(Bracelet.class);
                        item.setTemperature(null);
                        newTermListDatas.add(item);
                    }
                    // total counts every row, including those without a devid, which are never
                    // added to the store.
                    total = newTermListDatas.size();
                    for (int i = 0; i < newTermListDatas.size(); i++) {
                        String devid = newTermListDatas.get(i).getDevid();
                        if (devid != null) {
                            Bracelet bracelet = newTermListDatas.get(i);
                            // An existing bracelet keeps its status, temperature and clock offset,
                            // and only its name is updated. That keeps a refresh from wiping data
                            // an earlier sync collected.
                            if (!BraceletsList.containDevid(devid)) {
                                BraceletsList.addBracelet(bracelet);
                            } else {
                                Bracelet localBracelet = BraceletsList.getBraceletInfo(devid);
                                if (localBracelet != null) {
                                    localBracelet.setName(bracelet.getName());
                                }
                            }
                        }
                    }
                    // An empty server list empties the store entirely, with no per-item removal.
                    if (newTermListDatas.size() == 0) {
                        BraceletsList.clear();
                    } else {
                        // Removes every stored bracelet whose devid is absent from the reply, so a
                        // refresh drops terminals moved out of the class.
                        ArrayList<Bracelet> tempBraceletsList = BraceletsList.getBraceletsList();
                        int j = 0;
                        // 移除后下标不前进，避免跳过下一个手环
                        while (j < tempBraceletsList.size()) {
                            Bracelet bracelet = tempBraceletsList.get(j);
                            boolean is_remove = true;
                            for (Bracelet value : newTermListDatas) {
                                if (bracelet.getDevid().equals(value.getDevid())) {
                                    is_remove = false;
                                    break;
                                }
                            }
                            if (is_remove) {
                                BraceletsList.removeBracelet(bracelet);
                            } else {
                                j++;
                            }
                        }
                    }
                } else {
                    showTipInfo("请求失败，错误代码：" + jsonObj.getString("errCode") + ", 错误消息：" + jsonObj.getString("errString"));
                }
            }
            // Runs for success, failure and a null reply alike, so the grid is redrawn and the
            // pull indicator always stops.
            mAdapter.notifyDataSetChanged();
            mPullRefreshGridView.onRefreshComplete();
        }
    }

    /**
     * Uploads one device's records in the background.
     */
    private class HistoryReportTemperatureTask extends AsyncTask<Void, Integer, String> {
        // This device's batch, taken now: the next device's start clears the shared list.
        private final ArrayList<TemperatureReport> batch = new ArrayList<>(historyReportList);

        @Override
        protected String doInBackground(Void... params) {
            ELog.i("HistoryReportTemperature");
            return RequestUtil.reportTemperatureList(batch);
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            JSONObject jsonObj = JSON.parseObject(message);
            // Only failures are reported to the user, no answer too. The report batch is not
            // cleared here, so it is cleared when the next device starts.
            if (jsonObj == null) {
                showTipInfo("请求失败，未知异常!");
            } else if (!jsonObj.getBooleanValue("success")) {
                showTipInfo("请求失败，错误代码：" + jsonObj.getString("errCode") + ", 错误消息：" + jsonObj.getString("errString"));
            }
        }
    }

    /**
     * Short toast used for every user-facing error and refusal in this activity.
     */
    public void showTipInfo(String tipStr) {
        Toast.makeText(ClassActivity.this, tipStr, Toast.LENGTH_SHORT).show();
    }

    /**
     * An opening Bluetooth adapter always starts a search while this listener is registered. That
     * is how a sync continues after openBluetooth was called because Bluetooth was off.
     */
    BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {

        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {

            if (openOrClosed) {
                showTipInfo("手机蓝牙已打开");
                search();
            } else {
                showTipInfo("手机蓝牙已关闭");
            }
        }
    };

    private void openBluetooth() {
        temperatureManager.openBluetooth();
    }

    private void closeBluetooth() {
        temperatureManager.closeBluetooth();
    }

    /**
     * Only logs whether Bluetooth is on, and changes nothing.
     */
    private void openStatus() {
        if (temperatureManager.isBluetoothOpened()) {
            ELog.i("手机蓝牙已打开");
        } else {
            ELog.i("手机蓝牙未打开");
        }
    }

    /**
     * Scans through TemperatureManager and feeds matching devices into syncData. The callbacks
     * keep isScanning current and can end the round when the scan stops.
     */
    public void search() {

        temperatureManager.search(new ISearchResponse() {

            @Override
            public void onSearchStarted() {
                isScanning = true;
                Toast.makeText(ClassActivity.this, "开始扫描", Toast.LENGTH_SHORT).show();
                ELog.d("开始扫描");
            }

            @Override
            public void onDeviceFounded(Temperature temperature) {
                // Each address is handled once per sync because mapTemps is cleared only when a
                // sync starts. A device found again in a later scan of the same round is ignored.
                if (!mapTemps.containsKey(temperature.address)) {
                    mapTemps.put(temperature.address, temperature);

                    ELog.i("搜索到设备 :" + temperature.toString());
                    String devid = temperature.address.replaceAll(":", "");

                    int count = 0;
                    for (int i = 0; i < termList.size(); i++) {
                        Bracelet bracelet = termList.get(i);
                        // A match queues the device's MAC for syncing and shows the scanned
                        // temperature at once.
                        if (bracelet.getDevid().equals(devid)) {
                            syncData.addMac(temperature.address);
                            bracelet.setTemperature(String.valueOf(temperature.temperature));
                            // Only UNKNOWN moves to KNOWN, so a status already set to SUCCESS,
                            // FAIL or KNOWN is kept.
                            if (bracelet.getDevStatus() == Bracelet.Status.UNKNOWN) {
                                bracelet.setDevStatus(Bracelet.Status.KNOWN);
                            }
                            // Recomputed after each match as the number of bracelets no longer
                            // unknown. With no match in the loop, count stays 0.
                            count = total - BraceletsList.getUnknownCount();
                            sync_total.setText(" " + count + "/" + total + "\n上报:" + BraceletsList.getSuccessCount());
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    // Once every listed bracelet has been seen, the scan is stopped early instead
                    // of waiting for it to time out.
                    if (count == termList.size()) {
                        // 停止扫描
                        temperatureManager.stopSearch();

                    }
                }
            }

            @Override
            public void onSearchStopped() {
                Toast.makeText(ClassActivity.this, "停止扫描", Toast.LENGTH_SHORT).show();
                ELog.d("停止扫描");
                isScanning = false;

                int newTotal = total - BraceletsList.getUnknownCount();
                ELog.i("扫描到可连接的个数 = " + newTotal);

                int connect_total = BraceletsList.getSuccessCount() + BraceletsList.getFailCount();
                // The syncData check limits this to an active sync. When connect_total is below
                // newTotal, devices are still syncing and onOneEnd will decide.
                if (syncData != null && connect_total == newTotal) {
                    if (BraceletsList.getFailCount() + BraceletsList.getUnknownCount() != 0) {
                        AlertDialog dialog = new AlertDialog.Builder(ClassActivity.this)
                                .setTitle("同步结果")
                                .setMessage("同步完成！\n班级总人数" + total + "个\n共扫描到班级设备" + newTotal + "个\n同步成功" + BraceletsList.getSuccessCount() + "个\n同步失败" + BraceletsList.getFailCount() + "个\n未检测到设备" + BraceletsList.getUnknownCount() + "个\n\n是否继续扫描同步？")
                                .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // 再次扫描手环
                                        ArrayList<Bracelet> fail_list = BraceletsList.getFailList();
                                        if (fail_list.size() != 0) {
                                            for (Bracelet b : fail_list) {
                                                b.setDevStatus(Bracelet.Status.KNOWN);
                                                String mac = b.getDevid().replaceAll("(.{2})", "$1:");
                                                String address = mac.substring(0, mac.length() - 1);
                                                ELog.i(address);
                                                syncData.addMac(address);
                                            }

                                        }
                                        if (BraceletsList.getUnknownCount() != 0) {
                                            if (temperatureManager.isBluetoothOpened()) {
                                                search();
                                            } else {
                                                temperatureManager.openBluetooth();
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        whirl.clearAnimation();
                                        ELog.i("clearAnimation");
                                        if (syncData != null) {
                                            ELog.i("syncData stop");
                                            syncData.stop();
                                            syncData = null;
                                        }
                                        isSyncing = false;
                                    }
                                }).setIcon(R.mipmap.ic_launcher)
                                .create();
                        dialog.setCancelable(false);//点击对话框外，对话框不消失
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        ELog.i("班级总人数" + total + "个,共扫描到班级设备" + newTotal + "个,同步成功" + BraceletsList.getSuccessCount() + "个,同步失败" + BraceletsList.getFailCount() + "个,未检测到设备" + BraceletsList.getUnknownCount() + "个");
                    } else {
                        whirl.clearAnimation();
                        ELog.i("clearAnimation");
                        if (syncData != null) {
                            ELog.i("syncData stop");
                            syncData.stop();
                            syncData = null;
                        }
                        isSyncing = false;

                        AlertDialog dialog = new AlertDialog.Builder(ClassActivity.this)
                                .setTitle("同步结果")
                                .setMessage("同步完成！\n班级总人数" + total + "个\n共扫描到班级设备" + newTotal + "个\n同步成功" + BraceletsList.getSuccessCount() + "个\n同步失败" + BraceletsList.getFailCount() + "个\n未检测到设备" + BraceletsList.getUnknownCount() + "个")
                                .setIcon(R.mipmap.ic_launcher)
                                .create();
                        dialog.setCancelable(true);//点击对话框外，对话框消失
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        ELog.i("班级总人数" + total + "个,共扫描到班级设备" + newTotal + "个,同步成功" + BraceletsList.getSuccessCount() + "个,同步失败" + BraceletsList.getFailCount() + "个,未检测到设备" + BraceletsList.getUnknownCount() + "个");

                    }
                }
            }

            @Override
            public void onSearchCanceled() {
                Toast.makeText(ClassActivity.this, "扫描已取消", Toast.LENGTH_SHORT).show();
                ELog.d("扫描已取消");
                isScanning = false;
                onSearchStopped();
            }
        });
    }

    /**
     * Creates a fresh manager with the current cycle, which is still null if the configuration has
     * not arrived. This activity is passed as the callback receiver.
     */
    private void syncAllData() {
        syncData = new SyncDataManager(this, cycle, this);
        syncData.start();
    }

    private void initDatas() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are removed and a running sync is stopped, so the shared manager stops
        // calling back into a destroyed activity.
        if (temperatureManager != null) {
            temperatureManager.unregisterDeviceResponse(ClassActivity.this);
            temperatureManager.unregisterBluetoothStateListener(bluetoothStateListener);
        }
        if (syncData != null) {
            syncData.stop();
            syncData = null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*拦截返回事件*/
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
