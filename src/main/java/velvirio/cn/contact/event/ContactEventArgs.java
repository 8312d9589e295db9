/*
 * Carries a contact event as a Parcelable: a type code, an id and an optional model object. When
 * read back from a Parcel, the type code selects the CREATOR of DispGroup, OrgDept or OrgMember
 * for the data section. writeToParcel and readFromParcel must keep the same field order: type, id,
 * a presence marker, then the model's own fields.
 */
package velvirio.cn.contact.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

public class ContactEventArgs extends AbsEventArgs {
    private static final String TAG = "velvirio.cn.contact.ContactEventArgs";

    /**
     * Type codes are also the key that readFromParcel uses to choose how to rebuild data.
     */
    public static final int TYPE_DISP_GROUP = 1;
    public static final int TYPE_ORG_DEPARTMENT = 2;
    public static final int TYPE_ORG_MEMBER = 3;
    public static final int TYPE_LOCAL_CONTACT = 4;

    public static final String ACTION_LOADED = "velvirio.cn.contact.ContactEventArgs.ACTION_LOADED";
    public static final String ACTION_RESET = "velvirio.cn.contact.ContactEventArgs.ACTION_RESET";
    public static final String EXTRA_ARGS = "Extra_AbsEventArgs";

    private int type;
    /**
     * Stays -1 unless the three-argument constructor supplies an id.
     */
    private long id = -1L;
    private Parcelable data = null;

    /**
     * Leaves type at 0, which matches none of the TYPE_ constants.
     */
    public ContactEventArgs() {}

    public ContactEventArgs(int type) {
        this.type = type;
    }

    public ContactEventArgs(int type, long id, Parcelable data) {
        this.type = type;
        this.id = id;
        this.data = data;
    }

    /**
     * CREATOR uses this constructor to rebuild an instance from a Parcel.
     */
    public ContactEventArgs(Parcel source) {
        this.readFromParcel(source);
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public Parcelable getData() {
        return data;
    }

    @Override
    protected void readFromParcel(Parcel source) {
        this.type = source.readInt();
        this.id = source.readLong();
        // A 0 marker means no data followed. Otherwise the type picks the creator for the
        // remaining bytes; any other type leaves data null and reads nothing more.
        if (source.readInt() == 0) {
            return;
        }
        switch (this.type) {
            case TYPE_DISP_GROUP:
                this.data = DispGroup.CREATOR.createFromParcel(source);
                break;
            case TYPE_ORG_DEPARTMENT:
                this.data = OrgDept.CREATOR.createFromParcel(source);
                break;
            case TYPE_ORG_MEMBER:
                this.data = OrgMember.CREATOR.createFromParcel(source);
                break;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes type and id before the marker, matching the order in which readFromParcel reads
        // them.
        dest.writeInt(this.type);
        dest.writeLong(this.id);
        if (this.data == null) {
            dest.writeInt(0);
        } else {
            // Writes a 1 marker and the model's fields directly, without a class name, so
            // readFromParcel relies on type matching the actual class of data.
            dest.writeInt(1);
            this.data.writeToParcel(dest, flags);
        }
    }

    /**
     * Android uses this CREATOR to rebuild ContactEventArgs from a Parcel and to allocate typed
     * arrays.
     */
    public static final Parcelable.Creator<ContactEventArgs> CREATOR = new Parcelable.Creator<ContactEventArgs>() {
        @Override
        public ContactEventArgs createFromParcel(Parcel source) {
            return new ContactEventArgs(source);
        }

        @Override
        public ContactEventArgs[] newArray(int size) {
            return new ContactEventArgs[size];
        }
    };
}
