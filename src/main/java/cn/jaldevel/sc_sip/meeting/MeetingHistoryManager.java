package cn.jaldevel.sc_sip.meeting;

import android.content.Context;

import cn.jaldevel.sc_sip.SipContext;

/***
 * 会议记录管理器: the meetings that MeetingActivity stores through SipContext's
 * MeetingContentProvider.
 */
public class MeetingHistoryManager {
	private Context context;
	private SipContext sipContext;

	public MeetingHistoryManager(Context context, SipContext sipContext) {
		this.context = context;
		this.sipContext = sipContext;
	}
}
