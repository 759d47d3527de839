/*
 * Receives JPush broadcasts and picks a branch by the intent's action. Most branches only print
 * the payload to standard output. The notification-received branch also writes the alert text as
 * UTF-8 into the private app file "neirong", so it holds the latest alert for later reading.
 * Unrecognised actions are printed as unhandled.
 */
package cn.pelvalor.bracelet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import java.io.FileOutputStream;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle
					.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			System.out.println("===接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			System.out.println("===接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			System.out.println("===[MyReceiver] 接收到推送下来的通知");
			// getInt yields 0 when the extra is absent.
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			System.out.println("===[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
            String alert = bundle.getString(JPushInterface.EXTRA_ALERT);
            System.out.println("===Message extraJson : " + alert);
            FileOutputStream outp = null;
                try {
                    // MODE_PRIVATE truncates an existing file, so each new alert replaces the
                    // previous one rather than appending.
                    outp = context.openFileOutput("neirong", Context.MODE_PRIVATE);
                    outp.write(alert.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing happens in finally so the stream is released even when the write
                    // throws; a failure to close is caught on its own.
                    try {
                        outp.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			System.out.println("===[MyReceiver] 用户点击打开了通知");
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			System.out.println("===[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Defaults to false when the extra is missing.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			System.out.println("===[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			System.out.println("===[MyReceiver] Unhandled intent - " + intent.getAction());
		}

	}


}
