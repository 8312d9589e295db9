// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): an audio port: a call's audio or the sound device; no sound is produced.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
	private float rxLevel = 1;

	public static AudioMedia typecastFromMedia(Media media) {
		return (AudioMedia) media;
	}

	public void startTransmit(AudioMedia sink) throws Exception {
		sinks.add(sink);
	}

	public void adjustTxLevel(float level) throws Exception {
		// nothing is transmitted that a level could scale
	}

	public void adjustRxLevel(float level) throws Exception {
		rxLevel = level;
	}

	/** The level of the silent stand-in device: its receive adjustment, in percent. */
	public int getRxLevel() throws Exception {
		return Math.round(rxLevel * 100);
	}
}
