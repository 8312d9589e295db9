// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a transport's state change.
package org.pjsip.pjsua2;

public class OnTransportStateParam {
	pjsip_transport_state state;

	OnTransportStateParam(pjsip_transport_state state) {
		this.state = state;
	}

	public pjsip_transport_state getState() {
		return state;
	}
}
