// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the text of a received message.
package org.pjsip.pjsua2;

public class SipRxData {
	String wholeMsg;

	SipRxData(String wholeMsg) {
		this.wholeMsg = wholeMsg;
	}

	public String getWholeMsg() {
		return wholeMsg;
	}
}
