package cn.pelvalor.bracelet.bluetooth.utils.hook.utils;

/**
 * Simple validation methods to notify by throwing a RuntimeException ("fail fast")
 */
public class Validate {

    /**
     * The message is only formatted when the check fails, so a bad format string surfaces only
     * then.
     */
    public static void isTrue(boolean expression, String message, Object... values) {
        if (!expression)
            throw new IllegalArgumentException(String.format(message, values));
    }
}
