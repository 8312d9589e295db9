// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a buddy's URI and subscription flag.
package org.pjsip.pjsua2;

public class BuddyConfig {
	String uri;
	boolean subscribe;

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setSubscribe(boolean subscribe) {
		this.subscribe = subscribe;
	}
}
