// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): account settings.
package org.pjsip.pjsua2;

public class AccountConfig {
	String idUri;
	final AccountSipConfig sipConfig = new AccountSipConfig();
	final AccountRegConfig regConfig = new AccountRegConfig();
	final AccountNatConfig natConfig = new AccountNatConfig();
	final AccountVideoConfig videoConfig = new AccountVideoConfig();

	public void setIdUri(String idUri) {
		this.idUri = idUri;
	}

	public AccountSipConfig getSipConfig() {
		return sipConfig;
	}

	public AccountRegConfig getRegConfig() {
		return regConfig;
	}

	public AccountNatConfig getNatConfig() {
		return natConfig;
	}

	public AccountVideoConfig getVideoConfig() {
		return videoConfig;
	}
}
