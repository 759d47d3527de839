/*
 * Shows bracelet readings as list rows with a bold name, the temperature and a background colour
 * for its band. The list reference comes from the constructor and can be swapped with setData,
 * after which the count and rows read the new list. getView reuses rows through a tag-stored
 * Holder. It then sets the texts and background on every call, so a reused row keeps nothing from
 * its earlier record.
 */
package cn.pelvalor.bracelet.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelvalor.bracelet.ELog;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.Bracelet;

import java.util.List;

public class StudentListAdapter extends BaseAdapter {

    private List<Bracelet> mdata;
    private Context mcontext;
    /**
     * This default has two decimals while the lower bound "35.0" has one. Both are compared as
     * numbers.
     */
    String temperatureThreshold = "37.30";

    public StudentListAdapter(Context c, List d) {
        this.mdata = d;
        this.mcontext = c;
    }

    /**
     * Only the reference is replaced and notifyDataSetChanged is not called here, so the view
     * shows the new rows once it redraws or the adapter is notified.
     */
    public void setData(List d) {
        this.mdata = d;
    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public Object getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        Holder holder;
        // A reused row carries its Holder as tag, so the child view lookups run only when a row is
        // first inflated.
        if (cv != null) {
            holder = (Holder) cv.getTag();
        } else {
            cv = View.inflate(mcontext, R.layout.item_temp, null);
            holder = new Holder();
            holder.mRelativeLayout = cv.findViewById(R.id.mRelativeLayout);
            holder.tvName = cv.findViewById(R.id.student_name);
            holder.tvTemp = cv.findViewById(R.id.student_temp);
            cv.setTag(holder);
        }
        Bracelet bracelet = mdata.get(position);
        holder.tvName.setText(bracelet.getName());
        holder.tvName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        holder.tvTemp.setText(bracelet.getTemperature());

        //根据不同温度显示不同颜色
        if (bracelet.getTemperature() != null) {
            // The reading must be numeric text, or parseFloat throws NumberFormatException. With
            // the default threshold, 36.5 is green and 37.3 is red.
            float temperature = Float.parseFloat(bracelet.getTemperature());
            // Compared as numbers, so 9.5 is low and 100.2 high whatever their digit count; a
            // reading equal to the threshold counts as high.
            if (temperature < Float.parseFloat(temperatureThreshold) && temperature >= 35.0f) { //正常
                holder.mRelativeLayout.setBackgroundColor(mcontext.getResources().getColor(R.color.green));
            } else if (temperature < 35.0f) { //偏低
                holder.mRelativeLayout.setBackgroundColor(mcontext.getResources().getColor(R.color.yellow));
            } else { //过高
                holder.mRelativeLayout.setBackgroundColor(mcontext.getResources().getColor(R.color.red_f9));
            }
        } else {
            holder.mRelativeLayout.setBackgroundColor(mcontext.getResources().getColor(R.color.gray_c));
        }
        return cv;
    }

    /**
     * Null, an empty string or the literal "null" revert to 37.30. Other values are stored
     * unchecked and take effect on the next getView.
     */
    public void setTemperatureThreshold(String s) {
        if (s == null || s.equals("null") || s.equals("")) {
            s = "37.30";
        }
        temperatureThreshold = s;
        ELog.i("temperatureThreshold = " + s);
    }

    /**
     * Caches one row's background layout and two text views.
     */
    static class Holder {
        public RelativeLayout mRelativeLayout;
        public TextView tvName;
        public TextView tvTemp;
    }
}
