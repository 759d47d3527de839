package cn.pelvalor.bracelet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import bracelet.BraceletStandIn;
import cn.pelvalor.bracelet.activity.SelectorSchoolActivity;
import cn.pelvalor.bracelet.activity.WelcomeActivity;

/**
 * Starts the app the way its host does here (README, command c): Robolectric builds the launcher,
 * lets its 3 s pass and shows where the app went. Run with -Dbracelet.baseUrl pointing at the
 * running server replacement; not part of the test suite (the name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BraceletStandIn.install(RuntimeEnvironment.getApplication());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Moving the main looper clock 3 s fires the launcher's delayed start without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        System.out.println("WelcomeActivity opened " + next.getComponent().getClassName());
        SelectorSchoolActivity selector = Robolectric.buildActivity(SelectorSchoolActivity.class, next).setup().get();
        // addressList is private, so reflection reads the list the screen fills.
        Field field = SelectorSchoolActivity.class.getDeclaredField("addressList");
        field.setAccessible(true);
        List<?> schools = (List<?>) field.get(selector);
        // Up to 50 turns of 100 ms, 5 s in all; if the list is still empty, the loop below prints
        // nothing.
        for (int i = 0; i < 50 && schools.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Object school : schools) {
            System.out.println("school: " + com.alibaba.fastjson.JSON.toJSONString(school));
        }
    }
}
