/*
 * Drives a manual test screen for a bracelet at one fixed address. Each button reaches onClick,
 * which calls a method that sends one command through the shared TemperatureManager and logs the
 * write result with addText. The device's answers come back later through the IDeviceResponse
 * callbacks, which onCreate registers and onDestroy removes. A SyncDataManager is started in
 * onCreate and replaced by rate(); it reports per-device sync progress through onOneStart and
 * onOneEnd. While the rate test runs, bRate stops the device callbacks from writing to the log.
 */
package cn.pelvalor.bracelet.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.ELog;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.bluetooth.connect.listener.BluetoothStateListener;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleConnectResponse;
import cn.pelvalor.bracelet.bluetooth.connect.response.BleWriteResponse;
import cn.pelvalor.bracelet.bluetooth.model.BleGattProfile;
import cn.pelvalor.bracelet.data.Temperature;
import cn.pelvalor.bracelet.data.TemperatureCycle;
import cn.pelvalor.bracelet.service.IDeviceResponse;
import cn.pelvalor.bracelet.service.ISearchResponse;
import cn.pelvalor.bracelet.service.ISyncDataResponse;
import cn.pelvalor.bracelet.service.SyncDataManager;
import cn.pelvalor.bracelet.service.TemperatureManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class TestActivity extends Activity implements
		View.OnClickListener, IDeviceResponse, ISyncDataResponse {
	/**
	 * Keyed by device address, so a device seen again in the same or a later scan is added to the
	 * log only once.
	 */
	HashMap<String, Temperature> mapTemps = new HashMap<String, Temperature>();
	/**
	 * Every command button targets this one address; rate() is the only place where an address
	 * found by a scan is acted on.
	 */
	String MAC = "23:21:31:65:61:13";
	TemperatureManager temperatureManager;
	TextView textView;
	ScrollView scrollView;
	SyncDataManager syncData;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		temperatureManager = TemperatureManager.getInstance(this);
		temperatureManager.registerDeviceResponse(this);
		temperatureManager
				.registerBluetoothStateListener(bluetoothStateListener);
		
		// From Android 6.0, location permission is granted at runtime and BLE scan results depend
		// on it; the request is made only when it is not already granted, with request code 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int flag = this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			if(flag != PackageManager.PERMISSION_GRANTED){
				String[] permissions = new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION};
				this.requestPermissions(permissions, 1);
			}
		}
		
		findViewById(R.id.search).setOnClickListener(this);
		findViewById(R.id.sync_time).setOnClickListener(this);
		findViewById(R.id.connect).setOnClickListener(this);
		findViewById(R.id.disconnect).setOnClickListener(this);
		findViewById(R.id.get_time).setOnClickListener(this);
		findViewById(R.id.temp).setOnClickListener(this);
		findViewById(R.id.read_cycle).setOnClickListener(this);
		findViewById(R.id.write_cycle).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.open_status).setOnClickListener(this);
		findViewById(R.id.open).setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.history).setOnClickListener(this);
		findViewById(R.id.sycn_data).setOnClickListener(this);
		findViewById(R.id.rate).setOnClickListener(this);
		textView = findViewById(R.id.text);
		scrollView = findViewById(R.id.sw);
		
		// Random test cycle for the sync manager
		TemperatureCycle c = new TemperatureCycle();
		
		Random rand = new Random();
		
		// Each of the three draws gives a day from 1 to 7, since nextInt(7) returns 0 to 6; a
		// repeated day is skipped, so the cycle ends up with one to three days.
		for(int i = 0; i < 3; i++){
			int n = 1 + rand.nextInt(7) % 7;
			if (!c.arrayWeekDays.contains(n)){
				c.arrayWeekDays.add(n);
			}
		}
		
		// nextInt(60) returns 0 to 59, and %51 folds 51..59 down to 0..8, so interval lands in 10
		// to 60; for example, a draw of 55 gives 10 + 4 = 14.
		c.interval = 10 + rand.nextInt(60) % 51;
		// Begin hour is 0 to 11 and end hour is 13 to 23 (a draw of 0..22, then %11 gives 0..10),
		// so the window always ends after it starts; both minute values fall in 0 to 58.
		c.beginH = 0 + rand.nextInt(12) % 13;
		c.endH = 13 + rand.nextInt(23) % 11;
		c.beginM = 0 + rand.nextInt(59) % 60;
		c.endM	= 0 + rand.nextInt(59) % 60;
		
		syncData = new SyncDataManager(this, c, this);
		syncData.start();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registrations from onCreate and stops syncData.
		temperatureManager.unregisterDeviceResponse(this);
		temperatureManager.unregisterBluetoothStateListener(bluetoothStateListener);
		syncData.stop();
	}

	/**
	 * Reports the phone's Bluetooth being switched on or off; unlike the device callbacks, it is
	 * not gated by bRate.
	 */
	BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
		@Override
		public void onBluetoothStateChanged(boolean openOrClosed) {
			if (openOrClosed) {
				addText("手机蓝牙已打开");
			} else {
				addText("手机蓝牙已关闭");
			}
		}
	};

	/**
	 * Appends one line to the log, putting CRLF before it unless the log is empty, so the log
	 * never starts with a blank line, and then scrolls to the bottom. It touches views, so the
	 * sync callbacks reach it through handler.
	 */
	private void addText(String s) {
		String s1 = textView.getText().toString();
		s1 = TextUtils.isEmpty(s1) ? s : s1 + "\r\n" + s;
		textView.setText(s1);

		scrollView.fullScroll(View.FOCUS_DOWN);
	}

	/**
	 * Starts a scan. Every hit is toasted and logged, but mapTemps lets each address into the
	 * on-screen list only the first time.
	 */
	public void search() {
		temperatureManager.search(new ISearchResponse() {
			@Override
			public void onSearchStarted() {
				Toast.makeText(TestActivity.this, "开始扫描", Toast.LENGTH_SHORT)
						.show();
				ELog.d("开始扫描");
			}

			@Override
			public void onDeviceFounded(Temperature device) {
				Toast.makeText(TestActivity.this, "找到设备：" + device.toString(),
						Toast.LENGTH_LONG).show();
				ELog.d("找到设备：" + device.toString());
				if (!mapTemps.containsKey(device.address)) {
					mapTemps.put(device.address, device);
					addText(device.toString());
				}
			}

			@Override
			public void onSearchStopped() {
				Toast.makeText(TestActivity.this, "停止扫描", Toast.LENGTH_SHORT)
						.show();
				ELog.d("停止扫描");
			}

			@Override
			public void onSearchCanceled() {
				Toast.makeText(TestActivity.this, "扫描已取消", Toast.LENGTH_SHORT)
						.show();
				ELog.d("扫描已取消");
			}
		});
	}

	/**
	 * Only a successful write (code 0) is logged here, and a failed write leaves no line; the
	 * device's own confirmation arrives separately in onSetDeviceTime.
	 */
	public void syncTime() {
		addText("同步设备时间：" + MAC);
		temperatureManager.syncDeviceTime(MAC, new BleWriteResponse() {
			@Override
			public void onResponse(int code) {
				if (code == 0) {
					addText("同步设备时间指令发送成功：" + MAC);
				}
			}
		});
	}

	private long beginTime;
	private long endTime;

	/**
	 * beginTime is taken before the request. On success, notify is called for the same address and
	 * the elapsed time is logged in whole seconds by integer division, so 1999 ms shows as 1 S. A
	 * failed connect logs nothing.
	 */
	public void connect() {
		beginTime = Calendar.getInstance().getTimeInMillis();

		addText("连接设备：" + MAC);
		temperatureManager.connect(MAC, new BleConnectResponse() {
			@Override
			public void onResponse(int code, BleGattProfile data) {
				if (code == 0) {
					addText("连接设备成功：" + MAC);
					temperatureManager.notify(MAC);
					endTime = Calendar.getInstance().getTimeInMillis();

					addText("连接耗时：" + (endTime - beginTime) / 1000 + " S");
				}
			}
		});
	}

	public void disconnect() {
		addText("断开设备连接：" + MAC);
		temperatureManager.disconnect(MAC);
	}

	/**
	 * The write result only tells whether the request went out; the device's time itself is logged
	 * later by onDeviceTime.
	 */
	public void getDeviceTime() {
		addText("获取设备时间：" + MAC);
		temperatureManager.getDeviceTime(MAC, new BleWriteResponse() {
			@Override
			public void onResponse(int code) {
				if (code == 0) {
					addText("获取设备时间写入成功：" + MAC);
				} else {
					addText("获取设备时间写入失败：" + MAC);
				}
			}
		});
	}

	public void temperature() {
		addText("主动测温：" + MAC);
		temperatureManager.temperature(MAC, new BleWriteResponse() {
			@Override
			public void onResponse(int code) {
				if (code == 0) {
					addText("主动测温写入成功：" + MAC);
				} else {
					addText("主动测温写入失败：" + MAC);
				}
			}
		});
	}

	public void readCycle() {
		addText("获取测温周期：" + MAC);
		temperatureManager.getTemperatureCycle(MAC, new BleWriteResponse() {
			@Override
			public void onResponse(int code) {
				if (code == 0) {
					addText("获取测温周期写入成功：" + MAC);
				} else {
					addText("获取测温周期失败：" + MAC);
				}
			}
		});
	}

	public void getHistory() {
		addText("获取测温历史记录：" + MAC);
		temperatureManager.getHistory(MAC, new BleWriteResponse() {
			@Override
			public void onResponse(int code) {
				if (code == 0) {
					addText("获取测温历史记录写入成功：" + MAC);
				} else {
					addText("获取测温历史记录失败：" + MAC);
				}
			}
		});
	}

	/**
	 * Builds a fixed cycle: all seven days, 00:00 to 23:55, interval 10. Whether the device
	 * accepts it is reported separately through onSetTemperatureCycle.
	 */
	public void writeCycle() {
		TemperatureCycle cycle = new TemperatureCycle();
		int i = 1;
		for (i = 1; i <= 7; i++) {
			cycle.arrayWeekDays.add(i);
		}
		cycle.beginH = 0;
		cycle.beginM = 0;
		cycle.endH = 23;
		cycle.endM = 55;
		cycle.interval = 10;

		addText("设置测温周期：" + cycle.toString());
		temperatureManager.setTemperatureCycle(MAC, cycle,
				new BleWriteResponse() {
					@Override
					public void onResponse(int code) {
						if (code == 0) {
							addText("设置测温周期写入成功：" + MAC);
						} else {
							addText("设置测温周期失败：" + MAC);
						}
					}
				});
	}

	private void openStatus() {
		if (temperatureManager.isBluetoothOpened()) {
			addText("手机蓝牙已打开");
		} else {
			addText("手机蓝牙未打开");
		}
	}

	private void openBluetooth() {
		temperatureManager.openBluetooth();
	}

	private void closeBluetooth() {
		temperatureManager.closeBluetooth();
	}

	private void clear() {
		textView.setText("");
	}

	/**
	 * Hands the fixed address to whichever SyncDataManager is current; progress then comes back
	 * through onOneStart and onOneEnd.
	 */
	private void syncAllData() {
		syncData.addMac(MAC);
	}

	@Override
	public void onClick(View view) {
		// Dispatches by view id. Every id wired in onCreate has a case, and any other id is
		// ignored.
		switch (view.getId()) {
		case R.id.search:
			search();
			break;
		case R.id.sync_time:
			syncTime();
			break;
		case R.id.connect:
			connect();
			break;
		case R.id.disconnect:
			disconnect();
			break;
		case R.id.get_time:
			getDeviceTime();
			break;
		case R.id.temp:
			temperature();
			break;
		case R.id.read_cycle:
			readCycle();
			break;
		case R.id.write_cycle:
			writeCycle();
			break;
		case R.id.open_status:
			openStatus();
			break;
		case R.id.open:
			openBluetooth();
			break;
		case R.id.close:
			closeBluetooth();
			break;
		case R.id.clear:
			clear();
			break;
		case R.id.history:
			getHistory();
			break;
		case R.id.sycn_data:
			syncAllData();
			break;
		case R.id.rate:
			rate();
			break;
		default:
			break;
		}
	}

	/**
	 * True while the rate test runs. Each IDeviceResponse callback below checks it and writes
	 * nothing while it is set.
	 */
	private boolean bRate = false;
	private long beginRate;
	private long endRate;
	
	/**
	 * Created together with the activity on the main thread, so runnables posted from the sync
	 * callbacks run there and can update the views.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onTemperature(String macAddress, Temperature temperature) {
		if (!bRate) {
			addText("接收到设备温度记录：" + temperature.toString());
		}
	}

	@Override
	public void onTemperature(String macAddress, boolean status) {
		if (!bRate) {
			if (status) {
				addText("主动温度，正在测温中....");
			} else {
				addText("主动温度失败");
			}
		}
	}

	@Override
	public void onDeviceTime(String macAddress, Calendar calendar) {
		if (!bRate) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			addText("接收到设备时间：" + sdf.format(calendar.getTime()));
		}
	}

	@Override
	public void onSetDeviceTime(String macAddress, boolean success) {
		if (!bRate) {
			if (success) {
				addText("同步设备时间成功");
			} else {
				addText("同步设备时间失败");
			}
		}
	}

	@Override
	public void onSetTemperatureCycle(String macAddress, boolean success) {
		if (!bRate) {
			if (success) {
				addText("设置测温周期成功");
			} else {
				addText("设置测温周期失败");
			}
		}
	}

	@Override
	public void onTemperatureCycle(String macAddress, TemperatureCycle cycle) {
		if (!bRate) {
			addText("收到设备测温周期：" + cycle.toString());
		}
	}

	@Override
	public void notifyResponse(String macAddress, boolean success) {
		if (!bRate) {
			if (success) {
				addText("注册通知成功");
			} else {
				addText("注册通知失败");
			}
		}
	}

	@Override
	public void unnotifyResponse(String macAddress, boolean success) {
		if (!bRate) {
			if (success) {
				addText("取消注册通知成功");
			} else {
				addText("取消注册通知失败");
			}
		}
	}

	@Override
	public void onOneStart(String mac) {
		handler.post(new Runnable(){
			@Override
			public void run() {
				addText("开始同步手环所有数据：" + mac);
			}
		});
	}

	@Override
	public void onOneEnd(String mac, boolean isLastSuccess) {
		
		handler.post(new Runnable(){
			@Override
			public void run() {
				addText("结束同步手环所有数据：" + mac);
			}
		});
		// endRate is measured from beginRate, which only rate() sets. Outside a rate test, avgTime is
		// measured from zero.
		endRate = Calendar.getInstance().getTimeInMillis();
		// Totals come from the current manager, so they cover every device handled since that
		// manager was created, not just this one.
		int success = syncData.totalSuccess();
		int failed = syncData.totalFailed();
		
		// Whole seconds per success, computed by integer division; for example, 125000 ms with 4
		// successes gives 125 / 4 = 31. With no successes it is 0.
		long avgTime = success != 0 ? ((endRate - beginRate) / 1000) / success : 0;
		
		// rate is a percentage of all attempts; for example, 3 successes and 1 failure give 300 /
		// 4 = 75.0.
		int total = success + failed;
		
		// When success + failed is 0 this divides float by zero and yields NaN, not an exception.
		float rate = success * 100.0f / total;
		
		// Built before posting, so the runnable only carries the finished text.
		final String summary = "SyncData total：" + total + " success：" + success
				+ " failed：" + failed + " rate：" + rate + "%" + " avg time：" + avgTime;
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				addText(summary);				
			}
		});
	}
	
	/**
	 * Toggles a sync-rate test. Starting it stamps beginRate, swaps in a new SyncDataManager with
	 * a cycle of days 1 to 5, 00:00 to 23:55 and interval 10, and scans, handing every found
	 * address to that manager; the button then reads as a stop action. Stopping it ends the scan
	 * and the manager and restores the label. bRate flips only after either branch, so the
	 * callbacks stay muted exactly while the test runs.
	 */
	public void rate(){
		if (!bRate) {
			beginRate = Calendar.getInstance().getTimeInMillis();
			TemperatureCycle cycle = new TemperatureCycle();
			int i = 1;
			for (i = 1; i <= 5; i++) {
				cycle.arrayWeekDays.add(i);
			}
			cycle.beginH = 0;
			cycle.beginM = 0;
			cycle.endH = 23;
			cycle.endM = 55;
			cycle.interval = 10;
			
			// The manager in use until now is stopped before it is replaced.
			syncData.stop();
			syncData = new SyncDataManager(this, cycle, this);
			syncData.start();
			
			
			temperatureManager.search(new ISearchResponse() {
				@Override
				public void onSearchStarted() {
				}
				
				@Override
				public void onDeviceFounded(Temperature device) {
					// Every hit goes to the manager, with none of the mapTemps filtering that
					// search() applies.
					syncData.addMac(device.address);
				}
				
				@Override
				public void onSearchStopped() {
				}
				
				@Override
				public void onSearchCanceled() {
				}
			});
			Button btn = findViewById(R.id.rate);
			btn.setText("停止统计");
		}
		else{
			
			temperatureManager.stopSearch();
			syncData.stop();
			Button btn = findViewById(R.id.rate);
			btn.setText("同步失败率测试");
		}
		
		bRate = !bRate;
	}
}
