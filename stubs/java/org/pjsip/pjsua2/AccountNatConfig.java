// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): an account's NAT settings.
package org.pjsip.pjsua2;

public class AccountNatConfig {
	/** No ICE: every address is 127.0.0.1. */
	public void setIceEnabled(boolean iceEnabled) {
	}
}
