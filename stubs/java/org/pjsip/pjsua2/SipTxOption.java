// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): headers and body added to an outgoing request.
package org.pjsip.pjsua2;

public class SipTxOption {
	String contentType;
	String msgBody;
	SipHeaderVector headers = new SipHeaderVector();

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}

	public SipHeaderVector getHeaders() {
		return headers;
	}

	public void setHeaders(SipHeaderVector headers) {
		this.headers = headers;
	}
}
