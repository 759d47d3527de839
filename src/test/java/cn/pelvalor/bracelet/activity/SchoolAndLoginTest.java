/*
 * Covers the school picker and the login screen. Entering a school number sets the label and
 * rewrites every URL_ constant to the test server's address, and confirming then opens login. A
 * successful login stores the account in the "SP" preferences and opens the tab screen, and
 * failures show as toasts. schools() waits for the activity's school list before any number is
 * entered.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.RequestConstant;

public class SchoolAndLoginTest extends AppTestBase {
    private SelectorSchoolActivity schools() {
        SelectorSchoolActivity a = Robolectric.buildActivity(SelectorSchoolActivity.class).setup().get();
        // addressList is read by reflection; the wait ends once it holds at least one entry, so an
        // entered number can be looked up.
        waitUntil(() -> !ReflectionHelpers.<List<?>>getField(a, "addressList").isEmpty());
        return a;
    }

    private static void enterNumber(SelectorSchoolActivity a, String number) {
        a.findViewById(R.id.selector_school).performClick();
        // The dialog's custom view is cast straight to EditText, so this relies on the view being
        // the text field itself.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(number);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the positive button run before the caller reads the label
        // or the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSchoolNumberSetsNameAndEveryUrlThenConfirmOpensLogin() throws Exception {
        SelectorSchoolActivity a = schools();
        // The base URL is set to another address first, so the loop below shows that entering the
        // number replaced it with the server's address.
        RequestConstant.setBASE_URL("http://127.0.0.2/");
        enterNumber(a, "1002");
        assertEquals("求是中学", ((TextView) a.findViewById(R.id.selector_school)).getText().toString());
        // Every public field whose name starts with URL_ is checked by reflection, so a URL
        // constant added later is covered too; get(null) means these must be static Strings.
        for (Field f : RequestConstant.class.getFields()) {
            if (f.getName().startsWith("URL_")) assertTrue(f.getName(), ((String) f.get(null)).startsWith(server.baseUrl()));
        }
        a.findViewById(R.id.button_confirm).performClick();
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void noSchoolOrAnUnknownNumberSaysSo() {
        SelectorSchoolActivity a = schools();
        // Confirming before any school is chosen must show a toast and start no activity, hence
        // next(a) is null.
        a.findViewById(R.id.button_confirm).performClick();
        assertEquals("请先选择一个学校", toast());
        assertNull(next(a));
        enterNumber(a, "9999");
        assertEquals("未找到该学校", toast());
        // An unknown number leaves the label on its placeholder text.
        assertEquals(a.getString(R.string.please_select_a_school), ((TextView) a.findViewById(R.id.selector_school)).getText().toString());
    }

    @Test
    public void testBluetoothOpensTestScreen() {
        SelectorSchoolActivity a = Robolectric.buildActivity(SelectorSchoolActivity.class).setup().get();
        a.findViewById(R.id.test_bluetooth).performClick();
        assertEquals(TestActivity.class.getName(), next(a).getComponent().getClassName());
    }

    private LoginActivity logIn(String user, String pwd) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_username)).setText(user);
        ((EditText) a.findViewById(R.id.et_password)).setText(pwd);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    @Test
    public void loginStoresTheAccountAndOpensTheTabs() {
        // JPush is initialised first so a registration ID exists to compare with the jpushid the
        // server received.
        JPushInterface.init(app());
        LoginActivity a = logIn("teacher", "123456");
        waitUntil(a::isFinishing);
        assertEquals(MaintabActivity.class.getName(), next(a).getComponent().getClassName());
        SharedPreferences sp = app().getSharedPreferences("SP", 0);
        // The user name is expected under the "ip" key, with the real name and ids beside it.
        assertEquals("teacher", sp.getString("ip", null));
        assertEquals("王老师", sp.getString("realname", null));
        assertEquals("1", sp.getString("groupid", null));
        assertEquals("1", sp.getString("companyid", null));
        assertEquals(server.baseUrl(), sp.getString("ipaddress", null));
        assertEquals(JPushInterface.getRegistrationID(app()), server.users.get(0).getString("jpushid"));
        // The log must hold the login line with the user name but never the password text.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("login >>> user=teacher")));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("123456")));
        // A fresh login screen shows the saved user name in its field.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("teacher", ((EditText) again.findViewById(R.id.et_username)).getText().toString());
    }

    @Test
    public void aWrongPasswordOrNoServerSaysWhy() {
        LoginActivity a = logIn("teacher", "bad");
        waitUntil(() -> toast() != null);
        assertEquals("登录失败，错误代码：1002, 错误消息：密码错误", toast());
        assertFalse(a.isFinishing());
        // After the failed login nothing has been stored under "ip".
        assertFalse(app().getSharedPreferences("SP", 0).contains("ip"));
        // Port 1 on loopback refuses the connection, so no reply arrives and the generic
        // unknown-error toast is expected.
        RequestConstant.setBASE_URL("http://127.0.0.1:1/");
        logIn("teacher", "123456");
        waitUntil(() -> "登录失败，未知异常!".equals(toast()));
    }
}
