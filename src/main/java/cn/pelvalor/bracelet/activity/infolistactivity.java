/*
 * Shows the group's alarms in a pull-to-refresh list, fetched ten at a time through
 * RequestUtil.getAlarmList. Resuming the activity or pulling down reloads from offset 0. Pulling
 * up asks for the next page only while fewer rows are held than the server's total. Each
 * GetAlarmInfoTask records its offset when it is created. On an offset-0 reply it clears the
 * shared alarmList, then appends the returned rows and notifies the adapter, which reads the same
 * list.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.AlarmInfo;
import cn.pelvalor.bracelet.util.RequestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class infolistactivity extends Activity implements
		OnRefreshListener2<ListView> {
	private PullToRefreshListView listView; 
	infoadpter adapter;
	List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
	/**
	 * Row count from the last successful reply; it is 0 until one arrives, so a pull-up before
	 * then only ends the refresh.
	 */
	int total;
	String groupid;

	/**
	 * Offset for the next task: refresh resets it to 0 and loadMore sets it to the number of rows
	 * held.
	 */
	int index = 0;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infolist);
		listView = findViewById(R.id.infolist_list);
		adapter = new infoadpter(this, alarmList);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		// Mode.BOTH enables both pull directions: pulling down calls refresh and pulling up calls
		// loadMore.
		listView.setMode(Mode.BOTH);
		SharedPreferences sp = getSharedPreferences("SP",
				Context.MODE_PRIVATE);
		// Group whose alarms are listed, read from preferences; it is empty if none is stored.
		groupid = sp.getString("groupid", "");

	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadMore();
	}

	public void showTipInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	private void refresh() {
		index = 0;
		new GetAlarmInfoTask().execute();
	}

	/**
	 * With total 25 and 20 rows held, the next task asks for offset 20. With 25 held no request is
	 * made and the refresh indicator is stopped. The stop is posted to the handler so it runs
	 * after the pull callback returns.
	 */
	private void loadMore() {
		if (alarmList.size() < total) {
			index = alarmList.size();
			new GetAlarmInfoTask().execute();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			});
		}
	}

	private class GetAlarmInfoTask extends
			AsyncTask<Void, Integer, String> {
		// The page this task loads, taken when it is created, not when it runs or answers.
		private final int offset = index;

		@Override
		protected String doInBackground(Void... params) {
			return RequestUtil.getAlarmList(groupid, offset, 10);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json = JSON.parseObject(result);
				if (json.getBoolean("success")) {
					total = json.getInteger("total"); // 总条数
					// Only a first-page reply clears the list, so a reload replaces the rows while
					// a later page appends to them.
					if (offset == 0) {
						alarmList.clear();
					}
					JSONArray array = json.getJSONArray("rows");
					for (Object item : array) {
						JSONObject row = (JSONObject) item;
						AlarmInfo alarm = row
								.toJavaObject(AlarmInfo.class);
						alarmList.add(alarm);
					}
					adapter.notifyDataSetChanged();
				} else {
					showTipInfo("获取报警信息失败（" + json.getString("errCode")
							+ "）：" + json.getString("errString"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				showTipInfo("获取报警信息失败，未知异常!");
			}
			// Ends the pull indicator after every reply, success or failure.
			listView.onRefreshComplete();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key, so back presses never close this screen; other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
