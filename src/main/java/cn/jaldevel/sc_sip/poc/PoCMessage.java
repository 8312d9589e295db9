/*
 * Wraps one PoC message, a JSON object, with the op and type strings read from it, and carries it
 * between Android components as a Parcelable. The constants name the JSON keys, along with the op
 * and type values that SipPoCMessageOps and SipPoCMessageTypes map to constants. Parceling writes
 * op, type and the JSON text in that order, and readFromParcel reads them back the same way. A
 * payload that fails to parse is logged, and data keeps its earlier value. The accessors read from
 * the wrapped object and need data to be non-null.
 */
package cn.jaldevel.sc_sip.poc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoCMessage implements Parcelable {

    public static final String CONTENT_CHARSET = "UTF-8";
    public static final String CONTENT_TYPE = "application/xml";

    public static final String FIELD_OP = "op"; // Operates.
    public static final String FIELD_TYPE = "type"; // Message types.

    // For call control.
    public static final String FIELD_SCOPE = "scope";

    public static final String FIELD_GROUP = "group";
    public static final String FIELD_MEMBER = "member";
    public static final String FIELD_MEMBERS = "members";
    public static final String FIELD_WAIT_LIST = "wait_list";
    public static final String FIELD_SPEAKER = "speaker";

    public static final String FIELD_STATE = "state";
    public static final String FIELD_CURRENT = "current";

    public static final String FIELD_TEL = "tel";
    public static final String FIELD_JOIN = "join";
    public static final String FIELD_LEAVE = "leave";

    public static final String FIELD_RESULT = "result";

    public static final String SCOPE_MEETING = "meeting";

    public static final String OP_REQUEST = "request";
    public static final String OP_RESPONSE = "response";
    public static final String OP_NOTIFY = "notify";

    public static final String TYPE_GROUP = "group"; // 组音频呼叫.
    /**
     * SipPoCMessageTypes lists ptt but not release_ptt, so a message typed release_ptt gets a null
     * type there.
     */
    public static final String TYPE_PTT = "ptt";
    public static final String TYPE_RELEASE_PTT = "release_ptt";

    public static final String TYPE_GROUP_STATE = "group_state";
    public static final String TYPE_MEMBER_STATE = "member_state";

    /**
     * Copied from the payload at construction and changed only by the setters, so they can drift
     * from the op and type entries inside data.
     */
    private String op;
    private String type;
    private JSONObject data;

    public PoCMessage() {
        super();
    }

    /**
     * The object itself is kept, not copied. An absent op or type becomes "", which
     * SipPoCMessageOps and SipPoCMessageTypes then resolve to null.
     */
    public PoCMessage(JSONObject data) {
        this.op = data.optString(FIELD_OP);
        this.type = data.optString(FIELD_TYPE);
        this.data = data; // Use object directly here.
    }

    public PoCMessage(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    public void readFromParcel(Parcel parcel) {
        this.op = parcel.readString();
        this.type = parcel.readString();
        String s = parcel.readString();
        try {
            this.data = s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            // The raw text goes to the error log, and data keeps its earlier value, which is null
            // for a message being built from the parcel.
            Log.e("PoCMessage.readFromParcel", s);
        }
    }

    /**
     * Must stay in step with readFromParcel: op, type, then the JSON text, or null when there is
     * no data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(op);
        dest.writeString(type);
        dest.writeString(data == null ? null : data.toString());
    }

    /**
     * Shows the JSON text only, or "<null>" when data is unset.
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
     * This accessor and those below it throw NullPointerException when data is null.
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

    public int optInt(String name, int fallback) {
        return this.data.optInt(name, fallback);
    }

    public long optLong(String name, long fallback) {
        return this.data.optLong(name, fallback);
    }

    public String optString(String name) {
        return this.data.optString(name);
    }

    /**
     * Returns fallback only when the key is missing. A present non-string value is converted to
     * text, so {"result":0} gives "0".
     */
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
     * Rebuilds a message through the Parcel constructor, the same path SipPoCMessageArgs uses for
     * its embedded message.
     */
    public static final Creator<PoCMessage> CREATOR = new Creator<PoCMessage>() {

        public PoCMessage createFromParcel(Parcel source) {
            return new PoCMessage(source);
        }

        public PoCMessage[] newArray(int size) {
            return new PoCMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
