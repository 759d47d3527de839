// Stand-in for the JPush push service SDK, which no registry serves: a plain local registration id and the broadcast names the app's receiver compares.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/** No push service is reached: init gives the install a registration id once and announces it to the app's receiver. */
public class JPushInterface {
    /**
     * These action and extra names lie under the app's package; the JPush SDK's own constants are
     * under cn.jpush.android instead.
     */
    public static final String ACTION_REGISTRATION_ID = "cn.pelvalor.bracelet.push.REGISTRATION_ID";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.pelvalor.bracelet.push.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.pelvalor.bracelet.push.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.pelvalor.bracelet.push.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.pelvalor.bracelet.push.RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.pelvalor.bracelet.push.CONNECTION_CHANGE";
    public static final String EXTRA_REGISTRATION_ID = "cn.pelvalor.bracelet.push.EXTRA_REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.pelvalor.bracelet.push.EXTRA_MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.pelvalor.bracelet.push.EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_ALERT = "cn.pelvalor.bracelet.push.EXTRA_ALERT";
    public static final String EXTRA_EXTRA = "cn.pelvalor.bracelet.push.EXTRA_EXTRA";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.pelvalor.bracelet.push.EXTRA_CONNECTION_CHANGE";

    private static final String PREFS = "push_standin";
    private static final String KEY_ID = "registration_id";
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Makes the registration id on the first call of an install and sends ACTION_REGISTRATION_ID with it. */
    public static void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.contains(KEY_ID)) return;
        String id = UUID.randomUUID().toString().replace("-", "");
        sp.edit().putString(KEY_ID, id).commit();
        if (debugMode) Log.d("JPushInterface", "registration id " + id);
        Intent intent = new Intent(ACTION_REGISTRATION_ID).setPackage(context.getPackageName());
        context.sendBroadcast(intent.putExtra(EXTRA_REGISTRATION_ID, id));
    }

    /** The install's registration id, or "" before init. */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
    }
}
