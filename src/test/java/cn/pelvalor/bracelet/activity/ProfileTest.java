/*
 * Checks the main tabs, the personal centre and the profile-editing screen. The tab host must map
 * three tags to their screens and start on the second tab. The personal centre shows the logged-in
 * account and opens about, agreement, edit and logout. opened() checks each launched intent's
 * target and builds that screen from it. The editing test logs in as an account whose name equals
 * another user's id. It checks the prefilled fields and the downloaded photo, then saves a new
 * phone, sex and photo and verifies that only that account's server record and the stored
 * preference change.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;

public class ProfileTest extends AppTestBase {
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Asserts the click launched the expected screen, then builds that screen from the very
     * intent.
     */
    private static <T extends Activity> T opened(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        Intent i = next(from);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    @Test
    public void mainTabsOpenOnTheClassTab() {
        MaintabActivity tabs = Robolectric.buildActivity(MaintabActivity.class).setup().get();
        ShadowTabHost host = shadowOf(tabs.getTabHost());
        String[] tags = {"报警通知", "终端信息", "个人中心"};
        Class<?>[] screens = {infolistactivity.class, ClassActivity.class, MyActivity.class};
        for (int i = 0; i < 3; i++) {
            // Tags and screens are paired by index: alarms, terminal info, personal centre.
            ShadowTabHost.ShadowTabSpec spec = shadowOf(host.getSpecByTag(tags[i]));
            assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("学生列表", ((TextView) shadowOf(host.getCurrentTabSpec()).getIndicatorAsView().findViewById(R.id.tvTitle)).getText().toString());
        // The class screen, at index 1, is the tab shown first.
        assertEquals(1, tabs.getTabHost().getCurrentTab());
    }

    @Test
    public void personalCentreShowsTheAccountAndOpensItsPages() {
        login();
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals("账号:teacher", text(my, R.id.my_account));
        assertEquals("王老师", text(my, R.id.my_realname));
        AboutUs about = opened(my, R.id.my_guanyuwomen, AboutUs.class);
        assertEquals("校园手环", text(about, R.id.about_name));
        assertEquals("版本：1.0", text(about, R.id.about_version));
        WebViewActivity web = opened(my, R.id.ua, WebViewActivity.class);
        // The agreement page is loaded from the app's assets.
        assertEquals("file:///android_asset/agreement.html", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        my.findViewById(R.id.my_xiugai).performClick();
        assertEquals(Xiugaiinfo.class.getName(), next(my).getComponent().getClassName());
        // Logout asks for confirmation, then finishes the screen and shows a toast.
        my.findViewById(R.id.my_tuichu).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_true2).performClick();
        waitUntil(my::isFinishing);
        assertEquals("退出成功！", toast());
    }

    @Test
    public void modifyProfileIsPrefilledShowsThePhotoAndSavesChanges() {
        // An account named like another user's id: the app sends the account name, never that id.
        JSONObject teacher = server.users.get(0), one = (JSONObject) teacher.clone();
        // The clone keeps the teacher's name, phone, birthday and password but has id 2 and
        // account name 1, and the photo below is stored under id 2.
        server.users.add(one.fluentPut("id", 2).fluentPut("user", "1"));
        login("1");
        server.userPhotos.put("2", RegisterTest.JPEG);
        Xiugaiinfo x = Robolectric.buildActivity(Xiugaiinfo.class).setup().get();
        assertEquals("王老师", text(x, R.id.xiugai_account));
        assertEquals("13800000001", text(x, R.id.xiugai_phone));
        assertEquals("1985-01-01", text(x, R.id.xiugai_et_birthday));
        ImageView photo = x.findViewById(R.id.info_imageview_photo);
        // Waits until the downloaded photo is decoded at 800 px wide.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 800);
        ((EditText) x.findViewById(R.id.xiugai_phone)).setText("13800000077");
        ((RadioButton) x.findViewById(R.id.xiugai_rb_man)).setChecked(true);
        // A new photo is picked before saving, so the stored bytes must change.
        RegisterTest.pickPhoto(x, R.id.xiugai_info_selectimage);
        x.findViewById(R.id.xiugai_ture).performClick();
        waitUntil(() -> "修改信息成功!".equals(toast()));
        // The teacher's record keeps its phone, so the update went to the account named 1.
        assertEquals("13800000001", teacher.getString("phone"));
        assertEquals("13800000077", one.getString("phone"));
        assertEquals("1", one.getString("sex"));
        // Saving leaves the password unchanged.
        assertEquals("123456", one.getString("pwd"));
        byte[] stored = server.userPhotos.get("2");
        assertTrue(RegisterTest.isJpeg(stored));
        // The upload is still a JPEG but differs from the original photo.
        assertFalse(java.util.Arrays.equals(RegisterTest.JPEG, stored));
        SharedPreferences sp = app().getSharedPreferences("SP", 0);
        // The new phone is also written to the SP preferences.
        assertEquals("13800000077", sp.getString("phone", null));
    }
}
