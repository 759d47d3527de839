/*
 * Shows a list of AlarmInfo records as rows, each with an icon and the record's toString text. The
 * list is held by reference, so its owner adds or clears items and calls notifyDataSetChanged to
 * redraw.
 */
package cn.pelvalor.bracelet.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.AlarmInfo;

import java.util.List;

public class infoadpter extends BaseAdapter {

	private List<AlarmInfo> mdata;

	private Context mcontext;

	/**
	 * The raw List is assigned unchecked to the AlarmInfo list, so its items must be AlarmInfo or
	 * getView fails when reading them.
	 */
	public infoadpter(Context context, List data) {
		this.mdata = data;
		this.mcontext = context;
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

	/**
	 * Reuses a recycled row and its cached Holder when one is given; only the text view is cached,
	 * and the icon view is looked up on every call. Heart-rate and temperature codes each pick
	 * their own icon, and other codes set none.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
		} else {
			convertView = View.inflate(mcontext, R.layout.infoadpeter, null);
			holder = new Holder();
			holder.text = convertView.findViewById(R.id.infotext);
			convertView.setTag(holder);
		}
		ImageView image = convertView
				.findViewById(R.id.alarm_type);
		if (mdata.get(position).alarmcode == AlarmInfo.ALARM_HEARTRATE) {
			image.setImageResource(R.drawable.alarm_hr); // 心率
		} else if (mdata.get(position).alarmcode == AlarmInfo.ALARM_TEMPERATURE) {
			image.setImageResource(R.drawable.alarm_temp); // 体温
		}
		holder.text.setText(mdata.get(position).toString());
		return convertView;
	}

	private static class Holder {
		public TextView text;
	}

}
