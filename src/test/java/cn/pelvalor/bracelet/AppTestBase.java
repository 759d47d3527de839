package cn.pelvalor.bracelet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import cn.pelvalor.bracelet.activity.LoginActivity;
import cn.pelvalor.bracelet.model.BraceletsList;
import cn.pelvalor.bracelet.service.TemperatureManager;
import cn.pelvalor.bracelet.util.RequestConstant;
import server.AppServer;

/**
 * Each test gets a fresh app server replacement on 127.0.0.1 (a free port) and the app's base address
 * pointed at it; the app's own singletons are dropped afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppServer server;

    @Before
    public void startServer() {
        // Port 0 lets the system pick a free port, so tests never clash over one.
        server = AppServer.start(0);
        // Both are needed: RequestConstant's static block reads the property only once, and
        // setBASE_URL re-points the fields now.
        System.setProperty("bracelet.baseUrl", server.baseUrl());
        RequestConstant.setBASE_URL(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Without this, the singleton and the shared bracelet list would carry one test's state
        // into the next. The field is found by its name.
        ReflectionHelpers.setStaticField(TemperatureManager.class, "sInstance", null);
        BraceletsList.getBraceletsList().clear();
    }

    /** Runs the main looper (and real time, for the app's background requests) until done holds, 15 s at most. */
    public static void waitUntil(BooleanSupplier done) {
        // 300 turns with a 50 ms sleep make the 15 s limit; the sleep gives background request
        // threads real time to run.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails the test instead of returning quietly when done never holds.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** waitUntil, with the main looper's clock moving 100 ms a turn (for the app's delayed steps). */
    public static void pump(BooleanSupplier done) {
        waitUntil(() -> {
            // Moving the clock lets delayed posts fire; idle alone runs only what is due now.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the given one started, or null. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs in as the seed's teacher through LoginActivity, which stores the "SP" preferences. */
    protected void login() {
        login("teacher");
    }

    /** Logs in to the given account (password 123456). */
    protected void login(String account) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.et_username)).setText(account);
        ((android.widget.EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // LoginActivity finishes on success, so a failed login ends in the timeout.
        waitUntil(login::isFinishing);
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
