/*
 * Lists the geofences of one terminal in a swipe list and lets the user open, edit or delete each
 * one; the terminal's id and name arrive as intent extras. Every onResume starts getregiontask,
 * which fetches the regions, parses them into objlist and refills the parallel adapter lists.
 * Editing and deleting copy the chosen values into activity fields and then start edregiontask or
 * deleregiontask, which read those fields in the background. On success either task starts
 * getregiontask again, so the list shows the server's state. Row positions from the swipe listener
 * index objlist and idData directly.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.model;
import cn.pelvalor.bracelet.model.regionobj;
import cn.pelvalor.bracelet.util.RequestUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class weilan extends  Activity {
    private SwipeAdapter mAdapter;
	private SwipeListView mSwipeListView;
	private List<String> namedata = new ArrayList<String>();
	/**
	 * Each region's radius as text, kept in the same order as namedata.
	 */
	private List<String> yuanData = new ArrayList<String>();
	TextView add;
	String id;
	String tname;
	/**
	 * Handed from the edit dialog to edregiontask: set on the UI thread just before execute and
	 * read in doInBackground.
	 */
	String newname;
	String newradius;
	String weilanid;
	String weilanname;
	String weilanlat;
	String weilanlng;
	public static int deviceWidth;//屏幕宽度
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weilai);
		// The terminal id and name are sent in every server request and passed unchanged to the
		// add and detail screens.
		Bundle b=getIntent().getExtras();
		id=(String) b.get("termed");
		tname=(String) b.get("name");
		add=findViewById(R.id.weilanadd);
		mSwipeListView = findViewById(R.id.example_lv_list);

		mAdapter = new SwipeAdapter(this, R.layout.weilaiapt, namedata, mSwipeListView);
		// getregiontask clears and refills these same list objects in place, and calls setYuans
		// again before notifying the adapter.
		mAdapter.setYuans(yuanData);
		
		deviceWidth = getDeviceWidth();
		mSwipeListView.setAdapter(mAdapter);
		mSwipeListView.setSwipeListViewListener(new TestBaseSwipeListViewListener());
		// Only the swipe geometry is set here; the data is loaded by onResume, which Android runs
		// right after onCreate.
		reload();
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// After the add screen closes, onResume fetches the list again, so a new fence
				// shows up without extra code here.
				Intent in=new Intent();
				in.setClass(weilan.this, weilaiactivity.class);
				in.putExtra("termed", id);
				in.putExtra("name", tname);
				startActivity(in);
			}
		});
	}
	
	private int getDeviceWidth() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	private void reload() {
		// The front view can slide until 160dp of the row is left showing; on a 1080 px screen at
		// density 2 the offset is 1080 - 320 = 760.
		mSwipeListView.setOffsetLeft(deviceWidth - dip2px(this, 160));
		mSwipeListView.setAnimationTime(30);// 动画时间
		mSwipeListView.setSwipeOpenOnLongPress(false); // 长按拉动
	}

	class TestBaseSwipeListViewListener extends BaseSwipeListViewListener {
		@Override
		public void onClickFrontView(int position) {
			super.onClickFrontView(position);
			Toast.makeText(getApplicationContext(), namedata.get(position), Toast.LENGTH_SHORT).show();
			Intent in=new Intent();
			in.setClass(weilan.this, showwelan.class);
			in.putExtra("termed", id);
			in.putExtra("name", tname);
			// Values are turned into strings by concatenating them with an empty string.
			in.putExtra("lat", ""+objlist.get(position).getLat());
			in.putExtra("lng", ""+objlist.get(position).getLng());
			in.putExtra("weilaname", ""+objlist.get(position).getName());
			in.putExtra("weilanyuan", ""+objlist.get(position).getRadius());
			
			startActivity(in);
		}
		
		@Override
		public void onClickBackView(int position) {
			// The region is taken when the dialog opens, so a reload while the dialog is up does
			// not change which fence is edited.
			final regionobj region=objlist.get(position);
			
			AlertDialog dialog;
			dialog = new AlertDialog.Builder(weilan.this).create();
			dialog.show();

			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_weilanxiugai);

			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			final EditText nameedit=window.findViewById(R.id.weilan_ed1);
			final EditText radiusedit=window.findViewById(R.id.weilan_ed2);
			
			nameedit.setText(region.getName());
			radiusedit.setText(""+region.getRadius());
			Button bt=window.findViewById(R.id.ture2323);
			Button miss=window.findViewById(R.id.miss343434);
			bt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					 newname=nameedit.getText()+"";
					 newradius=radiusedit.getText()+"";
					 // The radius goes into the region JSON as a number: anything else keeps the
					 // dialog open with the field marked.
					 if(!newradius.matches("\\d+")){
						 radiusedit.setError(getString(R.string.fence_radius));
						 return;
					 }
					// Id and location are copied unchanged, so only the name and radius come from
					// the dialog; weilanname keeps the old name and is used only in the log line.
					weilanid=""+region.getId();
					weilanname=region.getName();
					weilanlat=""+region.getLat();
					weilanlng=""+region.getLng();
					new edregiontask().execute();
					dialog.dismiss();
				}
			});
			miss.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {
			// One confirmation dialog is opened for each dismissed position, and each one deletes
			// only its own row, taken when the dialog opens: a reload in between moves the rows.
			for (final int position : reverseSortedPositions) {
				final String rowid=idData.get(position);
				AlertDialog dialog;
				dialog = new AlertDialog.Builder(weilan.this).create();
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.dialog_tuichu);
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				TextView t = window.findViewById(R.id.tuichtitle);
				t.setText("\u662f\u5426\u8981\u5220\u9664\u8be5\u56f4\u680f\uff1f");
				Button cancel = window.findViewById(R.id.dialog_true1);
				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				Button ok = window.findViewById(R.id.dialog_true2);
				ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// regionid is a shared field that deleregiontask reads in doInBackground,
						// so it must be set before execute.
						regionid=rowid;
						  new deleregiontask().execute();
						  dialog.dismiss();
					}
				});
			}
		}
	}


	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 160dp at density 1.5 gives
	 * 240.5, which becomes 240.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	private List<String> idData=new ArrayList<String>();
	List<regionobj> objlist=new  ArrayList<regionobj>();
	private class getregiontask extends AsyncTask<Void, Integer, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			return RequestUtil.getregion(id);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// All four lists are cleared before parsing, so a reply that fails to parse leaves
				// the list empty.
				objlist.removeAll(objlist);
				namedata.removeAll(namedata);
				yuanData.removeAll(yuanData);
				idData.removeAll(idData);
				JSONObject j=new JSONObject(result);
				if(j.getBoolean("success")){
					JSONArray content=j.getJSONArray("content");
					for(int i=0;i<content.length();i++){
						regionobj region=new regionobj();
						JSONObject item=content.getJSONObject(i);
						region.setId(item.getInt("id"));
						region.setName(item.getString("name"));
						String s=item.getString("regionjson");
						JSONObject regionJson=new JSONObject(s);
						// A missing or non-integer radius becomes 0 instead of dropping the
						// region.
						try {
							region.setRadius(regionJson.getInt("radius"));
						}catch (Exception e) {
							region.setRadius(0);
						}
						Gson gson=new Gson();
						// Gson reads the same regionjson string again; lnglats holds longitude
						// first and latitude second, the order edregiontask writes.
						model m1=gson.fromJson(s, model.class);
						// Regions without lnglats are left out of objlist, and therefore out of
						// every adapter list.
						if(m1.getLnglats()!=null){
							region.setLng(m1.getLnglats()[0]);
							region.setLat(m1.getLnglats()[1]);
							System.out.println("=========="+m1.getLnglats()[0]);
							objlist.add(region);
						}
					}
					// The adapter lists are filled from objlist only after parsing, so row i in
					// namedata, yuanData and idData always matches objlist i; the click handlers
					// rely on this when they index objlist and idData by position.
					for(int i=0;i<objlist.size();i++){
						namedata.add(objlist.get(i).getName());
						yuanData.add(objlist.get(i).getRadius()+"");
						idData.add(objlist.get(i).getId()+"");
					}
					mAdapter.setYuans(yuanData);
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The lists were cleared above: the list view must see that too.
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	private class edregiontask extends AsyncTask<Void, Integer, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			// With radius 500, lng 116.3 and lat 39.9 this builds
			// {"rgntype":1,"radius":500,"lnglats":[116.3,39.9]}.
			String regionjson = "{ \"rgntype\":1,\"radius\":"+newradius+",\"lnglats\":["+weilanlng+","+weilanlat+"]}";
			String s=RequestUtil.edregion(id, weilanid, newname, regionjson);
			System.out.println(id+weilanid+weilanname);
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A reply that is not valid JSON lands in the catch: it is only logged, with no
				// toast and no reload.
				JSONObject j=new JSONObject(result);
				if(j.getBoolean("success")){
					showTipInfo("\u4fee\u6539\u56f4\u680f\u6210\u529f\uff01");
					new getregiontask().execute();
				}else{
					showTipInfo("\u4fee\u6539\u56f4\u680f\u5931\u8d25\uff0c\u9519\u8bef\u4ee3\u7801\uff1a"+j.getString("errCode")+", \u9519\u8bef\u6d88\u606f\uff1a"+j.getString("errString"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private class deleregiontask extends AsyncTask<Void, Integer, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			// Both ids are read when the task runs: id is the terminal and regionid is the row
			// confirmed in the dialog.
			return RequestUtil.deleregion(id, regionid);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject j=new JSONObject(result);
				if(j.getBoolean("success")){
					showTipInfo("\u5220\u9664\u56f4\u680f\u6210\u529f\uff01");
					// The list is only refreshed after a successful delete; on failure the
					// server's error code and message are shown instead.
					new getregiontask().execute();
				}else{
					showTipInfo("\u5220\u9664\u56f4\u680f\u5931\u8d25\uff0c\u9519\u8bef\u4ee3\u7801\uff1a"+j.getString("errCode")+", \u9519\u8bef\u6d88\u606f\uff1a"+j.getString("errString"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void showTipInfo(String text) {
		Toast.makeText(weilan.this, text, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Written by the delete confirmation and read by deleregiontask.
	 */
	String regionid;
	@Override
	protected void onResume() {
		super.onResume();
		// The fetch also runs on the first start and each time the user returns from the add or
		// detail screens.
		new getregiontask().execute();
	}
	
}
