/*
 * Drives the registration screen under Robolectric. The test fills every text field, sets a
 * birthday and sex, and answers the image picker with a generated JPEG. It then submits and checks
 * the user record and photo stored by the test server. A second case checks that a name the server
 * rejects leaves the form open. pickPhoto and isJpeg are package-visible statics, so other tests
 * in the package can reuse the picker answer and the JPEG check.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;

public class RegisterTest extends AppTestBase {
    /**
     * Built once at class load: a blank 800×600 RGB image encoded by ImageIO, so the bytes are a
     * real JPEG stream rather than a hand-made header.
     */
    static final byte[] JPEG = jpeg();

    private static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            // An encoding failure becomes a RuntimeException, which fails class initialisation and
            // with it every test in this class.
            throw new RuntimeException(e);
        }
    }

    /** Answers the activity's image picker (started from the given view) with a content Uri holding JPEG. */
    static void pickPhoto(Activity a, int button) {
        a.findViewById(button).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
        // The stream is registered before the result is delivered, so the activity can open the
        // Uri while it handles that result.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(JPEG));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static boolean isJpeg(byte[] b) {
        // Only the first two bytes are checked, 0xFF 0xD8; masking with 0xff turns the signed
        // bytes into 0..255 first. Null or arrays of two bytes or fewer give false.
        return b != null && b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    private RegisterActivity fill(String user) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // ids and values are parallel arrays: each value goes into the field at the same index, so
        // both must keep the same order and length.
        int[] ids = {R.id.reg_et_user, R.id.reg_et_pwd, R.id.reg_et_email, R.id.reg_et_phone, R.id.reg_et_realname, R.id.reg_et_idcard, R.id.reg_et_address};
        String[] values = {user, "pw1", "li@school.example", "13800000009", "李老师", "330106199001010011", "文二路2号"};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(values[i]);
        return a;
    }

    private static void submit(Activity a) {
        ArrayList<View> found = new ArrayList<>();
        // More than one view can carry the register text; the last match is clicked, which relies
        // on the button coming last in the view tree.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.register), View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
    }

    @Test
    public void registerSendsTheFormBirthdaySexAndPhoto() {
        RegisterActivity a = fill("li");
        a.findViewById(R.id.reg_pickimg).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (1990, 2, 5) is 5 March, checked later as
        // "1990-03-05".
        d.updateDate(1990, 2, 5);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the main-looper work posted by the positive button, so the chosen date is in
        // place before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) a.findViewById(R.id.reg_rb_female)).setChecked(true);
        pickPhoto(a, R.id.reg_btn_selectimage);
        submit(a);
        waitUntil(a::isFinishing);
        assertEquals("用户注册成功!", toast());
        // The newest record is the last in server.users, the one this submit added.
        JSONObject u = server.users.get(server.users.size() - 1);
        assertEquals("li", u.getString("user"));
        assertEquals("pw1", u.getString("pwd"));
        assertEquals("李老师", u.getString("realname"));
        assertEquals("文二路2号", u.getString("address"));
        assertEquals("1990-03-05", u.getString("birthday"));
        // Checking the female button is expected to send sex as "2".
        assertEquals("2", u.getString("sex"));
        assertTrue(isJpeg(server.userPhotos.get(u.getString("id"))));
    }

    @Test
    public void aTakenNameShowsTheServersErrorAndKeepsTheForm() {
        RegisterActivity a = fill("teacher");
        submit(a);
        waitUntil(() -> toast() != null);
        // The error code and message in the toast come from the server's reply to the taken name.
        assertEquals("用户注册失败，错误代码：1004, 错误消息：用户名已存在", toast());
        assertFalse(a.isFinishing());
        // The size stays at one, so the rejected submit added no record.
        assertEquals(1, server.users.size());
    }
}
