/*
 * Draws a list of students' temperatures, with the rows kept by ArrayAdapter, giving each row a
 * bold name, the reading and a background colour. getView parses the reading as a float and picks
 * a colour. Gray means no reading, yellow is below 35.0, green runs from 35.0 to just under the
 * threshold, and red is the threshold and above. The threshold starts at 37.3, and
 * setTemperatureThreshold changes it for later getView calls.
 */
package cn.pelvalor.bracelet.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelvalor.bracelet.ELog;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.TermTemperature;

import java.util.List;

/**
 * 学生温度列表适配器
 *
 */
public class StudentArrayAdapter extends ArrayAdapter<TermTemperature> {
    /**
     * Kept as text and parsed on every row, so a reading of exactly 37.3 falls to red.
     */
    String temperatureThreshold = "37.3";

    public StudentArrayAdapter(Context context, int resource, List<TermTemperature> listData) {
        super(context, resource, listData);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Each call inflates a new row and does not reuse the passed view, so no colour from an
        // earlier row carries over.
        View v = LayoutInflater.from(super.getContext()).inflate(R.layout.item_temp, null, false);
        RelativeLayout mRelativeLayout = v.findViewById(R.id.mRelativeLayout);
        TextView tvName = v.findViewById(R.id.student_name);
        TextView tvTemp = v.findViewById(R.id.student_temp);
        TermTemperature student = super.getItem(position);
        tvName.setText(student.getName());
        tvName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tvTemp.setText(student.getTemperature());
        //根据不同温度显示不同颜色
        if (student.getTemperature() != null) {
            float temperature = Float.parseFloat(student.getTemperature());
            // Both checks compare numbers, whatever their digit count. Green needs 35.0 or more
            // and strictly below the threshold.
            if (temperature < Float.parseFloat(temperatureThreshold) && temperature >= 35.0f) { //正常
                mRelativeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.green));
            } else if (temperature < 35.0f) { //偏低
                mRelativeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.yellow));
            } else { //过高
                mRelativeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.red_f9));
            }
        } else {
            mRelativeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.gray_c));
        }
        return v;
    }

    /**
     * Null, an empty string or the literal text "null" fall back to 37.3. Any other string is
     * stored as given and logged.
     */
    public void setTemperatureThreshold(String s) {
        if (s == null || s.equals("null") || s.equals("")) {
            s = "37.3";
        }
        temperatureThreshold = s;
        ELog.i("temperatureThreshold = " + s);
    }
}
