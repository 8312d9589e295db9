/*
 * Feeds hand-built RTP packets to DecodeManager.handleData and checks what reaches a shadow AVC
 * decoder that records every input buffer. The tests pin the depacketising rules. Single NALs and
 * FU-A fragments become start-code-prefixed NALs, and nothing reaches the decoder before the first
 * SPS. A sequence gap, a non-version-2 packet or a packet with no payload drops the frame being
 * built. DecodeManager is a singleton, so each test attaches a decoder first and destroys it
 * afterwards, and the codecs are cleared.
 */
package org.pjsip.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/** DecodeManager rebuilds H.264 frames from RTP for the device decoder (a MediaCodec shadow). */
@RunWith(RobolectricTestRunner.class)
public class DecodeManagerTest {
    private List<byte[]> decoded;
    private DecodeManager decoder;

    /** Gives DecodeManager a view with a surface and a device decoder; returns what the decoder is fed. */
    public static List<byte[]> attachDecoder() {
        // The list is filled inside the codec callback under its own lock.
        final List<byte[]> frames = new ArrayList<>();
        // Buffers of 8192 bytes each; the codec writes no output, it only records its input.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] frame = new byte[in.remaining()];
                        in.get(frame);
                        synchronized (frames) {
                            frames.add(frame);
                        }
                    }
                }));
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        view.setSurfaceTexture(new SurfaceTexture(0));
        // The view already has a SurfaceTexture when the hard decoder is created on it.
        DecodeManager.getInstance().createHardDecoder(view);
        return frames;
    }

    /** An RTP packet (version 2, payload type 98) with the given sequence number, timestamp and payload. */
    public static byte[] rtp(int seq, int ts, int... payload) {
        byte[] p = new byte[12 + payload.length];
        // 0x80 sets version 2, 0x62 is payload type 98 without the marker; sequence and timestamp
        // go big-endian, and SSRC bytes 8 to 11 stay zero.
        p[0] = (byte) 0x80;
        p[1] = 0x62;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        p[4] = (byte) (ts >> 24);
        p[5] = (byte) (ts >> 16);
        p[6] = (byte) (ts >> 8);
        p[7] = (byte) ts;
        for (int i = 0; i < payload.length; i++) {
            p[12 + i] = (byte) payload[i];
        }
        return p;
    }

    @Before
    public void setUp() {
        decoded = attachDecoder();
        decoder = DecodeManager.getInstance();
    }

    @After
    public void tearDown() {
        decoder.destroy();
        ShadowMediaCodec.clearCodecs();
    }

    private void feed(byte[]... packets) {
        for (byte[] p : packets) {
            decoder.handleData(p, p.length);
        }
    }

    @Test
    public void reassemblesSingleAndFragmentedNalsIntoFrames() {
        // SPS at ts 100, PPS at 200, an IDR in three FU-A fragments at 300 (start 0x85, middle
        // 0x05, end 0x45), then P frames at 400 and 500.
        feed(rtp(1, 100, 0x67, 1, 2), rtp(2, 200, 0x68, 3),
                rtp(3, 300, 0x7C, 0x85, 10, 11), rtp(4, 300, 0x7C, 0x05, 12), rtp(5, 300, 0x7C, 0x45, 13),
                rtp(6, 400, 0x41, 20), rtp(7, 500, 0x41, 21));
        // Four frames, not five: the ts 500 frame is still open when feeding stops, as no packet
        // with a later timestamp follows it.
        assertEquals(4, decoded.size());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1, 2}, decoded.get(0));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, 3}, decoded.get(1));
        // The rebuilt header joins the indicator's top bits (0x7c & 0xe0 = 0x60) with the FU type
        // (0x85 & 0x1f = 5), giving 0x65, followed by the payloads in order.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 10, 11, 12, 13}, decoded.get(2));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 20}, decoded.get(3));
    }

    @Test
    public void dropsFramesBeforeTheFirstSpsAndAFragmentedNalWithAGap() {
        // The P frame at seq 1 comes before any SPS and is dropped; seq 4 is missing between the
        // start and end fragments, so that IDR is dropped too.
        feed(rtp(1, 50, 0x41, 9), rtp(2, 100, 0x67, 1),
                rtp(3, 300, 0x7C, 0x85, 10), rtp(5, 300, 0x7C, 0x45, 13),
                rtp(6, 400, 0x41, 20), rtp(7, 500, 0x41, 21));
        assertEquals(2, decoded.size());
        // After the SPS, the next frame to reach the decoder is the P frame at ts 400.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1}, decoded.get(0));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 20}, decoded.get(1));
    }

    @Test
    public void aPacketThatIsNotRtpVersion2OrIsTooShortDropsTheFrameBeingBuilt() {
        // The third packet has 0x40 in byte 0, version 1, and breaks the ts 200 frame; rtp(5, 300)
        // is a bare 12-byte header and breaks the ts 300 frame.
        feed(rtp(1, 100, 0x67, 1), rtp(2, 200, 0x41, 5), new byte[]{0x40, 0x62, 0, 3, 0, 0, 0, (byte) 200, 0, 0, 0, 0, 0x41},
                rtp(4, 300, 0x41, 7), rtp(5, 300), rtp(6, 500, 0x41, 8), rtp(7, 600, 0x41, 9));
        assertEquals(2, decoded.size());
        // Only the SPS and the ts 500 frame arrive; ts 600 is still open.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 8}, decoded.get(1));
    }

    @Test
    public void aDecoderHoldingAllItsBuffersIsDrainedAndTakesFramesAgain() {
        MediaCodec codec = decoder.mediaCodec;
        // Takes every free input buffer and queues it empty, so the codec has none left when
        // handleData begins.
        for (int i = codec.dequeueInputBuffer(0); i >= 0; i = codec.dequeueInputBuffer(0)) {
            codec.queueInputBuffer(i, 0, 0, 0, 0); // decoded, not yet handed out
        }
        feed(rtp(1, 100, 0x67, 1), rtp(2, 200, 0x41, 2), rtp(3, 300, 0x41, 3), rtp(4, 400, 0x41, 4), rtp(5, 500, 0x41, 5));
        // Once drained, the decoder takes frames again: the last completed frame, ts 400, is the
        // last one it received.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 4}, decoded.get(decoded.size() - 1));
    }

    @Test
    public void theDrawThreadDrawsOnceTheViewGetsItsSurface() throws Exception {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        // Software path, and the view has no surface yet.
        decoder.isHardDecode = false;
        decoder.createSoftDecoder(view);
        // A 4 by 4 frame at 4 bytes per pixel, 64 bytes, queued while no surface exists.
        decoder.renderSurfaceView(new byte[4 * 4 * 4], 4, 4);
        Thread.sleep(50);
        view.setSurfaceTexture(new SurfaceTexture(0));
        Thread.sleep(200);
        // An empty buffer shows the draw thread took the queued frame once the surface appeared.
        assertEquals(0, decoder.rgbDecodedBuff.getValidSize());
    }
}
