// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): transport states.
package org.pjsip.pjsua2;

public final class pjsip_transport_state extends SwigEnum {
	public static final pjsip_transport_state PJSIP_TP_STATE_CONNECTED = new pjsip_transport_state("PJSIP_TP_STATE_CONNECTED", 0);
	public static final pjsip_transport_state PJSIP_TP_STATE_DISCONNECTED = new pjsip_transport_state("PJSIP_TP_STATE_DISCONNECTED", 1);
	public static final pjsip_transport_state PJSIP_TP_STATE_DESTROY = new pjsip_transport_state("PJSIP_TP_STATE_DESTROY", 3);

	private pjsip_transport_state(String name, int value) {
		super(name, value);
	}

	public static pjsip_transport_state swigToEnum(int value) {
		return (pjsip_transport_state) find(pjsip_transport_state.class, value);
	}
}
