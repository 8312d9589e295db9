// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a snapshot of a call.
package org.pjsip.pjsua2;

public class CallInfo {
	pjsip_inv_state state;
	pjsip_status_code lastStatusCode;
	String callIdString, remoteUri;
	final CallMediaInfoVector media = new CallMediaInfoVector();

	public pjsip_inv_state getState() {
		return state;
	}

	public String getStateText() {
		return state.toString().substring("PJSIP_INV_STATE_".length());
	}

	public pjsip_status_code getLastStatusCode() {
		return lastStatusCode;
	}

	public String getCallIdString() {
		return callIdString;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	public CallMediaInfoVector getMedia() {
		return media;
	}
}
