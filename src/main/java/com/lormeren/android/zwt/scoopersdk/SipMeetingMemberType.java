package com.lormeren.android.zwt.scoopersdk;

/**
 * Member kinds for a meeting; None is the unset value.
 */
public enum SipMeetingMemberType {

    /**
     * type is None
     */
    None,
    /**
     * Group,default member
     */
    Group,
    /**
     * public meeting
     */
    Public,
    /**
     * private meeting
     */
    Private,
    /**
     * 拨打电话拉入会议成员
     */
    Dial
}
