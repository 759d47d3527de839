package cn.pelvalor.bracelet.bluetooth.utils.proxy;

import java.lang.reflect.Method;

/**
 * 代理方法拦截器
 */

public interface ProxyInterceptor {

    /**
     * called when calling a proxy method
     *
     * @param proxy  proxy object
     * @param method proxy method
     * @param args   params
     */
    boolean onIntercept(Object proxy, Method method, Object[] args);

}
