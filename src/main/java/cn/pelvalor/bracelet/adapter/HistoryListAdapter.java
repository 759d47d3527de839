/*
 * Feeds a list view with temperature history rows, each showing a status icon, the measure date
 * and the reading. The list comes in through the constructor and is kept by reference, so the row
 * count and row contents follow whatever that list holds. getView reuses rows through a Holder
 * stored as the view's tag. It colours the icon and both texts from the record's alarm flag and
 * reading.
 */
package cn.pelvalor.bracelet.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.data.TemperatureHistory;

import java.util.List;

/**
 * 历史温度表Adapter
 *
 */
public class HistoryListAdapter extends BaseAdapter {

    private List<TemperatureHistory> mdata;
    private Context mcontext;

    /**
     * The list is taken raw and unchecked, and getView reads every element's fields as a
     * TemperatureHistory.
     */
    public HistoryListAdapter(Context c, List d) {
        this.mdata = d;
        this.mcontext = c;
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
        // The row position doubles as its id, so an id stays tied to a record only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        Holder holder;
        // A reused row already carries its Holder as tag, so the three child views are looked up
        // only once, when the row is first inflated.
        if (cv != null) {
            holder = (Holder) cv.getTag();
        } else {
            cv = View.inflate(mcontext, R.layout.layout_history_item, null);
            holder = new Holder();
            holder.alarm_type = cv.findViewById(R.id.alarm_type);
            holder.date = cv.findViewById(R.id.date);
            holder.temperature = cv.findViewById(R.id.temperature);
            cv.setTag(holder);
        }
        String isAlarm = mdata.get(position).isAlarm; //是否报警
        String temperature = mdata.get(position).temperature;
        // With flag "0", a reading that sorts before "35.0" as text, such as "34.8", is shown
        // yellow, and any other reading is shown green.
        if (isAlarm.equals("0")) {
            if (temperature.compareTo("35.0") < 0) { //温度偏低
                holder.alarm_type.setImageResource(R.drawable.alarm_yellow);
                holder.date.setTextColor(mcontext.getResources().getColor(R.color.yellow));
                holder.temperature.setTextColor(mcontext.getResources().getColor(R.color.yellow));
            } else { //温度正常
                holder.alarm_type.setImageResource(R.drawable.alarm_green);
                holder.date.setTextColor(mcontext.getResources().getColor(R.color.green));
                holder.temperature.setTextColor(mcontext.getResources().getColor(R.color.green));
            }
        } else if (isAlarm.equals("1")) { //报警，显示红色
            // Flag "1" shows red whatever the reading.
            holder.alarm_type.setImageResource(R.drawable.alarm_red);
            holder.date.setTextColor(mcontext.getResources().getColor(R.color.red_f9));
            holder.temperature.setTextColor(mcontext.getResources().getColor(R.color.red_f9));
        }
        // Both texts are set on every call, so a reused row always shows the current record's date
        // and reading.
        holder.date.setText(mdata.get(position).getMeasureDate());
        holder.temperature.setText(mdata.get(position).getTemperature());
        return cv;
    }

    /**
     * Holds one row's child views so getView avoids repeated lookups.
     */
    static class Holder {
        public ImageView alarm_type;
        public TextView date;
        public TextView temperature;
    }
}
