package com.lormeren.android.zwt.scoopersdk;

import android.view.View;

import cn.jaldevel.sc_sip.app.SCEndPoint;

import com.lormeren.android.zwt.AppTestBase;
import com.lormeren.android.zwt.R;

import org.junit.Test;
import org.pjsip.decode.DecodeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoActivityTest extends AppTestBase {

    /** J3: a video call out offers video, shows the video area on connect and opens the video socket. */
    @Test
    public void videoCallOutConnectsTheVideoSocket() throws Exception {
        launch("pw1001", 1, true);
        until("video screen", () -> host.find(VideoActivity.class) != null);
        VideoActivity video = host.find(VideoActivity.class);
        assertEquals("李四", text(video, R.id.tv_number));
        assertTrue(received("INVITE sip:1002", "m=video"));
        until("answer", () -> "通话中".equals(text(video, R.id.tv_state)));
        assertEquals(View.VISIBLE, video.findViewById(R.id.ll_video).getVisibility());
        assertEquals("127.0.0.1", SCEndPoint.videoAddr);
        until("video socket", () -> DecodeManager.getInstance().scSocket != null);
    }
}
