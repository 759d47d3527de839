/*
 * Shows a splash screen that fades in over three seconds. It then opens either the school
 * selector, when no server address is stored, or the login screen after setting the stored address
 * as the request base URL. The splash finishes itself after starting the next screen.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import cn.jpush.android.api.JPushInterface;
import cn.pelvalor.bracelet.ELog;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.RequestConstant;

public class WelcomeActivity extends Activity {
	private View view;
	// Holds the delayed start of the next screen, so that leaving this one can cancel it.
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, and the order here keeps that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_ui);
		view =  findViewById(R.id.view);
		AlphaAnimation aa = new AlphaAnimation(0.f, 1.f);
		aa.setDuration(3000);
		view.startAnimation(aa);

		// Read once at creation. A missing key gives the empty string, which routes to the school
		// selector.
		final SharedPreferences pre = getSharedPreferences("SP",Context.MODE_PRIVATE);
	    final String ipaddress =  pre.getString("ipaddress", "");
		ELog.i("ipaddress = " + ipaddress);
		handler.postDelayed(new Runnable() {
			public void run() {
				if(ipaddress.equals("")){
					Intent mainIntent = new Intent();
					mainIntent.setClass(WelcomeActivity.this,
							SelectorSchoolActivity.class);
					startActivity(mainIntent);
				}else{
					RequestConstant.setBASE_URL(ipaddress);
					Intent mainIntent = new Intent();
					mainIntent.setClass(WelcomeActivity.this,
							LoginActivity.class);
					startActivity(mainIntent);
				}
				// Finishing takes the splash off the back stack, so pressing Back on the next
				// screen does not return here.
				WelcomeActivity.this.finish();
			}
		}, 3000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null removes every pending runnable and message on this handler, not just one
		// task.
		handler.removeCallbacksAndMessages(null);
	}
}
