// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): media settings (kept; there is no media engine).
package org.pjsip.pjsua2;

public class MediaConfig {
	boolean noVad;
	int ecOptions, ecTailLen = 200, clockRate = 16000, sndClockRate;

	public void setNoVad(boolean noVad) {
		this.noVad = noVad;
	}

	public void setEcOptions(int ecOptions) {
		this.ecOptions = ecOptions;
	}

	public void setEcTailLen(int ecTailLen) {
		this.ecTailLen = ecTailLen;
	}

	public void setClockRate(int clockRate) {
		this.clockRate = clockRate;
	}

	public void setSndClockRate(int sndClockRate) {
		this.sndClockRate = sndClockRate;
	}
}
