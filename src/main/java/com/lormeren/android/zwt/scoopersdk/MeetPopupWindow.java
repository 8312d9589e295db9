/*
 * Shows a full-screen popup of actions for one meeting member, anchored to the bottom of a parent
 * view. The constructor inflates the layout and wires the click handling once. Each
 * showPopupWindow call first restores every row through resetView, hides or relabels rows
 * according to the member's state, and then shows the window. Taps on action rows are passed to
 * the listener set with setOnClickListener and then close the menu, while the cancel button and
 * the dimmed background only close it.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormeren.android.zwt.R;

/**
 * 会议成员操作弹出菜单
 */
public class MeetPopupWindow extends PopupWindow implements OnClickListener {
    private Context context;
    private View rootView; // 底部视图
    private Button cancelButton;  // 取消
    private TextView nameTextView, recallTextView, moveOutTextView, audienceTextView, followTextView, lookVideoTextView, alongTextView, hungupTextView, callOtherTextView;

    private View.OnClickListener onClickListener;

    public MeetPopupWindow(Context context) {
        // The content view is null here and is supplied in initView; MATCH_PARENT in both
        // directions makes the window cover the screen, so the translucent background dims
        // everything behind the menu.
        super(null, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.popupwindow_meeting, null);
        setContentView(rootView);

        setAnimationStyle(R.style.PopupWindowAnimationFade_meeting);
        // Semi-transparent black backdrop; together with setOutsideTouchable it lets touches
        // outside the content close the popup.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        setFocusable(true);
        setOutsideTouchable(true);

        cancelButton = rootView.findViewById(R.id.btn_cancel);
        nameTextView = rootView.findViewById(R.id.tv_name);
        recallTextView = rootView.findViewById(R.id.tv_recall);
        callOtherTextView = rootView.findViewById(R.id.tv_call_other);
        moveOutTextView = rootView.findViewById(R.id.tv_move_out);
        audienceTextView = rootView.findViewById(R.id.tv_audience);
        followTextView = rootView.findViewById(R.id.tv_follow);
        lookVideoTextView = rootView.findViewById(R.id.tv_look_video);
        alongTextView = rootView.findViewById(R.id.tv_along);
        hungupTextView = rootView.findViewById(R.id.tv_hang_up);

        // Cancel only dismisses and never reaches the external listener, unlike the action rows
        // wired below.
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        // rootView is the backdrop, and onClick compares against it so that background taps close
        // the menu without notifying the listener.
        rootView.setOnClickListener(this);
        recallTextView.setOnClickListener(this);
        callOtherTextView.setOnClickListener(this);
        moveOutTextView.setOnClickListener(this);
        audienceTextView.setOnClickListener(this);
        followTextView.setOnClickListener(this);
        lookVideoTextView.setOnClickListener(this);
        alongTextView.setOnClickListener(this);
        hungupTextView.setOnClickListener(this);
    }

    /**
     * The popup is reused for each member, so without this reset, rows hidden or relabelled for an
     * earlier member would stay that way; callOtherTextView is the only row hidden by default.
     */
    private void resetView() {
        recallTextView.setVisibility(View.VISIBLE);
        callOtherTextView.setVisibility(View.GONE);
        moveOutTextView.setVisibility(View.VISIBLE);

        audienceTextView.setVisibility(View.VISIBLE);
        followTextView.setVisibility(View.VISIBLE);
        lookVideoTextView.setVisibility(View.VISIBLE);
        alongTextView.setVisibility(View.VISIBLE);
        hungupTextView.setVisibility(View.VISIBLE);

        audienceTextView.setText(R.string.meeting_state_audience);
        alongTextView.setText(R.string.meeting_state_along);
        followTextView.setText(R.string.meeting_state_follow);
        lookVideoTextView.setText(R.string.meeting_state_look_video);
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * Receives taps from the action rows only; if it is null, a tap just dismisses the menu.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * The title checks leave before call failure, so a member flagged both ways gets the leave
     * wording. The state checks below run in a fixed order (ringing, left, call failed, in
     * meeting), and each one returns early.
     */
    public void showPopupWindow(View parent, MeetingMember meetingMember) {
        resetView();
        if (meetingMember.isLeave()) {
            nameTextView.setText(context.getResources().getString(R.string.meeting_pop_name_leave, meetingMember.getName()));
        } else if (meetingMember.isCallstFail()) {
            nameTextView.setText(context.getResources().getString(R.string.meeting_pop_name_call_fail, meetingMember.getName()));
        } else {
            nameTextView.setText(meetingMember.getName());
        }

        // The finally block makes every path, including the early returns, end by showing the
        // popup.
        try {
            // While the call is ringing, hang-up is the only action left visible.
            if (meetingMember.isCallstRing()) {
                // 除挂断外都隐藏
                recallTextView.setVisibility(View.GONE);
                callOtherTextView.setVisibility(View.GONE);
                moveOutTextView.setVisibility(View.GONE);

                audienceTextView.setVisibility(View.GONE);
                followTextView.setVisibility(View.GONE);
                lookVideoTextView.setVisibility(View.GONE);
                alongTextView.setVisibility(View.GONE);
                return;
            }

            // A member who has left keeps only recall and move-out.
            if (meetingMember.isLeave()) {
                callOtherTextView.setVisibility(View.GONE);
                // 不可用，隐藏
                audienceTextView.setVisibility(View.GONE);
                followTextView.setVisibility(View.GONE);
                lookVideoTextView.setVisibility(View.GONE);
                alongTextView.setVisibility(View.GONE);
                hungupTextView.setVisibility(View.GONE);
                return;
            }

            // After a failed call, only recall and hang-up remain.
            if (meetingMember.isCallstFail()) {
                // 移出会议室不可用，隐藏
                moveOutTextView.setVisibility(View.GONE);
                // 不可用，隐藏
                audienceTextView.setVisibility(View.GONE);
                followTextView.setVisibility(View.GONE);
                lookVideoTextView.setVisibility(View.GONE);
                alongTextView.setVisibility(View.GONE);
                return;
            }

            // 在会议里面，可挂断
            recallTextView.setVisibility(View.GONE);
            callOtherTextView.setVisibility(View.GONE);
            moveOutTextView.setVisibility(View.GONE);

            if (meetingMember.isAudience()) {
                // 听众
                audienceTextView.setText(R.string.meeting_state_audience_cancel);
            }

            // Along outranks the others: it hides follow and look-video, so a member who is both
            // along and following sees only the along cancel option. The audience label was
            // already set independently above.
            if (meetingMember.isAlong()) {
                // 同行
                alongTextView.setText(R.string.meeting_state_along_cancel);
                followTextView.setVisibility(View.GONE);
                lookVideoTextView.setVisibility(View.GONE);
                return;
            }

            // Follow hides look-video, so the look-video row appears only when the member is
            // neither along nor following.
            if (meetingMember.isFollow()) {
                // 跟随
                followTextView.setText(R.string.meeting_state_follow_cancel);
                lookVideoTextView.setVisibility(View.GONE);
                return;
            }

            if (meetingMember.isLookVideo()) {
                // 看屏
                lookVideoTextView.setText(R.string.meeting_state_look_video_cancel);
            }
        } finally {
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Views are compared by identity; any other clicked view is forwarded to the listener, and
     * then the window closes.
     */
    public void onClick(View view) {
        if (view == rootView) {
            dismiss();
            return;
        }

        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
        dismiss();
    }

}
