/*
 * Holds only constants: a store name plus the keys under which SIP, account, audio and video
 * settings are saved, many paired with a DEFAULT_ value used when a key is absent. There is no
 * instance state and there are no methods, so any code that saves or reads a setting must use the
 * same key string. Most keys end in ".SipConfigurationEntry", but some append the suffix without
 * the dot and a few have no suffix. The literal string is therefore what gets stored, and changing
 * a key orphans any value saved under the old one.
 */
package cn.jaldevel.sc_sip;

public class SipConfigurationEntry {
    private static final String TAG = "SipConfigurationEntry";

    /**
     * Renaming the store makes readers look in an empty store, so every setting falls back to its
     * default.
     */
    public static final String SHARED_PREF_NAME = "SipConfigurationEntry";

    /**
     * A key is the setting name followed by a suffix; this one is "USE_VAD.SipConfigurationEntry".
     */
    public static final String GENERIC_USE_VAD = "USE_VAD"+".SipConfigurationEntry";
    public static final String GENERIC_USE_AEC = "USE_AEC"+".SipConfigurationEntry";
    public static final String GENERIC_USE_PLC = "USE_PLC"+".SipConfigurationEntry";

    public static final String GENERIC_SILENT_PACKET_TIME =   "SILENT_PACKET_TIME"+".SipConfigurationEntry";
    /**
     * This key has no suffix, unlike its neighbours; its default, DEFAULT_LOCATION_SPACE_TIME, is
     * declared near the end of the class.
     */
    public static final String GENERIC_LOCATION_SPACE_TIME ="GENERIC_LOCATION_SPACE_TIME";

    public static final String GENERIC_AEC_VALUE =  "AEC_VALUE" + ".SipConfigurationEntry";

    public static final String GENERIC_VIDEO_LOCAL_ROTATE_FRONT =  "VIDEO_LOCAL_ROTATE_FRONT" + ".SipConfigurationEntry";
    public static final String GENERIC_VIDEO_LOCAL_ROTATE_BACK =  "VIDEO_LOCAL_ROTATE_BACK" + ".SipConfigurationEntry";
    public static final String GENERIC_VIDEO_LOCAL_ROTATE =  "VIDEO_LOCAL_ROTATE" + ".SipConfigurationEntry";
    public static final String GENERIC_VIDEO_NATIVE_ROTATE =  "VIDEO_NATIVE_ROTATE" + ".SipConfigurationEntry";
    public static final String GENERIC_VIDEO_LIBRARY_ROTATE = "VIDEO_LIBRARY_ROTATE" + ".SipConfigurationEntry";
    public static final String GENERIC_VIDEO_RS_ROTATE_FRONT =  "VIDEO_RS_ROTATE_FRONT" + ".SipConfigurationEntry";
    public static final String GENERIC_VIDEO_RS_ROTATE_BACK =  "VIDEO_RS_ROTATE_BACK" + ".SipConfigurationEntry";

    public static final String GENERIC_VIDEO_AUTO_MATCH =  "AUTO_MATCH" + ".SipConfigurationEntry";
    /**
     * Each default sits right after its key. Keys with no DEFAULT_ constant leave the fallback
     * value to whoever reads them.
     */
    public static final boolean DEFAULT_VIDEO_AUTO_MATCH = false;

    public static final String GENERIC_VIDEO_PTT =  "VIDEO_PTT" + ".SipConfigurationEntry";
    public static final boolean DEFAULT_VIDEO_PTT = false;
    
    public static final String GENERIC_AUTO_LOGIN = "AUTO_LOGIN"+".SipConfigurationEntry";
    public static final boolean DEFAULT_AUTO_LOGIN = false;

    public static final String AUTO_ANSWER = "auto_answer"+".SipConfigurationEntry";
    public static final boolean DEFAULT_AUTO_ANSWER = false;

    public static final String GENERIC_AUTO_SPEAKER_ON = "AUTO_SPEAKER_ON"+".SipConfigurationEntry";
    public static final boolean DEFAULT_AUTO_SPEAKER_ON = false;

    public static final String GENERIC_OUT =  "GENERIC_OUT" + ".SipConfigurationEntry";
    public static final boolean DEFAULT_OUT = false;

    /**
     * The ACC-prefixed keys and the plain HOST, USERNAME, PASSWORD and PORT keys are separate
     * entries, so saving one group does not fill in the other.
     */
    public static final String ACCHOST =  "ACCHOST" + ".SipConfigurationEntry";
    public static final String ACCUSERNAME =  "ACCUSERNAME" + ".SipConfigurationEntry";
    public static final String ACCPASSWORD =  "ACCPASSWORD" + ".SipConfigurationEntry";
    public static final String ACCPORT =  "ACCPORT" + ".SipConfigurationEntry";

    public static final String HOST =  "HOST" + ".SipConfigurationEntry";
    public static final String USERNAME =  "USERNAME" + ".SipConfigurationEntry";
    public static final String PASSWORD =  "PASSWORD" + ".SipConfigurationEntry";
    public static final String PORT =  "PORT" + ".SipConfigurationEntry";

    public static final String LOCK_LOCAL_PORT = "LOCK_LOCAL_PORT"+".SipConfigurationEntry";
    public static final boolean DEFAULT_LOCK_LOCAL_PORT = false;

    public static final String LOCAL_PORT = "LOCAL_PORT"+".SipConfigurationEntry";
    /**
     * Fallback local port when none is stored; LOCK_LOCAL_PORT defaults to false alongside it.
     */
    public static final int DEFAULT_LOCAL_PORT = 12345;

    public static final String GENERIC_OUTNUM = "GENERIC_OUTNUM"+".SipConfigurationEntry";

    public static final String TIME =  "TIME" + ".SipConfigurationEntry";

    public static final String OPEN_TLS =  "OPEN_TLS" + ".SipConfigurationEntry";
    public static final boolean DEFAULT_OPEN_TLS = false;

    /**
     * Here the suffix is joined without a dot, giving
     * "GENERAL_USE_UDP_TRANSSipConfigurationEntry". Several keys below follow the same pattern, so
     * a reader must match the literal exactly.
     */
    public static final String GENERAL_USE_UDP_TRANS =  "GENERAL_USE_UDP_TRANS" + "SipConfigurationEntry";
    public static final boolean DEFAULT_USE_UDP_TRANS = false;

    public static final String CELL_MODE =  "CELL_MODE" + "SipConfigurationEntry";
    /**
     * Defaults to true, whereas most boolean defaults in this class are false.
     */
    public static final boolean DEFAULT_CELL_MODE = true;

    public static final String SHOW_NAME =  "SHOW_NAME" + "SipConfigurationEntry";

    public static final String UPDATE_VERSION =  "UPDATE_VERSION" + ".SipConfigurationEntry";

    public static final String GENERIC_AUDIO_STREAM_ADD_EXTRA =  "GENERIC_AUDIO_STREAM_ADD_EXTRA" + "SipConfigurationEntry";

    public static final String GENERAL_USE_HARD_ENCODE =  "GENERAL_USE_HARD_ENCODE" + "SipConfigurationEntry";

    public static final String GENERAL_USE_HARD_DECODE =  "GENERAL_USE_HARD_DECODE" + "SipConfigurationEntry";

    public static final String GENERAL_USE_MTK =  "GENERAL_USE_MTK" + "SipConfigurationEntry";
    
    /**
     * The stored key is just "GENERIC_VIDEO_UPLOAD_KBPS" with no suffix, and the same holds for
     * GENERIC_VIDEO_FPS below.
     */
    public static final String GENERIC_VIDEO_UPLOAD_KBPS = "GENERIC_VIDEO_UPLOAD_KBPS";
    public static final int DEFAULT_VIDEO_UPLOAD_KBPS = 512;
    
    public static final String GENERIC_VIDEO_FPS = "GENERIC_VIDEO_FPS";
    public static final int DEFAULT_VIDEO_FPS = 20;

    public static final String GENERAL_USE_FFC =  "GENERAL_USE_FFC" + "SipConfigurationEntry";
    public static final boolean DEFAULT_GENERAL_USE_FFC = false;

    public static final String GENERAL_AUDIO_REC_MIN =  "GENERAL_AUDIO_REC_MIN" + ".SipConfigurationEntry";

    public static final String GENERAL_AUDIO_REC_MAX =  "GENERAL_AUDIO_REC_MAX" + ".SipConfigurationEntry";

    public static final String GENERAL_AUDIO_PLAY_MIN =  "GENERAL_AUDIO_PLAY_MIN" + ".SipConfigurationEntry";
    
    public static final String GENERAL_AUDIO_DELAYREDUCENOISE =  "GENERAL_AUDIO_DELAYREDUCENOISE" + ".SipConfigurationEntry";

    public static final String GENERAL_AUDIO_SCALEDOWN =  "GENERAL_AUDIO_SCALEDOWN" + ".SipConfigurationEntry";
    /**
     * Default of 0 for the scale-down setting; the neighbouring audio keys declare no default
     * here.
     */
    public static final int DEFAULT_AUDIO_SCALEDOWN = 0;
    
    public static final String AECTIME =  "AECTIME" + ".SipConfigurationEntry";
    
    public static final String AECPARAM1 =  "AECPARAM1" + ".SipConfigurationEntry";
    
    public static final String AECPARAM2 =  "AECPARAM2" + ".SipConfigurationEntry";
    
    public static final String AECINCREASE =  "AECINCREASE" + ".SipConfigurationEntry";

    public static final String AECMUTE =  "AECMUTE" + ".SipConfigurationEntry";
    /**
     * Defaults to true, unlike most boolean defaults here.
     */
    public static final boolean DEFAULT_AECMUTE = true;
    
    public static final String GENERIC_AUDIO_CODEC_FLAG =  "GENERIC_AUDIO_CODEC_FLAG" + "SipConfigurationEntry";
    public static final String GENERIC_AUDIO_PORT_AS_ONE =  "GENERIC_AUDIO_PORT_AS_ONE" + "SipConfigurationEntry";
    public static final String GENERAL_USE_UDP_TRANS_AUDIO =  "GENERAL_USE_UDP_TRANS_AUDIO" + "SipConfigurationEntry";
    public static final boolean DEFAULT_USE_UDP_TRANS_AUDIO = true;
    
    public static final String GENERIC_AUDIO_EC_TAIL_LEN =  "GENERIC_AUDIO_EC_TAIL_LEN" + "SipConfigurationEntry";
    /**
     * An integer default of 120 for the tail-length key above.
     */
    public static final int DEFAULT_AUDIO_EC_TAIL_LEN = 120;
    
    public static final String GENERAL_AUDIO_FRAMEINTERVALRECL =  "GENERAL_AUDIO_FRAMEINTERVALRECL" + ".SipConfigurationEntry";
    
    public static final String GENERAL_AUDIO_FRAMEINTERVALRECS =  "GENERAL_AUDIO_FRAMEINTERVALRECS" + ".SipConfigurationEntry";
    
    public static final String GENERAL_AUDIO_FRAMEINTERVALPLAY =  "GENERAL_AUDIO_FRAMEINTERVALPLAY" + ".SipConfigurationEntry";

    public static final String GENERIC_AUDIO_RECORD_SCALE =  "GENERIC_AUDIO_RECORD_SCALE" + "SipConfigurationEntry";

    /**
     * This default is kept as the text "1" rather than a number.
     */
    public static final String DEFAULT_AUDIO_RECORD_SCALE = "1";

    public static final String CALL_FREE_BRODCAST = "CALL_FREE_BRODCAST" + "SipConfigurationEntry";
    /**
     * A boxed Float default of 1, unlike the primitive defaults elsewhere.
     */
    public static final Float DEFAULT_CALL_FREE_BRODCAST = 1f;

    public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE" + "SipConfigurationEntry";
    /**
     * The default is a display label, not one of PrefVideoSize's integer codes such as 0.
     */
    public static final String DEFAULT_QOS_PREF_VIDEO_SIZE = "CIF (352 x 288)";

    public static final String GENERAL_TEST_RESULT1 = "GENERAL_TEST_RESULT1" + "SipConfigurationEntry";

    public static final String GENERAL_TEST_RESULT2 = "GENERAL_TEST_RESULT2" + "SipConfigurationEntry";
    
    public static final String QOS_USE_ZERO_VIDEO_ARTIFACTS = "QOS_USE_ZERO_VIDEO_ARTIFACTS" + "SipConfigurationEntry";

    public static final String PRIORITY_PSTN = "PRIORITY_PSTN" + "SipConfigurationEntry";

    public static final String PSTNNUM = "PSTNNUM" + "SipConfigurationEntry";

    public static final String MEETING_VOICE = "MEETING_VOICE" + "SipConfigurationEntry";
    public static final boolean DEFAULT_MEETING_VOICE = false;

    public static final String DISPATCH_NUM = "DISPATCH_NUM" + "SipConfigurationEntry";
    /**
     * The default dispatch number is kept as the text "998".
     */
    public static final String DEFAULT_DISPATCH_NUM = "998";

    /**
     * DEFAULT_LOCATION_SPACE_TIME pairs with GENERIC_LOCATION_SPACE_TIME above.
     * DEFAULT_DATA_FILE_UPLOAD_COMPRESS has no matching key in this class.
     */
    public static final int DEFAULT_LOCATION_SPACE_TIME = 0;

    public static final int DEFAULT_DATA_FILE_UPLOAD_COMPRESS = 100;

}
