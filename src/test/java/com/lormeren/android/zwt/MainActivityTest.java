package com.lormeren.android.zwt;

import com.lormeren.android.zwt.scoopersdk.SIPUtil;
import com.lormeren.android.zwt.scoopersdk.SipCallReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /** The launch logs in with digest and the backend hears result=1 for the session. */
    @Test
    public void launchLogsInAndCallsBack() throws Exception {
        launch("pw1001", 0, false);
        until("login callback", () -> calledBack("1"));
        assertTrue(received("REGISTER sip:", "Authorization: Digest", "username=\"1001\""));
        String callback = backend.callbacks().get(0);
        assertTrue(callback, callback.contains("sessionid=s1") && callback.contains("tel=1001"));
    }

    /** A wrong password is refused and gives no result=1. */
    @Test
    public void wrongPasswordGivesNoCallback() throws Exception {
        launch("wrong", 0, false);
        until("digest answer", () -> received("REGISTER sip:", "Authorization: Digest"));
        host.run(1500);
        assertFalse(calledBack("1"));
    }

    /** Closing the launcher unregisters, drops the call receiver and shuts the stack down. */
    @Test
    public void closingLogsOutAndExits() throws Exception {
        launch("pw1001", 0, false);
        until("login callback", () -> calledBack("1"));
        host.find(MainActivity.class).onBackPressed();
        untilExit();
        assertTrue(received("REGISTER sip:", "Expires: 0"));
        assertFalse(SIPUtil.getSipContext().isStarted());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof SipCallReceiver).count());
    }
}
