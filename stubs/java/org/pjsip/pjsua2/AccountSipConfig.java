// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): an account's credentials and outbound proxies.
package org.pjsip.pjsua2;

public class AccountSipConfig {
	final AuthCredInfoVector authCreds = new AuthCredInfoVector();
	final StringVector proxies = new StringVector();

	public AuthCredInfoVector getAuthCreds() {
		return authCreds;
	}

	public StringVector getProxies() {
		return proxies;
	}
}
