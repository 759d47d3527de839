/*
 * Personal-centre screen that shows the stored account and real name and links to logout, profile
 * editing, an about page and the user agreement. Both values come from the private "SP"
 * preferences and are read again in onResume, so changes written there while another screen was
 * open show on return. Logout asks for confirmation in a custom dialog. It then runs
 * RequestUtil.tuichu in a TuichuTask off the main thread and finishes the activity only when the
 * JSON reply reports success.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.RequestUtil;

import org.json.JSONObject;

public class MyActivity extends Activity{
	Button logoutButton;
	ImageView modifyView;
	ImageView aboutView;
	String  accountName;
	TextView myaccount;
	TextView myrealname;
	TextView tvUserAgreement;
	String realname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myactivity);
		SharedPreferences read = getSharedPreferences("SP", MODE_PRIVATE);
		// The shown account is stored under the "ip" key, with "..." when nothing is stored.
		accountName = read.getString("ip", "...");
		realname = read.getString("realname","Demo.user");
		myaccount = findViewById(R.id.my_account);
		myrealname = findViewById(R.id.my_realname);
		myaccount.setText("账号:"+accountName);
		myrealname.setText(realname);
		tvUserAgreement = findViewById(R.id.ua);
		// setFlags replaces every paint flag with the underline flag alone, which is why
		// antialiasing is switched on again afterwards.
		tvUserAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 设置下划线
		tvUserAgreement.getPaint().setAntiAlias(true);
		logoutButton = findViewById(R.id.my_tuichu);
		modifyView = findViewById(R.id.my_xiugai);
		aboutView = findViewById(R.id.my_guanyuwomen);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog dialog = new AlertDialog.Builder(MyActivity.this).create();
				// The dialog is shown first because AlertDialog installs its own layout when
				// shown; setting the window content afterwards replaces that layout with
				// dialog_tuichu.
				dialog.show();

				Window window = dialog.getWindow();

				window.setContentView(R.layout.dialog_tuichu);
				// Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog window interact with the soft
				// keyboard.
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				Button cancelButton = window.findViewById(R.id.dialog_true1);
				Button okButton = window.findViewById(R.id.dialog_true2);

				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logout runs off the main thread; the dialog closes first, so it is gone
						// before the screen finishes.
						dialog.dismiss();
						new TuichuTask().execute();
					}
				});
			}
		});

		modifyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyActivity.this, Xiugaiinfo.class));
			}
		});
		aboutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyActivity.this, AboutUs.class));
			}
		});
		tvUserAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyActivity.this, WebViewActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the reads from onCreate so values saved while this tab was hidden appear once it
		// resumes.
		SharedPreferences read = getSharedPreferences("SP", MODE_PRIVATE);
		accountName = read.getString("ip", "...");
		realname = read.getString("realname","Demo.user");
		myaccount = findViewById(R.id.my_account);
		myrealname = findViewById(R.id.my_realname);
		myaccount.setText("账号:"+accountName);
		myrealname.setText(realname);
	}

	public void showTipInfo(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	private class TuichuTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			return RequestUtil.tuichu();
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			try {
				// A non-JSON or missing response ends in the catch, which says so.
				JSONObject response = new JSONObject(s);

				// On success the activity finishes and the method returns. Otherwise the server's
				// errCode and errString are shown and the screen stays open.
				if (response.getBoolean("success")) {
					showTipInfo("退出成功！");

					finish();
					return;
				}

				showTipInfo("登陆失败，错误代码：" + response.getString("errCode") + ", 错误消息：" + response.getString("errString"));
			} catch (Exception e) {
				e.printStackTrace();
				showTipInfo("退出失败，未知异常!");
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed as on the tab host, so this tab cannot be left with the back key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
