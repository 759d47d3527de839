/*
 * Looks up the real bluetooth_manager binder by reflection, wraps it in an IBinder proxy whose
 * handler receives that binder, and stores the proxy under the same name in the map from
 * ServiceManagerCompat.getCacheValue().
 */
package cn.pelvalor.bracelet.bluetooth.utils.hook;

import android.os.IBinder;

import cn.pelvalor.bracelet.bluetooth.utils.hook.compat.ServiceManagerCompat;
import cn.pelvalor.bracelet.bluetooth.utils.hook.utils.HookUtils;

import java.lang.reflect.Proxy;

public class BluetoothHooker {

    private static final String BLUETOOTH_MANAGER = "bluetooth_manager";

    public static void hook() {

        // The real binder is fetched first because the handler needs it as the target to wrap.
        IBinder manager = (IBinder) HookUtils.invoke(ServiceManagerCompat.getService(), null,
                BLUETOOTH_MANAGER);

        IBinder proxy = (IBinder) Proxy.newProxyInstance(manager.getClass().getClassLoader(),
                new Class[]{IBinder.class},
                new BluetoothManagerBinderProxyHandler(manager));
        // The proxy replaces any cache entry already stored under this name.
        ServiceManagerCompat.getCacheValue().put(BLUETOOTH_MANAGER, proxy);

    }
}
