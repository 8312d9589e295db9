// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a transaction state event.
package org.pjsip.pjsua2;

public class TsxStateEvent {
	final TsxStateEventSrc src;

	TsxStateEvent(SipRxData rdata) {
		src = new TsxStateEventSrc(rdata);
	}

	public TsxStateEventSrc getSrc() {
		return src;
	}
}
