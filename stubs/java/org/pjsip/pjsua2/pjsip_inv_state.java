// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): INVITE session states.
package org.pjsip.pjsua2;

/**
 * SWIG-style constants for pjsip's INVITE session states, looked up by number through
 * SwigEnum.find.
 */
public final class pjsip_inv_state extends SwigEnum {
	public static final pjsip_inv_state PJSIP_INV_STATE_NULL = new pjsip_inv_state("PJSIP_INV_STATE_NULL", 0);
	public static final pjsip_inv_state PJSIP_INV_STATE_CALLING = new pjsip_inv_state("PJSIP_INV_STATE_CALLING", 1);
	public static final pjsip_inv_state PJSIP_INV_STATE_INCOMING = new pjsip_inv_state("PJSIP_INV_STATE_INCOMING", 2);
	public static final pjsip_inv_state PJSIP_INV_STATE_EARLY = new pjsip_inv_state("PJSIP_INV_STATE_EARLY", 3);
	public static final pjsip_inv_state PJSIP_INV_STATE_CONNECTING = new pjsip_inv_state("PJSIP_INV_STATE_CONNECTING", 4);
	public static final pjsip_inv_state PJSIP_INV_STATE_CONFIRMED = new pjsip_inv_state("PJSIP_INV_STATE_CONFIRMED", 5);
	public static final pjsip_inv_state PJSIP_INV_STATE_DISCONNECTED = new pjsip_inv_state("PJSIP_INV_STATE_DISCONNECTED", 6);

	private pjsip_inv_state(String name, int value) {
		super(name, value);
	}

	public static pjsip_inv_state swigToEnum(int value) {
		return (pjsip_inv_state) find(pjsip_inv_state.class, value);
	}
}
