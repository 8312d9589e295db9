// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): an in-dialog request to send.
package org.pjsip.pjsua2;

public class CallSendRequestParam {
	String method;
	SipTxOption txOption = new SipTxOption();

	public void setMethod(String method) {
		this.method = method;
	}

	public void setTxOption(SipTxOption txOption) {
		this.txOption = txOption;
	}
}
