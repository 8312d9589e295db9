/*
 * Maps the op string of a PoC message ("request", "response" or "notify") to one of three
 * constants. fromData reads raw JSON values, and fromName reads the constant names written to a
 * parcel.
 */
package cn.jaldevel.sc_sip.poc;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum SipPoCMessageOps {

    // REQUEST.
    REQUEST,
    // RESPONSE.
    RESPONSE,
    // NOTIFY.
    NOTIFY
    ;

    static final Map<String, SipPoCMessageOps> dataMap = new HashMap<>(SipPoCMessageOps.values().length);
    static {
        dataMap.put(PoCMessage.OP_REQUEST, REQUEST);
        dataMap.put(PoCMessage.OP_RESPONSE, RESPONSE);
        dataMap.put(PoCMessage.OP_NOTIFY, NOTIFY);
    }

    /**
     * Null or any string outside the three keys gives null.
     */
    public static SipPoCMessageOps fromData(String op) {
        return dataMap.get(op);
    }

    /**
     * Null or empty gives null. A string that is no constant name makes valueOf throw
     * IllegalArgumentException, so the parcel must carry names produced by name().
     */
    public static SipPoCMessageOps fromName(String v) {
        return TextUtils.isEmpty(v) ? null : valueOf(v);
    }
}
