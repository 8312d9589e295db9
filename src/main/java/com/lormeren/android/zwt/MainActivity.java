package com.lormeren.android.zwt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lormeren.android.zwt.scoopersdk.MeetingActivity;
import com.lormeren.android.zwt.scoopersdk.MeetingMember;
import com.lormeren.android.zwt.scoopersdk.SIPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Launcher. It is started with the call info: own number and password, session id, call type
 * (0 audio, 1 video, 2 meeting), driving flag ("1" places the call once logged in) and the
 * parties' info (number to a map with "sipuser" and "username"). It hands these to SIPUtil and
 * logs in; the call screens are opened by SipCallReceiver.
 */
public class MainActivity extends Activity {
    public static final String EXTRA_SIPUSER = "sipuser";
    public static final String EXTRA_SIPPASS = "sippass";
    public static final String EXTRA_SESSIONID = "sessionid";
    public static final String EXTRA_CALLTYPE = "calltype";
    public static final String EXTRA_ISDRIVING = "isdriving";
    public static final String EXTRA_CALLINFO = "callinfo";

    public static MainActivity instance;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Intent intent = getIntent();
        Map<String, String> callinfo = new HashMap<String, String>();
        callinfo.put("sipuser", intent.getStringExtra(EXTRA_SIPUSER));
        callinfo.put("sippass", intent.getStringExtra(EXTRA_SIPPASS));

        SIPUtil sipUtil = SIPUtil.instance;
        sipUtil.setCallInfo(callinfo);
        sipUtil.setAllCallInfo((Map<String, Map<String, String>>) intent.getSerializableExtra(EXTRA_CALLINFO));
        sipUtil.setSessionid(intent.getStringExtra(EXTRA_SESSIONID));
        sipUtil.setCallType(intent.getIntExtra(EXTRA_CALLTYPE, 0));
        sipUtil.setIsdriving(intent.getStringExtra(EXTRA_ISDRIVING));
        sipUtil.makeCallSip();
    }

    /**
     * Opens the meeting with the caller as host and every other party as a member.
     */
    public void startMeet() {
        Map<String, Map<String, String>> infos = SIPUtil.instance.getAllCallInfo();
        String self = SIPUtil.instance.getCallInfo().get("sipuser");
        ArrayList<MeetingMember> members = new ArrayList<MeetingMember>();
        for (Map.Entry<String, Map<String, String>> entry : infos.entrySet()) {
            if (!self.equals(entry.getKey())) {
                members.add(new MeetingMember(entry.getValue()));
            }
        }
        MeetingMember host = infos.containsKey(self) ? new MeetingMember(infos.get(self)) : new MeetingMember(self);
        host.setHost(true);
        Intent meet = new Intent(this, MeetingActivity.class);
        meet.setAction(MeetingActivity.ACTION_VIDEO);
        meet.putExtra(MeetingActivity.EXTRA_HOST, host);
        meet.putParcelableArrayListExtra(MeetingActivity.EXTRA_LIST, members);
        startActivity(meet);
    }

    /**
     * Ends the driving-mode call flow: the launcher closes and hands back to whoever started it.
     */
    public void returnNumber() {
        finish();
    }

    /**
     * Closing the launcher (returnNumber or back) logs out and exits the app.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            SIPUtil.instance.logoutSip();
            SIPUtil.instance.exit();
        }
    }
}
