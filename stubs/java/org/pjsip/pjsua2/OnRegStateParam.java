// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a registration result.
package org.pjsip.pjsua2;

public class OnRegStateParam {
	pjsip_status_code code;
	String reason;
	int expiration;

	OnRegStateParam(pjsip_status_code code, String reason, int expiration) {
		this.code = code;
		this.reason = reason;
		this.expiration = expiration;
	}

	public pjsip_status_code getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}

	public int getExpiration() {
		return expiration;
	}
}
