/*
 * Prints the message text of each native log entry to standard output.
 */
package cn.jaldevel.sc_sip.app;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class SipLogWriter extends LogWriter {
	@Override
    public void write(LogEntry entry) {
        System.out.println(entry.getMsg());
    }
}
