/*
 * Preferred video resolutions, each tagged with an integer code. toString returns that code as
 * text rather than the constant name.
 */
package cn.jaldevel.sc_sip;

public enum PrefVideoSize {
    /**
     * 352*288
     */
    VideoSizeCif(0),
    /**
     * 704*576
     */
    VideoSize4Cif(1),
    /**
     * 1280*720
     */
    VideoSize720p(2),
    /**
     * 1920*1080
     */
    VideoSize1080p(3);

    int value;
    PrefVideoSize(int val) {
        this.value = val;
    }
    /**
     * Maps a code back to its constant. Any code outside 0 to 3, for example 7, falls back to
     * VideoSizeCif.
     */
    static PrefVideoSize fromTMedia(int mediaSize) {
        switch (mediaSize) {
            case 0: return PrefVideoSize.VideoSizeCif;
            case 1: return PrefVideoSize.VideoSize4Cif;
            case 2: return PrefVideoSize.VideoSize720p;
            case 3: return PrefVideoSize.VideoSize1080p;
        }
        return PrefVideoSize.VideoSizeCif;
    }
    public int getValue() {
        return this.value;
    }
    @Override public String toString(){
        return String.valueOf(value);
    }
}
