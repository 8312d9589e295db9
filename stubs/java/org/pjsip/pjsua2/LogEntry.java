// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): one log line handed to the LogWriter.
package org.pjsip.pjsua2;

public class LogEntry {
	private final String msg;

	LogEntry(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
