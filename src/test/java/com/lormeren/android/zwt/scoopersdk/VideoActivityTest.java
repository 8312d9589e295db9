package com.lormeren.android.zwt.scoopersdk;

import android.view.View;

import cn.jaldevel.sc_sip.app.SCEndPoint;

import com.lormeren.android.zwt.AppTestBase;
import com.lormeren.android.zwt.R;

import org.junit.Test;
import org.pjsip.decode.DecodeManager;
import org.pjsip.socket.UdpSocket;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoActivityTest extends AppTestBase {

    /** J3: a video call out offers video, shows the video area on connect, and its video socket carries frames. */
    @Test
    public void videoCallOutConnectsTheVideoSocket() throws Exception {
        launch("pw1001", 1, false);
        until("login callback", () -> calledBack("1"));
        // Beyond AppHost.preload, the first video screen loads the camera and codec classes for seconds,
        // longer than the answering phone rings; a screen without a call (it closes at once) loads them.
        // The call is then placed as SipCallReceiver places it after the login in driving mode.
        Robolectric.buildActivity(VideoActivity.class).setup().pause().stop().destroy();
        SIPUtil.instance.toMakeCallSip();
        until("video screen", () -> host.find(VideoActivity.class) != null);
        VideoActivity video = host.find(VideoActivity.class);
        assertEquals("李四", text(video, R.id.tv_number));
        assertTrue(received("INVITE sip:1002", "m=video"));
        until("answer", () -> "通话中".equals(text(video, R.id.tv_state)));
        assertEquals(View.VISIBLE, video.findViewById(R.id.ll_video).getVisibility());
        assertEquals("127.0.0.1", SCEndPoint.videoAddr);
        until("video socket", () -> DecodeManager.getInstance().scSocket != null);

        // The relay hands frames sent to an answering phone back; the socket passes them to the
        // decoder, noting each one's timestamp.
        UdpSocket socket = (UdpSocket) DecodeManager.getInstance().scSocket;
        for (int seq = 1; seq <= 3; seq++) {
            byte[] rtp = {(byte) 0x80, 98, 0, (byte) seq, 0, 0, 0, (byte) seq, 0, 0, 0, 1, 0x65, 1, 2, 3};
            socket.sendPacket(rtp, rtp.length);
        }
        until("frames back", () -> socket.lastTimeStamp == 3);
    }
}
