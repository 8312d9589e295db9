package cn.jaldevel.sc_sip;

import android.app.Application;

/**
 * Base Application of the SDK: creates the process-wide SipContext on the main thread (its
 * handlers need that looper) and hands it out statically.
 */
public class SipApplication extends Application {
	private static SipContext sipContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sipContext = new SipContext(this);
	}

	public static SipContext getSipContext() {
		return sipContext;
	}
}
