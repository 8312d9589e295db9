/*
 * Covers the voice call screen in both directions against the test SIP server. One test places a
 * call in driving mode that the far side answers. The other takes an incoming call from a FarPhone
 * registered as 1002. Each test waits on the screen's state text, checks SIP messages on the wire,
 * hangs up through the screen and waits for the hang-up callback with "0".
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.lormeren.android.zwt.AppTestBase;
import com.lormeren.android.zwt.MainActivity;
import com.lormeren.android.zwt.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoiceActivityTest extends AppTestBase {

    /** In driving mode the app calls 1002, shows the call, hangs up and returns. */
    @Test
    public void drivingAudioCallOutIsAnsweredAndHungUp() throws Exception {
        launch("pw1001", 0, true);
        until("call screen", () -> host.find(VoiceActivity.class) != null);
        VoiceActivity voice = host.find(VoiceActivity.class);
        assertEquals("李四", text(voice, R.id.tv_number));
        // Before the answer the state shows the calling text; it turns to the in-call text only
        // once the far end answers, hence the polling that follows.
        assertEquals("呼叫中...", text(voice, R.id.tv_state));
        until("answer", () -> "通话中".equals(text(voice, R.id.tv_state)));

        voice.findViewById(R.id.btn_hangup).performClick();
        untilExit();
        assertTrue(voice.isFinishing());
        // No MainActivity is open after the hang-up.
        assertNull(host.find(MainActivity.class));
        assertTrue(received("BYE sip:1002"));
        until("hang-up callback", () -> calledBack("0"));
    }

    /** An incoming call rings with accept, a second call is not offered, accept answers, hang-up ends. */
    @Test
    public void incomingCallIsAcceptedAndHungUp() throws Exception {
        launch("pw1001", 0, false);
        until("login callback", () -> calledBack("1"));
        try (FarPhone phone = new FarPhone(sipPort, "1002")) {
            phone.register("pw1002");
            phone.call("in-1", "1001");
            until("incoming screen", () -> host.find(VoiceActivity.class) != null);
            VoiceActivity voice = host.find(VoiceActivity.class);
            assertEquals("李四", text(voice, R.id.tv_number));
            assertEquals("来电", text(voice, R.id.tv_state));
            assertEquals(View.VISIBLE, voice.findViewById(R.id.btn_accept).getVisibility());
            // A ringing incoming call also starts the vibrator, as read through its Robolectric
            // shadow.
            assertTrue(shadowOf((Vibrator) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

            // A second call arrives while the first still rings. After a second of host time it
            // must have had no 180 Ringing, and the screen found is still the first one.
            phone.call("in-2", "1001");
            host.run(1000);
            assertFalse(phone.got("in-2", "SIP/2.0 180"));
            assertEquals(voice, host.find(VoiceActivity.class));

            voice.findViewById(R.id.btn_accept).performClick();
            // The answer is proven on both sides: the screen's state and a 200 OK for in-1
            // reaching the far phone.
            until("answer", () -> "通话中".equals(text(voice, R.id.tv_state)) && phone.got("in-1", "SIP/2.0 200"));
            voice.findViewById(R.id.btn_hangup).performClick();
            // Hang-up must both close the screen and send a BYE to the far phone.
            until("screen closed", () -> host.find(VoiceActivity.class) == null && phone.got("in-1", "BYE "));
            until("hang-up callback", () -> calledBack("0"));
        }
    }
}
