// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): media counts of a call.
package org.pjsip.pjsua2;

public class CallSetting {
	int audioCount = 1;

	public void setAudioCount(int audioCount) {
		this.audioCount = audioCount;
	}

	/** Video runs outside the library. */
	public void setVideoCount(int videoCount) {
	}
}
