// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the sound device: a capture and a playback port.
package org.pjsip.pjsua2;

public class AudDevManager {
	final AudioMedia capture = new AudioMedia(), playback = new AudioMedia();

	public AudioMedia getCaptureDevMedia() throws Exception {
		return capture;
	}

	public AudioMedia getPlaybackDevMedia() throws Exception {
		return playback;
	}
}
