/*
 * Department record of the organisation, passed between Android components as a Parcelable. The
 * Parcel constructor goes through readFromParcel, so the wire order is kept in writeToParcel and
 * readFromParcel alone, and CREATOR builds each instance through that constructor. The full
 * constructor and the empty one build instances directly, the latter leaving every field null for
 * the setters.
 */
package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 组织机构部门. orgCode is the parent's code, a dot and the department's own part ("001.002").
 */
public class OrgDept implements Parcelable {

    /**
     * Fields are filled from the parcel in readFromParcel's order.
     */
    protected OrgDept(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<OrgDept> CREATOR = new Creator<OrgDept>() {
        @Override
        public OrgDept createFromParcel(Parcel in) {
            return new OrgDept(in);
        }

        @Override
        public OrgDept[] newArray(int size) {
            return new OrgDept[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Same order as readFromParcel; id, parentId and isActive must be non-null.
        out.writeLong(id);
        out.writeLong(parentId);
        out.writeString(deptName);
        out.writeString(orgCode);
        out.writeInt(isActive);
    }

    /**
     * Values come back as primitives boxed again, so a department sent with id 7 and parentId 3
     * returns with 7 and 3, never with null.
     */
    private void readFromParcel(Parcel in) {
        id = in.readLong();
        parentId = in.readLong();
        deptName = in.readString();
        orgCode = in.readString();
        isActive = in.readInt();
    }

    /**
     * Sets every field, with parameters in the same order as the parcel.
     */
    public OrgDept(Long id, Long parentId, String deptName, String orgCode, Integer isActive) {
        this.id = id;
        this.parentId = parentId;
        this.deptName = deptName;
        this.orgCode = orgCode;
        this.isActive = isActive;
    }

    public OrgDept() {
    }

    private Long id;
    private Long parentId;
    private String deptName;
    private String orgCode;
    private Integer isActive;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }
}
