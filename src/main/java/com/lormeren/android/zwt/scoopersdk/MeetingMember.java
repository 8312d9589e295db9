/*
 * Models one participant of a SIP meeting and passes it between Android components as a
 * Parcelable. A participant is built from a dial number or from a parameter map. Its status is
 * kept twice: as the last SipMeetingMessageState given to setState, and as allState, an int
 * bitmask that setState updates and the boolean queries read. writeToParcel and readFromParcel
 * move every field in one fixed order, writing enums as ordinals with -1 for null and the color
 * with 0 for null. The display color is picked at random on the first getColor call and kept after
 * that.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;

import java.util.Map;
import java.util.Random;

public class MeetingMember implements Parcelable{
        /**
         * Values 1, 2, 4 and 5 are call statuses that setState assigns over the whole mask. Values
         * 8, 16, 32 and 64 are single-bit flags that are ORed in and cleared one at a time.
         */
        public static final int NORMAL = 0;
        public static final int LEAVE = 1;
        public static final int WAITING = 2;
        public static final int CALLST_RING = 4;
        public static final int CALLST_FAIL = 5;
        public static final int AUDIENCE = 8;	//旁听
        public static final int FOLLOW = 16;	//跟随视频
        public static final int LOOK_VIDEO = 32;	//被看视频
        public static final int ALONG = 64;

        private boolean host = false;
        private long id;	//网络ID
        private String tel;	//用于指定拨打
        private String name;		//硬终端会议中的显示名称
        private SipMeetingMemberType memberType;
        /**
         * Set directly rather than through setState, so allState still starts at NORMAL (0) while
         * state is Waiting.
         */
        private SipMeetingMessageState state = SipMeetingMessageState.Waiting;
        private boolean video = false;	//是否终端

        /**
         * Combined bitmask built from the constants above; it changes only in setState,
         * cancelSendVideo and cancelLookVideo.
         */
        private int allState = NORMAL;

        private int volLevel;	//音量大小

        /**
         * Stays null until getColor fills it in, and it is written to the parcel as 0 while null.
         */
        private Integer color;

        public static final Creator<MeetingMember> CREATOR = new Creator<MeetingMember>() {
            public MeetingMember createFromParcel(Parcel parcel) {
                return new MeetingMember(parcel);
            }

            public MeetingMember[] newArray(int size) {
                return new MeetingMember[size];
            }
        };

        /**
         * Used only by CREATOR; every field comes from the parcel, in the order writeToParcel
         * wrote it.
         */
        protected MeetingMember(Parcel parcel) {
            readFromParcel(parcel);
        }

        /**
         * A dialled member gets its number as its display name too, and has type Dial; id stays 0.
         */
        public MeetingMember(String tel) {
            host = false;
            this.tel = tel;
            name = tel;
            memberType = SipMeetingMemberType.Dial;
        }

        /**
         * Reads the "sipuser" and "username" keys; a key the map does not hold leaves tel or name
         * null.
         */
        public MeetingMember(Map<String, String> params) {
            host = false;
            tel = params.get("sipuser");
            name = params.get("username");
            memberType = SipMeetingMemberType.Public;
        }

        /**
         * The write order here must match readFromParcel exactly, since Parcel fields have no
         * names; adding a field means adding it at the same position in both methods.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(host?1:0);
            parcel.writeLong(id);
            parcel.writeString(tel);
            parcel.writeString(name);
            // -1 marks a null enum, because every real ordinal is 0 or higher.
            parcel.writeInt(memberType == null ? -1 : memberType.ordinal());
            parcel.writeInt(state != null ? state.ordinal() : -1);
            parcel.writeInt(video?1:0);
            parcel.writeInt(allState);
            parcel.writeInt(volLevel);
            // A null color is written as 0. randColor always sets the alpha byte, so a color it
            // made is never 0 and comes back unchanged.
            parcel.writeInt(color == null ? 0 : color.intValue());
        }

        private void readFromParcel(Parcel parcel) {
            host = parcel.readInt() == 1;
            id = parcel.readLong();
            tel = parcel.readString();
            name = parcel.readString();
            int i = parcel.readInt();
            // The ordinal is used as an index into values(), so both sides must have the same enum
            // constant order; an index outside the array throws ArrayIndexOutOfBoundsException.
            memberType = i == -1 ? null : SipMeetingMemberType.values()[i];
            i = parcel.readInt();
            state = i == -1 ? null : SipMeetingMessageState.values()[i];
            video = parcel.readInt()==1;
            allState = parcel.readInt();
            volLevel = parcel.readInt();
            i = parcel.readInt();
            // 0 turns back into null, so getColor on the copy picks a new random color.
            color = i == 0 ? null : i;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Makes a new Random on each call. The sum 0x444444 + nextInt(0x9C9C9C) lies between
         * 0x444444 and 0xE0E0DF, which never reaches the alpha byte, and the OR with 0xFF000000
         * makes the color fully opaque.
         */
        public static int randColor(){
            Random rd = new Random();
            return 0xFF000000 | (0x444444 + rd.nextInt(0x9C9C9C));
        }

        public boolean isHost() {
            return host;
        }

        public void setHost(boolean host) {
            this.host = host;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public SipMeetingMemberType getMemberType() {
            return memberType;
        }

        public void setMemberType(SipMeetingMemberType memberType) {
            this.memberType = memberType;
        }

        public SipMeetingMessageState getState() {
            return state;
        }

        /**
         * The state must not be null, because a switch on a null enum throws NullPointerException.
         * A constant with no case below changes state but leaves allState as it was.
         */
        public void setState(SipMeetingMessageState state) {
            this.state = state;
            switch (state){
                // Leave, Waiting, CallstRing and CallstFail replace the whole mask, dropping every
                // flag. For example, 40 (AUDIENCE|LOOK_VIDEO) followed by Waiting gives 2.
                case Leave:
                    allState = LEAVE;
                    break;
                case Waiting:
                    allState = WAITING;
                    break;
                case CallstRing:
                    allState = CALLST_RING;
                    break;
                case CallstFail:
                    allState = CALLST_FAIL;
                    break;
                case Audience:
                    // Adds the audience flag and keeps the call status bits.
                    allState |= AUDIENCE;
                    break;
                case Speaking:
                    // Clears every call status bit and AUDIENCE but keeps ALONG, FOLLOW and
                    // LOOK_VIDEO; for example 72 (AUDIENCE|ALONG) becomes 64.
                    allState &= ~(LEAVE | WAITING | CALLST_RING | CALLST_FAIL | AUDIENCE);
                    break;
                case PrivateTalk:
                    // & binds tighter than |, so this clears AUDIENCE and then sets ALONG; for
                    // example 8 becomes 64.
                    allState = allState & ~AUDIENCE | ALONG;
                    break;
                case MeetTalk:
                    // Unlike Speaking, this keeps AUDIENCE while clearing ALONG and the call
                    // status bits.
                    allState &= ~(ALONG | LEAVE | WAITING | CALLST_RING | CALLST_FAIL);
                    break;
                case SENDVIDEO:
                    // Sets FOLLOW and clears LOOK_VIDEO in one step, so this member does not carry
                    // both flags after SENDVIDEO.
                    allState = allState & ~LOOK_VIDEO | FOLLOW;
                    break;
                case LOOKVIDEO:
                    allState |= LOOK_VIDEO;
                    break;
            }
        }

        public boolean isVideo() {
            return video;
        }

        public void setVideo(boolean video) {
            this.video = video;
        }

        public int getAllState() {
            return allState;
        }

        public int getvLevel() {
            return volLevel;
        }

        public void setvLevel(int volLevel) {
            this.volLevel = volLevel;
        }

        public boolean isCallstFail(){
            // CALLST_FAIL shares its bits with LEAVE and CALLST_RING, so both must be set
            return (allState & CALLST_FAIL) == CALLST_FAIL;
        }

        /**
         * Requires the CALLST_RING bit to be clear, so a mask of 5 (CALLST_FAIL) counts as failed,
         * not left: 1 gives true and 5 gives false.
         */
        public boolean isLeave(){
            return (allState & CALLST_RING) == 0 && (allState & LEAVE) != 0;
        }

        public boolean isCallstRing(){
            // The mirror of isLeave: 4 gives true, while 5 gives false because its LEAVE bit is
            // set.
            return (allState & CALLST_RING) != 0 && (allState & LEAVE) == 0;
        }

        public boolean isAudience(){
            return (allState & AUDIENCE) != 0;
        }

        public boolean isAlong(){
            return (allState & ALONG) != 0;
        }

        public boolean isFollow(){
            return (allState & FOLLOW) != 0;
        }

        public boolean isLookVideo(){
            return (allState & LOOK_VIDEO) != 0;
        }

        /**
         * Clears only FOLLOW; state keeps the last value given to setState.
         */
        public void cancelSendVideo(){
            allState &= ~FOLLOW;
        }

        public void cancelLookVideo(){
            // Clears only LOOK_VIDEO, leaving state as it is.
            allState &= ~LOOK_VIDEO;
        }

        /**
         * Assigns the color on first use and keeps it, so later calls and writeToParcel all see
         * the same value.
         */
        public Integer getColor() {
            if(color == null)
                color = MeetingMember.randColor();
            return color;
        }
    }
