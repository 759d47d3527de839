/*
 * Lets the user edit one terminal's record. It opens with the terminal's id and old values in the
 * intent extras, shown first as hints. The server's record is then loaded by getterminal, while a
 * separate thread downloads the terminal's photo and passes it to the UI through handle. The type
 * list sets zhi, the date dialog writes into dp, and the system picker stores a new photo's path
 * in imageselpath. The save button stays disabled until the load succeeds. Pressing it gathers
 * every field into a map, asks for confirmation, then runs xiugaiterminalTask, which sends the map
 * and optional photo file and shows the server's answer as a toast.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.FileUtil;
import cn.pelvalor.bracelet.util.RequestConstant;
import cn.pelvalor.bracelet.util.RequestUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the form's views as fields so the click handlers, the handler and both tasks can read and
 * fill them.
 */
public class xiugaiterminal extends Activity {
	Button btn;
	/**
	 * terminallei and xiugaileixing are bound to the same view, as are dp and textmanbirthday, so
	 * text set through one name is what the other reads.
	 */
	TextView textid, textdevid, editname,terminallei, dp,textmanbirthday,xiugaileixing;
	EditText editremark, editcarvin, editcartype, editcarownername,
			editcarownerphone, editcarowneraddress, editcarowneremail, editmanidcard,
			editownername, editownerphone, editowneraddress, editowneremail,
			editgunno, editguntype, editgunuse;
	EditText editmanwork,editmanhomaddr;
	/**
	 * Starts at the current date and keeps the last picked date, so reopening the dialog starts
	 * from the previous choice.
	 */
	private Calendar showDate;
	TextView sectimg;
	ImageView terminalphoto;
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int PICTURE = 10086;
	/**
	 * Stays empty until a picture is chosen; while empty, saving sends no photo file.
	 */
	private String imageselpath = "";
	/**
	 * Code for the terminal type sent as "termtype". It starts as "1" (车辆), takes the loaded
	 * terminal's code and is then changed by the type picker.
	 */
	String zhi = "1";
	/**
	 * Label of the last picked type; it is only used to show the choice on the type view.
	 */
	String zhiling;
	/**
	 * The order of these labels is what the picker's position-to-code mapping and the loaded-type
	 * labels rely on.
	 */
	List<String> typenames = new ArrayList<String>();
    /**
     * Copied from the "id" extra; it builds the photo URL and is the key getterminal loads by.
     */
    String terminalid="0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiugaiterminal);

		typenames.add("车辆");
		typenames.add("人员");
		typenames.add("物品");
		typenames.add("宠物");
		typenames.add("其他");

		// getExtras() returns null when the intent carries no extras, and the lines below would
		// then throw, so callers must always pass at least "id".
		Bundle bundle = this.getIntent().getExtras();// 获取数据
		textid =  findViewById(R.id.teminal);
		textid.setText((String)bundle.get("id"));
        terminalid=	(String)bundle.get("id");
		textdevid =  findViewById(R.id.teminal1);
		textdevid.setText((String)bundle.get("devid"));
		editname =  findViewById(R.id.teminal2);
		editname.setText((String)bundle.get("name"));
		terminallei =  findViewById(R.id.xiugaiterminal_terminallei);

		editremark =  findViewById(R.id.teminal4);
		// Old values go in as hints, not text, so getText() stays empty for any field the load
		// does not fill.
		editremark.setHint((String)bundle.get("remark"));
		editcarvin =  findViewById(R.id.teminal5);
		editcarvin.setHint((String)bundle.get("carvin"));
		editcartype =  findViewById(R.id.teminal6);
		editcartype.setHint((String)bundle.get("cartype"));
		editcarownername =  findViewById(R.id.teminal7);
		editcarownername.setHint((String)bundle.get("carownnanme"));
		editcarownerphone =  findViewById(R.id.teminal8);
		editcarownerphone.setHint((String)bundle.get("carownerphone"));
		editcarowneraddress =  findViewById(R.id.teminal9);
		editcarowneraddress.setHint((String)bundle.get("carowneraddress"));
		// Unlike its neighbours, this field and the birthday view get nothing from the extras;
		// only the server load fills them.
		editcarowneremail =  findViewById(R.id.teminal10);

		editmanidcard =  findViewById(R.id.teminal11);
		editmanidcard.setHint((String)bundle.get("manidcard"));
		textmanbirthday =  findViewById(R.id.xiugaiterminal_et_birthday);


		editownername =  findViewById(R.id.teminal13);
		editownername.setHint((String)bundle.get("ownername"));
		editownerphone =  findViewById(R.id.teminal14);
		editownerphone.setHint((String)bundle.get("ownerphone"));
		editowneraddress =  findViewById(R.id.teminal15);
		editowneraddress.setHint((String)bundle.get("owneraddress"));
		editowneremail =  findViewById(R.id.teminal16);
		editowneremail.setHint((String)bundle.get("owneremail"));
		editgunno =  findViewById(R.id.teminal17);
		editgunno.setHint((String)bundle.get("gunno"));
		editguntype =  findViewById(R.id.teminal18);
		editguntype.setHint((String)bundle.get("guntype"));
		editgunuse =  findViewById(R.id.teminal19);
		editgunuse.setHint((String)bundle.get("gunuse"));


		editmanwork=	findViewById(R.id.manwork_ed);
		editmanhomaddr=findViewById(R.id.manhomeaddr_ed);


		sectimg = findViewById(R.id.xiugai_btn_selectimage);
		sectimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// From KitKat on, ACTION_OPEN_DOCUMENT opens the document picker; older releases
				// fall back to ACTION_GET_CONTENT.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					intent.setAction(Intent.ACTION_GET_CONTENT);
				} else {
					intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
				}
				intent.setType("image/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, PICTURE);
			}
		});
		dp = findViewById(R.id.xiugaiterminal_et_birthday);
		showDate = Calendar.getInstance();
		// 选择日期按钮设置监听
		findViewById(R.id.xiugaiterminal_pickimg)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDateDialog();
					}
				});
		btn = findViewById(R.id.xiugai_ture);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The map is built before the confirmation dialog opens, so the confirm button
				// sends the values on screen at this click.
				HashMap para = new HashMap();
				para.put("id", textid.getText().toString());
				para.put("devid", textdevid.getText().toString());
				para.put("name", editname.getText().toString());
				para.put("termtype", zhi);
				para.put("remark", editremark.getText().toString());
				para.put("carvin", editcarvin.getText().toString());
				para.put("cartype", editcartype.getText().toString());
				para.put("carownername", editcarownername.getText().toString());
				para.put("carownerphone", editcarownerphone.getText().toString());
				para.put("carowneraddress", editcarowneraddress.getText().toString());
				para.put("carowneremail", editcarowneremail.getText().toString());
				RadioGroup sex = findViewById(R.id.xiugaiterminal_radio_sex);
				// With no button checked the id is -1, no case matches and the request carries no
				// "mansex" key.
				switch (sex.getCheckedRadioButtonId()) {
					case R.id.xiugaiterminal_rb_pesonman:
						para.put("mansex", "1");
						break;
					case R.id.xiugaiterminal_rb_female:
						para.put("mansex", "2");
						break;
					case R.id.xiugaiterminal_rb_pesonother:
						para.put("mansex", "3");
						break;
				}
				para.put("manidcard", editmanidcard.getText().toString());
				para.put("manbirthday", dp.getText().toString());

				para.put("manwork", editmanwork.getText().toString());
				para.put("manhomeaddr", editmanhomaddr.getText().toString());

				para.put("ownername", editownername.getText().toString());
				para.put("ownerphone", editownerphone.getText().toString());
				para.put("owneraddress", editowneraddress.getText().toString());
				para.put("owneremail", editowneremail.getText().toString());
				para.put("gunno", editgunno.getText().toString());
				para.put("guntype", editguntype.getText().toString());
				para.put("gunuse", editgunuse.getText().toString());
               File photo = null;
				// A file is built only when a picture was picked; otherwise finalPhoto below is
				// null.
				if(!imageselpath.isEmpty())
				{
					photo = RequestUtil.getBitMBitmap(imageselpath);
				}
				final Dialog alertDialog = new AlertDialog.Builder(xiugaiterminal.this).create();
				// The dialog is shown before its content is replaced, because an AlertDialog
				// builds its own layout when first shown and would cover a view set earlier.
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.dialog_tuichu);
				// Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog window take input-method focus.
				alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				TextView title = window.findViewById(R.id.tuichtitle);
				title.setText("是否修改！");
				Button dialogclose = window.findViewById(R.id.dialog_true1);
				final Dialog finalAlertDialog = alertDialog;
				dialogclose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finalAlertDialog.dismiss();
					}
				});
				Button dialogsubmit = window.findViewById(R.id.dialog_true2);
				final File finalPhoto = photo;
				dialogsubmit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						xiugaiterminalTask task = new xiugaiterminalTask(para,
								finalPhoto);
						// The request runs in the background and the dialog closes at once; the
						// outcome arrives later as a toast from onPostExecute.
						task.execute();
						finalAlertDialog.dismiss();
					}
				});

			}
		});
		// Saving is possible only once the terminal is loaded; before that the fields hold hints
		// only and would be sent empty.
		btn.setEnabled(false);
      xiugaileixing=findViewById(R.id.xiugaiterminal_terminallei);
		xiugaileixing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same pattern as the save dialog: show first, then swap in the list layout.
				final Dialog alertDialog = new AlertDialog.Builder(xiugaiterminal.this).create();
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.dialog_addterminal);
				alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				ListView addlistview = window.findViewById(R.id.addlistview);
				ArrayAdapter<String> adp = new ArrayAdapter<String>(xiugaiterminal.this, android.R.layout.simple_expandable_list_item_1, typenames);
				addlistview.setAdapter(adp);
				addlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						// The list position is turned into the server's termtype code. Position 4,
						// and any later entry added to typenames, maps to "9", not "5".
						if (i == 0) {
							zhi = "1";
						} else if (i == 1) {
							zhi = "2";
						} else if (i == 2) {
							zhi = "3";
						} else if (i == 3) {
							zhi = "4";
						} else {
							zhi = "9";
						}
						zhiling = typenames.get(i);
						xiugaileixing.setText(zhiling);
						alertDialog.dismiss();
					}
				});
			}
		});

		terminalphoto=findViewById(R.id.xiugai_imageview_photo);

		// The photo download runs on its own thread because network calls are not allowed on the
		// UI thread. It runs alongside getterminal and uses the id from the extras.
		new Thread(new Runnable(){

			@Override
			public void run() {
				//要到网上去获得图片

				Bitmap bitmap = getURLimage(RequestConstant.URL_getterminalphoto+"?termid="+terminalid);
				Message msg = new Message();   //创建消息对象
				// Matches the what == 0 check in handle; any other value would be ignored there.
				msg.what = 0x0;
				msg.obj = bitmap;  //把图片传过去，
				System.out.println("000");
				handle.sendMessage(msg);
			}

		}).start();


		// Loads the full record; its onPostExecute fills the fields and enables saving.
		getterminal task = new getterminal(terminalid);
		task.execute();

	}

	/**
	 * Downloads the image at url and decodes it, returning null on any failure or when the data is
	 * not an image. Only the connection itself has the 6000 ms limit. The stream is closed even if
	 * decoding throws, and the connection is always disconnected. It blocks, so it is called from
	 * the worker thread.
	 */
	public Bitmap getURLimage(String url) {
		Bitmap bmp = null;
		HttpURLConnection conn = null;
		try {
		URL myurl = new URL(url);
		// 获得连接
		conn = (HttpURLConnection) myurl.openConnection();
		conn.setConnectTimeout(6000);//设置超时
		conn.setDoInput(true);
		conn.setUseCaches(false);//不缓存
		conn.connect();
		InputStream is = conn.getInputStream();//获得图片的数据流
			try {
				bmp = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
		e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
		return bmp;
	}


	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper. A null bitmap from a failed download clears the image view.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//此方法在ui线程运行
			if (msg.what == 0) {
				System.out.println("111");
				Bitmap bitmap = (Bitmap) msg.obj;
				terminalphoto.setImageBitmap(bitmap);   //加载图片
			}
		}
	};

	/**
	 * 显示选择框
	 */
	private void showDateDialog() {
		DatePickerDialog dialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						showDate.set(Calendar.YEAR, year);
						showDate.set(Calendar.MONTH, monthOfYear);
						showDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						updateDate();
					}
				}, showDate.get(Calendar.YEAR), showDate.get(Calendar.MONTH),
				showDate.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * 结束选择
	 */
	private void updateDate() {
		// Calendar.MONTH 从0开始
		dp.setText(showDate.get(Calendar.YEAR) + "-"
				+ (showDate.get(Calendar.MONTH) + 1) + "-"
				+ showDate.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Returns early without calling super when no data comes back. The result code is not checked,
	 * and any request code other than PICTURE is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		Uri originaluri = data.getData();
		switch (requestCode) {
			case PICTURE:
				// The file path goes into imageselpath for the save, while the preview is shown
				// straight from the Uri.
				imageselpath = FileUtil.getUriPath(xiugaiterminal.this, originaluri);
				ImageView image = findViewById(R.id.xiugai_imageview_photo);
				if (data != null) {
					image.setImageURI(data.getData());
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Called from the tasks' onPostExecute, which runs on the UI thread, as Toast needs.
	 */
	public void showTipInfo(String tip) {
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 修改终端类
	 */
	private class xiugaiterminalTask extends AsyncTask<Void, Integer, String> {
		HashMap para;
		File photo;
		public xiugaiterminalTask(HashMap para, File photo) {
			this.para = para;
			this.photo = photo;
		}

		@Override
		protected String doInBackground(Void... params) {
			return RequestUtil.xiugaiterminal(para, photo);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An answer that cannot be parsed, or lacks one of these keys, is only printed; the
			// user sees no toast.
			try {
				JSONObject jsonObject = new JSONObject(result);
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					showTipInfo("修改终端成功!");
				} else {
					showTipInfo("修改终端失败，错误代码："
							+ jsonObject.getString("errCode") + ", 错误消息："
							+ jsonObject.getString("errString"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches one terminal's record by id off the UI thread and fills the form with it.
	 */
	private class getterminal extends AsyncTask<Void, Integer, String> {
		String id;

		public getterminal(String id) {
			this.id = id;
		}

		@Override
		protected String doInBackground(Void... params) {
			return RequestUtil.getterminal(id);
		}

		/**
		 * Replaces the hints set in onCreate with the server's values, so fields the user has not
		 * touched are sent back unchanged, and only then allows saving. No answer, or any required
		 * key missing from "content", stops filling the remaining fields and says so.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonObject = new JSONObject(result);
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					showTipInfo("查询终端成功!");
					JSONObject object = jsonObject.getJSONObject("content");
					// The server's id replaces the one from the extras, and it is this value that
					// the save sends.
					textid.setText(object.getInt("id")+"");
	                textdevid.setText(object.getString("devid"));
	                editname.setText(object.getString("name"));
					// Maps termtype back to the same labels and codes as the picker: 1 to 4, then
					// 9 for the fifth entry. Any other code shows "空"; zhi keeps the loaded
					// code, so a save without a new pick leaves the type as it was.
					zhi = object.getInt("termtype") + "";
					if(object.getInt("termtype")==1) {
						terminallei.setText("车辆");
					}
					else if(object.getInt("termtype")==2) {
						terminallei.setText("人员");
					}
					else if(object.getInt("termtype")==3) {
						terminallei.setText("物品");
					}
					else if(object.getInt("termtype")==4) {
						terminallei.setText("宠物");
					}
					else if(object.getInt("termtype")==9) {
						terminallei.setText("其他");
					}
					else {
						terminallei.setText("空");
					}

                    editremark.setText(object.getString("remark"));
                    editcarvin.setText(object.getString("carvin"));
                    editcartype.setText(object.getString("cartype"));
                    editcarownername.setText(object.getString("carownername"));
                    editcarownerphone.setText(object.getString("carownerphone"));
                    editcarowneraddress.setText(object.getString("carowneraddress"));
                    editcarowneremail.setText(object.getString("carowneremail"));
                    editmanidcard.setText(object.getString("manidcard"));
                    textmanbirthday.setText(object.getString("manbirthday"));

					// These two keys may be absent or JSON null, and isNull covers both, so the
					// field shows empty text rather than the word "null".
					editmanwork.setText(!object.isNull("manwork")?object.getString("manwork"):"");
					editmanhomaddr.setText(!object.isNull("manhomeaddr")?object.getString("manhomeaddr"):"");

                    RadioGroup sex = findViewById(R.id.xiugaiterminal_radio_sex);

					// When "mansex" is absent, null or outside 1 to 3, the radio group keeps
					// whatever the layout checked.
					if (object.has("mansex") && !object.isNull("mansex")) {
						int mansex = object.getInt("mansex");
						if (mansex == 1) {
							sex.check(R.id.xiugaiterminal_rb_pesonman);
						} else if (mansex == 2) {
							sex.check(R.id.xiugaiterminal_rb_female);
						} else if (mansex == 3) {
							sex.check(R.id.xiugaiterminal_rb_pesonother);
						}
					}
                    editownername.setText(object.getString("ownername"));
                    editownerphone.setText(object.getString("ownerphone"));
                    editowneraddress.setText(object.getString("owneraddress"));
                    editowneremail.setText(object.getString("owneremail"));
					// A missing gun key puts a single space in all three fields, and loading still
					// continues, so saving is enabled.
					try{
						editgunno.setText(object.getString("gunno"));
						editguntype.setText(object.getString("guntype"));
						editgunuse.setText(object.getString("gunuse"));
					}catch (Exception e) {
						editgunno.setText(" ");
						editguntype.setText(" ");
						editgunuse.setText(" ");
					}
					// Reached only when every key read with getString or getInt above was present.
					btn.setEnabled(true);

				} else {
					showTipInfo("查询终端失败，错误代码："
							+ jsonObject.getString("errCode") + ", 错误消息："
							+ jsonObject.getString("errString"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				showTipInfo("查询终端失败，未知异常!");
			}
		}

	}



}
