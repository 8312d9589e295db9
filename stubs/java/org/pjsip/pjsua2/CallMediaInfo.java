// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): one media line of a call.
package org.pjsip.pjsua2;

public class CallMediaInfo {
	pjmedia_type type;
	pjsua_call_media_status status;

	CallMediaInfo(pjmedia_type type, pjsua_call_media_status status) {
		this.type = type;
		this.status = status;
	}

	public pjmedia_type getType() {
		return type;
	}

	public pjsua_call_media_status getStatus() {
		return status;
	}
}
