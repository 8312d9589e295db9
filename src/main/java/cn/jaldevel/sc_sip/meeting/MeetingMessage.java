/*
 * Wraps one meeting-control payload, a JSON object, together with the op and type strings read out
 * of it, so it can be passed between Android components as a Parcelable. The constants name the
 * JSON keys and the op and type values carried in the payload, and SipMeetingMessageOps and
 * SipMeetingMessageTypes map the op and type strings to enum constants. In a parcel the message is
 * three strings in a fixed order: op, type, then the JSON text. The has and opt accessors read
 * straight from the wrapped object, so data must be set before they are called.
 */
package cn.jaldevel.sc_sip.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingMessage implements Parcelable {

    public static final String CONTENT_CHARSET = "UTF-8";
    public static final String CONTENT_TYPE = "application/xml";

    /*
     * JOIN CONFERENCE                  join_meeting
     *
     * CANCEL JOIN CONFERENCE           leave
     *
     * MUTE SOMEONE                     audience
     *
     * INTERCOME SOMEONE                speak
     *
     * LOCK MEETING                     lock
     *
     * UNLOCK MEETING                   unlock
     *
     * MUTE ALL JOIN MEMBER             all_audience
     *
     * INTERCOM ALL JOIN MEMBER         all_speak
     *
     * ATTENDEE -> NOFOLLOW             no_follow
     *
     * ALL JOINER -> AVFOLLOW           av_follow
     *
     * LOOKUP MEMBER'S VIDEO            look_video
     *
     * CANCEL LOOKUP VIDEO              cancel_video
     */
    public static final String FIELD_OP = "op"; // Operates.
    public static final String FIELD_TYPE = "type"; // Message types.

    // For call control.
    public static final String FIELD_SCOPE = "scope";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_TEL = "tel";
    public static final String FIELD_CALLED = "conTel";
    public static final String FIELD_CALLER = "handleTel";

    public static final String FIELD_LOCKED = "locked";
    public static final String FIELD_HOST = "chairman";
    public static final String FIELD_JOIN = "join";
    public static final String FIELD_LEAVE = "leave";
    public static final String FIELD_MEMBER_LIST = "members";
    public static final String FIELD_MEMBER = "member";
    public static final String FIELD_MEMBER_TYPE = "member_type";
    public static final String FIELD_FOLLOW = "av_follow";
    public static final String FIELD_VSOURCE = "v_src";
    public static final String FIELD_ALLAUDIENCE = "all_audience";
    public static final String FIELD_LOOKVIDEO = "look_video";
    public static final String FIELD_VOLLEVEL = "vol_level";
    public static final String FIELD_CENTERID = "centerId";

    /**
     * Value carried in the scope field for meeting messages.
     */
    public static final String VALUE_FIELD_SCOPE = "meeting";

    public static final String OP_REQUEST = "request";
    /**
     * SipMeetingMessageOps maps this to NOTIFY; RESPONSE there is keyed by the literal "response".
     */
    public static final String OP_NOTIFY = "notify";
    // 加入.
    public static final String TYPE_INVITE = "join_meeting";
    public static final String TYPE_JOIN = "join";
    public static final String TYPE_LEAVE = "leave";
    public static final String TYPE_KICK_OUT = "remove";
    public static final String TYPE_AV_FOLLOW = "av_follow";
    public static final String TYPE_NO_FOLLOW = "no_follow";
    // 锁定.
    public static final String TYPE_LOCK = "lock";
    public static final String TYPE_UNLOCK = "unlock";
    // 视频.
    public static final String TYPE_LOCK_VIDEO = "lock_video";
    // 状态.
    public static final String TYPE_MEETING_STATE = "meeting_state";
    public static final String TYPE_MEMBER_STATE = "member_state";
    // 讲话.
    public static final String TYPE_CAN_TALKING = "speak";
    public static final String TYPE_NO_TALKING = "audience";
    public static final String TYPE_ALL_CAN_TALKING = "all_speak";
    public static final String TYPE_ALL_NO_TALKING = "all_audience";

    /**
     * op and type are taken from the payload's op and type entries at construction. The setters
     * change them without touching data, so these fields and the JSON entries can differ
     * afterwards.
     */
    private String op;
    private String type;
    private JSONObject data;

    public MeetingMessage() {
        super();
    }

    /**
     * A missing op or type becomes the empty string, because optString returns "" for absent keys.
     * For example, {"type":"lock"} gives op "" and type "lock". A null argument throws
     * NullPointerException on the first line.
     */
    public MeetingMessage(JSONObject data) {
        this.op = data.optString(FIELD_OP);
        this.type = data.optString(FIELD_TYPE);
        this.data = data; // Use object directly here.
    }

    public MeetingMessage(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * Reads the three strings in the order writeToParcel writes them. A null third string, which
     * is written when data was null, leaves data null.
     */
    public void readFromParcel(Parcel parcel) {
        this.op = parcel.readString();
        this.type = parcel.readString();
        String s = parcel.readString();
        try {
            this.data = s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            // Data stays unset when the parcel holds no valid JSON.
        }
    }

    /**
     * The JSON is sent as text and parsed again on the receiving side, so the receiver gets a new
     * object rather than the sender's.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(op);
        dest.writeString(type);
        dest.writeString(data == null ? null : data.toString());
    }

    /**
     * Only the JSON is shown; op or type values set through the setters do not appear unless they
     * were also put into data.
     */
    @Override
    public String toString() {
        return (data == null) ? "<null>" : data.toString();
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getData() {
        return this.data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * This accessor and every one below it delegate to the wrapped JSON object. Each throws
     * NullPointerException when data is null, for example after the no-argument constructor, or
     * after a parcel whose JSON text failed to parse.
     */
    public boolean has(String name) {
        return this.data.has(name);
    }

    public Object opt(String name) {
        return this.data.opt(name);
    }

    public boolean optBoolean(String name) {
        return this.data.optBoolean(name);
    }

    public double optDouble(String name, double fallback) {
        return this.data.optDouble(name, fallback);
    }

    /**
     * Follows JSONObject conversion: a number or numeric string is turned into an int, so
     * {"vol_level":"3"} gives 3. A missing or non-numeric value gives fallback.
     */
    public int optInt(String name, int fallback) {
        return this.data.optInt(name, fallback);
    }

    public long optLong(String name, long fallback) {
        return this.data.optLong(name, fallback);
    }

    public String optString(String name) {
        return this.data.optString(name);
    }

    public String optString(String name, String fallback) {
        return this.data.optString(name, fallback);
    }

    public JSONArray optJSONArray(String name) {
        return this.data.optJSONArray(name);
    }

    public JSONObject optJSONObject(String name) {
        return this.data.optJSONObject(name);
    }

    /**
     * Rebuilds a message through the Parcel constructor. SipMeetingMessageArgs uses that same
     * constructor to read its embedded message.
     */
    public static final Creator<MeetingMessage> CREATOR = new Creator<MeetingMessage>() {

        public MeetingMessage createFromParcel(Parcel source) {
            return new MeetingMessage(source);
        }

        public MeetingMessage[] newArray(int size) {
            return new MeetingMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
