/*
 * Adapter for a swipeable list whose rows have a front title and a back view with two buttons
 * wired to SwipeListView. Styling comes from parallel lists indexed by row position: types, state,
 * stop and yuans, which callers supply through the setters. A "1000" row shows an online or
 * offline icon taken from state, plus stop text. A "1001" row shows an arrow and a count taken
 * from state. yuans must be set to a list before the first row is drawn.
 */
package cn.pelvalor.bracelet.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelvalor.bracelet.R;

import java.util.ArrayList;
import java.util.List;

public class SwipeAdapter extends ArrayAdapter<String> {

	/**
	 * Starts empty, so type-based styling is skipped until setTypes supplies entries.
	 */
	List types =new ArrayList();

	public List getTypes() {
		return types;
	}

	public void setTypes(List types) {
		this.types = types;
	}

	List state;
	List<String> stop;

	public List<String> getStop() {
		return stop;
	}

	public void setStop(List<String> stop) {
		this.stop = stop;
	}

	public List getState() {
		return state;
	}

	public void setState(List state) {
		this.state = state;
	}

	private LayoutInflater mInflater;
	private SwipeListView mSwipeListView;
	private List<String> objects;
	static public int deviceWidth;
	List<String>yuans;

	public List<String> getYuans() {
		return yuans;
	}

	public void setYuans(List<String> yuans) {
		this.yuans = yuans;
	}

	public SwipeAdapter(Context context, int resourceId, List<String> objects,
			SwipeListView swipeListView) {
		super(context, resourceId, objects);
		this.objects = objects;
		mSwipeListView = swipeListView;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A recycled row reuses the holder stored in its tag, which avoids repeated findViewById
		// calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.weilaiapt, parent, false);
			holder = new ViewHolder();
			holder.mFrontText = convertView
					.findViewById(R.id.example_row_tv_title);
			holder.yuantext=convertView.findViewById(R.id.example_row_tv_ti);
			holder.stoptext=convertView.findViewById(R.id.example_row_tv);
			holder.mBackDelete = convertView
					.findViewById(R.id.example_row_b_action_2);
			holder.mBackEdit = convertView
					.findViewById(R.id.example_row_b_action_1);
			holder.ima=convertView.findViewById(R.id.ima);
			holder.jiantou=convertView.findViewById(R.id.jiantou);
			holder.back=convertView.findViewById(R.id.sw_back);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Listeners are set again on every call because a recycled row still holds listeners bound
		// to its previous position.
		holder.mBackDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The open row is animated closed first, then removed from the list.
				mSwipeListView.closeAnimate(position);
				mSwipeListView.dismiss(position);

			}
		});
		holder.mBackEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSwipeListView.onClickBackView(position);
			}
		});
          if(types!=null&&types.size()>0){
              if(types.get(position).equals("1000")){
                  holder.back.setVisibility(View.VISIBLE);
                  holder.jiantou.setVisibility(View.GONE);
                  holder.stoptext.setVisibility(View.VISIBLE);
                  // Only state is bounds-checked here; stop must still have an entry at this
                  // position.
                  if(position<state.size()){
                      // State entries for "1000" rows must be Integers: 0 shows the offline icon,
                      // and any other value shows the online icon.
                      int sta=(int)state.get(position);
                      if (sta==0) {
                          holder.ima.setImageResource(R.drawable.ignss_119999);
                          holder.yuantext.setText("离线");
                          holder.stoptext.setText("停止:"+stop.get(position));
                      }else {
                          holder.ima.setImageResource(R.drawable.ignss_11_019999);
                          holder.yuantext.setText("在线");
                          holder.stoptext.setText("停止:"+stop.get(position));
                      }
                  }
              }else  if(types.get(position).equals("1001")){
                  holder.jiantou.setVisibility(View.VISIBLE);
                  holder.ima.setImageResource(R.drawable.ignss_99999);
                  // For "1001" rows the state entry is shown as a count, so 3 shows as "(3台)".
                  holder.yuantext.setText("("+state.get(position)+"台)");
                  holder.back.setVisibility(View.INVISIBLE);
                  holder.stoptext.setVisibility(View.GONE);
              }
          }
		String item = getItem(position);
		holder.mFrontText.setText(item);
		// This overwrites the status or count text set above. For example, when yuans holds "50"
		// at this position, the text becomes "半径:50米" whatever the row type.
		if(yuans.size()>0){
			holder.yuantext.setText("半径:"+yuans.get(position)+"米");
		}	
		return convertView;
	}

	/**
	 * Caches the views of one row layout so that getView only looks them up when it inflates a new
	 * row.
	 */
	class ViewHolder {
		TextView mFrontText;
		TextView stoptext;
		ImageView ima;
		Button mBackEdit;
		Button mBackDelete;
		LinearLayout back;
		TextView yuantext;
		ImageView jiantou;
	}
}
