/*
 * Shows a terminal's temperature history as a pull-to-refresh list that is fetched ten rows at a
 * time. The terminal id and name come from the launching intent. Each resume or pull-down reloads
 * from offset zero. Each pull-up asks for the next page, starting at the current list size, until
 * the server's total is reached. GetTemperatureList does the request off the main thread and then,
 * back on it, either replaces or extends historyList, which the adapter shows, and ends the
 * refresh animation.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.adapter.HistoryListAdapter;
import cn.pelvalor.bracelet.data.TemperatureHistory;
import cn.pelvalor.bracelet.util.RequestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class TemperatureListActivity extends Activity  implements  PullToRefreshBase.OnRefreshListener2{
    String terminalid;
    /**
     * Row count the server last reported; it stays 0 until the first successful response, so a
     * pull-up before then only ends the refresh.
     */
    int total;
    String terminalName;
    private PullToRefreshListView listView;
    HistoryListAdapter adapter;
    private RelativeLayout back;
    private TextView name;
    List<TemperatureHistory> historyList = new ArrayList<TemperatureHistory>();
    /**
     * Offset the next task will load from; refresh and loadMore set it just before creating a
     * task, and the task copies it at construction.
     */
    int index = 0;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_history);
        Intent intent = getIntent();
        if (intent != null)
        {
            terminalid = intent.getStringExtra("terminalid");
            terminalName = intent.getStringExtra("terminalName");
        }
        name = findViewById(R.id.name);
        name.setText(terminalName);
        listView=findViewById(R.id.infolist_list);
        adapter = new HistoryListAdapter(this,historyList);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        // BOTH turns on pull-down, routed to onPullDownToRefresh, and pull-up, routed to
        // onPullUpToRefresh.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen and also does the first load, since onCreate starts
        // no request.
        refresh();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadMore();
    }

    public void showTipInfo(String text) {
        Toast.makeText(TemperatureListActivity.this, text, Toast.LENGTH_SHORT).show();
    }

    private void refresh()
    {
        index = 0;
        new GetTemperatureList().execute();
    }

    private void loadMore()
    {
        // Example: total 25 with 20 rows shown sets index 20, so rows 20 to 29 are asked for and 5
        // arrive; the next pull-up finds 25 not below 25 and takes the else branch.
        if (historyList.size() < total)
        {
            index = historyList.size();
            new GetTemperatureList().execute();
        }else {
            // Nothing is left to fetch, but the pull-up has already started the indicator; posting
            // the completion runs it on a later pass of the main loop, after this callback
            // returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            });

        }
    }

    //====================================================
    //异步查询体温信息
    private class GetTemperatureList extends AsyncTask<Void, Integer, String> {
        // The page this task loads, taken when it is created: a later refresh or loadMore sets
        // index for its own task only.
        private final int offset = index;

        @Override
        protected String doInBackground(Void... voids) {
            // terminalid is null when the intent carried no such extra.
            return RequestUtil.getTemperatureList(terminalid,offset,10);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = JSON.parseObject(s);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    total = jsonObject.getInteger("total");
                    // Only a load of the first page replaces the list.
                    if (offset == 0)
                    {
                        historyList.clear();
                    }
                    JSONArray jaArray = jsonObject.getJSONArray("rows");
                    // The double cast lets the fastjson array be walked as JSONObjects; an element
                    // that is not an object throws ClassCastException, which the catch below
                    // absorbs.
                    for (JSONObject row : (Iterable<JSONObject>) (Iterable) jaArray)
                    {
                        TemperatureHistory history = row.toJavaObject(TemperatureHistory.class);
                        historyList.add(history);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    String errCode="";
                    String errString = "";
                    errCode = jsonObject.getString("errCode");
                    errString = jsonObject.getString("errString");
                    showTipInfo("获取报警信息失败（" + errCode + "）：" + errString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after success, a server error and a parse exception alike, so the indicator
            // stops on every path.
            listView.onRefreshComplete();
        }
    }
}
