// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): one RTP packet of audio over TCP.
package org.pjsip.pjsua2;

public class OnTcpRtpPacketParam {
	private byte[] BYTE;

	/** The length is that of BYTE. */
	public void setLength(int length) {
	}

	public byte[] getBYTE() {
		return BYTE;
	}

	public void setBYTE(byte[] BYTE) {
		this.BYTE = BYTE;
	}
}
