/*
 * Lets the user choose a start and an end time for an id received from the launching screen, then
 * opens Gethistory with that choice. The id comes from the intent extra "termed" and a display
 * name from the "SP" preferences, and both are shown together in one label. Each time field opens
 * its own picker dialog when tapped. The query button forwards the id, the name and both time
 * texts only when neither field is empty, and otherwise shows a toast.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.DateTimePickDialogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Guijitimepick extends Activity {

	DatePicker dp;
	int day, hour, month, year1;
	boolean sore;
	TextView ed;
	private Calendar showDate;
	ImageView timeimg;
	TextView starttime, endtime;
	String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guijitimepick);

		// The pattern gives a four-digit year, a two-digit month and day, and a 24-hour hour and
		// minute.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		// now is taken once, when the screen opens, and handed to both pickers as their starting
		// time, so a picker opened minutes later still starts from that moment.
		final String now = sdf.format(new Date(System.currentTimeMillis()));

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras with "termed" holding a String, or this lookup or
		// cast fails.
		id = (String) bundle.get("termed");
		SharedPreferences preference = getSharedPreferences("SP",
				Context.MODE_PRIVATE);
		// An empty default means the label shows only the id in parentheses until a name has been
		// saved.
		String termidname = preference.getString("termidname", "");
		ed = findViewById(R.id.dialog_termed);
		// For example, the name "A" and the id "7" give "A(7)".
		ed.setText(termidname + "(" + id + ")");
		showDate = Calendar.getInstance();

		Button queryButton = findViewById(R.id.dialog_adduser_true);
		starttime = findViewById(R.id.starttime);
		endtime = findViewById(R.id.endtime);
		starttime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each picker is built around a single text view, and the query button reads the
				// chosen time back from that view.
				DateTimePickDialogUtil dateTimePickDialog = new DateTimePickDialogUtil(
						Guijitimepick.this, now);
				dateTimePickDialog.dateTimePickDialog(starttime);
			}
		});

		endtime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DateTimePickDialogUtil dateTimePickDialog = new DateTimePickDialogUtil(
						Guijitimepick.this, now);
				dateTimePickDialog.dateTimePickDialog(endtime);
			}
		});
		queryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving the screen needs both fields to be filled.
				if (!starttime.getText().equals("")
						&& !endtime.getText().equals("")) {
					Intent intent = new Intent(Guijitimepick.this,
							Gethistory.class);
					intent.putExtra("termed", id);
					intent.putExtra("termedname", termidname);
					// Both times are sent as the displayed text, not as parsed dates.
					intent.putExtra("starttime", starttime.getText().toString());
					intent.putExtra("endtime", endtime.getText().toString());
					startActivity(intent);
				} else {
					showTipInfo("时间不能为空，请选择时间！");
				}

			}
		});

	}

	/**
	 * 显示提示
	 */
	public void showTipInfo(String text) {
		// Shows a short toast over this activity.
		Toast.makeText(Guijitimepick.this, text, Toast.LENGTH_SHORT).show();
	}
}
