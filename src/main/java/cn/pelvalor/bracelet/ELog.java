package cn.pelvalor.bracelet;

import android.util.Log;

/**
 * The app's log: every message goes to android.util.Log under one tag.
 */
public class ELog {
    public static final String TAG = "bracelet";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null", because Log refuses a null
        // message.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
