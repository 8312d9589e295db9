// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): an account's registrar and registration expiry.
package org.pjsip.pjsua2;

public class AccountRegConfig {
	String registrarUri;
	int timeoutSec = 300;

	public void setRegistrarUri(String registrarUri) {
		this.registrarUri = registrarUri;
	}

	public void setTimeoutSec(int timeoutSec) {
		this.timeoutSec = timeoutSec;
	}
}
