// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): an account's video settings.
package org.pjsip.pjsua2;

public class AccountVideoConfig {
	/** Video runs outside the library (SCEndPoint's SDP rewrite and the video sockets). */
	public void setAutoTransmitOutgoing(boolean autoTransmitOutgoing) {
	}

	public void setAutoShowIncoming(boolean autoShowIncoming) {
	}
}
