/*
 * Checks where the welcome screen leads once its delay passes. With a saved "ipaddress" it opens
 * login and points the request URLs at that address. Without one it opens school selection and
 * finishes itself.
 */
package cn.pelvalor.bracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import cn.pelvalor.bracelet.AppTestBase;
import cn.pelvalor.bracelet.util.RequestConstant;

public class StartTest extends AppTestBase {
    @Test
    public void savedSchoolOpensLoginAtItsAddress() {
        app().getSharedPreferences("SP", 0).edit().putString("ipaddress", server.baseUrl()).commit();
        // The base URL is first set elsewhere, so the URL_LOGIN check shows the welcome screen
        // restored it from the saved preference.
        RequestConstant.setBASE_URL("http://127.0.0.2/");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Advancing the paused main looper by three seconds runs the welcome screen's delayed
        // work, so the next activity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = next(welcome);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "login", RequestConstant.URL_LOGIN);
    }

    @Test
    public void noSavedSchoolOpensSchoolSelection() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(SelectorSchoolActivity.class.getName(), next(welcome).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
