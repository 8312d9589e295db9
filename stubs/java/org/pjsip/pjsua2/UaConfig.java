// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): user agent settings.
package org.pjsip.pjsua2;

public class UaConfig {
	String userAgent = "pjsua2";
	int threadCnt = 1;
	boolean mainThreadOnly;

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setThreadCnt(int threadCnt) {
		this.threadCnt = threadCnt;
	}

	public void setMainThreadOnly(boolean mainThreadOnly) {
		this.mainThreadOnly = mainThreadOnly;
	}
}
