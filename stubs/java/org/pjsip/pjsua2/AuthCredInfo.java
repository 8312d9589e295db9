// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): one digest credential.
package org.pjsip.pjsua2;

public class AuthCredInfo {
	final String scheme, realm, username, data;
	final int dataType;

	public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
		this.scheme = scheme;
		this.realm = realm;
		this.username = username;
		this.dataType = dataType;
		this.data = data;
	}
}
