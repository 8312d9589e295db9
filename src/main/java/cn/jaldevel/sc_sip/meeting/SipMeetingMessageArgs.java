/*
 * Event payload that carries one MeetingMessage together with the enum forms of its op and type
 * and a session id, for delivery under ACTION_MEETING_EVENT. The message constructor resolves the
 * raw op and type strings through the enums' data maps. Parceling instead stores the enum names,
 * followed directly by the embedded message's own three strings.
 */
package cn.jaldevel.sc_sip.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;
import cn.jaldevel.sc_sip.SipInviteEventTypes;

import org.pjsip.pjsua2.SipMediaType;

public class SipMeetingMessageArgs extends AbsEventArgs {

    private static final String TAG = "cn.jaldevel.sip.SipMeetingMessageArgs";

    public static final String ACTION_MEETING_EVENT = "cn.jaldevel.sip.SipMeetingMessageArgs.ACTION_MEETING_EVENT";
    public static final String EXTRA_EMBEDDED = "EXTRA_SipEventArgs";

    private long sessionId;
    private SipMeetingMessageOps op;
    private SipMeetingMessageTypes type;
    private MeetingMessage message;

    /**
     * Set only through their setters, and not written to or read from the parcel.
     */
    private SipInviteEventTypes mEventType;
    private SipMediaType mMediaType;

    public SipMeetingMessageArgs(MeetingMessage message) {
        super();
        // -1 marks that no session is attached, since this constructor takes no session argument.
        this.sessionId = -1;
        // fromData is a plain map lookup, so an empty or unlisted op or type string leaves the
        // field null.
        this.op = SipMeetingMessageOps.fromData(message.getOp());
        this.type = SipMeetingMessageTypes.fromData(message.getType());
        this.message = message;
    }

    public SipInviteEventTypes getEventType() {
        return mEventType;
    }

    public void setEventType(SipInviteEventTypes eventType) {
        this.mEventType = eventType;
    }

    public SipMediaType getMediaType() {
        return mMediaType;
    }

    public void setMediaType(SipMediaType mediaType) {
        this.mMediaType = mediaType;
    }

    public SipMeetingMessageArgs(Parcel parcel) {
        super(parcel);
    }

    public long getSessionId() {
        return sessionId;
    }

    public SipMeetingMessageOps getOp() {
        return op;
    }

    public SipMeetingMessageTypes getType() {
        return type;
    }

    public MeetingMessage getMessage() {
        return message;
    }

    /**
     * Reads the session id, the op name and the type name, then lets the embedded message read its
     * three strings from the same position, mirroring writeToParcel. An empty name comes back as
     * null through fromName.
     */
    @Override
    protected void readFromParcel(Parcel parcel) {
        this.sessionId = parcel.readLong();
        this.op = SipMeetingMessageOps.fromName(parcel.readString());
        this.type = SipMeetingMessageTypes.fromName(parcel.readString());
        this.message = new MeetingMessage(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        // Enum names are written here, not the raw JSON strings, because readFromParcel restores
        // them with fromName rather than fromData.
        dest.writeString(op == null ? null : op.name());
        dest.writeString(type == null ? null : type.name());
        if (message != null) {
            message.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<SipMeetingMessageArgs> CREATOR = new Parcelable.Creator<SipMeetingMessageArgs>() {
        public SipMeetingMessageArgs createFromParcel(Parcel source) {
            return new SipMeetingMessageArgs(source);
        }

        public SipMeetingMessageArgs[] newArray(int size) {
            return new SipMeetingMessageArgs[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
