/*
 * Draws each terminal as a row with its name followed by its id in brackets, a switch and a choose
 * button. num is the position whose switch is checked. When isshow is true, every drawn switch is
 * cleared first, so only that row stays on. The button carries its row position as its tag, and a
 * tap is handed to the Callback with the button view.
 */
package cn.pelvalor.bracelet.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.terminal;

import java.util.List;

public class terminaapt extends BaseAdapter implements View.OnClickListener {
	
	/**
	 * The caller's list object is kept, not copied, so the caller's clears and adds show after
	 * notifyDataSetChanged.
	 */
	private List<terminal> mdata;
	private Context mcontext;
	private Callback mCallback;
	private int num;
	private boolean isshow;
	private Boolean isfirst = true;
	
	
	public Boolean getIsfirst() {
		return isfirst;
	}


	public void setIsfirst(Boolean isfirst) {
		this.isfirst = isfirst;
	}


	public terminaapt(Context mcontext,List data,Boolean isshow,Callback mCallback){
		this.mdata = data;
		this.mcontext = mcontext;
		this.mCallback = mCallback;
		this.isshow = isshow;
	}
	
	
	public int getNum() {
		return num;
	}


	public void setNum(int num) {
		this.num = num;
	}

	
	
	public boolean isshow() {
		return isshow;
	}


	public void setIsshow(boolean isshow) {
		this.isshow = isshow;
	}


	public List getMdata() {
		return mdata;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		
		
		// Recycled rows reuse the Holder stored as the view tag, so findViewById runs only when a
		// row view is first inflated.
		if(convertView!=null)
		{
			holder = (Holder) convertView.getTag();
		}else{
			convertView = View.inflate(mcontext, R.layout.terminalapt, null);
			
			holder = new Holder();
			holder.im = convertView.findViewById(R.id.cheguanliadt_image);
			holder.phone = convertView.findViewById(R.id.cheguanli_phone);
			holder.titleimg = convertView.findViewById(R.id.cheguanliadt_image);
			holder.choosebtn = convertView.findViewById(R.id.teminal_btn);
			holder.aSwitch = convertView.findViewById(R.id.teminal_switch);			
			convertView.setTag(holder);
		}
		
		// Clearing first matters with recycled views, because a switch checked for another
		// position would otherwise stay on.
		if(isshow){
			holder.aSwitch.setChecked(false);
		}
		
		if(position == num){
			holder.aSwitch.setChecked(true);
		} 
		
		terminal t = mdata.get(position);	
		holder.phone.setText(t.getName()+ " ("+t.getId()+")");
		
		// The tag is reset on every bind because a recycled button may have carried another
		// position; the callback reads it back as an Integer.
		holder.choosebtn.setOnClickListener(this);
		holder.choosebtn.setTag(position);

		return convertView;
	}
	
	private static class Holder{
		public ImageView im;
		public TextView phone;
		public ImageView titleimg;
		Button choosebtn;
		public Switch aSwitch;
	}
	
	
	
	
	/**
	 * Implemented by sonterminalactivity, which passes itself in when it builds this adapter.
	 */
	public interface Callback{
		public void click(View v);
	}

	@Override
	public void onClick(View v) {
		mCallback.click(v);
	}
}
