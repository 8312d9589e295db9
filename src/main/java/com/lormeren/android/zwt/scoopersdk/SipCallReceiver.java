/*
 * Reacts to SIP broadcasts and turns them into app actions. A registration result reports "1" to
 * SIPUtil and, when the driving flag is "1", starts a SIP call or a meeting. Invite events control
 * ringing, ring-back and vibration, record call history, and open the call screen. One instance
 * carries historyEvent and incall across the events of a call: INCOMING or INPROGRESS starts a new
 * history event, CONNECTED sets incall, and TERMINATED uses incall to pick the status before
 * storing the event. register must run before events arrive, and unregister must get the same
 * instance.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipCallStatusType;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipHistoryEvent;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.event.SipRegEvent;

import com.lormeren.android.zwt.MainActivity;

import org.pjsip.socket.TcpSocket;

public class SipCallReceiver extends BroadcastReceiver {
    private static final String TAG = SipCallReceiver.class.getCanonicalName();

    /**
     * Holds the latest call's history event until TERMINATED stores it; INCOMING and INPROGRESS
     * replace it, and nothing resets it afterwards.
     */
    private SipHistoryEvent historyEvent = new SipHistoryEvent();
    private static Context context;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * True only between CONNECTED and TERMINATED, which lets TERMINATED tell an answered incoming
     * call from a missed one.
     */
    private boolean incall = false;
    private String realTel = "";

    public SipCallReceiver() {

    }

    /**
     * On API 33 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
     * sent by other apps are not delivered to it.
     */
    public static void register(Context context, SipCallReceiver receiver) {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(SipRegEvent.ACTION_REGISTRATION_EVENT);
        intentfilter.addAction("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
        intentfilter.addAction("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentfilter);
        }
    }

    public static void unregister(Context context, SipCallReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * Invite events go on with the application context, which is why the call screen is later
     * started with NEW_TASK. Registration events pass their code and reason to refreshViews. Media
     * events are registered but match neither branch here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT".equals(action)) {
            onInviteEvent(context.getApplicationContext(), intent);
        } else if (SipRegEvent.ACTION_REGISTRATION_EVENT.equals(action)) {

            SipRegEvent args = intent.getParcelableExtra(SipRegEvent.EXTRA_ARGS);
            if (args == null) {
                return;
            }

            refreshViews(args.code, args.reason);
        }

    }

    /**
     * retCode / 100 groups SIP status classes, so 403 gives 4 and is logged as a login failure.
     * Any 2xx code other than 200, such as 202, matches neither branch and does nothing. Only 200
     * reports success and, while driving, calls SIPUtil unless the call type is 2, in which case
     * MainActivity starts the meeting.
     */
    private void refreshViews(int retCode, String errmsg) {
        if (retCode / 100 != 2) {
            Log.d(TAG, "登录失败,请检查输入信息和网络是否正确!\n" + errmsg);
            return;
        } else if (retCode == 200) {
            SIPUtil.instance.sipCallback("1");
            if ("1".equals(SIPUtil.instance.getIsdriving())) {
                if(SIPUtil.instance.getcallType()!=2){
                    SIPUtil.instance.toMakeCallSip();
                }else{
                    MainActivity.instance.startMeet();
                }
            }


        }
    }

    /**
     * A null event shows a toast. A missing SipContext or a missing current session makes the
     * event be ignored, so events that arrive after TERMINATED has removed the session do nothing.
     */
    private void onInviteEvent(Context context, Intent intent) {

        SipInviteEvent sipEventArgs = intent.getParcelableExtra("EXTRA_SipEventArgsINVITE_ARGS");
        Log.e(TAG, Thread.currentThread().getName() + "");
        if (sipEventArgs == null) {
            Toast.makeText(context, "无效的通讯参数", Toast.LENGTH_SHORT).show();
            return;
        }

        SipContext sipCtx = SIPUtil.getSipContext();
        if (sipCtx == null)
            return;

        SipSession session = sipCtx.getCurrentSession();
        if (session == null) {
            return;
        }

        SipCallMediaType callType = session.getMediaType();
        // Ring-back plays only while the ringing flag is 1 on an outgoing session, and any other
        // event stops it. INPROGRESS below starts it again regardless of the flag.
        SipInviteEventTypes eventType = sipEventArgs.eventType;

        // 振铃
        if (sipEventArgs.ringing == 1 && session.isOutgoing()) {
            sipCtx.startRingBackTone();
        } else {
            sipCtx.stopRingBackTone();
        }

        switch (eventType) {

            // 挂机或拒绝来电
            case TERMINATED: {
                Log.i(TAG, "onInviteEvent : TERMINATED");
                sipCtx.stopRing();
                sipCtx.stopVibrator();
                sipCtx.stopRingBackTone();
                // An outgoing call is always recorded as Outgoing. An incoming call counts as
                // Incoming only if CONNECTED came first; a call rejected or cancelled before that
                // is recorded as Missed.
                historyEvent.setStatus(session.isOutgoing() ? SipCallStatusType.Outgoing
                        : incall ? SipCallStatusType.Incoming : SipCallStatusType.Missed);
                historyEvent.setEndTime(System.currentTimeMillis());
                sipCtx.getSipHistoryService().addEvent(historyEvent);
                // The session is removed only after the history is stored, because the status line
                // above still reads it.
                sipCtx.removeCurrentSession();
                SIPUtil.instance.sipCallback("0");
                if ("1".equals(SIPUtil.instance.getIsdriving())) {
                    MainActivity.instance.returnNumber();
                }

                incall = false;
                break;
            }

            // 收到来电
            case INCOMING: {
                incall = false;
                historyEvent = new SipHistoryEvent(callType, session.getRemotePartyDisplayName());
                sipCtx.startRing();
                sipCtx.startVibrator();

                TcpSocket.callId = session.getCallIDString();
                onReceiveCall(context, session, callType, sipEventArgs);

                break;
            }

            // 呼出中
            case INPROGRESS: {
                incall = false;
                historyEvent = new SipHistoryEvent(callType, session.getRemotePartyDisplayName());
                sipCtx.startRingBackTone();

                TcpSocket.callId = session.getCallIDString();

                // 会议呼叫不打开通话界面
                if (!sipCtx.getCurrentSession().isMeeting()) {
                    onOutgoingCall(context, session, callType, sipEventArgs);
                }

                break;
            }

            // 已接通
            case CONNECTED: {
                sipCtx.stopVibrator();
                sipCtx.stopRing();
                incall = true;
                break;
            }

            default:
                break;
        }
    }

    private void onOutgoingCall(Context context, SipSession session, SipCallMediaType callType, SipInviteEvent event) {
        showCallActivity(context, session, event, true);
    }

    /**
     * 主要处理如何接收来电
     **/
    private void onReceiveCall(Context context, SipSession session, SipCallMediaType callType, SipInviteEvent event) {
        showCallActivity(context, session, event, false);
    }

    // 进入通话界面
    private void showCallActivity(Context context, SipSession session, SipInviteEvent event, boolean outGoing) {
        // Both screens get the same extras, keyed by VideoActivity's constants. Only
        // session.isVideoCall() decides between VideoActivity and VoiceActivity.
        int callID = session.getId();
        String phone = session.getRemotePartyDisplayName();
        Intent intent = new Intent();
        intent.setAction(VideoActivity.ACTION_VIDEO);
        intent.putExtra(VideoActivity.KEY_ID, callID);
        intent.putExtra(VideoActivity.KEY_TEL, phone);
        intent.putExtra(VideoActivity.KEY_OUT, outGoing);
        intent.putExtra(VideoActivity.KEY_ARGS, event);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (session.isVideoCall()) {
            intent.setClass(context, VideoActivity.class);
        } else {
            intent.setClass(context, VoiceActivity.class);
        }

        context.startActivity(intent);
    }
}
