// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): media types.
package org.pjsip.pjsua2;

public final class pjmedia_type extends SwigEnum {
	public static final pjmedia_type PJMEDIA_TYPE_NONE = new pjmedia_type("PJMEDIA_TYPE_NONE", 0);
	public static final pjmedia_type PJMEDIA_TYPE_AUDIO = new pjmedia_type("PJMEDIA_TYPE_AUDIO", 1);
	public static final pjmedia_type PJMEDIA_TYPE_VIDEO = new pjmedia_type("PJMEDIA_TYPE_VIDEO", 2);

	private pjmedia_type(String name, int value) {
		super(name, value);
	}

	public static pjmedia_type swigToEnum(int value) {
		return (pjmedia_type) find(pjmedia_type.class, value);
	}
}
