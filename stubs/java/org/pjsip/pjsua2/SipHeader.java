// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): one SIP header.
package org.pjsip.pjsua2;

public class SipHeader {
	String hName;
	String hValue;

	public void setHName(String hName) {
		this.hName = hName;
	}

	public void setHValue(String hValue) {
		this.hValue = hValue;
	}
}
