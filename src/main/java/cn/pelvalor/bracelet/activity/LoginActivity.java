/*
 * LoginTask sends the typed account and password, together with the JPush registration id, to
 * RequestUtil.login on a background thread. onPostExecute parses the JSON answer back on the main
 * thread. On success it stores the account, every content field in KEYS and the base URL in "SP",
 * opens MaintabActivity and finishes, so Back does not return here. Otherwise it shows a toast.
 * The register link opens RegisterActivity.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.RequestConstant;
import cn.pelvalor.bracelet.util.RequestUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account and password log in through RequestUtil.login; on success the account's details go to
 * the "SP" preferences the other screens read, and the main tabs open.
 */
public class LoginActivity extends Activity {
    /** The app's one kind of user (teachers). */
    private static final String USERTYPE = "1";
    /** The content keys stored under the same names. */
    private static final String[] KEYS = {"realname", "email", "phone", "idcard", "address", "birthday",
            "groupid", "groupname", "companyid", "loginstate"};

    EditText etUsername, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        // Pre-fills the account field with the account that the last successful login stored under
        // "ip"; on first use the field is empty.
        etUsername.setText(getSharedPreferences("SP", MODE_PRIVATE).getString("ip", ""));
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration id is read at click time. Each click starts a new task, so two
                // quick clicks send two logins.
                new LoginTask(etUsername.getText().toString(), etPassword.getText().toString(),
                        JPushInterface.getRegistrationID(LoginActivity.this)).execute();
            }
        });
        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    public void showTipInfo(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    private class LoginTask extends AsyncTask<Void, Integer, String> {
        String user, pwd, jpushid;

        public LoginTask(String user, String pwd, String jpushid) {
            this.user = user;
            this.pwd = pwd;
            this.jpushid = jpushid;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread. onPostExecute reports a null result as an unknown failure.
            return RequestUtil.login(user, pwd, USERTYPE, jpushid);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s == null) {
                showTipInfo("登录失败，未知异常!");
                return;
            }
            try {
                JSONObject response = new JSONObject(s);
                // A missing "success" throws JSONException. The catch below then only prints the
                // trace, and no toast is shown.
                if (response.getBoolean("success")) {
                    JSONObject content = response.getJSONObject("content");
                    SharedPreferences.Editor editor = getSharedPreferences("SP", MODE_PRIVATE).edit();
                    editor.putString("ip", user);
                    for (String key : KEYS) {
                        // isNull is true for an absent key as well as for a JSON null, so every
                        // key in KEYS is always written, as "" when the server leaves it out.
                        editor.putString(key, content.isNull(key) ? "" : content.getString(key));
                    }
                    // The server address that was used is kept with the login, alongside the
                    // account data.
                    editor.putString("ipaddress", RequestConstant.BASE_URL);
                    // commit writes synchronously, so the values are on disk before
                    // MaintabActivity starts and reads them.
                    editor.commit();
                    startActivity(new Intent(LoginActivity.this, MaintabActivity.class));
                    finish();
                    return;
                }
                // Reached only when success is false. If errCode or errString is missing, the
                // JSONException is caught and nothing is shown.
                showTipInfo("登录失败，错误代码：" + response.getString("errCode") + ", 错误消息：" + response.getString("errString"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
