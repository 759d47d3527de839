/*
 * Lets the user pick a school by number before moving on to login. On creation it starts a
 * background task that fetches a JSON list of schools into addressList. The number typed into a
 * dialog is matched against that list. A match shows the school's name in the label and points
 * RequestConstant at that school's address. The confirm button moves on to LoginActivity only once
 * the label no longer shows the placeholder prompt. A lookup made before the task has finished
 * finds nothing.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.data.IPAddress;
import cn.pelvalor.bracelet.util.RequestConstant;
import cn.pelvalor.bracelet.util.RequestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class SelectorSchoolActivity extends Activity {

    /**
     * Name from the latest dialog lookup, or null when that lookup found no match.
     */
    String schoolName;

    String ipAddress;

    private final String BASE_URL = "http://203.0.113.10:800/appserver/";

    /**
     * Filled by GetAPIAddressTask and read by the dialog; both run on the UI thread.
     */
    private ArrayList<IPAddress> addressList = new ArrayList<IPAddress>();

    TextView selector_school;

    Button button_confirm;



    Button test_bluetooth;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selector_school);

        selector_school = findViewById(R.id.selector_school);
        selector_school.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_edit();
            }
        });

        button_confirm = findViewById(R.id.button_confirm);
        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label keeps the placeholder string until a dialog lookup matches, so this
                // comparison is how the screen knows whether a school has been chosen.
                if(selector_school.getText().toString().equals(getResources().getString(R.string.please_select_a_school))){
                    showTipInfo("请先选择一个学校");
                }else{
                    Intent intent=new Intent();
                    intent.setClass(SelectorSchoolActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
            }
        });






        test_bluetooth = findViewById(R.id.test_bluetooth);
        test_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(SelectorSchoolActivity.this,TestActivity.class);
                startActivity(intent);
            }
        });



        // The fetch runs asynchronously, so the list stays empty until onPostExecute runs.
        new GetAPIAddressTask().execute();




    }

    public void alert_edit() {
         final EditText et = new EditText(this);
         // Number input only, so the text compared against each id holds digits only.
         et.setInputType(InputType.TYPE_CLASS_NUMBER);
         new AlertDialog.Builder(this).setTitle("请输入学校编号:")
               .setIcon(R.mipmap.ic_launcher)
               .setView(et)
               .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {
                       // Each number is looked up afresh, so a school found earlier hides no miss.
                       schoolName = null;
                       // The loop does not stop at the first match, so when several entries share
                       // an id, the last one decides both the label and the base URL.
                       for(IPAddress address : addressList){
                            if(address.id.equals(et.getText().toString())){
                                schoolName = address.getName();
                                selector_school.setText(schoolName);
                                RequestConstant.setBASE_URL(address.getIpaddress());
                            }
                       }
                        // A match whose name is empty is reported the same way as no match.
                        if(schoolName==null||schoolName.equals("")){
                            showTipInfo("未找到该学校");
                        }
                   }
               }).setNegativeButton("取消", null).show();
     }

    public void showTipInfo(String tipInfo){
        Toast.makeText(this,tipInfo, Toast.LENGTH_SHORT).show();
    }

    /**
     * doInBackground runs the request off the UI thread, and onPostExecute runs back on it, so it
     * may touch addressList and show toasts.
     */
    private class GetAPIAddressTask extends AsyncTask<Void,Integer,String> {
        @Override
        protected String doInBackground(Void... voids) {
            return RequestUtil.getAPIAddress();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            JSONObject json = JSON.parseObject(result);
            // When the response does not parse to an object, nothing is added and no tip is shown.
            if(json!=null){
                if(json.getBoolean("success")){
                    JSONArray contentArray =  json.getJSONArray("content");
                    // Each element of content must be a JSON object; it is converted to an
                    // IPAddress and appended in server order.
                    for(Object item : contentArray){
                        JSONObject object = (JSONObject) item;
                        IPAddress address = object.toJavaObject(IPAddress.class);
                        addressList.add(address);
                    }
                }else{
                    // The server's errCode and errString are shown so that a failed fetch is
                    // visible to the user.
                    showTipInfo("请求失败，错误代码：" + json.getString("errCode") +
                            ", 错误消息：" + json.getString("errString"));
                }
            }
        }

    }

}
