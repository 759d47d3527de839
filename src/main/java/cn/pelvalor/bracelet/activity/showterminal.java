/*
 * Reads the "termed" extra and runs GetterminalTask, which fetches the terminal's JSON off the
 * main thread. Back on the main thread, failures become a toast with the server's errCode and
 * errString. On success every field in FIELDS that has a value is written as one "label：value"
 * line in the info view, with termtype and mansex codes turned into words first.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.RequestUtil;

import org.json.JSONObject;

/**
 * A terminal's details (extra "termed": its id), loaded with RequestUtil.getterminal.
 */
public class showterminal extends Activity {
    /** Content keys and their labels, in the order shown (empty ones are left out). */
    private static final String[][] FIELDS = {{"id", "终端编号"}, {"devid", "设备号"}, {"name", "名称"},
            {"termtype", "类型"}, {"remark", "备注"}, {"carvin", "车架号"}, {"cartype", "车型"},
            {"carownername", "车主姓名"}, {"carownerphone", "车主电话"}, {"carowneraddress", "车主地址"},
            {"carowneremail", "车主邮箱"}, {"manidcard", "身份证号"}, {"manbirthday", "出生日期"},
            {"manwork", "工作单位"}, {"manhomeaddr", "家庭住址"}, {"mansex", "性别"}, {"ownername", "联系人"},
            {"ownerphone", "联系电话"}, {"owneraddress", "联系地址"}, {"owneremail", "联系邮箱"},
            {"gunno", "枪号"}, {"guntype", "枪型"}, {"gunuse", "用途"}};
    /** termtype 1-4 and 9, mansex 1-3, as addterminal and xiugaiterminal code them. */
    private static final String[] TYPES = {"车辆", "人员", "物品", "宠物", "", "", "", "", "其他"};
    /**
     * Indexed by code minus one, so "1" means the first entry.
     */
    private static final String[] SEXES = {"男", "女", "其他"};

    TextView info;
    String termed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showterminal);
        info = findViewById(R.id.showterminal_info);
        // Passed to the request as it is, null when the extra is missing.
        termed = getIntent().getStringExtra("termed");
        new GetterminalTask().execute();
    }

    /**
     * Example: "1" gives index 0, the first type, and "9" gives index 8, the last. "5" lands on an
     * empty entry and "0" gives index -1, which throws and yields "". A non-number throws
     * NumberFormatException and also yields "". An empty result makes the caller skip the line.
     */
    private static String label(String[] names, String code) {
        try {
            return names[Integer.parseInt(code) - 1];
        } catch (Exception e) { // a code that names no entry is left out like an empty one
            return "";
        }
    }

    private class GetterminalTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            return RequestUtil.getterminal(termed);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject json = new JSONObject(result);
                if (!json.getBoolean("success")) {
                    Toast.makeText(showterminal.this, "查询终端失败，错误代码：" + json.getString("errCode")
                            + ", 错误消息：" + json.getString("errString"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject content = json.getJSONObject("content");
                StringBuilder text = new StringBuilder();
                for (String[] field : FIELDS) {
                    // isNull is true for a missing key as well as for a JSON null, so either way
                    // the field is left out.
                    if (content.isNull(field[0])) continue;
                    String value = content.getString(field[0]);
                    if (field[0].equals("termtype")) value = label(TYPES, value);
                    if (field[0].equals("mansex")) value = label(SEXES, value);
                    // Also skips codes that label turned into "".
                    if (value.isEmpty()) continue;
                    text.append(field[1]).append("：").append(value).append('\n');
                }
                // trim drops the newline after the last line.
                info.setText(text.toString().trim());
            } catch (Exception e) { // no answer or not JSON
                e.printStackTrace();
            }
        }
    }
}
