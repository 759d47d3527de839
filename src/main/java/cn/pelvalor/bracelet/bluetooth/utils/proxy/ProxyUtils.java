package cn.pelvalor.bracelet.bluetooth.utils.proxy;

import java.lang.reflect.Proxy;

/**
 * 代理工具类
 */
public class ProxyUtils {

    /**
     * create proxy object
     *
     * @param origin      originObj in type Object
     * @param classes     all interface that the proxy needs to implement
     * @param interceptor method interceptor
     * @param weak        using weak reference
     * @param ui          run calls on the UI thread
     * @return Proxy Object
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(Object origin, Class<?>[] classes, ProxyInterceptor interceptor,
                                 boolean weak, boolean ui) {
        // The proxy uses the origin's class loader. A null origin throws NullPointerException
        // here.
        return (T) Proxy.newProxyInstance(origin.getClass().getClassLoader(), classes,
                new ProxyInvocationHandler(origin, interceptor, weak, ui));
    }

    /**
     * create proxy object
     *
     * @param originObj in type Object
     * @param cls       interface that the proxy needs to implement
     * @return Proxy Object
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(Object originObj, Class<?> cls, ProxyInterceptor interceptor, boolean weak, boolean isUiThread) {
        // Wraps the single interface in an array and passes weak and UI flags through unchanged.
        return getProxy(originObj, new Class<?>[]{cls}, interceptor, weak, isUiThread);
    }

    /**
     * create proxy object
     *
     * @param originObj in type Object
     * @param cls       interface that the proxy needs to implement
     * @return Proxy Object
     */
    public static <T> T getProxy(Object originObj, Class<?> cls, ProxyInterceptor interceptor) {
        // Neither a weak reference nor the UI thread is used.
        return getProxy(originObj, cls, interceptor, false, false);
    }

    /**
     * create proxy object
     *
     * @param originObj in type Object
     *                  <p>
     *                  it creates proxy object of all interfaces originObj's class implements
     * @return Proxy Object
     */
    public static <T> T getProxy(Object originObj, ProxyInterceptor interceptor) {
        // Despite its name, this goes through getUIProxy, so calls run with ui set to true.
        // getInterfaces() lists only interfaces declared directly on the origin's class, not those
        // of its superclasses, so a class that declares none gives a proxy with no interfaces.
        return getUIProxy(originObj, originObj.getClass().getInterfaces(), interceptor);
    }

    //weak reference
    public static <T> T getWeakUIProxy(Object originObj, Class<?> cls) {
        // Weak reference and UI thread are both on, with no interceptor.
        return getProxy(originObj, cls, null, true, true);
    }

    /**
     * create proxy object
     *
     * @param originObj in type Object
     *                  <p>
     *                  it creates UI proxy object of all interfaces originObj's class implements
     * @return Proxy Object
     */
    public static <T> T getUIProxy(Object originObj) {
        // Uses the directly declared interfaces only, as in getProxy(Object, ProxyInterceptor),
        // with no interceptor.
        return getUIProxy(originObj, originObj.getClass().getInterfaces(), null);
    }

    /**
     * create proxy object
     *
     * @param originObj in type Object
     *                  <p>
     *                  create UI proxy object
     * @return Proxy Object
     */
    public static <T> T getUIProxy(Object originObj, Class<?> cls) {
        return getUIProxy(originObj, new Class<?>[]{cls}, null);
    }

    /**
     * create proxy object
     *
     * @param originObj   in type Object
     * @param cls         interface that the proxy needs to implement
     * @param interceptor method interceptor
     *                    <p>
     *                    it creates UI proxy object
     * @return Proxy Object
     */
    public static <T> T getUIProxy(Object originObj, Class<?> cls, ProxyInterceptor interceptor) {
        return getUIProxy(originObj, new Class<?>[]{cls}, interceptor);
    }

    /**
     * create proxy object
     *
     * @param originObj   in type Object
     * @param classes     all interface that the proxy needs to implement
     * @param interceptor method interceptor
     *                    <p>
     *                    create UI Proxy Object
     * @return Proxy Object
     */
    public static <T> T getUIProxy(Object originObj, Class<?>[] classes, ProxyInterceptor interceptor) {
        // Every getUIProxy overload ends here, with weak always false and ui always true.
        return getProxy(originObj, classes, interceptor, false, true);
    }
}
