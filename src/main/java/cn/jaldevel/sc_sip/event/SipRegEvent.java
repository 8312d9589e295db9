/*
 * Bundles the result of a SIP registration (status code, reason phrase and expiration) so it can
 * travel through an Android Parcel, with two public string constants naming an action and an extra
 * key. Instances are built directly or rebuilt by CREATOR through the Parcel constructor, which
 * reads the fields in the same order writeToParcel writes them.
 */
package cn.jaldevel.sc_sip.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;

/***
 * 注册状态返回事件参数
 *
 */
public class SipRegEvent extends AbsEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_REGISTRATION_CHANGED";
    public static final String EXTRA_ARGS = "EXTRA_SipEventArgsREG_ARGS";
    private static final String TAG = "cn.jaldevel.sip.SipRegistrationEventArgs";

    /**
     * Simple C-like structure; the caller is free to read/write members directly.
     * Code: SIP code status. Reason: SIP reason phrase. Expiration: expiration time.
     */
    public int code;
    public String reason;
    public int expiration;

    public SipRegEvent(int code, String reason, int expiration) {
        super();
        this.code = code;
        this.reason = reason;
        this.expiration = expiration;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads int, string, int, matching the write order in writeToParcel; any change on one
        // side must be mirrored on the other or the fields are misread.
        code = in.readInt();
        reason = in.readString();
        expiration = in.readInt();
    }

    /**
     * Parcelable creator object.
     */
    public static final Parcelable.Creator<SipRegEvent> CREATOR = new Parcelable.Creator<SipRegEvent>() {
        @Override
        public SipRegEvent createFromParcel(Parcel in) {
            return new SipRegEvent(in);
        }

        @Override
        public SipRegEvent[] newArray(int size) {
            return new SipRegEvent[size];
        }
    };

    /**
     * Used by CREATOR; every field comes from readFromParcel.
     */
    public SipRegEvent(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here defines the Parcel layout that readFromParcel expects.
        dest.writeInt(this.code);
        dest.writeString(this.reason);
        dest.writeInt(this.expiration);
    }
}
