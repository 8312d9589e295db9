/*
 * Lists meeting message types and maps the type strings found in meeting JSON onto them, with
 * valueGetKey giving the reverse mapping. Lookup is exact on the keys registered below: "speaking"
 * resolves to SPEAK, whereas "speak" has no entry and resolves to null.
 */
package cn.jaldevel.sc_sip.meeting;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum SipMeetingMessageTypes {

    JoinMeet,
    LeaveMeet,
    VSRC,
    Audience,
    SPEAK,
    Lock,
    UnLock,
    AllAudience,
    AllSpeak,
    AvFollow,
    NoFollow,
    MeetingState,
    MemberState,
    LookVideo,
    CancelVideo,
    PrivateTalk,
    MeetTalk,
    Call2Meet;

    /**
     * Each of the eighteen constants has exactly one key in this map, and all keys are distinct,
     * which is why valueGetKey returns a single string per constant.
     */
    static final Map<String, SipMeetingMessageTypes> dataMap = new HashMap<>(SipMeetingMessageTypes.values().length);

    static {
        dataMap.put("join_meet", JoinMeet);
        dataMap.put("leave_meet", LeaveMeet);
        // Some keys come from MeetingMessage constants, such as FIELD_VSOURCE "v_src" and
        // FIELD_LOOKVIDEO "look_video". Changing those constants changes which type strings
        // resolve.
        dataMap.put(MeetingMessage.FIELD_VSOURCE, VSRC);
        dataMap.put(MeetingMessage.TYPE_AV_FOLLOW, AvFollow);
        dataMap.put(MeetingMessage.TYPE_NO_FOLLOW, NoFollow);
        dataMap.put("meet_lock", Lock);
        dataMap.put("meet_unlock", UnLock);
        dataMap.put(MeetingMessage.TYPE_ALL_NO_TALKING, AllAudience);
        dataMap.put(MeetingMessage.TYPE_ALL_CAN_TALKING, AllSpeak);

        dataMap.put("audience", Audience);
        dataMap.put("speaking", SPEAK);
        dataMap.put(MeetingMessage.FIELD_LOOKVIDEO, LookVideo);
        dataMap.put("cancel_video", CancelVideo);
        dataMap.put(MeetingMessage.TYPE_MEETING_STATE, MeetingState);
        dataMap.put(MeetingMessage.TYPE_MEMBER_STATE, MemberState);

        dataMap.put("private_talk", PrivateTalk);
        dataMap.put("meet_talk", MeetTalk);

        dataMap.put("call2meet", Call2Meet);
    }

    /**
     * Exact lookup: null or an unlisted string gives null.
     */
    public static SipMeetingMessageTypes fromData(String type) {
        return dataMap.get(type);
    }

    /**
     * Null or empty gives null. A string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    public static SipMeetingMessageTypes fromName(String v) {
        return TextUtils.isEmpty(v) ? null : valueOf(v);
    }

    /**
     * Returns the JSON key for a constant, for example Lock gives "meet_lock". Null gives the
     * empty string.
     */
    public static String valueGetKey(SipMeetingMessageTypes value){
        String key = "";
        for(Map.Entry<String,SipMeetingMessageTypes> entry: dataMap.entrySet()){
            if(entry.getValue().equals(value)){
                key = entry.getKey();
            }
        }
        return key;
    }
}
