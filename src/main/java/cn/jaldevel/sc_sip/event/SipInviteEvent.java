/*
 * Carries one invite-session state change across a Parcel. writeToParcel stores the session id,
 * the event type by its enum name, and the ringing flag, and the Parcel constructor reads them
 * back in that same order through AbsEventArgs.
 */
package cn.jaldevel.sc_sip.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;
import cn.jaldevel.sc_sip.SipInviteEventTypes;

/**
 * Invite event of a session; ringing is 1 while the last status is 180 Ringing, else 0.
 */
public class SipInviteEvent extends AbsEventArgs {
    public int sessionId;
    public SipInviteEventTypes eventType;
    public int ringing;

    public SipInviteEvent(int sessionId, SipInviteEventTypes eventType, int ringing) {
        super();
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.ringing = ringing;
    }

    public SipInviteEvent(Parcel in) {
        super(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        sessionId = in.readInt();
        String type = in.readString();
        // A null name stands for a null type. valueOf throws IllegalArgumentException for a name
        // that matches no constant, so the sender and the receiver must share the same constant
        // names.
        eventType = type == null ? null : SipInviteEventTypes.valueOf(type);
        ringing = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order int, string, int must match readFromParcel exactly, or every field after a
        // mismatch is read from the wrong bytes.
        dest.writeInt(sessionId);
        dest.writeString(eventType == null ? null : eventType.name());
        dest.writeInt(ringing);
    }

    public static final Parcelable.Creator<SipInviteEvent> CREATOR = new Parcelable.Creator<SipInviteEvent>() {
        @Override
        public SipInviteEvent createFromParcel(Parcel in) {
            return new SipInviteEvent(in);
        }

        @Override
        public SipInviteEvent[] newArray(int size) {
            return new SipInviteEvent[size];
        }
    };
}
