/*
 * Tracks the state of a SIP conference call, sends meeting control commands and relays meeting
 * notices to registered listeners. Callers construct it with an activity and a SipContext, then
 * call registerReceiver with a listener before meeting broadcasts arrive. Invite events set or
 * clear the session and the in-meeting flag. Meeting notices update the host, broadcast source,
 * looked-at member, the all-mute/locked/follow flags and a per-number member map. Command methods
 * need a live sipSession and turn user actions into sendMeetingConReq calls. When the last
 * listener unregisters, the broadcast receiver is removed and destroy drops the references.
 */
package cn.jaldevel.sc_sip.meeting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import cn.jaldevel.sc_sip.SipConfigurationEntry;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * 解析json数据
 */
public class MeetingManager extends BroadcastReceiver {
	private static final String TAG = MeetingManager.class
			.getCanonicalName();

	/**
	 * Used for toasts and, through its application context, for registering and unregistering this
	 * receiver; set to null by destroy.
	 */
	private Activity activity;
	private SipContext sipContext;

	/**
	 * Taken from the constructor when the current session is a meeting, refreshed from sipContext
	 * on every invite event, and nulled on TERMINATED; most command methods refuse to run while it
	 * is null.
	 */
	private SipSession sipSession;

	/**
	 * Number dialed to create a meeting, read from configuration with a default.
	 */
	private String dispatchNum;

	/**
	 * Passed to makeMeeting only when PRIORITY_PSTN is true; otherwise an empty string is sent.
	 */
	private String pstnNum;

	/**
	 * Ensures the receiver is registered once, however many listeners are added.
	 */
	private boolean isRegister;

	/**
	 * Set once makeMeeting is requested and cleared on CONNECTED or TERMINATED, so a second
	 * createMeeting in between is refused.
	 */
	private boolean isCreateMeeting = false;

	/**
	 * Last non-empty v_src from a MeetingState notice; used to spot source changes and to decide
	 * whether a look-video target is the broadcast source.
	 */
	private String broadcastSource;

	/**
	 * Login user when this side creates or hosts the meeting, replaced by the chairman field of
	 * MeetingState notices; join entries equal to it are skipped.
	 */
	private String hostTel;

	/**
	 * Null until the first look_video notice, and set to an empty string when the looked-at number
	 * equals broadcastSource.
	 */
	private String currentLookTel;

	// 是否入会
	private boolean isInMeeting = false;

	/**
	 * Set only from the all_audience field of MeetingState notices, and read by sendAllAudience to
	 * pick the opposite command.
	 */
	private boolean isAllAudience = false;

	private boolean isAllLocked = false;

	private boolean isAllFollow = false;

	/**
	 * Set locally by the private-talk methods, together with alongNumber, not by server notices.
	 */
	private boolean isAlong = false;

	private String alongNumber;

	/**
	 * Member state keyed by phone number; writes in this class lock on the map itself.
	 */
	private final Map<String, MeetingMemberState> memberMap = new HashMap<String, MeetingMemberState>();

	/**
	 * Clears the in-meeting flag, the activity, context and session references and all listeners;
	 * memberMap and the other flags keep their values.
	 */
	public void destroy() {
		isInMeeting = false;
		this.activity = null;
		this.sipContext = null;
		this.sipSession = null;
		eventListenerList.clear();
	}

	/**
	 * Listeners are notified in the order they were added; add does not check for duplicates, so
	 * one listener added twice is called twice.
	 */
	private List<MeetingEventListener> eventListenerList = new ArrayList<MeetingEventListener>();

	/**
	 * The receiver is registered only on the first call, with the application context and priority
	 * 1; every call adds the listener.
	 */
	public void registerReceiver(MeetingEventListener listener) {
		if (isRegister == false) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
			intentFilter.addAction("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT");
			// 会议
			intentFilter.addAction(SipMeetingMessageArgs.ACTION_MEETING_EVENT);
			// Priority only affects delivery order for ordered broadcasts.
			intentFilter.setPriority(1);
			this.activity.getApplicationContext().registerReceiver(this,
					intentFilter);
			isRegister = true;
		}
		this.eventListenerList.add(listener);
	}

	/**
	 * Unknown listeners are ignored; remove drops a single occurrence, and only when the list
	 * becomes empty is the receiver detached and destroy called.
	 */
	public void unregisterReceiver(MeetingEventListener listener) {
		if (this.eventListenerList.contains(listener) == false) {
			return;
		}
		this.eventListenerList.remove(listener);
		if (isRegister && this.eventListenerList.size() == 0) {
			this.activity.getApplicationContext().unregisterReceiver(this);
			isRegister = false;
			destroy();
		}
	}

	/**
	 * Inner non-static class, so each instance holds a reference to its manager; new members
	 * default to video on, volume 0 and Speaking.
	 */
	public class MeetingMemberState {
		public MeetingMemberState(String tel) {
			this.tel = tel;
		}

		public String tel;

		public boolean isVideo = true;

		public int volLevel;

		public SipMeetingMessageState state = SipMeetingMessageState.Speaking;
	}

	public boolean isInMeeting() {
		return isInMeeting;
	}

	/**
	 * Lets callers override the flag that createMeeting and the CONNECTED branch check.
	 */
	public void setIsInMeeting(boolean isInMeeting) {
		this.isInMeeting = isInMeeting;
	}

	public boolean isAllAudience() {
		return isAllAudience;
	}

	public boolean isAllLocked() {
		return isAllLocked;
	}

	public boolean isAllFollow() {
		return isAllFollow;
	}

	public boolean isAlong() {
		return isAlong;
	}

	// 读取配置，若当前会话是会议则恢复成员信息
	public MeetingManager(Activity activity, SipContext sipContext) {
		// Members are restored only when the current session is a meeting and this side is the
		// host; a non-host meeting session only stores the session.
		this.activity = activity;
		this.sipContext = sipContext;
		this.pstnNum = sipContext.getConfigurationService().getString(
				SipConfigurationEntry.PSTNNUM, "");
		this.dispatchNum = sipContext.getConfigurationService().getString(
				SipConfigurationEntry.DISPATCH_NUM, SipConfigurationEntry.DEFAULT_DISPATCH_NUM);
		if (null != sipContext.getCurrentSession() && sipContext.getCurrentSession().isMeeting()) {
			this.sipSession = sipContext.getCurrentSession();
			if (sipSession.isHost()) {
				// 获取主机号码
				hostTel = sipContext.getLoginUser();
				if (memberMap.containsKey(hostTel)) {
					memberMap.get(hostTel).state = SipMeetingMessageState.SENDVIDEO;
				} else {

					MeetingMemberState mms = new MeetingMemberState(hostTel);
					mms.state = SipMeetingMessageState.SENDVIDEO;
					memberMap.put(hostTel, mms);
				}
				// 获取与会成员
				for (String member : sipSession.getMeetingMembers()) {
					memberMap.put(member, new MeetingMemberState(member));
				}
			}
		}
	}

	// create meeting
	private void createMeeting(SipContext sipContext, String dispatchNum,
			boolean isSignaling, String pstnNum) {
		sipContext.makeMeeting(dispatchNum, isSignaling, pstnNum);
	}

	/******************************************************************************************************/
	public interface MeetingEventListener {

		// 连上服务器
		void handleConnected(SipSession session);

		/************************************* 会议信息 ***************************************************/

		// 中断连接
		void handleTerminated();

		// 加入与会人员
		void handleJoin(List<String> tels);

		// 成员掉线
		void handleLeave(List<String> tels);

		// 切换视频画面
		void handleSource(String newSource);

		// 状态改变
		void handleMemberStateChange(String tel, boolean isVideo, Integer volLevel,
				SipMeetingMessageState state);

		// 会议锁定
		void handleAllLocked(boolean isAllLocked);

		// 全体静音
		void handleAllAudience(boolean isAllAudience, List<String> lists);

		// 查看视频
		void handleLookVideo(String oldTel, String newTel);
	}

	/******************************************************************************************************/

	// 创建会议
	public synchronized boolean createMeeting(final boolean isSignaling) {
		// Checks run in order: network, already in meeting, creation pending; each failure returns
		// false. True means only that the request was issued, not that the meeting is up.
		Log.w(TAG, "createMeeting");
		// 判断网络是否可用
		if (sipContext.isNetworkReady() == false) {
			ToastUtil.showToast(activity, "当前网络不可用");
			return false;
		}
		if (isInMeeting) {
			return false;
		}

		if (isCreateMeeting) {
			ToastUtil.showToast(activity, "正在建立会议，请勿重复建立");
			return false;
		}

		// 创建会议
		Log.w(TAG, "createMeeting start");
		// 创建会议号码默认为998
		boolean priorityPstn = sipContext.getConfigurationService()
				.getBoolean(SipConfigurationEntry.PRIORITY_PSTN, false);
		if (priorityPstn) {
			createMeeting(sipContext, dispatchNum, isSignaling, pstnNum);
		} else {
			createMeeting(sipContext, dispatchNum, isSignaling, "");
		}
		// Set after the request so that repeated taps are refused until CONNECTED or TERMINATED
		// arrives.
		isCreateMeeting = true;

		// 获取主机号码
		hostTel = sipContext.getLoginUser();
		// The host entry is added or updated to SENDVIDEO, so the local member shows as sending
		// video before any notice arrives.
		if (memberMap.containsKey(hostTel)) {

			memberMap.get(hostTel).state = SipMeetingMessageState.SENDVIDEO;
		} else {

			MeetingMemberState mms = new MeetingMemberState(hostTel);
			mms.state = SipMeetingMessageState.SENDVIDEO;
			memberMap.put(hostTel, mms);
		}
		return true;
	}

	// 挂断会议
	public synchronized void hangUpMeeting() {

		// Does nothing without a session; the flags and session are cleared only when a TERMINATED
		// invite event reaches handleSipEvent.
		if (null == sipSession) {
			return;
		}
		sipSession.hangUpCall();
	}

	/************************************* 发送指令 *******************************************************/


	// 发送主席申请指令-》添加成员
	public boolean addMeetingMember(String tels) {
		// The whole tels string goes in one JoinMeet request; members enter memberMap only when a
		// later join list reports them.
		if (TextUtils.isEmpty(tels)) {
			return false;
		}
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		sipSession.sendMeetingConReq(SipMeetingMessageTypes.JoinMeet,
				tels);
		Log.w(TAG, "JoinMeet : " + tels);
		return true;
	}

	// 一键锁定
	public boolean sendAllLock() {
		ToastUtil.showToast(activity, "尽请期待该功能");
		return true;
	}

	// 全场静音
	public boolean sendAllAudience() {
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		// Chooses the opposite of the last state the server reported: AllSpeak when isAllAudience
		// is true, otherwise AllAudience. The flag itself changes only when a MeetingState notice
		// arrives.
		if (isAllAudience) {
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.AllSpeak);
		} else {
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.AllAudience);
		}
		return true;
	}

	// 视频跟随
	public boolean sendAllFollow() {
		ToastUtil.showToast(activity, "尽请期待该功能");
		return true;
	}

	// 设置静音
	public boolean sendAudience(String tel, boolean isAudience) {
		if (TextUtils.isEmpty(tel)) {
			return false;
		}
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		if (isAudience) {
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.SPEAK, tel);
		} else {
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.Audience, tel);
		}
		return true;
	}

	// 视频跟随摄像头 跟随中心广播源画面
	public boolean sendFollow(String tel, boolean isAllAudience) {
		// Refused while isAllFollow is on, and that check comes before the session check.
		if (isAllFollow) {
			ToastUtil.showToast(activity, "请解除视音跟随");
			return false;
		}
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		// The parameter shadows the field of the same name, so the field plays no part here; true
		// sends VSRC with an empty number, meaning the broadcast source picture.
		if (isAllAudience) {
			// 跟随中心广播源（即全体画面）
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.VSRC, "");
		} else {
			// 跟随指定成员
			if (TextUtils.isEmpty(tel)) {
				return false;
			}
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.VSRC, tel);
		}
		return true;
	}

	// 看人模式
	public boolean sendLookVideo(String tel, boolean isAllAudience) {
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		// As in sendFollow, true sends an empty number for the overall picture, and tel is checked
		// only in the other branch.
		if (isAllAudience) {
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.LookVideo, "");
		} else {
			if (TextUtils.isEmpty(tel)) {
				return false;
			}
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.LookVideo, tel);
		}
		return true;
	}

	// 断线重连
	public boolean reCall(SipMeetingMessageState state, String tel) {
		if (TextUtils.isEmpty(tel)) {
			return false;
		}
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		// JoinMeet is re-sent only for CallstFail or Leave; CallstRing only shows a toast, and
		// other states send nothing but still return true. state must not be null, since
		// state.equals is called below.
		if (state == SipMeetingMessageState.CallstFail
				|| state == SipMeetingMessageState.Leave) {
			// 发送重连指令
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.JoinMeet, tel);
		}
		if (state.equals(SipMeetingMessageState.CallstRing)) {
			ToastUtil.showToast(activity, "正在拨通中，请稍等...");
		}

		return true;
	}

	// 选定未加入
	public boolean callOther(SipMeetingMessageState state, String tel) {
		if (TextUtils.isEmpty(tel)) {
			return false;
		}
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		// Unlike reCall, a member in Leave is not re-invited here; only CallstFail sends JoinMeet.
		if (state.equals(SipMeetingMessageState.CallstFail)) {
			sipSession.sendMeetingConReq(SipMeetingMessageTypes.JoinMeet, tel);
		}
		if (state.equals(SipMeetingMessageState.CallstRing)) {
			ToastUtil.showToast(activity, "正在拨通中，请稍等...");
		}
		return true;
	}

	// 挂断成员
	public boolean hangup(SipMeetingMessageState state, String tel) {
		if (TextUtils.isEmpty(tel)) {
			return false;
		}
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		// A member in private talk is first returned with MeetTalk and isAlong is cleared before
		// LeaveMeet; alongNumber keeps its old value.
		if (state == SipMeetingMessageState.PrivateTalk) {
			this.sipSession
					.sendMeetingConReq(SipMeetingMessageTypes.MeetTalk, tel);
			this.isAlong = false;
		}
		this.sipSession.sendMeetingConReq(SipMeetingMessageTypes.LeaveMeet, tel);
		return true;
	}

	// 开始或结束单独通话
	public boolean alongCall(String tel, boolean open) {
		// open true routes to openCall, which returns a private talk to the meeting; false routes
		// to the private overload that starts one.
		if (open) {
			return openCall(tel);
		} else {
			return alongCall(tel);
		}
	}

	// 开始单独通话
	private boolean alongCall(String tel) {
		if (TextUtils.isEmpty(tel)) {
			return false;
		}
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		// Only one private talk is kept: the previous partner is returned with MeetTalk before the
		// new PrivateTalk. Example: talking with 1002, a call for 1003 sends MeetTalk 1002, then
		// PrivateTalk 1003, and alongNumber becomes 1003.
		if (isAlong) {
			this.sipSession.sendMeetingConReq(SipMeetingMessageTypes.MeetTalk,
					alongNumber);
		}
		this.sipSession.sendMeetingConReq(SipMeetingMessageTypes.PrivateTalk,
				tel);
		this.alongNumber = tel;
		this.isAlong = true;
		return true;
	}

	// 结束单独通话
	public boolean openCall(String tel) {
		if (TextUtils.isEmpty(tel)) {
			return false;
		}
		if (null == sipSession) {
			ToastUtil.showToast(activity, "会议异常");
			return false;
		}
		// The talk ends only when tel matches alongNumber; a mismatch or no talk only shows a
		// toast, and all these cases return true.
		if (isAlong) {
			if (alongNumber.equals(tel)) {
				this.sipSession.sendMeetingConReq(
						SipMeetingMessageTypes.MeetTalk, alongNumber);
				this.isAlong = false;
			} else {
				ToastUtil.showToast(activity, "没有与该人员单独通话");
			}
		} else {
			ToastUtil.showToast(activity, "没有与任何人员单独通话");
		}

		return true;
	}

	/************************************* 接收数据 *******************************************************/

	@Override
	public void onReceive(Context context, Intent intent) {
		// Dispatches by action; a JSONException in meeting handling is printed and dropped, so the
		// rest of that message is skipped.
		String action = intent.getAction();

		if ("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT".equals(action)) {
			// 底层传递过来的事件：
			handleSipEvent(intent);
		} else if ("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT".equals(action)) {
			handleMediaEvent(intent);
		} else if (SipMeetingMessageArgs.ACTION_MEETING_EVENT.equals(action)) { // 会议信息消息
			try {
				handleMeetingEvent(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized on the manager together with createMeeting and hangUpMeeting. The session is
	 * refreshed from sipContext on every invite event, before the event type is looked at.
	 */
	private synchronized void handleSipEvent(Intent intent) {
		final SipInviteEvent event = intent
				.getParcelableExtra("EXTRA_SipEventArgsINVITE_ARGS");
		if (event == null) {
			Log.e(TAG, "Invalid event args");
			return;
		}
		this.sipSession = sipContext.getCurrentSession();
		if (this.sipSession == null) {
			Log.e(TAG, "Invalid session object");
			return;
		}

		SipInviteEventTypes type = event.eventType;
		switch (type) {
		// 建立会议服务器成功
		case CONNECTED: {
			Log.w(TAG, "CONNECTED");
			isCreateMeeting = false;
			// isCreateMeeting is already cleared at this point, so a failed setup can be retried.
			if (sipSession.getState() == null) {
				ToastUtil.showToast(activity, "建立会场失败");
				return;
			}
			boolean priorityPstn = sipContext.getConfigurationService()
					.getBoolean(SipConfigurationEntry.PRIORITY_PSTN, false);
			// 非PSTN优先且尚未入会时才入会
			if (priorityPstn == false && isInMeeting == false) {
				isInMeeting = true;
				if (eventListenerList.size() != 0) {
					for (final MeetingEventListener listener : eventListenerList) {
						listener.handleConnected(sipSession);
					}
				}
			}
		}
			break;
		case TERMINATED: {
			Log.w(TAG, "TERMINATED");
			// memberMap, hostTel, broadcastSource, currentLookTel and the all-mode flags are not
			// reset here.
			this.isInMeeting = false;
			this.isCreateMeeting = false;
			this.sipSession = null;
			if (eventListenerList.size() != 0) {
				for (final MeetingEventListener listener : eventListenerList) {
					listener.handleTerminated();
				}
			}
		}
			break;
		default:
			break;
		}
	}

	private void handleMeetingEvent(Intent intent) throws JSONException {
		Log.i(TAG, "handleMeetingEvent()");
		// Notices are dropped until a session exists, either from the constructor or from an
		// invite event. This method is not synchronized; map writes lock on memberMap.
		if (this.sipSession == null) {
			Log.e(TAG, "Invalid session object");
			return;
		}
		final SipMeetingMessageArgs msgArgs = intent
				.getParcelableExtra(SipMeetingMessageArgs.EXTRA_EMBEDDED);
		if (msgArgs == null) {
			Log.e(TAG, "Invalid event args");
			return;
		}
		SipMeetingMessageOps op = msgArgs.getOp();
		SipMeetingMessageTypes msgType = msgArgs.getType();
		MeetingMessage msg = msgArgs.getMessage();
		Log.w(TAG, "meeting info : " + msg.getData().toString());
		if (SipMeetingMessageOps.NOTIFY == op) {
			// optString returns an empty string for a missing key, so equals is never called on
			// null.
			if (msg.optString("scope").equals("meeting")) {
				// 状态通知
				if (SipMeetingMessageTypes.MeetingState == msgType) {
					// 获取主席
					String chairman = msg.optString("chairman");
					if (!TextUtils.isEmpty(chairman)) {
						if (!chairman.equals(hostTel)) {

							hostTel = chairman;
						}
					}
					JSONArray joins = msg.optJSONArray("join");
					if (joins != null) {
						// 成功入会,添加与会人员到面板
						List<String> lists = new ArrayList<String>();
						for (int i = 0; i < joins.length(); i++) {
							String tel = joins.optString(i);
							// The host is left out of the join list, and handleJoin runs even when
							// that list ends up empty. Example: hostTel 1001 and join [1001, 1002]
							// give lists [1002] and a new 1002 entry.
							if (tel.equals(hostTel)) {
								continue;
							}
							// 加入数据列表
							lists.add(tel);
							joinMember(tel);
						}
						if (eventListenerList.size() != 0) {
							for (final MeetingEventListener listener : eventListenerList) {
								listener.handleJoin(lists);
							}
						}
					}

					// 成员离会
					JSONArray leaves = msg.optJSONArray("leave");
					if (leaves != null) {
						List<String> lists = new ArrayList<String>();
						for (int i = 0; i < leaves.length(); i++) {
							// Unlike joins, leave entries are not compared with hostTel.
							lists.add(leaves.optString(i));
							removeMember(leaves.optString(i));
						}

						if (eventListenerList.size() != 0) {
							for (final MeetingEventListener listener : eventListenerList) {
								listener.handleLeave(lists);
							}
						}
					}
					// 广播源 -》视频画面跟随
					String vSrc = msg.optString("v_src");
					Log.i(TAG, "收到广播源为   " + vSrc);
					if (!TextUtils.isEmpty(vSrc)) {
						// Listeners run only when the source changes; the new source is set to
						// SENDVIDEO if it is in the map, and the previous source's state is left
						// alone.
						if (!vSrc.equals(broadcastSource)) {

							broadcastSource = vSrc;
							if (memberMap.containsKey(broadcastSource)) {
								memberMap.get(broadcastSource).state = SipMeetingMessageState.SENDVIDEO;
							}
							if (eventListenerList.size() != 0) {
								for (final MeetingEventListener listener : eventListenerList) {
									listener.handleSource(vSrc);
								}
							}
						}
					}

					// 锁定
					String locked = msg.optString("locked");
					if (null != locked && !TextUtils.isEmpty(locked)) {
						// Only "on" counts as locked; any other non-empty value unlocks, and a
						// missing field leaves the flag unchanged.
						isAllLocked = locked.equals("on");
						if (eventListenerList.size() != 0) {
							for (final MeetingEventListener listener : eventListenerList) {
								listener.handleAllLocked(isAllLocked);
							}
						}
					}
					// 视频跟随
					String av_follow = msg.optString("av_follow");
					if (null != av_follow && !TextUtils.isEmpty(av_follow)) {
						// Updated without notifying listeners; sendFollow reads it.
						isAllFollow = av_follow.equals("on");

					}
					String all_audience = msg.optString("all_audience");
					// Acts only when the reported value differs from the current flag; the members
					// list may be empty when the array is absent.
					if (!TextUtils.isEmpty(all_audience)
							&& isAllAudience != all_audience.equals("on")) {
						// 全体静音
						isAllAudience = all_audience.equals("on");
						JSONArray audiences = msg.optJSONArray("members");
						List<String> lists = new ArrayList<String>();
						if (audiences != null) {
							for (int i = 0; i < audiences.length(); i++) {
								String audienceTel = audiences.optString(i);
								lists.add(audienceTel);
							}
						}
						if (eventListenerList.size() != 0) {
							for (final MeetingEventListener listener : eventListenerList) {

								// 全体静音
								listener.handleAllAudience(isAllAudience, lists);

							}
						}
					}

					// 看人模式
					String state = msg.optString("state");
					if (!TextUtils.isEmpty(state) && state.equals("look_video")) {
						String tel = msg.optString("tel");
						if (!TextUtils.isEmpty(tel)) {
							// 判断值是否重复
							if (!tel.equals(currentLookTel)) {
								if (eventListenerList.size() != 0) {
									for (final MeetingEventListener listener : eventListenerList) {
										listener.handleLookVideo(currentLookTel,
												tel);
									}
								}
								// 状态置换
								if (null != currentLookTel) {

									if (memberMap.containsKey(currentLookTel)) {

										memberMap.get(currentLookTel).state = SipMeetingMessageState.MeetTalk;
									}
								}
								// 当前看视频成员状态变换
								if (tel.equals(broadcastSource)) {
									currentLookTel = "";
								} else {
									currentLookTel = tel;
									if (memberMap.containsKey(currentLookTel)) {

										memberMap.get(currentLookTel).state = SipMeetingMessageState.LOOKVIDEO;
									}
								}

							}
						}
					}
				}

				else if (SipMeetingMessageTypes.MemberState == msgType) {
					if (msg.optString("scope").equals("meeting")) {
						// 成员状态变更
						String tel = msg.optString("member");
						String memberType = msg.optString("member_type");
						String volStr = msg.optString("vol_level");
						String state = msg.optString("state");

						if (tel != null && !TextUtils.isEmpty(tel)) {

							Integer level = null;
							// An unparsable vol_level leaves level null; the map then stores 0,
							// while listeners receive null.
							if (!TextUtils.isEmpty(volStr)) {
								try {
									level = Integer.valueOf(volStr);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
							// Only "0" means no video; any other value, including a missing field,
							// counts as video.
							boolean isVideo = !"0".equals(memberType);
							changeState(tel, isVideo, level, SipMeetingMessageState.fromData(state));
							if (eventListenerList.size() != 0) {
								for (final MeetingEventListener listener : eventListenerList) {
									listener.handleMemberStateChange(
											tel,
											isVideo,
											level,
											SipMeetingMessageState
													.fromData(state));
								}
							}
						}
					}
				}
			}
		}
	}

	// 成员入会
	private void joinMember(String tel) {
		// An existing entry keeps its state; the session's member list is updated either way.
		synchronized (memberMap) {
			if (!memberMap.containsKey(tel)) {

				memberMap.put(tel, new MeetingMemberState(tel));
			}
		}
		// 设置会话列表参数
		sipSession.addMeetingMembers(tel);

	}

	// 成员离会
	private void removeMember(String tel) {

		// The session's member list is updated even when the number was not in the map.
		synchronized (memberMap) {
			if (memberMap.containsKey(tel)) {

				memberMap.remove(tel);
			}
		}
		// 设置会话列表参数
		sipSession.removeMeetingMember(tel);
	}

	// 改变成员状态
	private void changeState(String tel, boolean isVideo, Integer volLevel,
							 SipMeetingMessageState state) {
		// Adds the member if missing, then overwrites video, volume and state; a null volume
		// becomes 0.
		synchronized (memberMap) {
			MeetingMemberState member = null;
			// 如果有当前成员数据则直接覆盖
			if (memberMap.containsKey(tel)) {
				member = memberMap.get(tel);
			} else {
				member = new MeetingMemberState(tel);
				memberMap.put(tel, member);
			}

			member.isVideo = isVideo;
			member.volLevel = (volLevel == null) ? 0 : volLevel;
			member.state = state;
		}
	}

	/**
	 * Returns the live map, not a copy; writers in this class lock on the map itself.
	 */
	public Map<String, MeetingMemberState> getMemberMap() {
		return memberMap;
	}

	public String getHostTel() {
		return hostTel;
	}

	private void handleMediaEvent(Intent intent) {

	}
}
