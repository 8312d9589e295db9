// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): transport types.
package org.pjsip.pjsua2;

public final class pjsip_transport_type_e extends SwigEnum {
	public static final pjsip_transport_type_e PJSIP_TRANSPORT_UDP = new pjsip_transport_type_e("PJSIP_TRANSPORT_UDP", 1);
	public static final pjsip_transport_type_e PJSIP_TRANSPORT_TCP = new pjsip_transport_type_e("PJSIP_TRANSPORT_TCP", 2);
	public static final pjsip_transport_type_e PJSIP_TRANSPORT_TLS = new pjsip_transport_type_e("PJSIP_TRANSPORT_TLS", 3);

	private pjsip_transport_type_e(String name, int value) {
		super(name, value);
	}

	public static pjsip_transport_type_e swigToEnum(int value) {
		return (pjsip_transport_type_e) find(pjsip_transport_type_e.class, value);
	}
}
