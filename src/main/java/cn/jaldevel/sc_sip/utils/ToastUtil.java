/*
 * Shows toast messages through one shared Toast kept in a static field, so each call replaces the
 * text and duration of the previous toast instead of queuing another one; the short and long
 * overloads all delegate to the two three-argument methods.
 */
package cn.jaldevel.sc_sip.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {
	
	/**
	 * Created lazily on first use from the application context, so it never holds on to an
	 * activity.
	 */
	private static Toast toast;
	
	public static void showToast(Context context, CharSequence msg, int duration) {

		if (TextUtils.isEmpty(msg)) {
			return;
		}
		
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), msg, duration); 
		} else {
			toast.setText(msg);
			toast.setDuration(duration);
		}
		
		toast.show();
	}

	public static void showToast(Context context, int msgId, int duration) {

		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), msgId, duration); 
		} else {
			toast.setText(msgId);
			toast.setDuration(duration);
		}
		
		toast.show();
	}
	
	public static void showToast(Context context, CharSequence msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int msgId) {
		showToast(context, msgId, Toast.LENGTH_SHORT);
	}
	
	public static void showToastLong(Context context, CharSequence msg) {
		showToast(context, msg, Toast.LENGTH_LONG);
	}

	public static void showToastLong(Context context, int msgId) {
		showToast(context, msgId, Toast.LENGTH_LONG);
	}
}
