/*
 * Shows the in-call screen for the SIP session that SipContext currently holds, for both outgoing
 * and incoming calls. onCreate wires the buttons and reads the session and the KEY_OUT extra to
 * fill in the number and state text. While resumed, a receiver turns invite broadcasts into state
 * updates, and onPause unregisters it. The buttons accept or hang up through the session. Every
 * path that closes the screen goes through doTerminated, which clears the session and finishes the
 * activity on the UI thread.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.event.SipInviteEvent;

import com.lormeren.android.zwt.R;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

// 音频呼出页面
@ContentView(R.layout.activity_call)
public class VoiceActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "VoiceActivity";
    public static final String KEY_ARGS = "args";

    public static final String KEY_ID = "id";
    // 拨打的号码
    public static final String KEY_TEL = "make_call_tel";
    // 音频呼出动作
    public final static String ACTION_VOICE = "voice_call";
    // 视频呼出动作
    public final static String ACTION_VIDEO = "video_call";
    // 是否为呼出
    public static final String KEY_OUT = "out_going";

    @InjectView(R.id.tv_number) private TextView tv_number;
    @InjectView(R.id.tv_state) private TextView tv_state;
    @InjectView(R.id.btn_hangup) private Button btn_hangup;
    @InjectView(R.id.btn_accept) private Button btn_accept;
    // 标识是否呼叫中是否是发起方
    private boolean isOut = false;

    private SipContext sipContext;
    // 当前会话
    private SipSession mAVSession = null;
    // 接收call状态的广播
    private BroadcastReceiver mBroadCastRecv;

    /**
     * initView must run before initSession, because it sets sipContext, which initSession
     * dereferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume builds and registers a new receiver, which pairs with the unregister in
        // onPause.
        initReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field holds the receiver from the latest onResume, so this unregisters the one that
        // is currently registered.
        if (mBroadCastRecv != null) {
            unregisterReceiver(mBroadCastRecv);
        }
    }

    private void initView() {
        btn_accept.setOnClickListener(this);
        btn_hangup.setOnClickListener(this);
        sipContext = SIPUtil.getSipContext();
    }

    // 初始化session
    private void initSession() {
        mAVSession = sipContext.getCurrentSession();
        isOut = getIntent().getBooleanExtra(KEY_OUT, false);
        // Without a session there is nothing to show, so the screen closes at once.
        if (mAVSession == null) {// 会话为空,正常情况不会到这里
            doTerminated();
            return;
        }
        //关闭免提
        sipContext.setSpeakerphoneOn(false);
        //关闭静音
        sipContext.setMicrophoneMute(false);
        //判断来电或者去电 更新界面
        if (isOut) {// 如果呼出显示呼叫中
            // Call info is looked up by the session's remote display name, and its "username"
            // entry is shown as the number.
            String calleeInfo = SIPUtil.instance.getAllCallInfo().get(mAVSession.getRemotePartyDisplayName()).get("username");
            tv_number.setText(calleeInfo);
            tv_state.setText("呼叫中...");
            btn_hangup.setVisibility(View.VISIBLE);
        } else {
            String caller = SIPUtil.instance.getAllCallInfo().get(mAVSession.getRemotePartyDisplayName()).get("username");
            tv_number.setText(caller);
            tv_state.setText("来电");
            btn_hangup.setVisibility(View.VISIBLE);
            // Only incoming calls get the accept button; hang up is visible in both cases.
            btn_accept.setVisibility(View.VISIBLE);
        }
    }

    // 接收广播
    private void initReceiver() {
        mBroadCastRecv = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String sAction = intent.getAction();
                // Media events also match the filter and reach here, but only invite events are
                // handled.
                if ("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT".equals(sAction)) {
                    handleSipEvent(intent);
                }
            }
        };
        IntentFilter broadCastIntentFilter = new IntentFilter();
        broadCastIntentFilter.addAction("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
        broadCastIntentFilter.addAction("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT");
        registerReceiver(mBroadCastRecv, broadCastIntentFilter);
    }

    // 处理广播
    private void handleSipEvent(Intent callEvent) {
        if (mAVSession == null) {
            Log.e(TAG, "缺少会话对象");
            return;
        }
        // 获取回话参数
        SipInviteEvent invEventArgs = callEvent.getParcelableExtra("EXTRA_SipEventArgsINVITE_ARGS");
        if (invEventArgs == null) {
            return;
        }
        // 会话类型
        SipInviteEventTypes eventType = invEventArgs.eventType;
        // An event with no type is handled the same way as a termination.
        if (eventType == null) {
            doTerminated();
            return;
        }
        // Event types other than these two leave the screen unchanged.
        switch (eventType) {
            case CONNECTED://通话中
                if (mAVSession != null) {
                    tv_state.setText("通话中");
                }
                break;
            case TERMINATED://会话终止
                doTerminated();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept://接听
                // A call is accepted only when it is incoming and in EARLY_MEDIA. The button is
                // hidden even when none of these hold, so a second tap is not possible.
                if (mAVSession != null && !mAVSession.isOutgoing() && mAVSession.getState() == SipInviteEventTypes
                        .EARLY_MEDIA) {
                    mAVSession.acceptCall();
                }
                btn_accept.setVisibility(View.GONE);
                break;
            case R.id.btn_hangup://挂断
                if (mAVSession != null) {
                    // The screen stays open here; it closes when the TERMINATED broadcast arrives
                    // and calls doTerminated.
                    mAVSession.hangUpCall();
                }
                break;

            default:
                break;
        }
    }

    // 挂断回收
    public void doTerminated() {
        try {
            // Clearing the session first makes any later handleSipEvent call or button tap ignore
            // it.
            mAVSession = null;
            //在主线程结束界面
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VoiceActivity.this.finish();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "doTerminated() " + e.getMessage());
        }
    }

}
