package cn.jaldevel.sc_sip.meeting;

import java.util.HashMap;
import java.util.Map;

/**
 * State of one meeting member. MeetingMember parcels it by ordinal, so new constants go last.
 */
public enum SipMeetingMessageState {
    // 等待入会.
    Waiting,
    // 正在呼叫.
    CallstRing,
    // 呼叫失败.
    CallstFail,
    // 离会.
    Leave,
    // 发言.
    Speaking,
    // 旁听.
    Audience,
    // 单独通话.
    PrivateTalk,
    // 会议通话.
    MeetTalk,
    // 广播源.
    SENDVIDEO,
    // 被看视频.
    LOOKVIDEO;

    /**
     * The "state" values of member_state notifications; the talk and video states use the same
     * words as the requests that cause them (SipMeetingMessageTypes).
     */
    static final Map<String, SipMeetingMessageState> dataMap = new HashMap<>(SipMeetingMessageState.values().length);

    static {
        dataMap.put("waiting", Waiting);
        dataMap.put("callst_ring", CallstRing);
        dataMap.put("callst_fail", CallstFail);
        dataMap.put("leave", Leave);
        dataMap.put("speaking", Speaking);
        dataMap.put("audience", Audience);
        dataMap.put("private_talk", PrivateTalk);
        dataMap.put("meet_talk", MeetTalk);
        dataMap.put(MeetingMessage.FIELD_VSOURCE, SENDVIDEO);
        dataMap.put(MeetingMessage.FIELD_LOOKVIDEO, LOOKVIDEO);
    }

    /**
     * Returns null for an unknown, empty or null state.
     */
    public static SipMeetingMessageState fromData(String state) {
        return dataMap.get(state);
    }
}
