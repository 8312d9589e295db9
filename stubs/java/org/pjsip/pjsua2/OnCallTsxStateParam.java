// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a transaction event of a call.
package org.pjsip.pjsua2;

public class OnCallTsxStateParam {
	final SipEvent e;

	OnCallTsxStateParam(SipRxData rdata) {
		e = new SipEvent(rdata);
	}

	public SipEvent getE() {
		return e;
	}
}
