package cn.jaldevel.sc_sip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the event payloads sent in broadcasts; a subclass reads its fields back in
 * readFromParcel, in the order that its writeToParcel writes them.
 */
public abstract class AbsEventArgs implements Parcelable {

    public AbsEventArgs() {
    }

    public AbsEventArgs(Parcel in) {
        readFromParcel(in);
    }

    protected abstract void readFromParcel(Parcel in);

    @Override
    public int describeContents() {
        return 0;
    }
}
