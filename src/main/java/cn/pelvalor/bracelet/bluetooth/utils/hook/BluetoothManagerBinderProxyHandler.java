package cn.pelvalor.bracelet.bluetooth.utils.hook;

import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Behind the proxy that BluetoothHooker puts in place of the bluetooth_manager binder: each call
 * goes on to the original binder, and its exceptions come back unchanged.
 */
public class BluetoothManagerBinderProxyHandler implements InvocationHandler {

    private final IBinder base;

    public BluetoothManagerBinderProxyHandler(IBinder base) {
        this.base = base;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Each call goes to the original binder with the same method and arguments.
            return method.invoke(base, args);
        } catch (InvocationTargetException e) {
            // Unwrapping makes the proxy throw what the binder threw, such as a RemoteException. A
            // checked exception left wrapped would surface as UndeclaredThrowableException.
            throw e.getCause();
        }
    }
}
