/*
 * Builds, shows and returns a dialog whose DatePicker and 24-hour TimePicker start from
 * initDateTime parsed with format; the positive button sets the same Calendar from both pickers
 * and formats it back with that format, so the text it writes can seed a later dialog.
 */
package cn.pelvalor.bracelet.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A date-and-time dialog that opens at initDateTime ("yyyy年MM月dd日 HH:mm") and writes the chosen
 * time into a TextView in the same form.
 */
public class DateTimePickDialogUtil {
    /**
     * One pattern serves both parsing and formatting, so a change here changes both what the
     * dialog accepts and what it writes.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
    private final Activity activity;
    private final String initDateTime;

    public DateTimePickDialogUtil(Activity activity, String initDateTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;
    }

    public AlertDialog dateTimePickDialog(final TextView inputDate) {
        final Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(initDateTime));
        } catch (Exception e) {
            // unreadable text: open at now
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(activity);
        // DatePicker months are 0-based like Calendar's, so the month goes across unshifted; null
        // means no change listener.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        final TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        layout.addView(datePicker);
        layout.addView(timePicker);
        // The title is initDateTime exactly as given; the negative button only dismisses, leaving
        // inputDate unchanged.
        return new AlertDialog.Builder(activity).setTitle(initDateTime).setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The five-field set leaves seconds and milliseconds as they were; the
                        // pattern shows only minutes, so the written text is unaffected.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getHour(), timePicker.getMinute());
                        inputDate.setText(format.format(calendar.getTime()));
                    }
                }).setNegativeButton("取消", null).show();
    }
}
