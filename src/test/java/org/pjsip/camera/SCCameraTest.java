/*
 * Tests SCCamera and its EncodeManager with a Robolectric camera and a scripted AVC encoder.
 * Frames are small YV12 images, injected through the camera shadow's preview callback or handed to
 * EncodeManager directly, with private state read by reflection. The full-path test sends three
 * frames through rotation and NV12 conversion, the scripted encoder and RTP packetising to a local
 * TCP relay. The encoder gives a configuration, then a large IDR, then P frames. tearDown destroys
 * the camera and socket, clears the codecs and restores hardware encoding, since these are static
 * or outlive a test.
 */
package org.pjsip.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.encode.EncodeManager;
import org.pjsip.socket.ISCSocket;
import org.pjsip.socket.TcpSocket;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Camera frames through EncodeManager's conversion (libsc_sip, loaded by SipApp as the application
 * starts), the device encoder and RTP to the video socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SCCameraTest {
    /**
     * A YV12 frame here is 48*32*3/2 = 2304 bytes; IDR is the size of the scripted IDR NAL, 3000
     * bytes, large enough to be split into three RTP packets.
     */
    private static final int W = 48, H = 32, IDR = 3000;
    /**
     * Scripted encoder configuration: an SPS (header 0x67) and a PPS (header 0x68), each after a
     * four-byte start code.
     */
    private static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c};
    /**
     * Every frame the scripted encoder received, in order; its size also picks the encoder's next
     * output.
     */
    private final List<byte[]> encoderInput = new ArrayList<>();
    private SCCamera camera;
    private TcpSocket socket;

    /** The device: a camera, and an AVC encoder giving its configuration, then an IDR, then P frames. */
    private void addEncoder() {
        // Registers an AVC encoder offering only the YUV420 semi-planar color format at W by H, so
        // the encoder lookup finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Input buffers hold one 2304-byte frame and output buffers 8192 bytes, more than the
        // 3000-byte IDR.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(W * H * 3 / 2, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] frame = new byte[in.remaining()];
                        in.get(frame);
                        encoderInput.add(frame);
                        // First output is CONFIG, second the IDR (header 0x65), each later one a
                        // small P frame (header 0x41).
                        out.put(encoderInput.size() == 1 ? CONFIG : nal(encoderInput.size() == 2 ? 0x65 : 0x41));
                    }
                }));
    }

    private static byte[] nal(int header) {
        // A start code (bytes 0 to 2 zero, byte 3 one), the header at byte 4, then filler bytes
        // equal to their index cast to byte; 3000 bytes for an IDR and 8 otherwise, so a P frame
        // is 0, 0, 0, 1, 0x41, 5, 6, 7.
        byte[] nal = new byte[header == 0x65 ? IDR : 8];
        nal[3] = 1;
        nal[4] = (byte) header;
        for (int i = 5; i < nal.length; i++) {
            nal[i] = (byte) i;
        }
        return nal;
    }

    /** YV12 (Y, V, U planes) turned 90 degrees clockwise into Y then U,V pairs. */
    private static byte[] rotatedNv12(byte[] yv12) {
        byte[] out = new byte[yv12.length];
        // wh is the Y plane size, 1536; YV12 stores the V plane at wh, then the U plane at wh +
        // wh/4, each w2 by h2.
        int wh = W * H, w2 = W / 2, h2 = H / 2;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Clockwise rotation puts source (x, y) at row x, column H-1-y of an H-wide image;
                // e.g. source (0, 0) lands at index 31.
                out[x * H + H - 1 - y] = yv12[y * W + x];
                if (x < w2 && y < h2) {
                    // Chroma gets the same rotation on the half-size planes, as two-byte pairs;
                    // source chroma (0, 0) goes to wh + 2*15 = 1566.
                    int o = wh + 2 * (x * h2 + h2 - 1 - y);
                    // The first byte of each pair takes U (after the V plane), the second takes V.
                    out[o] = yv12[wh + wh / 4 + y * w2 + x];
                    out[o + 1] = yv12[wh + y * w2 + x];
                }
            }
        }
        return out;
    }

    private static int ts(byte[] rtp) {
        // The RTP timestamp: bytes 4 to 7, big-endian.
        return ByteBuffer.wrap(rtp, 4, 4).getInt();
    }

    @After
    public void tearDown() {
        if (camera != null) {
            camera.destroy();
        }
        if (socket != null) {
            socket.destroy();
        }
        // Registered codecs and EncodeManager.hardEncode are static, so they are reset before the
        // next test.
        ShadowMediaCodec.clearCodecs();
        EncodeManager.hardEncode = true;
    }

    private SCCamera newCamera(TextureView view) {
        return newCamera(view, 0);
    }

    private SCCamera newCamera(TextureView view, int backsRotate) {
        Param param = new Param();
        param.width = W;
        param.height = H;
        // YV12 is the plane layout rotatedNv12 reads.
        param.format = ImageFormat.YV12;
        param.fps1000 = 50000;
        param.bitrate = 512;
        // Only the RTP test passes 90, whose expected encoder input is rotatedNv12; the others
        // pass 0.
        param.backsRotate = backsRotate;
        // Kept in the field so tearDown destroys it.
        return camera = new SCCamera(0, param, view);
    }

    private static TextureView shownView() {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        // The view gets its SurfaceTexture before SCCamera sees it, so its surface is already
        // available.
        view.setSurfaceTexture(new SurfaceTexture(0));
        return view;
    }

    /**
     * Reads a private field declared on o's runtime class itself, setting it first when a value is
     * given; getDeclaredField does not search superclasses.
     */
    private static Object field(Object o, String name, Object... value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        if (value.length > 0) {
            f.set(o, value[0]);
        }
        return f.get(o);
    }

    @Test
    public void aViewWithItsSurfaceAlreadyAvailableLetsThePreviewStart() {
        newCamera(shownView());
        // With the surface already there, start returns 0.
        assertEquals(0, camera.start());
    }

    @Test
    public void aDestroyedSurfaceReleasesTheCameraAndTheNextSurfaceStartsItAgain() throws Exception {
        TextureView view = shownView();
        // The surface is handed over explicitly so the camera opens and previews on it.
        newCamera(view).onSurfaceTextureAvailable(view.getSurfaceTexture(), W, H);
        Camera device = (Camera) field(camera, "camera");
        // Returning true tells TextureView the listener has released the SurfaceTexture; the
        // camera object is read again below because a new one is opened for the next surface.
        assertTrue(camera.onSurfaceTextureDestroyed(view.getSurfaceTexture()));
        assertTrue(shadowOf(device).isReleased());
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), W, H);
        assertTrue(shadowOf((Camera) field(camera, "camera")).isPreviewing());
    }

    @Test
    public void aSettingsChangeInThePreviewCallbackGivesNoBufferToTheReleasedCamera() throws Exception {
        TextureView view = shownView();
        newCamera(view).onSurfaceTextureAvailable(view.getSurfaceTexture(), W, H);
        // sAutoMatch together with frameRateLow sets up the settings change that the next preview
        // callback makes.
        camera.sAutoMatch = true;
        field(camera, "frameRateLow", true); // as the encode loop sets it on a low frame rate
        Camera device = (Camera) field(camera, "camera");
        shadowOf(device).invokePreviewCallback(new byte[W * H * 3 / 2]);
        assertTrue(shadowOf(device).isReleased());
        assertEquals(1, shadowOf(device).getAddedCallbackBuffers().size()); // the one of its start only
    }

    @Test
    public void theEncodeLoopCountsDownOnlyForFramesItTakes() throws Exception {
        // No view and no preview: the socket is set so the encode loop can run, but no frame is
        // ever offered.
        newCamera(null).scSocket = new ISCSocket() {
            public void sendPacket(byte[] data, int len) {
            }

            public void destroy() {
            }
        };
        Thread.sleep(100); // no frame yet
        // encodedFrameCount must stay 0 while the loop has taken no frame.
        assertEquals(0, ((EncodeManager) field(camera, "avc")).encodedFrameCount);
    }

    @Test
    public void aConfigurationWithOnlyAnSpsGivesTheSps() throws Exception {
        EncodeManager avc = (EncodeManager) field(newCamera(null), "avc");
        // An 8-byte configuration with a start code and an SPS only, and no PPS after it.
        avc.enqueueBuffer(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}, 8);
        // The stored SPS is the NAL without its four-byte start code.
        assertArrayEquals(new byte[]{0x67, 0x42, 0, 0x1e}, (byte[]) field(avc, "sps"));
    }

    @Test
    public void theSoftwareEncoderGetsTheConvertedFrame() throws Exception {
        // With hardware encoding off, the converted frame is kept in the yuv420 field for the
        // software encoder.
        EncodeManager.hardEncode = false;
        EncodeManager avc = (EncodeManager) field(newCamera(null), "avc");
        byte[] yv12 = new byte[W * H * 3 / 2];
        Arrays.fill(yv12, (byte) 9);
        avc.offerEncode(yv12);
        // Every byte is 9, so the Y part (the first W*H bytes) compares equal whatever the
        // rotation or plane order; chroma is not compared.
        assertArrayEquals(Arrays.copyOf(yv12, W * H), Arrays.copyOf((byte[]) field(avc, "yuv420"), W * H));
    }

    @Test
    public void cameraFramesGoThroughConversionAndRtpToTheSocket() throws Exception {
        addEncoder();
        // A local server socket with a backlog of one; accept is called after TcpSocket connects,
        // so that connection waits in the backlog.
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TextureView view = shownView();
            newCamera(view, 90);
            TcpSocket.callId = null; // no call-id packet before the frames
            socket = new TcpSocket("127.0.0.1", relay.getLocalPort());
            Socket peer = relay.accept();
            camera.scSocket = socket;
            // Once the surface is available the camera opens and previews, and encoded frames go
            // to scSocket.
            camera.onSurfaceTextureAvailable(view.getSurfaceTexture(), W, H);

            Field f = SCCamera.class.getDeclaredField("camera");
            f.setAccessible(true);
            Camera device = (Camera) f.get(camera);
            byte[] yv12 = new byte[W * H * 3 / 2];
            for (int i = 0; i < yv12.length; i++) {
                // A varying pattern, i*7 cast to byte, so a wrong rotation or plane order shows in
                // the comparison.
                yv12[i] = (byte) (i * 7);
            }
            for (int i = 0; i < 3; i++) {
                // A fresh copy each time; three frames draw all three kinds of scripted output
                // (configuration, IDR, P frame), and each sleep gives the encode loop time.
                shadowOf(device).invokePreviewCallback(yv12.clone());
                Thread.sleep(100);
            }

            // Only the first encoder input is compared with the expected rotated NV12.
            assertArrayEquals(rotatedNv12(yv12), encoderInput.get(0));
            DataInputStream in = new DataInputStream(peer.getInputStream());
            List<byte[]> packets = new ArrayList<>();
            // Six packets: SPS, PPS, three IDR fragments and one P frame.
            for (int i = 0; i < 6; i++) {
                // Each packet is framed as 0x24, a channel byte that is skipped, a two-byte
                // length, then the RTP packet.
                assertEquals(0x24, in.readUnsignedByte());
                in.readUnsignedByte();
                byte[] p = new byte[in.readUnsignedShort()];
                in.readFully(p);
                // 0x80 in byte 0 means RTP version 2 with no padding, extension or CSRC.
                assertEquals(0x80, p[0] & 0xff);
                if (i > 0) {
                    // Sequence numbers rise by exactly one from each packet to the next.
                    assertEquals(((packets.get(i - 1)[2] & 0xff) << 8 | packets.get(i - 1)[3] & 0xff) + 1,
                            (p[2] & 0xff) << 8 | p[3] & 0xff);
                }
                packets.add(p);
            }
            // SPS and PPS, each a single NAL with the marker and a timestamp of its own, before the IDR
            assertArrayEquals(new byte[]{(byte) 0xe2, 0x67, 0x42, 0, 0x1e},
                    new byte[]{packets.get(0)[1], packets.get(0)[12], packets.get(0)[13], packets.get(0)[14], packets.get(0)[15]});
            // Packet 1 carries the PPS alone; as in the packet 0 check, byte 1 of 0xe2 is the
            // marker 0x80 plus payload type 98 (0x62), and the NAL starts at byte 12 after the
            // fixed 12-byte header.
            assertArrayEquals(new byte[]{0x68, (byte) 0xce, 0x3c}, Arrays.copyOfRange(packets.get(1), 12, 15));
            // SPS, PPS and IDR each carry a different timestamp.
            assertNotEquals(ts(packets.get(0)), ts(packets.get(1)));
            assertNotEquals(ts(packets.get(1)), ts(packets.get(2)));
            // the IDR in three FU-A fragments (start, middle, end), one timestamp, marker on the last
            ByteArrayOutputStream idr = new ByteArrayOutputStream();
            // The fragments are rebuilt into the scripted NAL: start code and header 0x65, then
            // each fragment's payload after its two FU bytes.
            idr.write(new byte[]{0, 0, 0, 1, 0x65});
            // 0x85 is the start bit 0x80 plus type 5, 0x05 is type 5, 0x45 is the end bit 0x40
            // plus type 5; type 5 is the IDR's type (0x65 & 0x1f).
            int[] fuHeaders = {0x85, 0x05, 0x45};
            for (int i = 0; i < 3; i++) {
                byte[] p = packets.get(2 + i);
                assertEquals(i == 2 ? 0xe2 : 0x62, p[1] & 0xff);
                // FU indicator 0x7c is the IDR's NRI bits (0x65 & 0x60 = 0x60) plus type 28
                // (0x1c), FU-A.
                assertEquals(0x7c, p[12] & 0xff);
                assertEquals(fuHeaders[i], p[13] & 0xff);
                assertEquals(ts(packets.get(2)), ts(p));
                idr.write(p, 14, p.length - 14);
            }
            // The first fragment is 12 RTP + 2 FU bytes + 1186 of the 2995 bytes after the IDR
            // header; with a full middle fragment, the last carries 2995 - 2*1186 = 623.
            assertEquals(1200, packets.get(2).length);
            assertArrayEquals(nal(0x65), idr.toByteArray());
            // a small P frame as one single-NAL packet
            assertArrayEquals(new byte[]{0x41, 5, 6, 7}, Arrays.copyOfRange(packets.get(5), 12, packets.get(5).length));
            assertEquals(0xe2, packets.get(5)[1] & 0xff);
        }
    }
}
