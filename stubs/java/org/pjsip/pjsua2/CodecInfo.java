// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): one audio codec.
package org.pjsip.pjsua2;

public class CodecInfo {
	private final String codecId;

	CodecInfo(String codecId) {
		this.codecId = codecId;
	}

	public String getCodecId() {
		return codecId;
	}
}
