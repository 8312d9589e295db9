// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): SIP status codes.
package org.pjsip.pjsua2;

/**
 * Holds only part of pjsip's status codes; other codes come from swigToEnum.
 */
public final class pjsip_status_code extends SwigEnum {
	public static final pjsip_status_code PJSIP_SC_NULL = new pjsip_status_code("PJSIP_SC_NULL", 0);
	public static final pjsip_status_code PJSIP_SC_TRYING = new pjsip_status_code("PJSIP_SC_TRYING", 100);
	public static final pjsip_status_code PJSIP_SC_RINGING = new pjsip_status_code("PJSIP_SC_RINGING", 180);
	public static final pjsip_status_code PJSIP_SC_PROGRESS = new pjsip_status_code("PJSIP_SC_PROGRESS", 183);
	public static final pjsip_status_code PJSIP_SC_OK = new pjsip_status_code("PJSIP_SC_OK", 200);
	public static final pjsip_status_code PJSIP_SC_ACCEPTED = new pjsip_status_code("PJSIP_SC_ACCEPTED", 202);
	public static final pjsip_status_code PJSIP_SC_UNAUTHORIZED = new pjsip_status_code("PJSIP_SC_UNAUTHORIZED", 401);
	public static final pjsip_status_code PJSIP_SC_FORBIDDEN = new pjsip_status_code("PJSIP_SC_FORBIDDEN", 403);
	public static final pjsip_status_code PJSIP_SC_NOT_FOUND = new pjsip_status_code("PJSIP_SC_NOT_FOUND", 404);
	public static final pjsip_status_code PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED = new pjsip_status_code("PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED", 407);
	public static final pjsip_status_code PJSIP_SC_REQUEST_TIMEOUT = new pjsip_status_code("PJSIP_SC_REQUEST_TIMEOUT", 408);
	public static final pjsip_status_code PJSIP_SC_TEMPORARILY_UNAVAILABLE = new pjsip_status_code("PJSIP_SC_TEMPORARILY_UNAVAILABLE", 480);
	public static final pjsip_status_code PJSIP_SC_CALL_TSX_DOES_NOT_EXIST = new pjsip_status_code("PJSIP_SC_CALL_TSX_DOES_NOT_EXIST", 481);
	public static final pjsip_status_code PJSIP_SC_BUSY_HERE = new pjsip_status_code("PJSIP_SC_BUSY_HERE", 486);
	public static final pjsip_status_code PJSIP_SC_REQUEST_TERMINATED = new pjsip_status_code("PJSIP_SC_REQUEST_TERMINATED", 487);
	public static final pjsip_status_code PJSIP_SC_NOT_ACCEPTABLE_HERE = new pjsip_status_code("PJSIP_SC_NOT_ACCEPTABLE_HERE", 488);
	public static final pjsip_status_code PJSIP_SC_INTERNAL_SERVER_ERROR = new pjsip_status_code("PJSIP_SC_INTERNAL_SERVER_ERROR", 500);
	public static final pjsip_status_code PJSIP_SC_SERVICE_UNAVAILABLE = new pjsip_status_code("PJSIP_SC_SERVICE_UNAVAILABLE", 503);
	public static final pjsip_status_code PJSIP_SC_DECLINE = new pjsip_status_code("PJSIP_SC_DECLINE", 603);

	private pjsip_status_code(String name, int value) {
		super(name, value);
	}

	public static pjsip_status_code swigToEnum(int value) {
		try {
			return (pjsip_status_code) find(pjsip_status_code.class, value);
		} catch (IllegalArgumentException e) {
			// pjsip reports any code it receives, named or not
			return new pjsip_status_code("PJSIP_SC_" + value, value);
		}
	}
}
