// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): log decoration bits.
package org.pjsip.pjsua2;

public final class pj_log_decoration extends SwigEnum {
	public static final pj_log_decoration PJ_LOG_HAS_NEWLINE = new pj_log_decoration("PJ_LOG_HAS_NEWLINE", 128);
	public static final pj_log_decoration PJ_LOG_HAS_CR = new pj_log_decoration("PJ_LOG_HAS_CR", 256);

	private pj_log_decoration(String name, int value) {
		super(name, value);
	}

	public static pj_log_decoration swigToEnum(int value) {
		return (pj_log_decoration) find(pj_log_decoration.class, value);
	}
}
