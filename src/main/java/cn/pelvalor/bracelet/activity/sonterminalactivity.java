/*
 * Shows one level of a group tree: it fetches the groups and terminals under the group id passed
 * in, fills the swipe list and a second list with them, and lets the user open, edit, select or
 * delete rows. getterminalTask clears and refills terminals together with the parallel lists, then
 * refreshes both adapters. It is started in onCreate, in onResume and after each successful
 * deleTask. Tapping a group row opens this screen again one level down, and tapping a terminal row
 * opens LocationActivity. The row chosen through terminaapt is stored in the "SP" preferences and
 * read back as the checked row the next time the screen is created.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.terminal;
import cn.pelvalor.bracelet.util.RequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class sonterminalactivity extends Activity implements terminaapt.Callback {
	
	private SwipeListView mSwipeListView;
    private SwipeAdapter mAdapter;
    /**
     * namedata, statedata, typedata and stopdata are parallel to terminals: index i in each describes
     * the same row, so they must be cleared and filled together.
     */
    private List<String> namedata = new ArrayList<String>();
    private List<String> yuanData = new ArrayList<String>();
    private List<String> stopdata = new ArrayList<String>();
    private List statedata  = new ArrayList();
    private List typedata  = new ArrayList();
    /**
     * Static, so every instance of this screen shares it; reload reads it to size the swipe
     * offset.
     */
    public static int deviceWidth;
    Button xiugaiterminal;
    EditText edit;
    ListView  list;
    int code;
    private ProgressDialog dialog;
    private List<terminal> terminals = new ArrayList<terminal>();
    private terminaapt madapter;
    TextView sontitle;
    String qiyeid;
    String qiyet;
    TextView addterminalbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termina);
        
        // The launching intent must carry extras. id and qiye are sent with every list request and
        // passed on to addterminal, while sonname is only shown as the title.
        Bundle bundle = getIntent().getExtras();
        
        qiyeid = (String)bundle.get("id");
        qiyet = (String)bundle.get("qiye");
        String sonname = (String)bundle.get("sonname");
    	System.out.println("======"+sonname);
    	sontitle= findViewById(R.id.sonterminaltitle);
    	sontitle.setText(sonname);
        mSwipeListView = findViewById(R.id.terminal_list);
        // The object passed here is the same namedata list that getterminalTask later clears and
        // refills.
        mAdapter = new SwipeAdapter(this, R.layout.weilaiapt, namedata,mSwipeListView);
        mAdapter.setYuans(yuanData);
        deviceWidth = getDeviceWidth();
        mSwipeListView.setAdapter(mAdapter);
        mSwipeListView.setSwipeListViewListener(new TestBaseSwipeListViewListener());
        list = findViewById(R.id.list);
        // terminaapt keeps the terminals list object it is given, so refilling terminals and
        // calling notifyDataSetChanged is enough to update this list.
        list.setAdapter(madapter = new terminaapt(this, terminals, false, this));
        // With no saved choice, the default 100000000 matches no row position in getView, so no
        // switch is checked.
        madapter.setNum(getSharedPreferences("SP", MODE_PRIVATE).getInt("num", 100000000));
        reload();
        
       
        // The dialog must exist before the task starts, because every success and failure path of
        // onPostExecute dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setTitle("提示");
        dialog.setMessage("正在加载..");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        
        new getterminalTask().execute();
        
        
        
        addterminalbtn = findViewById(R.id.addterminal);
        addterminalbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(sonterminalactivity.this, addterminal.class);
	        	i.putExtra("id", qiyeid);
	        	i.putExtra("vtype", qiyet);
	        	startActivity(i);
			}
		});
        
    }
   
    
    private int getDeviceWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    private void reload() {
        // The left offset is derived from the screen width; on a 1080-pixel-wide screen it is 760.
        mSwipeListView.setOffsetLeft(deviceWidth - 320);
        mSwipeListView.setAnimationTime(30);
        mSwipeListView.setSwipeOpenOnLongPress(false);
    }

    /**
     * Called by terminaapt through its Callback.
     */
    public void click(View v)
    {
    	// The button tag is the row position set in getView. With isshow true, getView clears each
    	// drawn switch before checking the one at num, so only the tapped row stays checked.
    	madapter.setIsshow(true);
    	madapter.setNum((Integer)v.getTag());
    	madapter.notifyDataSetChanged();
  	
    	terminal t = terminals.get((Integer)v.getTag());
    	// Written synchronously with commit. num is what onCreate restores, and termid and
    	// termidname hold the chosen row's id and name.
    	SharedPreferences preferences = getSharedPreferences("SP", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("termid", t.getId()+"");
		editor.putString("termidname", t.getName());
		editor.putInt("num", (Integer)v.getTag());
		editor.commit();
    	
    }
    
    class TestBaseSwipeListViewListener extends BaseSwipeListViewListener {
       
        @Override
        public void onClickFrontView(int position) {
           super.onClickFrontView(position);

           terminal t = terminals.get(position);
           
           // Flag 111 marks a group row. Its id becomes the new screen's id, with qiye 1, so the
           // next list is fetched for that group. Every other row is a terminal and goes to the
           // location screen.
           if(t.getFlag().equals("111")){
           Intent i = new Intent(sonterminalactivity.this, sonterminalactivity.class);
           i.putExtra("id", t.getId()+"");
           i.putExtra("qiye", "1");
           i.putExtra("sonname", t.getName());
           startActivity(i);
           
           }else{
        	   Intent i = new Intent(sonterminalactivity.this, LocationActivity.class);
               i.putExtra("termed", t.getId()+"");
               i.putExtra("name", t.getName());
               i.putExtra("devid1", t.getDevid());
               startActivity(i); 
           }
           
        }

        @Override
        public void onClickBackView(int position) {           
        	//停靠视图点击事件
        	
           terminal terminal = terminals.get(position);
           
           // Group rows reach this too, but getterminalTask never sets devid or termtype on them.
           Intent it =  new Intent(sonterminalactivity.this, xiugaiterminal.class);
           
           it.putExtra("id", terminal.getId()+"");
           it.putExtra("devid", terminal.getDevid()+"");
           it.putExtra("name", terminal.getName());
           it.putExtra("termtype", terminal.getTermtype());
           
           startActivity(it);
           
        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {     	
        	
        	// One confirmation dialog opens per dismissed position. The close button only
        	// dismisses it, and nothing is deleted until the delete button is pressed.
        	for (final int position : reverseSortedPositions) {
        		// The row is taken when its dialog opens: a reload in between moves the rows.
        		final terminal t = terminals.get(position);
        		final AlertDialog dialog = new AlertDialog.Builder(sonterminalactivity.this).create();
     			dialog.show();
     			Window window = dialog.getWindow();
     			window.setContentView(R.layout.dialog_tuichu);
     			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

     			TextView tview = window.findViewById(R.id.tuichtitle);
     			tview.setText("是否要删除该设备？");
     			Button btn_close = window.findViewById(R.id.dialog_true1);
     			btn_close.setOnClickListener(new View.OnClickListener() {
     				@Override
     				public void onClick(View v) {
     					dialog.dismiss();
     				}
     			});
     			Button btn_delete = window
     					.findViewById(R.id.dialog_true2);
     			btn_delete.setOnClickListener(new View.OnClickListener() {
     				@Override
     				public void onClick(View v) {
     					// Only the row id goes to the server. The local lists are not changed
     					// here; they are refetched when deleTask reports success.
     					HashMap para = new HashMap<String, String>();
     					para.put("termid", t.getId()+"");
     					
     					new deleTask(para).execute();
     					
     					dialog.dismiss();
     					
     				}
     			});        		
    		}
        }
    }
    
    
    public void showTipInfo(String tip) {
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}
    
    
    
    private class getterminalTask extends AsyncTask<Void, Integer, String>
   	{

	    
   		@Override 
   		protected String doInBackground(Void... inf) {
   	
   			// Runs off the main thread. A null or non-JSON result makes the JSONObject constructor
   			// throw in onPostExecute, which is caught: the progress dialog closes and a toast
   			// says so.
   			return RequestUtil.getterminallist(qiyeid,qiyet);
   			
   		}

   		@Override 
   		protected void onPostExecute(String result) {
   			super.onPostExecute(result);		

   			try {
   				
   				JSONObject json = new JSONObject(result);
   				
   				// On a false success, errCode and errString are shown; if either is missing,
   				// getString throws and the outer catch shows the generic toast instead.
   				if(json.getBoolean("success"))
   				{
   				     // Passing a list to its own removeAll empties it.
   				     terminals.removeAll(terminals);
   				     namedata.removeAll(namedata);
   				     statedata.removeAll(statedata);
   				     typedata.removeAll(typedata);
   				     stopdata.removeAll(stopdata);

   					JSONArray array;
	   					
	   					try {
	   						 array = json.getJSONArray("groups");
	   						
	   						 // Every field of an entry is read before anything is added, so a bad
	   						 // entry ends the loop with the lists still the same length, and
	   						 // earlier entries are kept. Groups are added first, so group rows
	   						 // always come before terminal rows.
	   						 for(int i = 0; i < array.length(); i++) {
		   						 
		   						 	JSONObject jobj = array.getJSONObject(i);	   						
		   						 	terminal t = new terminal();
		   						 	
		   						 	t.setId(jobj.getInt("id"));
		   						 	t.setName(jobj.getString("name"));
		   						 	t.setVtype(jobj.getInt("vtype"));
		   						 	t.setTerminalCount(jobj.getInt("terminalCount"));
		   						 	
		   						 	// Group rows get flag 111, type 1001, terminalCount as their
		   						 	// state and a fixed stop text of 1.
		   						 	t.setFlag("111");
		   						 	
		   						 	typedata.add("1001");
		   						 	namedata.add(t.getName()); 
		   						 	statedata.add(t.getTerminalCount());
		   						 	stopdata.add("1");
		   						
		   						 	terminals.add(t);

	   						 }
	   					} catch (Exception e1) {
	   						// missing or malformed groups are skipped
	   					}
   					

   					try {
   						 array = json.getJSONArray("terminals");
   						
   						 for(int i = 0; i < array.length(); i++) {
	   						 
	   						 	JSONObject jobj = array.getJSONObject(i);	   						 
	   						 	terminal t = new terminal();
	   						 	
	   						 	t.setId(jobj.getInt("id"));
	   						 	t.setName(jobj.getString("name"));
	   						 	t.setDevid(jobj.getString("devid"));
	   						 	t.setTermtype(jobj.getInt("type"));
	   						 	
	   						 	t.setState(jobj.getInt("state"));
	   						 	t.setStoptime(jobj.getInt("stoptime"));
	   						 	
	   						 	String time = "";
	   						 	// hour, minute and second are the hours, remaining minutes and remaining
	   						 	// seconds of stoptime. For 3725 they are 1, 2 and 5.
	   						 	int hour = t.getStoptime()/60/60;
	   						 	int minute = t.getStoptime()/60 - hour*60;
	   						 	int second =  t.getStoptime() - hour*60*60 - minute*60;
	   						 	
	   						 	// Under a minute shows seconds only (45 gives 45s), and under an
	   						 	// hour shows minutes and seconds (125 gives 2m5s). From an hour up
	   						 	// it shows hour, minute and second with their unit characters
	   						 	// (3725 gives 1时2分5秒). A negative stoptime matches no branch and
	   						 	// leaves the text empty.
	   						 	if(t.getStoptime()>=0&&t.getStoptime()<60){
	   						 		time = t.getStoptime()+"s";
	   						 	}else if(t.getStoptime()>=60&&t.getStoptime()<3600){
	   						 		time = t.getStoptime()/60+"m"+t.getStoptime()%60+"s";
	   						 	}else if(t.getStoptime()>=3600){
	   						 		time = (hour+"时")+(minute+"分")+(second+"秒");
	   						 	}
	   						    t.setFlag("222");	   						 	
	   						 	typedata.add("1000");
	   						 	namedata.add(t.getName());
	   						    statedata.add(t.getState());
	   						    stopdata.add(time);
	   						 	terminals.add(t);
   						 }
   					} catch (Exception e1) {
   						// missing or malformed terminals are skipped
   					}

   					// The refilled lists go to mAdapter before both adapters are notified, so each
   					// one redraws from the new rows.
   					mAdapter.setState(statedata);
					mAdapter.setTypes(typedata);
					mAdapter.setStop(stopdata);
					
   					mAdapter.notifyDataSetChanged();
   					madapter.notifyDataSetChanged();
   					if (dialog != null) dialog.dismiss();
   					
   				}else{
   					if (dialog != null) dialog.dismiss();
   					showTipInfo("请求失败，错误代码：" + json.getString("errCode") + ", 错误消息：" + json.getString("errString"));	
   				}
   			} catch (Exception e) {
   				e.printStackTrace();
   				if (dialog != null) dialog.dismiss();
   				showTipInfo("请求失败，未知异常!");
   			}
   					}
   	}
    
    
    private class deleTask extends AsyncTask<Void, Integer, String>
   	{

	    HashMap para;
	    public deleTask(HashMap para) {
			this.para = para;
		}
   		@Override 
   		protected String doInBackground(Void... param) {
   	
   			return RequestUtil.deleterminal(para);
   			
   		}

   		@Override 
   		protected void onPostExecute(String result) {
   			super.onPostExecute(result);		

   			try {		

   				// Unlike getterminalTask, a failed parse here is only printed, with no toast.
   				JSONObject json = new JSONObject(result);
   				
   				if(json.getBoolean("success"))
   				{
   					showTipInfo("删除成功");
   					// A new task object is needed for each reload, since an AsyncTask instance can
   					// be executed only once.
   					new getterminalTask().execute();
   				}else{
   					showTipInfo("删除失败，错误代码：" + json.getString("errCode") + ", 错误消息：" + json.getString("errString"));	
   					
   				}
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
   					}
   	}
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// Refetches whenever the screen comes back, so rows added in addterminal or edited in
		// xiugaiterminal show on return. On first start this runs after the fetch begun in
		// onCreate.
		new getterminalTask().execute();
		
	}
}
