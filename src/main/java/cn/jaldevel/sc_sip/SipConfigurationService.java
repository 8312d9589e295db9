package cn.jaldevel.sc_sip;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings store over the private preferences named SipConfigurationEntry.SHARED_PREF_NAME. The
 * put methods stage values in one editor; they are saved by commit(), or at once by
 * putBoolean(key, value, true).
 */
public class SipConfigurationService {
	private final SharedPreferences preferences;
	private final SharedPreferences.Editor editor;

	public SipConfigurationService(Context context) {
		preferences = context.getSharedPreferences(SipConfigurationEntry.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	public void putBoolean(String key, boolean value, boolean commit) {
		editor.putBoolean(key, value);
		if (commit) {
			commit();
		}
	}

	public boolean commit() {
		return editor.commit();
	}
}
