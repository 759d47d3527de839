/*
 * Builds the main screen as a three-tab TabHost whose tabs each run their own activity, and opens
 * on the middle tab. While the activity is alive it publishes itself in the static sInstance
 * field. Permission results are passed to whichever RequestPermissions listener setCallBack last
 * stored.
 */
package cn.pelvalor.bracelet.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.pelvalor.bracelet.ELog;
import cn.pelvalor.bracelet.R;

public class MaintabActivity extends TabActivity  {
	private TabHost mTabHost;

	/**
	 * Set at the end of onCreate and reset to null in onDestroy, so it is null whenever no
	 * instance is alive.
	 */
	public static MaintabActivity sInstance;
	private LayoutInflater inflater;
	RequestPermissions callBack;
	interface RequestPermissions {
		void callBackPermissions(int requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ele_main_tab);

		inflater = LayoutInflater.from(this);
		initViews();

		// Tabs are indexed in addTab order, so index 1 is the ClassActivity tab.
		mTabHost.setCurrentTab(1);

		sInstance = this;
	}

	private void initViews() {
		mTabHost = getTabHost();

		TabHost.TabSpec homeTabSpec = mTabHost.newTabSpec("报警通知");
		homeTabSpec.setContent(new Intent(this, infolistactivity.class));
		homeTabSpec.setIndicator(getIndicatorView("报警通知", R.drawable.selector_icon_home));

		mTabHost.addTab(homeTabSpec);

		// The tag given to newTabSpec identifies the tab, and the indicator text is what the user
		// sees; here the two differ.
		TabHost.TabSpec carbodyTabSpec = mTabHost.newTabSpec("终端信息");
		carbodyTabSpec.setContent(new Intent(this, ClassActivity.class));
		carbodyTabSpec.setIndicator(getIndicatorView("学生列表", R.drawable.selector_carbody_home));

		mTabHost.addTab(carbodyTabSpec);
//添加了一个新的表格
		TabHost.TabSpec systemTabSpec = mTabHost.newTabSpec("个人中心");
		systemTabSpec.setContent(new Intent(this, MyActivity.class));
		systemTabSpec.setIndicator(getIndicatorView("个人中心", R.drawable.selector_more_home));

		mTabHost.addTab(systemTabSpec);
	}

	private View getIndicatorView(String tvString, int id) {
		View view = inflater.inflate(R.layout.tab_main_nav, null);

		ImageView iv = view.findViewById(R.id.ivIcon);
		TextView tv = view.findViewById(R.id.tvTitle);

		iv.setImageResource(id);
		tv.setText(tvString);

		return view;
	}

	/**
	 * 权限结果回调
	 *
	 * 用户选择权限后，系统自动回调onRequestPermissionsResult()方法
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ELog.i("requestCode : " + requestCode);

		// Only the request code is forwarded, so a listener must check the permission state
		// itself.
		callBack.callBackPermissions(requestCode);

	}

	public void setCallBack(RequestPermissions callBack) {
		this.callBack = callBack;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		sInstance = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back press, so back does nothing on the tab screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
