/*
 * Call media kinds whose values are used as bit flags.
 */
package cn.jaldevel.sc_sip;

/** Call media type
 *
 */
public enum SipCallMediaType {
    None(0),
    Audio(1),
    Video(2);
    private final int mValue;

    /**
     * Tests the Video bit: Video gives 2&2=2, which is true; Audio gives 1&2=0, which is false.
     * None fails both this check and the audio check.
     */
    public static boolean isVideoType(SipCallMediaType mt) {
        return (mt.getValue() & SipCallMediaType.Video.getValue()) == SipCallMediaType.Video.getValue();
    }

    public static boolean isAudioType(SipCallMediaType mt) {
        return (mt.getValue() & SipCallMediaType.Audio.getValue()) == SipCallMediaType.Audio.getValue();
    }

    SipCallMediaType(int value) {
        this.mValue = value;
    }
    public int getValue() {
        return mValue;
    }
}
