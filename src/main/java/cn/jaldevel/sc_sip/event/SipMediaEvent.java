/*
 * Parcels the id of the call whose media changed as a single int. CREATOR rebuilds the event
 * through the Parcel constructor, which AbsEventArgs routes to readFromParcel.
 */
package cn.jaldevel.sc_sip.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;

/**
 * Media of a call changed; carries the call id.
 */
public class SipMediaEvent extends AbsEventArgs {
    public int sessionId;

    public SipMediaEvent(int sessionId) {
        super();
        this.sessionId = sessionId;
    }

    public SipMediaEvent(Parcel in) {
        super(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads the only int that writeToParcel writes. A new field must be written and read at
        // the same position in both methods.
        sessionId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sessionId);
    }

    public static final Parcelable.Creator<SipMediaEvent> CREATOR = new Parcelable.Creator<SipMediaEvent>() {
        @Override
        public SipMediaEvent createFromParcel(Parcel in) {
            return new SipMediaEvent(in);
        }

        @Override
        public SipMediaEvent[] newArray(int size) {
            return new SipMediaEvent[size];
        }
    };
}
