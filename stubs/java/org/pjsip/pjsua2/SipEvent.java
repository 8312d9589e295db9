// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a SIP event.
package org.pjsip.pjsua2;

public class SipEvent {
	final SipEventBody body;

	SipEvent(SipRxData rdata) {
		body = new SipEventBody(rdata);
	}

	public SipEventBody getBody() {
		return body;
	}
}
