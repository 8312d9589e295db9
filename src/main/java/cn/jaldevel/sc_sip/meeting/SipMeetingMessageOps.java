/*
 * Maps the op string of a meeting message to one of three constants and back. fromData looks up
 * raw JSON values, fromName resolves the constant names stored in a parcel, and valueGetKey
 * searches the map in reverse.
 */
package cn.jaldevel.sc_sip.meeting;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum SipMeetingMessageOps {

    // REQUEST.
    REQUEST,
    // RESPONSE.
    RESPONSE,
    // NOTIFY.
    NOTIFY;

    static final Map<String, SipMeetingMessageOps> dataMap = new HashMap<>(SipMeetingMessageOps.values().length);

    static {
        dataMap.put(MeetingMessage.OP_REQUEST, REQUEST);
        dataMap.put("response", RESPONSE);
        dataMap.put(MeetingMessage.OP_NOTIFY, NOTIFY);
    }

    /**
     * Returns null for null or for any string not in the map; for example "Request" with a capital
     * letter gives null.
     */
    public static SipMeetingMessageOps fromData(String op) {
        return dataMap.get(op);
    }

    /**
     * Null or empty gives null. Any other string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    public static SipMeetingMessageOps fromName(String v) {
        return TextUtils.isEmpty(v) ? null : valueOf(v);
    }

    /**
     * Walks every entry and keeps the last key whose value matches. Each constant has one key, so
     * NOTIFY yields "notify", while null yields the empty string.
     */
    public static String valueGetKey(SipMeetingMessageOps value){
        String key = "";
        for(Map.Entry<String,SipMeetingMessageOps> entry: dataMap.entrySet()){
            if(entry.getValue().equals(value)){
                key = entry.getKey();
            }
        }
        return key;
    }
}
