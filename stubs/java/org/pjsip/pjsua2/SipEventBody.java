// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the body of a SIP event.
package org.pjsip.pjsua2;

public class SipEventBody {
	final TsxStateEvent tsxState;

	SipEventBody(SipRxData rdata) {
		tsxState = new TsxStateEvent(rdata);
	}

	public TsxStateEvent getTsxState() {
		return tsxState;
	}
}
