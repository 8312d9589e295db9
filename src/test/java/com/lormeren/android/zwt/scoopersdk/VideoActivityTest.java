package com.lormeren.android.zwt.scoopersdk;

import android.view.View;

import cn.jaldevel.sc_sip.app.SCEndPoint;

import com.lormeren.android.zwt.AppTestBase;
import com.lormeren.android.zwt.Device;
import com.lormeren.android.zwt.R;

import org.junit.Test;
import org.pjsip.decode.DecodeManager;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoActivityTest extends AppTestBase {

    /** A video call out offers video, shows the video area on connect, and carries the camera's video both ways. */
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

        // The camera's frames go through SCCamera, EncodeManager, the video socket and the relay (which
        // hands an answering phone's frames back) into DecodeManager and the decoder: an IDR among them.
        until("camera frames decoded", () -> {
            List<byte[]> encoded = new ArrayList<>(Device.encoded);
            return new ArrayList<>(Device.decoded).stream()
                    .anyMatch(f -> f[4] == 0x65 && encoded.stream().anyMatch(e -> Arrays.equals(e, f)));
        });
    }
}
