/*
 * Looks up the hidden class by name on every call and wraps any reflection failure, such as a
 * missing method or field, in an IllegalStateException. getService hands back the Method without
 * calling it; it is meant to be invoked statically with a service name.
 */
package cn.pelvalor.bracelet.bluetooth.utils.hook.compat;

import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reflection on the hidden android.os.ServiceManager: its static getService(String) and its
 * sCache map of service binders.
 */
public class ServiceManagerCompat {

    private static final String SERVICE_MANAGER = "android.os.ServiceManager";

    public static Method getService() {
        try {
            return Class.forName(SERVICE_MANAGER).getDeclaredMethod("getService", String.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, IBinder> getCacheValue() {
        try {
            Field field = Class.forName(SERVICE_MANAGER).getDeclaredField("sCache");
            field.setAccessible(true);
            // The null target reads the static field; the cast is not checked at runtime.
            return (Map<String, IBinder>) field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
