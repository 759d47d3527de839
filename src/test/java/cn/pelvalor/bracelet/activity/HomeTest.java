/*
 * Covers the home page, the command dialog and the terminal group list. The chosen terminal lives
 * in the SP preferences under termid and termidname. The home page reads them on resume, shows
 * them, and passes them as extras to the location, track and fence screens. Without a chosen
 * terminal it only shows a toast. The command test sends two commands and checks their codes on
 * the server. The group test folds and unfolds a section and checks the row counts and the names
 * shown in toasts.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.R;

public class HomeTest extends AppTestBase {
    void choose201() {
        // commit() writes synchronously, so a following resume already sees the terminal.
        app().getSharedPreferences("SP", 0).edit().putString("termid", "201").putString("termidname", "bus").commit();
    }

    /**
     * Screens read the terminal's name under different keys, so the caller passes the key: name
     * for location and fences, termedname for the track.
     */
    static void assertOpens(Firstpage home, int button, Class<?> screen, String nameKey) {
        home.findViewById(button).performClick();
        Intent in = next(home);
        assertEquals(screen.getName(), in.getComponent().getClassName());
        assertEquals("201", in.getStringExtra("termed"));
        assertEquals("bus", in.getStringExtra(nameKey));
    }

    @Test
    public void homeShowsTheChosenTerminalAndOpensItsScreens() {
        ActivityController<Firstpage> c = Robolectric.buildActivity(Firstpage.class).setup();
        Firstpage home = c.get();
        assertEquals("当前没有选择终端", home.choice.getText().toString());
        home.firstpage_location.performClick();
        assertEquals("当前没有选择终端,请选择", toast());
        // With no terminal chosen, no screen is started.
        assertNull(next(home));

        choose201();
        // Pausing and resuming makes the home page read the preferences written just above.
        c.pause().resume();
        assertEquals("当前选中终端为:bus", home.choice.getText().toString());
        assertOpens(home, R.id.firstpage_location, LocationActivity.class, "name");
        assertOpens(home, R.id.firstpage_guiji, Gethistory.class, "termedname");
        assertOpens(home, R.id.firstpage_setweilan, weilan.class, "name");
    }

    @Test
    public void sendCommandRecordsTheChosenCommandForTheTerminal() {
        choose201();
        Firstpage home = Robolectric.buildActivity(Firstpage.class).setup().get();
        // The first pass clicks the fasong3 radio and gets code 3. The second pass, with 0, clicks
        // no radio and gets code 1. The expected command count grows to 1 and then 2.
        for (int radio : new int[]{R.id.fasong3, 0}) {
            home.sendmessage.performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals("bus(201)", ((TextView) d.findViewById(R.id.dialog_adduser_password)).getText().toString());
            if (radio != 0) d.findViewById(radio).performClick();
            d.findViewById(R.id.dialog_adduser_true).performClick();
            int sent = radio == 0 ? 2 : 1;
            waitUntil(() -> server.commands.size() == sent && "发送成功".equals(toast()));
        }
        assertEquals("201", server.commands.get(0).getString("termid"));
        assertEquals("3", server.commands.get(0).getString("cmdcode"));
        assertEquals("1", server.commands.get(1).getString("cmdcode"));
    }

    @Test
    public void terminalGroupFoldsASectionAndNamesTheTappedRow() {
        TerminalGroup g = Robolectric.buildActivity(TerminalGroup.class).setup().get();
        ListView list = g.findViewById(R.id.lv_listview);
        // 8 rows: the Mobile title at row 4 with a count of 3 fills rows 5 to 7, which leaves rows
        // 0 to 3 for the first section's title and its three rows.
        assertEquals(8, list.getAdapter().getCount());
        View title = list.getAdapter().getView(4, null, list);
        assertEquals("Mobile", ((TextView) title.findViewById(R.id.textview_device_state)).getText().toString());
        assertEquals("3", ((TextView) title.findViewById(R.id.textview_device_number)).getText().toString());

        // Folding the first section hides its three rows, 8 - 3 = 5, so row 3 now lies in the
        // Mobile section. Unfolding brings row 2 back into the first section.
        list.performItemClick(null, 0, 0);
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        assertEquals("Mobile1", toast());
        list.performItemClick(null, 0, 0);
        assertEquals(8, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals("PC1", toast());
    }
}
