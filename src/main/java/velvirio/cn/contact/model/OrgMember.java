/*
 * Member record of the organisation, with a deptId, a name, a landline and a mobile number and an
 * active flag; it travels between Android components as a Parcelable. Writing and reading share
 * one fixed order of six fields, kept in writeToParcel and readFromParcel, and CREATOR builds each
 * instance through the Parcel constructor. The other two constructors fill the fields directly or
 * leave them null for the setters.
 */
package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 组织机构人员
 */
public class OrgMember implements Parcelable {

    /**
     * Delegates to readFromParcel so the read order is kept in one place.
     */
    protected OrgMember(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<OrgMember> CREATOR = new Creator<OrgMember>() {
        @Override
        public OrgMember createFromParcel(Parcel in) {
            return new OrgMember(in);
        }

        @Override
        public OrgMember[] newArray(int size) {
            return new OrgMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Same order as readFromParcel; id, deptId and isActive must be non-null.
        out.writeLong(id);
        out.writeLong(deptId);
        out.writeString(memName);
        out.writeString(memTel);
        out.writeString(memMobile);
        out.writeInt(isActive);
    }

    /**
     * The three strings may come back null when they were written null, since writeString and
     * readString carry null; the longs and the int cannot.
     */
    private void readFromParcel(Parcel in) {
        id = in.readLong();
        deptId = in.readLong();
        memName = in.readString();
        memTel = in.readString();
        memMobile = in.readString();
        isActive = in.readInt();
    }

    /**
     * Parameter order follows the parcel order of the six fields.
     */
    public OrgMember(Long id, Long deptId, String memName, String memTel, String memMobile, Integer isActive) {
        this.id = id;
        this.deptId = deptId;
        this.memName = memName;
        this.memTel = memTel;
        this.memMobile = memMobile;
        this.isActive = isActive;
    }

    /**
     * Fields stay null until the setters fill them.
     */
    public OrgMember() {
    }

    private Long id;
    private Long deptId;
    private String memName;
    /** 座机号码 */
    private String memTel;
    /** 手机号码 */
    private String memMobile;
    private Integer isActive;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public String getMemName() {
        return memName;
    }

    public void setMemName(String memName) {
        this.memName = memName;
    }

    public String getMemTel() {
        return memTel;
    }

    public void setMemTel(String memTel) {
        this.memTel = memTel;
    }

    public String getMemMobile() {
        return memMobile;
    }

    public void setMemMobile(String memMobile) {
        this.memMobile = memMobile;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }
}
