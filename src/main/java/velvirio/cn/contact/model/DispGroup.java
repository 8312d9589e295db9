/*
 * Holds one dispatch-group record in eight boxed fields and moves it between components through
 * Android Parcels. writeToParcel writes the fields in a fixed order, and CREATOR rebuilds an
 * instance through the protected Parcel constructor, which reads them back in that same order. The
 * TYPE_ constants are plain int codes kept next to the fields.
 */
package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 调度组
 */
public class DispGroup implements Parcelable{
    /** 快速组 */
    public final static int TYPE_SHORTCUTS = 0;
    /** 调度组（语音） */
    public final static int TYPE_PTT = 1;
    /** 调度组（广播） */
    public final static int TYPE_BROADCAST = 2;

    // ///////////////////////////////////////////////////////////////////////////
// /Parcelable协议实现区域
// ///////////////////////////////////////////////////////////////////////////
    protected DispGroup(Parcel in) {
        // Reads the fields in the order writeToParcel wrote them; Parcel data carries no names, so
        // the two lists must match.
        readFromParcel(in);
    }

    /**
     * Parcelable lookup point, used to turn Parcel data back into DispGroup objects and to size
     * arrays of them.
     */
    public static final Creator<DispGroup> CREATOR = new Creator<DispGroup>() {
        @Override
        public DispGroup createFromParcel(Parcel in) {
            return new DispGroup(in);
        }

        @Override
        public DispGroup[] newArray(int size) {
            return new DispGroup[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero: no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each numeric field is unboxed here, so a null id or null Integer field throws
        // NullPointerException; only groupName may be null, since writeString accepts it.
        out.writeLong(id);
        out.writeInt(centerId);
        out.writeString(groupName);
        out.writeInt(groupLevel);
        out.writeInt(groupType);
        out.writeInt(groupNo);
        out.writeInt(sortIndex);
        out.writeInt(isActive);
    }

    /**
     * Adding a field means adding it at the same position here and in writeToParcel, or every
     * later field is read from the wrong place.
     */
    private void readFromParcel(Parcel in) {
        id =in.readLong();
        centerId =in.readInt();
        groupName =in.readString();
        groupLevel =in.readInt();
        groupType =in.readInt();
        groupNo =in.readInt();
        sortIndex =in.readInt();
        isActive =in.readInt();
    }

    /**
     * Stores the given references as they are; nulls are accepted but must be replaced before
     * parceling.
     */
    public DispGroup(Long id, Integer centerId, String groupName, Integer groupLevel, Integer groupType, Integer groupNo, Integer sortIndex, Integer isActive) {
        this.id = id;
        this.centerId = centerId;
        this.groupName = groupName;
        this.groupLevel = groupLevel;
        this.groupType = groupType;
        this.groupNo = groupNo;
        this.sortIndex = sortIndex;
        this.isActive = isActive;
    }

    /**
     * Leaves every field null, so the setters must fill all numeric fields before writeToParcel is
     * called.
     */
    public DispGroup() {
    }

    private Long id;
    private Integer centerId;
    private String groupName;
    private Integer groupLevel;
    private Integer groupType;
    private Integer groupNo;
    private Integer sortIndex;
    private Integer isActive;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getCenterId() {
        return centerId;
    }

    public void setCenterId(Integer centerId) {
        this.centerId = centerId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getGroupLevel() {
        return groupLevel;
    }

    public void setGroupLevel(Integer groupLevel) {
        this.groupLevel = groupLevel;
    }

    public Integer getGroupType() {
        return groupType;
    }

    public void setGroupType(Integer groupType) {
        this.groupType = groupType;
    }

    /**
     * 组码
     * @return
     */
    public Integer getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(Integer groupNo) {
        this.groupNo = groupNo;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }

}
