package cn.pelvalor.bracelet.bluetooth.utils.hook.utils;

import java.lang.reflect.Method;

public class HookUtils {

    /**
     * Calls the method on the object (null for a static method). Gives null when the call fails.
     */
    public static Object invoke(Method method, Object object, Object... args) {
        // The null check sits before the try, so a null method is not turned into a null result.
        Validate.isTrue(method != null, "method is null");
        try {
            method.setAccessible(true);
            return method.invoke(object, args);
        } catch (Exception e) {
            // A method that returns null or void also gives null, so null alone does not mean
            // failure.
            return null;
        }
    }
}
