/*
 * Bridges pjsua2 account callbacks into the app: it keeps the account's config and credentials,
 * turns registration results into SipContext state plus an ordered broadcast, and turns an
 * incoming INVITE into a SipSession. Both paths write to the shared SipContext, which holds the
 * single current session and the registration flags. An incoming call is answered with 180
 * Ringing, stored as the current session, and announced with its session id and a status flag. A
 * call that arrives while a session already exists gets no answer from this code.
 */
package cn.jaldevel.sc_sip.user;

import android.content.Intent;
import android.util.Log;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.call.SipCall;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.event.SipRegEvent;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnMwiInfoParam;
import org.pjsip.pjsua2.OnRegStartedParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

import velvirio.cn.sc_base.SCLog;

public class SCAccount extends Account {

    private static final String TAG = "SCAccount";

    /**
     * Public, so callers can read the config the account was built with.
     */
    public AccountConfig cfg;
    private SipContext sipContext;
    private String server = "";
    private String userTel = "";
    private String pass = "";

    public String getServer() {
        return server;
    }

    public String getTel() {
        return userTel;
    }

    public String getPass() {
        return pass;
    }

    public SCAccount(AccountConfig config, SipContext sipContext, String server, String tel, String pass) {
        super();
        cfg = config;
        this.sipContext = sipContext;
        this.server = server;
        this.userTel = tel;
        this.pass = pass;
    }

    @Override
    public void onRegStarted(OnRegStartedParam onRegStartedParam) {
        super.onRegStarted(onRegStartedParam);
    }

    @Override
    public void onRegState(final OnRegStateParam onRegStateParam) {
        super.onRegState(onRegStateParam);
        sendRegBroadCast(onRegStateParam);
    }

    @Override
    public void onMwiInfo(OnMwiInfoParam onMwiInfoParam) {
        super.onMwiInfo(onMwiInfoParam);
    }

    @Override
    protected void finalize() {
        Log.e("SCAccount", "finalize  --------------------");
        // Finalizers run on a thread the runtime chooses, so that thread's name is passed to
        // sipContext.libRegisterThread before the superclass finalizer runs.
        sipContext.libRegisterThread(Thread.currentThread().getName());
        super.finalize();
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam onIncomingCallParam) {
        super.onIncomingCall(onIncomingCallParam);
        // A call arriving while a session is current is neither answered nor stored here.
        if (sipContext.getCurrentSession() != null) { // already in a call
            return;
        }
        SipCall call = new SipCall(this, onIncomingCallParam.getCallId(), sipContext, false);
        CallOpParam prm = new CallOpParam();
        // ringing
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
        try {
            // A failed answer is only printed; the session is still created, stored and announced.
            call.answer(prm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CallInfo info = null;
        try {
            info = call.getInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays 0 unless the call's last status code after the answer above is 180 Ringing, which
        // sets it to 1.
        int status = 0;
        final SipSession session = new SipSession(call);

        if (null != info) {
            Log.e("SCAccount", info.getStateText() + " sessionId:" + getId());
        }

        // The raw SIP message is scanned line by line; the first line containing Call-Info: PoC
        // marks the session and ends the scan.
        String msg = onIncomingCallParam.getRdata().getWholeMsg();
        String[] lines = msg.split("\n");
        for (String line : lines) {
            if (line.contains("Call-Info: PoC")) {
                //是话麻话呼入,这里做特殊标记
                session.setPoC(true);
                break;
            }
        }

        //现在默认是呼入
        sipContext.setCurrentSession(session);
        
        if (null != info) {
            try {
                if (info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_RINGING.swigValue()) {
                    status = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The broadcast carries the new session's id, the INCOMING type and the ringing status
        // worked out above.
        sendIncomingCallBroadCast(session.getId(), status);
        SCLog.i(TAG, "incoming call");
    }

    public void sendRegBroadCast(OnRegStateParam onRegStateParam) {
        // Every registration result ends the in-progress state, whatever its code.
        sipContext.setInRegistering(false);
        // Any 2xx counts as registered: 200 / 100 is 2, while 403 / 100 is 4 and falls through to
        // the later branches.
        if (onRegStateParam.getCode().swigValue() / 100 == 2) {
            sipContext.setRegStatus(true);
            sipContext.updateRegisterTime(System.currentTimeMillis());
        } else if(onRegStateParam.getCode().swigValue() == 401) {
            //401是因为未认证造成, 需要认证后才能成功注册
            //do nothing
        } else if (sipContext.isNetworkReady()) {
            // regstatus为false会触发重新注册
            sipContext.setRegStatus(false);
            // With the network up, any other failure marks the account unregistered and asks
            // SipContext to register again; with it down, the flags stay as they are.
            sipContext.reRegister();
        }
        // The broadcast goes out for every code, including 401, with its code, reason and
        // expiration.
        Intent intent = new Intent(SipRegEvent.ACTION_REGISTRATION_EVENT);
        intent.putExtra(SipRegEvent.EXTRA_ARGS,
                new SipRegEvent(onRegStateParam.getCode().swigValue(),
                        onRegStateParam.getReason(), onRegStateParam.getExpiration()));
        sipContext.getContext().sendOrderedBroadcast(intent, null);
    }
    public void sendIncomingCallBroadCast(int sessionId, int status) {
        // The action and extra key are literal strings, so receivers must match these exact
        // values.
        Intent intent = new Intent("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
        SCLog.i("SCAccount", "incoming call2");
        intent.putExtra("EXTRA_SipEventArgsINVITE_ARGS",
                new SipInviteEvent(sessionId, SipInviteEventTypes.INCOMING, status));
        sipContext.getContext().sendOrderedBroadcast(intent, null);
    }
}
