// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): call media statuses.
package org.pjsip.pjsua2;

public final class pjsua_call_media_status extends SwigEnum {
	public static final pjsua_call_media_status PJSUA_CALL_MEDIA_NONE = new pjsua_call_media_status("PJSUA_CALL_MEDIA_NONE", 0);
	public static final pjsua_call_media_status PJSUA_CALL_MEDIA_ACTIVE = new pjsua_call_media_status("PJSUA_CALL_MEDIA_ACTIVE", 1);
	public static final pjsua_call_media_status PJSUA_CALL_MEDIA_REMOTE_HOLD = new pjsua_call_media_status("PJSUA_CALL_MEDIA_REMOTE_HOLD", 3);

	private pjsua_call_media_status(String name, int value) {
		super(name, value);
	}

	public static pjsua_call_media_status swigToEnum(int value) {
		return (pjsua_call_media_status) find(pjsua_call_media_status.class, value);
	}
}
