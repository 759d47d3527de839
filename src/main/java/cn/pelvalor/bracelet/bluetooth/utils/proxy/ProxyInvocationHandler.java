package cn.pelvalor.bracelet.bluetooth.utils.proxy;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Behind ProxyUtils' proxies: the interceptor may veto a call (it returns true); a weak proxy
 * drops calls once its origin is collected; a UI proxy runs each call on the main thread, at once
 * when already there, else posted (the proxy then returns null).
 */
public class ProxyInvocationHandler implements InvocationHandler {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Object origin;
    private final WeakReference<Object> weakOrigin;
    private final ProxyInterceptor interceptor;
    private final boolean ui;

    public ProxyInvocationHandler(Object origin, ProxyInterceptor interceptor, boolean weak, boolean ui) {
        // Exactly one of origin and weakOrigin is set, so a weak proxy never keeps its origin
        // alive.
        this.origin = weak ? null : origin;
        this.weakOrigin = weak ? new WeakReference<>(origin) : null;
        this.interceptor = interceptor;
        this.ui = ui;
    }

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        // A vetoed or dropped call gives null; for a primitive return type the proxy then throws
        // NullPointerException.
        if (interceptor != null && interceptor.onIntercept(proxy, method, args)) {
            return null;
        }
        // Read once and held strongly, so a posted call still reaches the target even if it is
        // collected meanwhile.
        final Object target = weakOrigin != null ? weakOrigin.get() : origin;
        if (target == null) {
            return null;
        }
        // Methods of Object, such as equals, hashCode and toString, run on the caller's thread
        // because their result is needed at once.
        if (ui && Looper.myLooper() != Looper.getMainLooper() && method.getDeclaringClass() != Object.class) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.invoke(target, args);
                    } catch (Exception e) {
                        // A failure in the posted call is thrown on the main thread, not back to
                        // the caller, who has already returned.
                        throw new RuntimeException(e);
                    }
                }
            });
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
