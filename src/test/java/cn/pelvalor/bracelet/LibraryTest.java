/*
 * Exercises pieces below the screens: the Bluetooth service hook, ProxyUtils's vetoing,
 * main-thread and weak proxies, RequestUtil calls answered from the test server's live state, and
 * two list adapters' row views. Through AppTestBase each test has its own server, so state changed
 * here, such as a stored photo, reaches no other test.
 */
package cn.pelvalor.bracelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.pelvalor.bracelet.activity.weilaiapt;
import cn.pelvalor.bracelet.adapter.StudentArrayAdapter;
import cn.pelvalor.bracelet.bluetooth.utils.hook.BluetoothHooker;
import cn.pelvalor.bracelet.bluetooth.utils.hook.compat.ServiceManagerCompat;
import cn.pelvalor.bracelet.bluetooth.utils.hook.utils.HookUtils;
import cn.pelvalor.bracelet.bluetooth.utils.proxy.ProxyUtils;
import cn.pelvalor.bracelet.model.TermTemperature;
import cn.pelvalor.bracelet.model.regionobj;
import cn.pelvalor.bracelet.util.RequestUtil;

public class LibraryTest extends AppTestBase {
    public interface Calls {
        String call(String s);
    }

    /** Records the threads it was called on. */
    static class Origin implements Calls {
        /**
         * One entry per call that reached the object, so its size counts calls that got through
         * and each entry shows the thread that ran it.
         */
        final List<Thread> threads = new ArrayList<>();

        @Override
        public String call(String s) {
            threads.add(Thread.currentThread());
            return s + "!";
        }
    }

    @Test
    public void hookPutsAForwardingProxyInPlaceOfTheBluetoothManager() throws Exception {
        // Taken through ServiceManager before hooking, so it is the real binder the proxy must
        // forward to.
        IBinder original = (IBinder) HookUtils.invoke(ServiceManagerCompat.getService(), null, "bluetooth_manager");
        BluetoothHooker.hook();
        Map<String, IBinder> cache = ServiceManagerCompat.getCacheValue();
        try {
            IBinder hooked = cache.get("bluetooth_manager");
            assertTrue(Proxy.isProxyClass(hooked.getClass()));
            String descriptor = original.getInterfaceDescriptor();
            assertEquals(descriptor, hooked.getInterfaceDescriptor());
            assertSame(original.queryLocalInterface(descriptor), hooked.queryLocalInterface(descriptor));
        } finally {
            // Removing the cached entry undoes the hook, so later tests in the same process get
            // the real service back.
            cache.remove("bluetooth_manager");
        }
    }

    @Test
    public void proxiesHonourTheVetoTheMainThreadAndAWeakOrigin() throws Exception {
        Origin origin = new Origin();
        // The third argument vetoes a call when it returns true: the origin is not called and the
        // proxy returns null, so only the yes call is recorded.
        Calls vetoed = ProxyUtils.getProxy(origin, Calls.class, (p, m, a) -> "no".equals(a[0]));
        assertNull(vetoed.call("no"));
        assertEquals("yes!", vetoed.call("yes"));
        assertEquals(1, origin.threads.size());

        Calls ui = ProxyUtils.getUIProxy(origin, Calls.class);
        assertEquals("main!", ui.call("main"));
        // Off the main thread the UI proxy returns null at once and posts the call; the count
        // stays 2 until the main looper idles, and then the direct call and the posted one are
        // both seen on the test thread, which is Robolectric's main thread.
        Thread worker = new Thread(() -> assertNull(ui.call("worker")));
        worker.start();
        worker.join();
        assertEquals(2, origin.threads.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Thread.currentThread(), Thread.currentThread()), origin.threads.subList(1, 3));

        Origin gone = new Origin();
        WeakReference<Origin> ref = new WeakReference<>(gone);
        Calls weak = ProxyUtils.getWeakUIProxy(gone, Calls.class);
        assertEquals("a!", weak.call("a"));
        gone = null;
        // System.gc only requests a collection, hence up to 50 tries before the weak reference is
        // checked.
        for (int i = 0; i < 50 && ref.get() != null; i++) System.gc();
        assertNull(ref.get());
        assertNull(weak.call("b"));
    }

    @Test
    public void requestsWithoutAScreenAnswerFromTheServersState() {
        // findpwd succeeds only when the address matches the account's; any other address gets
        // error code 1005.
        assertTrue(JSON.parseObject(RequestUtil.findpwd("teacher", "teacher@school.example")).getBoolean("success"));
        assertEquals("1005", JSON.parseObject(RequestUtil.findpwd("teacher", "other@school.example")).getString("errCode"));
        JSONObject page = JSON.parseObject(RequestUtil.gettuisong("1", "1"));
        assertEquals(3, page.getIntValue("total"));
        // total counts all three pushes while rows holds one page, whose single row is the
        // server's push at index 1.
        assertEquals(1, page.getJSONArray("rows").size());
        assertEquals(server.pushes.get(1).getString("title"), page.getJSONArray("rows").getJSONObject(0).getString("title"));
        assertNull(RequestUtil.getterminalphoto("201"));
        server.terminalPhotos.put("201", "jpeg".getBytes());
        assertEquals("jpeg", RequestUtil.getterminalphoto("201"));
    }

    static int colour(StudentArrayAdapter a, int position) {
        // A fresh row each time (no convertView), so the colour always comes from the current
        // data.
        View row = a.getView(position, null, new FrameLayout(app()));
        return ((ColorDrawable) row.findViewById(R.id.mRelativeLayout).getBackground()).getColor();
    }

    @Test
    public void studentRowsAreColouredByTheThreshold() {
        List<TermTemperature> rows = new ArrayList<>();
        for (String t : new String[]{"36.5", "34.9", "37.3", null}) {
            TermTemperature s = new TermTemperature();
            s.setTemperature(t);
            rows.add(s);
        }
        StudentArrayAdapter a = new StudentArrayAdapter(app(), R.layout.item_temp, rows);
        // Default threshold: 36.5 green, 34.9 yellow, 37.3 red and a missing reading gray; 36.0
        // turns 36.5 red, and the text null restores the default, so 36.5 is green again.
        int[] expected = {R.color.green, R.color.yellow, R.color.red_f9, R.color.gray_c};
        for (int i = 0; i < 4; i++) assertEquals(app().getColor(expected[i]), colour(a, i));
        a.setTemperatureThreshold("36.0");
        assertEquals(app().getColor(R.color.red_f9), colour(a, 0));
        a.setTemperatureThreshold("null");
        assertEquals(app().getColor(R.color.green), colour(a, 0));
    }

    @Test
    public void weilaiaptNamesEachFenceAndReusesItsRow() {
        List<regionobj> fences = new ArrayList<>();
        for (String name : new String[]{"school", "home"}) {
            regionobj r = new regionobj();
            r.setName(name);
            fences.add(r);
        }
        weilaiapt a = new weilaiapt(app(), fences);
        FrameLayout parent = new FrameLayout(app());
        View row = a.getView(0, null, parent);
        assertEquals("school", ((TextView) row.findViewById(R.id.example_row_tv_title)).getText().toString());
        // Passing the first row back as convertView returns the same view, now showing the second
        // fence's name.
        assertSame(row, a.getView(1, row, parent));
        assertEquals("home", ((TextView) row.findViewById(R.id.example_row_tv_title)).getText().toString());
    }
}
