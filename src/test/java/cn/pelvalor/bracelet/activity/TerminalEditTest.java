/*
 * Adds and edits terminals through the form screens against the test server. One case adds a
 * terminal from the top list with type, sex, birthday and a picked photo. Another has a member add
 * into an open group, and the third edits a terminal, saves, and checks what the server stored.
 * set, text and confirm fill and read fields and submit through the confirm dialog, and terminal()
 * finds the server's record by devid.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.util.RequestConstant;

/**
 * Fixed size and density make the lists lay out the same rows on every run.
 */
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
public class TerminalEditTest extends AppTestBase {

    /**
     * The w×h blank RGB image is encoded by ImageIO, so a decoded bitmap's width can be compared
     * with w.
     */
    static byte[] jpeg(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * The cast to TextView also covers EditText fields, since EditText is a TextView.
     */
    static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Confirms the form's dialog and waits for the answer's toast. */
    static void confirm(Activity a, String tip) {
        a.findViewById(R.id.xiugai_ture).performClick();
        // The confirm dialog is taken as the latest dialog shown; its dialog_true2 button sends
        // the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_true2).performClick();
        waitUntil(() -> tip.equals(toast()));
    }

    JSONObject terminal(String devid) {
        // findFirst().get() throws when no record has that devid, which fails the test.
        return server.terminals.stream().filter(t -> devid.equals(t.getString("devid"))).findFirst().get();
    }

    @Test
    public void addedTerminalKeepsItsFieldsAndPhotoAndShowsAtTheTop() throws Exception {
        login();
        TerminalActivity list = TerminalTest.open(TerminalActivity.class, new Intent(app(), TerminalActivity.class), 2);
        list.findViewById(R.id.addterminal).performClick();
        // The add form is started from the intent the list's add button fired.
        addterminal a = Robolectric.buildActivity(addterminal.class, next(list)).setup().get();
        set(a, R.id.addteminal1, "C00000000009");
        set(a, R.id.addteminal2, "赵小亮");
        a.findViewById(R.id.addterminal_terminallei).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.addlistview);
        // Choosing item 1 sets the type label, and the record later shows termtype "2".
        shadowOf(types).performItemClick(1);
        assertEquals("人员", text(a, R.id.addterminal_terminallei));
        a.findViewById(R.id.pinfobtn).performClick();
        a.findViewById(R.id.addterminal_rb_female).performClick();
        a.findViewById(R.id.addterminal_pickimg).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so (2019, 4, 6) is 6 May, stored without padding as "2019-5-6".
        date.updateDate(2019, 4, 6);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TerminalTest.settle();

        a.findViewById(R.id.xiugai_add_selectimage).performClick();
        byte[] image = jpeg(40, 30);
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apicked.jpg");
        // A supplier hands out a new stream on each open, so the picked image can be read more
        // than once.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        confirm(a, "添加终端成功!");

        JSONObject t = terminal("C00000000009");
        assertEquals("赵小亮", t.getString("name"));
        assertEquals("2", t.getString("termtype"));
        assertEquals("2", t.getString("mansex"));
        assertEquals("2019-5-6", t.getString("manbirthday"));
        // A terminal added from the top list is stored with groupid "0".
        assertEquals("0", t.getString("groupid"));
        assertTrue(server.terminalPhotos.get(t.getString("id")).length > 0);
        // The reopened top list shows three rows, with the new name as the adapter item at index
        // 2.
        ListView again = TerminalTest.swipeList(TerminalTest.open(TerminalActivity.class, new Intent(app(), TerminalActivity.class), 3));
        assertEquals("赵小亮", again.getAdapter().getItem(2));
    }

    @Test
    public void memberAddsIntoTheOpenGroupOfItsCompany() {
        // The login state and company are written straight into preferences; with loginstate "2"
        // the top list hides the add button.
        app().getSharedPreferences("SP", 0).edit().putString("loginstate", "2").putString("companyid", "2").commit();
        TerminalActivity top = TerminalTest.open(TerminalActivity.class, new Intent(app(), TerminalActivity.class), 2);
        assertEquals(android.view.View.GONE, top.findViewById(R.id.addterminal).getVisibility());
        // group() opens group "3"; the new terminal takes that groupid and the company id from
        // preferences.
        sonterminalactivity line = TerminalTest.open(sonterminalactivity.class, TerminalTest.group("3", "1号线"), 1);
        line.findViewById(R.id.addterminal).performClick();
        addterminal a = Robolectric.buildActivity(addterminal.class, next(line)).setup().get();
        set(a, R.id.addteminal1, "868120145233605");
        confirm(a, "添加终端成功!");
        JSONObject t = terminal("868120145233605");
        assertEquals("3", t.getString("groupid"));
        assertEquals("2", t.getString("companyid"));
        // No type was chosen here, and the record holds termtype "1".
        assertEquals("1", t.getString("termtype"));
    }

    @Test
    public void editLoadsTheTerminalAndItsPhotoAndSavesOnlyWhatChanged() throws Exception {
        // The photo is stored under id 101 before the edit screen starts, so its load can fetch
        // it.
        server.terminalPhotos.put("101", jpeg(40, 30));
        Intent i = new Intent(app(), xiugaiterminal.class).putExtra("id", "101").putExtra("devid", "C00000000001")
                .putExtra("name", "张小明").putExtra("termtype", 9);
        xiugaiterminal e = Robolectric.buildActivity(xiugaiterminal.class, i).setup().get();
        ImageView photo = e.findViewById(R.id.xiugai_imageview_photo);
        // The toast and the decoded bitmap come separately, so the wait needs both before the
        // width check.
        waitUntil(() -> "查询终端成功!".equals(toast()) && photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertTrue(e.findViewById(R.id.xiugai_ture).isEnabled());
        assertEquals("其他", text(e, R.id.xiugaiterminal_terminallei));
        assertEquals("张伟", text(e, R.id.teminal13));
        assertEquals("2018-03-02", text(e, R.id.xiugaiterminal_et_birthday));
        set(e, R.id.teminal2, "张小明明");
        set(e, R.id.teminal14, "13900000009");
        confirm(e, "修改终端成功!");

        JSONObject t = terminal("C00000000001");
        assertEquals("张小明明", t.getString("name"));
        assertEquals("13900000009", t.getString("ownerphone"));
        // Fields left untouched keep their stored values: the owner name and sex.
        assertEquals("张伟", t.getString("ownername"));
        assertEquals("9", t.getString("termtype"));
        assertEquals("1", t.getString("mansex"));

        // With no answer to the load there is nothing to save: it says so and saving stays off.
        RequestConstant.URL_getterminal = "http://127.0.0.1:1/getterminal";
        xiugaiterminal lost = Robolectric.buildActivity(xiugaiterminal.class, i).setup().get();
        waitUntil(() -> "查询终端失败，未知异常!".equals(toast()));
        assertFalse(lost.findViewById(R.id.xiugai_ture).isEnabled());
    }
}
