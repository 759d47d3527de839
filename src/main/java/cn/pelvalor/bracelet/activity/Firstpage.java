/*
 * Main screen for a chosen terminal: it reads the terminal id and name from the "SP" preferences,
 * shows the selection, and wires four buttons. Three of them open the location, history and fence
 * screens with the terminal id under "termed". The fourth opens a dialog where a radio group sets
 * a command code from 1 to 7 in zhiling, and OK hands it to LoginTask, which calls
 * RequestUtil.sendmessage in the background and toasts the JSON reply. termid and tname are fields
 * that every handler shares; onCreate and onResume fill them, and each handler stops with a tip
 * while the placeholder name is set.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.RequestUtil;

import java.util.Calendar;

import org.json.JSONObject;

public class Firstpage extends Activity {

	Button firstpage_location;
	Button firstpage_setweilan;// 设置围栏
	EditText edit1;
	EditText edit2;
	DatePicker dp;
	Button sendmessage;// 指令
	TextView edit;
	String termid;// 终端id
	String tname;// 当前终端名字
	Button firstpage_guiji;
	String zhiling;
	TextView choice;
	private Calendar showDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.firstpage);

		firstpage_location = findViewById(R.id.firstpage_location);
		choice=findViewById(R.id.chioce);
		SharedPreferences s = getSharedPreferences("SP", Context.MODE_PRIVATE);
		// termid falls back to "0" when nothing is saved; the handlers guard on tname, not on this
		// id.
		termid = s.getString("termid", "0");
		tname = s.getString("termidname", "当前没有选择终端");

		// The placeholder is shown as it is, while a real name gets a prefix. The click handlers
		// compare tname against this same literal, so the default here and the checks must stay
		// identical.
		if (tname.equals("当前没有选择终端")) {
			choice.setText(tname);
		} else {
			choice.setText("当前选中终端为:"+tname);
		}
		firstpage_location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tname.equals("当前没有选择终端")) {
					showTipInfo("当前没有选择终端,请选择");
					return;
				}
				Intent intent = new Intent();
				intent.setClass(Firstpage.this, LocationActivity.class);
				// All three screens get the id under "termed", but the name key differs: "name"
				// here and for the fence screen, "termedname" for history, so each receiving
				// screen must read its own key.
				intent.putExtra("termed", termid);// 传终端id
				intent.putExtra("name", tname);
				startActivity(intent);
			}
		});
		firstpage_guiji = findViewById(R.id.firstpage_guiji);
		firstpage_guiji.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tname.equals("当前没有选择终端")) {
					showTipInfo("当前没有选择终端,请选择");
					return;
				}
				Intent intent = new Intent();
				intent.setClass(Firstpage.this, Gethistory.class);
				intent.putExtra("termed", termid);// 传终端id
				intent.putExtra("termedname", tname);

				startActivity(intent);
			}
		});
		sendmessage = findViewById(R.id.firstpage_send);
		sendmessage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 创建一个AlertDialog对象
				final AlertDialog alertDialog = new AlertDialog.Builder(
						Firstpage.this).create();
				// The custom layout is set on the window after show(), so it replaces the dialog's
				// own content; the lookups below search that window.
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.dialog_xiugai);
				
				 // Clearing this flag lets the soft keyboard open for the text fields inside the
				 // dialog.
				 alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				
				Button btn_ok = window
						.findViewById(R.id.dialog_adduser_true);
				Button btn_cancel = window
						.findViewById(R.id.dialog_adduser_true1);
				
				//发送
				TextView titletext=window.findViewById(R.id.dialog_adduser_title);
				titletext.setText("发送指令");
				

				edit = window
						.findViewById(R.id.dialog_adduser_password);
				
				
				
				// The target appears as name(id), for example a terminal "A" with id 17 shows
				// "A(17)".
				edit.setText(tname + "(" + termid + ")");
				RadioGroup fasong=window.findViewById(R.id.fasong);
				// Reset on every opening, so a send without touching the radios uses code 1 and an
				// earlier dialog's choice does not carry over.
				zhiling="1";
				fasong
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int arg1) {
						// The checked id is read from the group; an id outside these cases leaves
						// zhiling unchanged.
						switch (group.getCheckedRadioButtonId()) {
						case R.id.fasong1:
							zhiling = "1";
							break;
						case R.id.fasong2:
							zhiling = "2";
							
							break;
						case R.id.fasong3:
							zhiling = "3";
							break;
						case R.id.fasong4:
							zhiling = "4";

							break;
						case R.id.fasong5:
							zhiling = "5";
							break;
						case R.id.fasong6:
							zhiling = "6";
							break;
						case R.id.fasong7:
							zhiling = "7";
							break;

						}
					}

				});
              
				
				edit2 = window
						.findViewById(R.id.dialog_adduser_password2);
				

				btn_ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (tname.equals("当前没有选择终端")) {
							showTipInfo("当前没有选择终端,请选择");
							return;
						}
						System.out.println("====="+zhiling);
						System.out.println("====="+termid);
						
						// parjson is a single space. The task runs off the UI thread and the
						// dialog closes at once, so the result arrives later as a toast.
						new LoginTask(termid, zhiling, " ").execute();
						alertDialog.dismiss();

					}
				});
				btn_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();

					}
				});

			}
		});
		
		firstpage_setweilan = findViewById(R.id.firstpage_setweilan);
		firstpage_setweilan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tname.equals("当前没有选择终端")) {
					showTipInfo("当前没有选择终端,请选择");
					return;
				}
				
				Intent intent = new Intent();
				intent.setClass(Firstpage.this, weilan.class);
				intent.putExtra("termed", termid);// 传终端id
				intent.putExtra("name", tname);
				startActivity(intent);

			}
		});
		
	}
	private void showDateDialog() {
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						showDate.set(Calendar.YEAR, year);
						showDate.set(Calendar.MONTH, monthOfYear);
						showDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						dp.updateDate(year, monthOfYear, dayOfMonth);
					}
				}, showDate.get(Calendar.YEAR), // 传入年份
				showDate.get(Calendar.MONTH), // 传入月份
				showDate.get(Calendar.DAY_OF_MONTH)); // 传入天数

		datePickerDialog.show();
	}
	/**
	 * Shared by the click handlers and by onPostExecute, which runs on the UI thread.
	 */
	public void showTipInfo(String info) {

		Toast.makeText(Firstpage.this, info, Toast.LENGTH_SHORT).show();

	}
	/**
	 * Despite its name, this task sends a command: termid carries the terminal id, cmdcode
	 * the command number and parjson the extra argument.
	 */
	private class LoginTask extends AsyncTask<Void, Integer, String> {
		/**
		 * The task keeps its own references, so reassigning the activity's termid or zhiling after
		 * execute() does not change a request already under way.
		 */
		String termid;
		String cmdcode;
		String parjson;

		public LoginTask(String termid, String cmdcode, String parjson) {
			this.termid = termid;
			this.cmdcode = cmdcode;
			this.parjson = parjson;

		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Runs on a background thread; the returned string becomes the argument of
			// onPostExecute.
			return RequestUtil.sendmessage(termid, cmdcode,parjson);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// A null or non-JSON response, or a missing "success", "errCode" or "errString"
				// key, ends in the catch, which says so.
				JSONObject res = new JSONObject(result);
				boolean success = res.getBoolean("success");
				if (success) {

					showTipInfo("发送成功");
				} else {
					// For a reply such as {"success":false,"errCode":"E1","errString":"offline"}
					// the toast shows E1 and offline after the fixed prefix.
					showTipInfo("发送失败，错误代码："+res.getString("errCode")+", 错误消息："+ res.getString("errString"));
				}

			} catch (Exception e) {
				e.printStackTrace();
				showTipInfo("发送失败，未知异常!");
			}
		}

	}
	
	/**
	 * Re-reads the selection on return, so a terminal chosen in another screen takes effect here.
	 * The click handlers read tname and termid at click time, so they pick up the change.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume also runs right after onCreate, so on first start the label is set twice with
		// the same values.
		SharedPreferences s = getSharedPreferences("SP", Context.MODE_PRIVATE);
		termid = s.getString("termid", "0");
		tname = s.getString("termidname", "当前没有选择终端");

		if (tname.equals("当前没有选择终端")) {
			choice.setText(tname);
		} else {
			choice.setText("当前选中终端为:"+tname);
		}
	}

}
