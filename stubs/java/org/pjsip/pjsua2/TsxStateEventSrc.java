// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the source of a transaction state event.
package org.pjsip.pjsua2;

public class TsxStateEventSrc {
	final SipRxData rdata;

	TsxStateEventSrc(SipRxData rdata) {
		this.rdata = rdata;
	}

	public SipRxData getRdata() {
		return rdata;
	}
}
