/*
 * Maps the type string of a PoC message to one of four constants. fromData does an exact lookup of
 * raw JSON values, and fromName restores constants from the names stored in a parcel.
 */
package cn.jaldevel.sc_sip.poc;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum SipPoCMessageTypes {

    // PoC语音.
    PTT,
    // 带属性的组操作.
    Group,
    // 只带具体组名的组相关操作.
    GroupState,
    // 带属性的组成员相关操作.
    MemberState
    ;

    /**
     * Four keys, one per constant. Any other string, including "release_ptt" or a key with
     * different letter case, gives null from fromData.
     */
    static final Map<String, SipPoCMessageTypes> dataMap = new HashMap<>(SipPoCMessageTypes.values().length);
    static {
        dataMap.put(PoCMessage.TYPE_PTT, PTT);
        dataMap.put(PoCMessage.TYPE_GROUP, Group);
        dataMap.put(PoCMessage.TYPE_GROUP_STATE, GroupState);
        dataMap.put(PoCMessage.TYPE_MEMBER_STATE, MemberState);
    }

    public static SipPoCMessageTypes fromData(String type) {
        return dataMap.get(type);
    }

    /**
     * Null or empty gives null, and any string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    public static SipPoCMessageTypes fromName(String v) {
        return TextUtils.isEmpty(v) ? null : valueOf(v);
    }
}
