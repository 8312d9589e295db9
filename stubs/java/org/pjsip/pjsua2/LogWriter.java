// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): receives the library's log lines.
package org.pjsip.pjsua2;

public class LogWriter {
	public void write(LogEntry entry) {
	}
}
