/*
 * One test walks the launched app through three audio calls with 1002: one it places, one it
 * accepts and one it hangs up while still ringing. Each call ends through the hang-up button and
 * must leave the app idle before the next begins. A FarPhone registered as 1002 at the test's SIP
 * server is the caller for the two incoming calls. The call history is then queried, and it must
 * hold one row per call in that order.
 */
package com.lormeren.android.zwt.scoopersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import cn.jaldevel.sc_sip.app.SipApp;

import com.lormeren.android.zwt.AppTestBase;
import com.lormeren.android.zwt.R;

import org.junit.Test;

/**
 * SipCallReceiver records each call that ends through SipHistoryService, and
 * CallHistoryManager reads the records back.
 */
public class CallHistoryTest extends AppTestBase {

    /**
     * The wait ends only when the SIP context has no current session and VoiceActivity is gone.
     * That way the next call never starts while the last one is still being torn down.
     */
    private void hangUpAndWait() throws Exception {
        host.find(VoiceActivity.class).findViewById(R.id.btn_hangup).performClick();
        until("call ended", () -> SIPUtil.getSipContext().getCurrentSession() == null
                && host.find(VoiceActivity.class) == null);
    }

    /**
     * Each call advances the cursor by one row, so the rows are checked in query order. A row must
     * be an audio call with the given status and remote number, and its end must not come before
     * its start.
     */
    private static void assertRow(Cursor calls, String status, String remote) {
        assertTrue(calls.moveToNext());
        assertEquals("Audio", calls.getString(calls.getColumnIndex("type")));
        assertEquals(status, calls.getString(calls.getColumnIndex("status")));
        assertEquals(remote, calls.getString(calls.getColumnIndex("remote_id")));
        assertTrue(calls.getLong(calls.getColumnIndex("end")) >= calls.getLong(calls.getColumnIndex("start")));
    }

    @Test
    public void endedCallsAreRecordedAsOutgoingIncomingAndMissed() throws Exception {
        SipApp.SIP_PORT = 0; // any free local port rather than the app's 15000, which another run may hold
        launch("pw1001", 0, false);
        until("login callback", () -> calledBack("1"));
        SIPUtil.instance.toMakeCallSip(); // calls 1002, which answers
        until("answered", () -> host.find(VoiceActivity.class) != null
                && "通话中".equals(text(host.find(VoiceActivity.class), R.id.tv_state)));
        hangUpAndWait();
        try (FarPhone phone = new FarPhone(sipPort, "1002")) {
            phone.register("pw1002");
            phone.call("in-1", "1001");
            until("incoming call", () -> host.find(VoiceActivity.class) != null);
            // Accepting makes this an answered incoming call. The later call in-2 is hung up
            // without being accepted and is expected as Missed.
            host.find(VoiceActivity.class).findViewById(R.id.btn_accept).performClick();
            until("answered", () -> "通话中".equals(text(host.find(VoiceActivity.class), R.id.tv_state)));
            hangUpAndWait();

            phone.call("in-2", "1001");
            until("incoming call", () -> host.find(VoiceActivity.class) != null);
            hangUpAndWait(); // declined
        }
        Cursor calls = SIPUtil.getSipContext().getCallHistoryManager().query(null, null, null, null);
        // Exactly three ended calls give three rows, and the assertions below expect them in the
        // order the calls were made.
        assertEquals(3, calls.getCount());
        assertRow(calls, "Outgoing", "1002");
        assertRow(calls, "Incoming", "1002");
        assertRow(calls, "Missed", "1002");
    }
}
