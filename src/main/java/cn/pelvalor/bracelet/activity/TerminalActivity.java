/*
 * Loads the account's groups and terminals from the server and shows them as rows of a swipe list.
 * A second list, built on the same terminalList, marks the row the user last picked.
 * getterminalTask fills the shared parallel lists and hands them to the swipe adapter. It runs
 * under a progress dialog from onCreate, again on each resume, and after each successful delete.
 * Tapping a row's front opens a group or terminal screen depending on its flag, its back view
 * opens xiugaiterminal, and dismissing it asks for confirmation before deleTask sends the delete.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.regionobj;
import cn.pelvalor.bracelet.model.terminal;
import cn.pelvalor.bracelet.util.RequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists groups followed by terminals in one swipe list. terminalList, namedata, statedata, typedata
 * and stopdata are parallel lists: entry i in each describes the same row, so they must be cleared
 * and filled together.
 */
public class TerminalActivity extends Activity implements terminaapt.Callback{
    int code;
    TextView addterminalbtn;
    /**
     * Id and type of the last terminal row parsed: each terminal overwrites them, and they stay
     * null until a load with terminals succeeds.
     */
    String addid;
    String addtype;
    String loginstate;
    ListView list;
    /**
     * Screen width in pixels, set in onCreate before reload() uses it.
     */
    public static int deviceWidth;
    private ProgressDialog dialog;
    private SwipeAdapter mAdapter;
    private SwipeListView mSwipeListView;
    private List<String> namedata = new ArrayList<String>();
    private List<String> yuanData = new ArrayList<String>();
    private List<String> stopdata = new ArrayList<String>();
    private List statedata = new ArrayList();
    private List typedata = new ArrayList();
    private terminaapt madapter;
    List<regionobj> objlist = new ArrayList<regionobj>();
    /**
     * Picked row number, read back from preferences in onResume.
     */
    int num;
    private List<terminal> terminalList = new ArrayList<terminal>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termina);
        SharedPreferences share = getSharedPreferences("SP", MODE_PRIVATE);
        // Falls back to "3" when nothing was stored under "loginstate".
        loginstate=  share.getString("loginstate", "3");
        mSwipeListView = findViewById(R.id.terminal_list);
        mAdapter = new SwipeAdapter(this, R.layout.weilaiapt, namedata, mSwipeListView);
        mAdapter.setYuans(yuanData);
        deviceWidth = getDeviceWidth();
        mSwipeListView.setAdapter(mAdapter);
        mSwipeListView.setSwipeListViewListener(new TestBaseSwipeListViewListener());
        list = findViewById(R.id.list);
        list.setAdapter(madapter = new terminaapt(this, terminalList, false, this));

        reload();
        dialog = new ProgressDialog(this);
        dialog.setTitle("提示");
        dialog.setMessage("正在加载..");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        new getterminalTask().execute();
        addterminalbtn = findViewById(R.id.addterminal);
        // Only "1" and "2" change the button; "3" or any other value keeps the visibility set in
        // the layout.
        if(loginstate.equals("1")){
           addterminalbtn.setVisibility(View.VISIBLE);
        }else if(loginstate.equals("2")){
            addterminalbtn.setVisibility(View.GONE);
        }
        addterminalbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TerminalActivity.this, addterminal.class);
                // addid and addtype come from the last parsed terminal, so they are null if the
                // button is pressed before a load succeeds.
                intent.putExtra("id",addid);
                intent.putExtra("vtype",addtype);
                startActivity(intent);
            }
        });
    }
    /**
     * Raw pixel width of the current display.
     */
    private int getDeviceWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 160 dp at density 2.0 gives 320.5,
        // then 320; at 1.5 it gives 240.5, then 240.
        return (int) (dpValue * density + 0.5f);
    }
    private void reload() {
        int swipe_right_offset = dip2px(this, 160);
        // Example: a 1080-pixel screen at density 3.0 gives 1080 - 480 = 600 as the left offset.
        mSwipeListView.setOffsetLeft(deviceWidth - swipe_right_offset);
        mSwipeListView.setAnimationTime(30); // Animation time
        mSwipeListView.setSwipeOpenOnLongPress(false);
    }

    class TestBaseSwipeListViewListener extends BaseSwipeListViewListener {
        @Override
        public void onClickFrontView(int position) {
            super.onClickFrontView(position);
            terminal terminal =  terminalList.get(position);
            // "111" is the flag the load gives group rows; every other row is treated as a
            // terminal.
            if(terminal.getFlag().equals(("111"))){
                SharedPreferences share = getSharedPreferences("SP", MODE_PRIVATE);
                SharedPreferences.Editor editor = share.edit();
                // The group id is stored in preferences under "companyid" as well as passed in the
                // intent.
                editor.putString("companyid", terminal.getId()+"");
                editor.commit();
                Intent intent = new Intent(TerminalActivity.this, sonterminalactivity.class);
                intent.putExtra("id",terminal.getId()+"");
                intent.putExtra("qiye",terminal.getVtype()+"");
                System.out.println("======"+terminal.getName());
                intent.putExtra("sonname",terminal.getName());
                startActivity(intent);
            }else{
                Intent intent = new Intent(TerminalActivity.this, LocationActivity.class);
                intent.putExtra("termed", terminal.getId() + "");
                intent.putExtra("name",terminal.getName());
                intent.putExtra("devid1",terminal.getDevid());
                startActivity(intent);
            }
        }

        @Override
        public void onClickBackView(int position) {
            // position indexes terminalList directly, which holds because every row added to the
            // swipe list's namedata is added to terminalList at the same index.
            terminal terminal =  terminalList.get(position);
            Intent intent = new Intent(TerminalActivity.this, xiugaiterminal.class);
            intent.putExtra("id",terminal.getId()+"");
            intent.putExtra("devid",terminal.getDevid()+"");
            intent.putExtra("name",terminal.getName());
            intent.putExtra("termtype",terminal.getTermtype());
            startActivity(intent);
        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {
            // One confirmation dialog opens per dismissed position; nothing is deleted until its
            // second button is pressed.
            for (final int position : reverseSortedPositions) {
                // The row is taken when its dialog opens: a reload in between moves the rows.
                final terminal terminal =  terminalList.get(position);
                final AlertDialog alertDialog = new AlertDialog.Builder(TerminalActivity.this).create();
                alertDialog.show();
                Window window = alertDialog.getWindow();
                window.setContentView(R.layout.dialog_tuichu);
                // Clearing this flag lets the dialog window receive input-method focus.
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                TextView textView = window.findViewById(R.id.tuichtitle) ;
                textView.setText("是否要删除该设备？");
                Button dialog_true1 = window.findViewById(R.id.dialog_true1);
                dialog_true1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first button only closes the dialog and deletes nothing.
                        alertDialog.dismiss();
                    }
                });
                Button dialog_true2 = window.findViewById(R.id.dialog_true2);
                dialog_true2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap map = new HashMap();
                        // The server is sent only the terminal id, as text under "termid"; the
                        // list is refreshed only once the delete succeeds.
                        map.put("termid", terminal.getId()+"");
                        new deleTask(map).execute();
                        alertDialog.dismiss();
                    }
                });
            }
        }
    }

    public void click(View view) {
        madapter.setIsshow(true);
        // The view's tag holds the row position as an Integer, which the cast unboxes; the same
        // number indexes terminalList below.
        madapter.setNum((int) view.getTag());
        madapter.notifyDataSetChanged();
        terminal terminal =  terminalList.get((int) view.getTag());
        SharedPreferences share = getSharedPreferences("SP", MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString("termid", terminal.getId()+"");
        editor.putString("termidname",terminal.getName());
        // Stored so onResume can hand the same row number back to madapter after the user leaves
        // and returns.
        editor.putInt("num", (int) view.getTag());
        editor.commit();
    }

    public void showTipInfo(String text) {
        Toast.makeText(TerminalActivity.this, text, Toast.LENGTH_SHORT).show();
    }

    //====================================================
    //异步获取终端列表Task
    private class getterminalTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return RequestUtil.getterminallist("0", "0");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    // Each success clears all five lists before refilling them, so when two loads
                    // overlap the later response replaces the earlier one rather than appending to
                    // it.
                    terminalList.removeAll(terminalList);
                    namedata.removeAll(namedata);
                    statedata.removeAll(statedata);
                    typedata.removeAll(typedata);
                    stopdata.removeAll(stopdata);
                    try{
                        // Groups and terminals sit in separate try blocks, so a missing or broken
                        // "groups" array still lets terminals load; group rows always come before
                        // terminal rows.
                        JSONArray jaArray = jsonObject.getJSONArray("groups");
                        for (int i = 0; i < jaArray.length(); i++) {
                            JSONObject jobj = jaArray.getJSONObject(i);

                            // Every field is read before anything is added, so a row that throws
                            // adds nothing and the five lists stay the same length.
                            terminal model = new  terminal();
                            model.setId(jobj.getInt("id"));
                            model.setName(jobj.getString("name"));
                            model.setVtype(jobj.getInt("vtype"));
                            model.setTerminalCount(jobj.getInt("terminalCount"));
                            model.setFlag("111");
                            // typedata "1001" marks a group row and "1000" a terminal row; for
                            // groups statedata holds the terminal count and stopdata "1", for
                            // terminals it holds state and the stop time text.
                            typedata.add("1001");
                            namedata.add(model.getName());
                            statedata.add(model.getTerminalCount());
                            stopdata.add("1");
                            terminalList.add(model);
                        }
                    }catch (Exception e){

                    }
                    try{
                        JSONArray jaArray = jsonObject.getJSONArray("terminals");
                        for (int i = 0; i < jaArray.length(); i++) {
                            JSONObject jobj = jaArray.getJSONObject(i);

                            terminal model = new  terminal();
                            model.setId(jobj.getInt("id"));
                            addid=""+model.getId();
                            model.setName(jobj.getString("name"));
                            model.setDevid(jobj.getString("devid"));
                            model.setTermtype(jobj.getInt("type"));
                            addtype=""+model.getTermtype();
                            model.setState(jobj.getInt("state"));
                            model.setStoptime(jobj.getInt("stoptime"));
                            String time = "";
                            // hour is whole hours and min total minutes, so miao is the seconds
                            // left over: 3725 gives hour 1, min 62, miao 3725 - 3600 - 120 = 5 and
                            // text "1时2分5秒"; 125 gives "2m5s".
                            int hour =  model.getStoptime()/3600;
                            int min  = model.getStoptime()/60;
                            int miao = model.getStoptime() - hour*60*60 - (min -hour *60) *60 ;
                             // A negative stoptime matches no branch and leaves time empty.
                             if (model.getStoptime()  >= 0  && model.getStoptime() < 60){
                                time = model.getStoptime() +"s";
                            }else if (model.getStoptime()  >= 60  &&model.getStoptime()  < 3600){
                                time = model.getStoptime() /60 +"m"+ model.getStoptime() %60  +"s";
                            }else if (model.getStoptime()  >= 3600){
                                 time = hour  + "时" + (min - hour*60) + "分"+miao+"秒";
                             }

                            model.setFlag("222");
                            typedata.add("1000");
                            namedata.add(model.getName());
                            statedata.add(model.getState());
                            stopdata.add(time);
                            terminalList.add(model);
                        }
                    }catch (Exception e){

                    }

                    // The swipe adapter gets the same list objects on every load, so the clears
                    // above are seen by it as well.
                    mAdapter.setState(statedata);
                    mAdapter.setTypes(typedata);
                    mAdapter.setStop(stopdata);
                    mAdapter.notifyDataSetChanged();
                    // madapter shares terminalList, so it must be told to redraw as well.
                    madapter.notifyDataSetChanged();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // If errCode or errString is missing, getString throws and the outer catch
                    // shows the generic failure text instead.
                    showTipInfo("请求失败，错误代码：" + jsonObject.getString("errCode") + ", 错误消息：" + jsonObject.getString("errString"));

                }
            } catch (Exception e) {
                e.printStackTrace();
                if (dialog != null) {
                    dialog.dismiss();
                }
                showTipInfo("请求失败，未知异常!");
            }


        }
    }

    //====================================================
    //异步删除终端Task
    private class deleTask extends AsyncTask<Void, Integer, String> {
        HashMap para;
        /**
         * para is the map built by the dismiss dialog and holds only "termid".
         */
        public deleTask(HashMap para) {
            this.para = para;
        }
        @Override
        protected String doInBackground(Void... voids) {
            return RequestUtil.deleterminal(para);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    showTipInfo("删除成功");
                    // A fresh task is created, since an AsyncTask instance can run only once.
                    new getterminalTask().execute();
                } else {

                    showTipInfo("删除失败，错误代码：" + jsonObject.getString("errCode") + ", 错误消息：" + jsonObject.getString("errString"));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences share = getSharedPreferences("SP", MODE_PRIVATE);
        // 100000000 is used when no row was ever picked.
        num =  share.getInt("num", 100000000);
        madapter.setNum(num);
        // Reloads on every resume, so changes made on screens opened from here show up on return.
        new TerminalActivity.getterminalTask().execute();
    }
}
