/*
 * Collects the details for a new terminal and posts them to the server through
 * RequestUtil.addterminal. The details are a device id, name and remark, vehicle, person, owner
 * and item fields, a chosen type, a birthday and an optional photo. onCreate reads the group id
 * and terminal kind from the launching Intent and the login state and company id from the "SP"
 * preferences, then wires every control. The type picker, date picker and image picker each write
 * shared fields (zhi, dp, imageselpath) that the confirm handler reads later. The confirm button
 * snapshots every field into a map and asks for confirmation in a custom dialog. Only that
 * dialog's second button starts addterminalTask, which sends the request off the UI thread and
 * toasts the JSON reply.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.FileUtil;
import cn.pelvalor.bracelet.util.RequestUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class addterminal extends Activity {
	Button btn;
	/**
	 * Terminal type code sent as termtype; onCreate sets it to "1", and the type picker replaces
	 * it with "1" to "4" or "9".
	 */
	String zhi;
	LinearLayout carlayout, personlayout, stringlayout;
	Button carbtn, pbtn, stringbtn;
	ImageView carline, pline, sline;
	TextView terminallei;
	TextView dp;
	/**
	 * Labels for the type picker; a label's position decides the code written to zhi.
	 */
	List<String> typenames = new ArrayList<String>();
	EditText editdevid, editname, editremark, editcarvin, editcartype, editcarownername,
			editcarownerphone, editcarowneraddress, editcarowneremail, editmanwork,
			editmanhomaddr, editmanidcard, editownername, editownerphone, editowneraddress,
			editowneremail, editgunno, editguntype, editgunuse;
	/**
	 * Holds the last picked birthday so the date dialog reopens on it; it starts at the current
	 * date.
	 */
	private Calendar showDate;
	/**
	 * loginstate decides which company and group ids go into the request; comid comes from
	 * preferences and defaults to a single space.
	 */
	String comid, loginstate;
	String gid;
	ImageView img;
	/**
	 * Request code that ties the image picker's result back to onActivityResult.
	 */
	private static final int PICTURE = 10086;
	/**
	 * Path of the chosen picture; while it is empty no photo is uploaded.
	 */
	private String imageselpath = "";
	TextView sectimg;
	/**
	 * Kind passed by the caller under "vtype"; a missing value becomes "0", and "0" forces the
	 * group id to "0".
	 */
	String typeid = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addterminal);

		typenames.add("车辆");
		typenames.add("人员");
		typenames.add("物品");
		typenames.add("宠物");
		typenames.add("其他");

		editdevid = findViewById(R.id.addteminal1);
		editname = findViewById(R.id.addteminal2);
		editremark = findViewById(R.id.addteminal4);
		editcarvin = findViewById(R.id.addteminal5);
		editcartype = findViewById(R.id.addteminal6);
		editcarownername = findViewById(R.id.addteminal7);
		editcarownerphone = findViewById(R.id.addteminal8);
		editcarowneraddress = findViewById(R.id.addteminal9);
		editmanidcard = findViewById(R.id.addteminal11);
		editownername = findViewById(R.id.addteminal13);
		editownerphone = findViewById(R.id.addteminal114);
		editowneraddress = findViewById(R.id.addteminal115);
		editowneremail = findViewById(R.id.addteminal16);
		editgunno = findViewById(R.id.addteminal17);
		editguntype = findViewById(R.id.addteminal18);
		editgunuse = findViewById(R.id.addteminal19);
		editcarowneremail = findViewById(R.id.addusemail_edit);
		editmanwork = findViewById(R.id.manwork_ed);
		editmanhomaddr = findViewById(R.id.manhomeaddr_ed);
		btn = findViewById(R.id.xiugai_ture);
		dp = findViewById(R.id.addterminal_et_birthday);
		img = findViewById(R.id.addterminal_pickimg);
		sectimg = findViewById(R.id.xiugai_add_selectimage);
		sectimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Before KitKat the generic content picker is used, from KitKat on the document
				// picker; both are limited to openable images.
				Intent intent = new Intent();
				// 判断系统版本
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					intent.setAction(Intent.ACTION_GET_CONTENT);
				} else {
					intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
				}
				intent.setType("image/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, PICTURE);// 关键的一句，将返回值带回来
			}
		});
		// 父类到子类传值
		zhi = "1";
		// The caller must pass extras; "id" becomes the group id unless vtype is missing or "0".
		Bundle bt = getIntent().getExtras();
		System.out.println("===" + bt.getString("id"));
		gid = bt.getString("id");
		typeid = bt.getString("vtype");
		if (typeid == null) {
			typeid = "0";
		}
		if(typeid.equals("0")){
			gid = "0";
		}

		// 获取当前分组id

		SharedPreferences sp = getSharedPreferences("SP",
				Context.MODE_PRIVATE);
		// Login state "1" sends company and group ids of "0", and "2" sends the stored company id
		// and the group id from the Intent. The default "3" matches neither branch, so both keys
		// are left out of the request.
		loginstate = sp.getString("loginstate", "3");
		// 获取当前公司id
		comid = sp.getString("companyid", " ");

		showDate = Calendar.getInstance();
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog();
			}
		});

		// 确认
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Snapshots every field at the moment confirm is pressed, so edits made while the
				// confirm dialog is open are not sent. Fields from all three tabs are included
				// whichever tab is showing.
				final HashMap para = new HashMap<String, String>();
				para.put("devid", editdevid.getText().toString());
				para.put("name", editname.getText().toString());
				if (loginstate.equals("1")) {
					para.put("companyid", "0");
					para.put("groupid", "0");
				} else if (loginstate.equals("2")) {
					para.put("companyid", comid);
					para.put("groupid", gid);
				}
				System.out.println("====comid:" + comid);
				System.out.println("====gid:" + gid);
				para.put("termtype", zhi);
				para.put("remark", editremark.getText().toString());
				para.put("carvin", editcarvin.getText().toString());
				para.put("cartype", editcartype.getText().toString());
				para.put("carownername", editcarownername.getText().toString());
				para.put("carownerphone", editcarownerphone.getText().toString());
				para.put("carowneraddress", editcarowneraddress.getText().toString());
				para.put("carowneremail", editcarowneremail.getText().toString());
				para.put("manwork", editmanwork.getText().toString());
				para.put("manhomeaddr", editmanhomaddr.getText().toString());
				final RadioGroup sex = findViewById(R.id.addterminal_radio_sex);
				// getCheckedRadioButtonId returns -1 when no button is checked, which matches no
				// case and leaves mansex out of the map.
				switch (sex.getCheckedRadioButtonId()) {
				case R.id.addterminal_rb_female: {
					para.put("mansex", "2");
					break;
				}
				case R.id.addterminal_rb_pesonman: {
					para.put("mansex", "1");
					break;
				}
				case R.id.addterminal_rb_pesonother: {
					para.put("mansex", "3");
					break;
				}
				}
				para.put("manidcard", editmanidcard.getText().toString());
				// Sends the text the date picker wrote, in year-month-day form without zero
				// padding, or whatever dp shows if no date was picked.
				para.put("manbirthday", dp.getText().toString());
				para.put("ownername", editownername.getText().toString());
				para.put("ownerphone", editownerphone.getText().toString());
				para.put("owneraddress", editowneraddress.getText().toString());
				para.put("owneremail", editowneremail.getText().toString());
				para.put("gunno", editgunno.getText().toString());
				para.put("guntype", editguntype.getText().toString());
				para.put("gunuse", editgunuse.getText().toString());
				File Photofile = null;
				// With no selected image the task gets a null photo; otherwise
				// RequestUtil.getBitMBitmap turns the path into the File to upload.
				if (imageselpath.isEmpty()) {
					Photofile = null;
				} else {
					Photofile = RequestUtil.getBitMBitmap(imageselpath);
				}
				final File finalPhotofile = Photofile;
				final AlertDialog dialog = new AlertDialog.Builder(
						addterminal.this).create();
				dialog.show();
				// The custom layout is installed after show(), because AlertDialog builds its own
				// content when first shown and would replace a layout set earlier. Clearing
				// FLAG_ALT_FOCUSABLE_IM lets the window work with the soft keyboard.
				Window window = dialog.getWindow();
				window.setContentView(R.layout.dialog_tuichu);
				dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				TextView title = window
						.findViewById(R.id.tuichtitle);
				title.setText("是否添加！");
				Button dialog_true = window
						.findViewById(R.id.dialog_true1);
				// The first button only closes the dialog, so nothing is sent.
				dialog_true.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				Button dialog_true2 = window
						.findViewById(R.id.dialog_true2);

				// The second button starts the upload with the snapshot taken above and closes the
				// dialog without waiting for the reply.
				dialog_true2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addterminalTask get_addterminalTask = new addterminalTask(
								para, finalPhotofile);
						get_addterminalTask.execute();
						dialog.dismiss();
					}
				});
			}
		});

		carlayout = findViewById(R.id.carlayout);
		personlayout = findViewById(R.id.pesonlayout);
		stringlayout = findViewById(R.id.stringlayout);

		carbtn = findViewById(R.id.carinfobtn);
		pbtn = findViewById(R.id.pinfobtn);
		stringbtn = findViewById(R.id.stinginfobtn);

		carline = findViewById(R.id.carinfobtnline);
		pline = findViewById(R.id.pinfobtnline);
		sline = findViewById(R.id.stinginfobtnline);

		// Each tab button shows exactly one of the car, person and item layouts and marks its own
		// button and underline red while greying the other two. Switching tabs only hides views
		// and does not clear their fields.
		carbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				carlayout.setVisibility(View.VISIBLE);
				personlayout.setVisibility(View.GONE);
				stringlayout.setVisibility(View.GONE);
				carbtn.setTextColor(Color.parseColor("#CC0033"));
				stringbtn.setTextColor(Color.parseColor("#020506"));
				pbtn.setTextColor(Color.parseColor("#020506"));

				carline.setBackgroundColor(Color.parseColor("#CC0033"));
				pline.setBackgroundColor(Color.parseColor("#D3D3D3"));
				sline.setBackgroundColor(Color.parseColor("#D3D3D3"));
			}
		});

		pbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				carlayout.setVisibility(View.GONE);
				personlayout.setVisibility(View.VISIBLE);
				stringlayout.setVisibility(View.GONE);
				carbtn.setTextColor(Color.parseColor("#020506"));
				stringbtn.setTextColor(Color.parseColor("#020506"));
				pbtn.setTextColor(Color.parseColor("#CC0033"));

				carline.setBackgroundColor(Color.parseColor("#D3D3D3"));
				pline.setBackgroundColor(Color.parseColor("#CC0033"));
				sline.setBackgroundColor(Color.parseColor("#D3D3D3"));
			}
		});

		stringbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				carlayout.setVisibility(View.GONE);
				personlayout.setVisibility(View.GONE);
				stringlayout.setVisibility(View.VISIBLE);
				carbtn.setTextColor(Color.parseColor("#020506"));
				stringbtn.setTextColor(Color.parseColor("#CC0033"));
				pbtn.setTextColor(Color.parseColor("#020506"));

				carline.setBackgroundColor(Color.parseColor("#D3D3D3"));
				pline.setBackgroundColor(Color.parseColor("#D3D3D3"));
				sline.setBackgroundColor(Color.parseColor("#CC0033"));
			}
		});
		terminallei = findViewById(R.id.addterminal_terminallei);
		// Opens a list dialog of typenames. Positions 0 to 3 map to codes "1" to "4" and any later
		// position to "9", so picking the fifth label sends "9".
		terminallei.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog1 = new AlertDialog.Builder(addterminal.this)
						.create();
				dialog1.show();
				Window window = dialog1.getWindow();
				window.setContentView(R.layout.dialog_addterminal);
				dialog1.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				ListView list1 = window
						.findViewById(R.id.addlistview);

				ArrayAdapter adapt = new ArrayAdapter(addterminal.this,
						android.R.layout.simple_expandable_list_item_1, typenames);
				list1.setAdapter(adapt);

				list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (position == 0) {
							zhi = "1";
						} else if (position == 1) {
							zhi = "2";
						} else if (position == 2) {
							zhi = "3";
						} else if (position == 3) {
							zhi = "4";
						} else {
							zhi = "9";
						}
						zhiling = typenames.get(position);
						terminallei.setText(zhiling);
						dialog1.dismiss();

					}

				});

			}
		});
	}

	/**
	 * Label of the last picked terminal type, set only by the type picker and shown in
	 * terminallei.
	 */
	String zhiling;

	/**
	 * Opens a date picker that starts on showDate; a chosen date is written back to showDate so
	 * the next dialog starts there. The date is also shown in dp as year-month-day, so monthOfYear
	 * 2 and dayOfMonth 5 give text ending "-3-5".
	 */
	private void showDateDialog() {

		new DatePickerDialog(addterminal.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				showDate.set(Calendar.YEAR, year);
				showDate.set(Calendar.MONTH, monthOfYear);
				showDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				// monthOfYear is zero-based
				dp.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);

			}
		}, showDate.get(Calendar.YEAR), showDate.get(Calendar.MONTH),
				showDate.get(Calendar.DATE)).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns null data, and the method then returns before reaching super.
		if (data == null) {
			return;
		}
		Uri uri = data.getData();
		if (requestCode == PICTURE) {
			// FileUtil resolves the content Uri to a path, which the confirm handler later
			// uploads. The preview goes to add_imageview_photo, not to the img field that opens
			// the date picker.
			imageselpath = FileUtil.getUriPath(addterminal.this, uri);

			ImageView img = findViewById(R.id.add_imageview_photo);
			if (data != null) {
				img.setImageURI(data.getData());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a short toast; it must run on the UI thread, as it does from onPostExecute.
	 */
	public void showTipInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends one add request on a background thread; para and photo are fixed at construction, and
	 * an AsyncTask instance can execute only once.
	 */
	private class addterminalTask extends AsyncTask<Void, Integer, String> {
		HashMap para;
		File photo;

		public addterminalTask(HashMap para, File Photo) {
			this.para = para;
			this.photo = Photo;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs off the UI thread; the returned string is the raw server reply handed to
			// onPostExecute.
			return RequestUtil.addterminal(para, photo);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null or non-JSON result ends in the catch, which says so.
				JSONObject json = new JSONObject(result);
				// The reply must carry "success". On failure errCode and errString are read as
				// well, and any missing key throws into the catch below.
				if (json.getBoolean("success")) {
					showTipInfo("添加终端成功!");
				} else {
					showTipInfo("添加终端失败，错误代码："
							+ json.getString("errCode") + ", 错误消息："
							+ json.getString("errString"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				showTipInfo("添加终端失败，未知异常!");
			}
		}
	}

}
