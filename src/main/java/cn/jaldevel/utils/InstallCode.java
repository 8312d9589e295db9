/*
 * Returns a per-install identifier, creating it once and storing it in private shared preferences
 * under "code", so later calls return the same string.
 */
package cn.jaldevel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class InstallCode {
	private static final String _PREF = "_InstallCode";
	
	public static String request(Context context) {
		SharedPreferences pref = context.getSharedPreferences(_PREF, Context.MODE_PRIVATE);
		String code = pref.getString("code", null);
		if (null == code) {
			code = create();
			SharedPreferences.Editor settings = pref.edit();
			settings.putString("code", code);
			settings.commit();
		}
		return code;
	}
	
	private static String create() {
		String code = null;
		// Build.SERIAL exists only from API 9, so older devices get a random UUID; otherwise the
		// device name and serial are joined, e.g. device "x" and serial "ab12" give "xab12".
		if (Build.VERSION.SDK_INT < 9) {
			code = UUID.randomUUID().toString();
		} else {
			if ("0123456789ABCDEF".equalsIgnoreCase(Build.SERIAL) || Build.UNKNOWN.equals(Build.SERIAL)) { 
				// placeholder or unreadable serial, fall back to a random id
				code = UUID.randomUUID().toString();
			} else {
				code = Build.DEVICE + Build.SERIAL;
			}
		}
		return code;
	}
}
