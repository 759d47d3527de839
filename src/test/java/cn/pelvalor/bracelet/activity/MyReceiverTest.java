/*
 * Sends JPush broadcasts to the app's receiver and checks the file it writes with the latest
 * notification text. Each broadcast is limited to the app's package and followed by idling the
 * main looper, so the receiver has run before the file is read. A notification without an alert
 * extra leaves the file empty.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import cn.jpush.android.api.JPushInterface;
import cn.pelvalor.bracelet.AppTestBase;

public class MyReceiverTest extends AppTestBase {
    private static void push(String action, String extra, String value) {
        app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String saved() throws Exception {
        // neirong is a file in the app's private storage, read back as UTF-8.
        try (FileInputStream in = app().openFileInput("neirong")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pushesAreReceivedAndTheLatestNotificationTextIsSaved() throws Exception {
        // The registration and custom-message pushes precede the notifications and do not touch
        // the file, whose content comes only from the first alert.
        push(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg1");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "hello");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_ALERT, "张小明体温37.8℃");
        assertEquals("张小明体温37.8℃", saved());
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_ALERT, "李小红体温38.1℃");
        assertEquals("李小红体温38.1℃", saved());
        // A notification with no EXTRA_ALERT overwrites the saved text with an empty string.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "none", "x");
        assertEquals("", saved());
    }
}
