/*
 * Event payload that carries one PoCMessage, with its op and type resolved to enum constants and
 * the session id it belongs to, for delivery under ACTION_POC_EVENT. The constructors look up the
 * raw op and type strings through the enums' data maps. Parceling writes the session id and the
 * enum names, then the message's own fields, and readFromParcel reads them back in that order.
 */
package cn.jaldevel.sc_sip.poc;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;

public class SipPoCMessageArgs extends AbsEventArgs {

    private static final String TAG = "cn.jaldevel.sip.SipPoCMessageArgs";

    public static final String ACTION_POC_EVENT = "cn.jaldevel.sip.SipPoCMessageArgs.ACTION_POC_EVENT";
    public static final String EXTRA_EMBEDDED = "EXTRA_SipEventArgs";

    private long sessionId;
    private SipPoCMessageOps op;
    private SipPoCMessageTypes type;
    private PoCMessage message;

    /**
     * Ties the event to a given session, while the one-argument constructor stores -1 when there
     * is none.
     */
    public SipPoCMessageArgs(long sessionId, PoCMessage message) {
        super();
        this.sessionId = sessionId;
        // fromData gives null for any op or type string it does not list, for example type
        // "release_ptt".
        this.op = SipPoCMessageOps.fromData(message.getOp());
        this.type = SipPoCMessageTypes.fromData(message.getType());
        this.message = message;
    }

    public SipPoCMessageArgs(PoCMessage message) {
        super();
        this.sessionId = -1;
        this.op = SipPoCMessageOps.fromData(message.getOp());
        this.type = SipPoCMessageTypes.fromData(message.getType());
        this.message = message;
    }

    public SipPoCMessageArgs(Parcel parcel) {
        super(parcel);
    }

    public long getSessionId() {
        return sessionId;
    }

    public SipPoCMessageOps getOp() {
        return op;
    }

    public SipPoCMessageTypes getType() {
        return type;
    }

    public PoCMessage getMessage() {
        return message;
    }

    /**
     * fromName turns the written names back into constants, and an empty name gives null. The
     * embedded message then reads its three strings from the same position.
     */
    @Override
    protected void readFromParcel(Parcel parcel) {
        this.sessionId = parcel.readLong();
        this.op = SipPoCMessageOps.fromName(parcel.readString());
        this.type = SipPoCMessageTypes.fromName(parcel.readString());
        this.message = new PoCMessage(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        // Names from name() are written so that fromName can restore them exactly.
        dest.writeString(op == null ? null : op.name());
        dest.writeString(type == null ? null : type.name());
        if (message != null) {
            message.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<SipPoCMessageArgs> CREATOR = new Parcelable.Creator<SipPoCMessageArgs>() {
        public SipPoCMessageArgs createFromParcel(Parcel source) {
            return new SipPoCMessageArgs(source);
        }

        public SipPoCMessageArgs[] newArray(int size) {
            return new SipPoCMessageArgs[size];
        }
    };
}
