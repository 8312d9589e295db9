// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): an incoming INVITE.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
	int callId;
	SipRxData rdata;

	OnIncomingCallParam(int callId, SipRxData rdata) {
		this.callId = callId;
		this.rdata = rdata;
	}

	public int getCallId() {
		return callId;
	}

	public SipRxData getRdata() {
		return rdata;
	}
}
