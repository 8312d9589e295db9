// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): log level, decoration and writer.
package org.pjsip.pjsua2;

public class LogConfig {
	int level = 5, consoleLevel = 4;
	int decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue() | pj_log_decoration.PJ_LOG_HAS_CR.swigValue();
	LogWriter writer;

	public void setLevel(int level) {
		this.level = level;
	}

	public void setConsoleLevel(int consoleLevel) {
		this.consoleLevel = consoleLevel;
	}

	public int getDecor() {
		return decor;
	}

	public void setDecor(int decor) {
		this.decor = decor;
	}

	public void setWriter(LogWriter writer) {
		this.writer = writer;
	}
}
