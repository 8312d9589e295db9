package com.lormeren.android.zwt;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A plain stand-in for the phone's hardware under Robolectric, which has none: a back and a front
 * camera (this shadow of Camera) that fill the app's preview buffers at the preview frame rate with
 * pixels that change from frame to frame, an H.264 (video/avc) encoder and decoder (MediaCodec
 * shadows), and the surfaces that a shown TextureView gets. The encoder hands out its configuration
 * (SPS, PPS) first, then each input frame as an IDR or P NAL unit made from that input; the decoder
 * takes what it is given and prints a line on the first frame of each call.
 */
@Implements(Camera.class)
public class Device extends ShadowCamera {
    private static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    /** What the encoder handed out and what the decoder was given, in order. */
    public static final List<byte[]> encoded = Collections.synchronizedList(new ArrayList<>());
    public static final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
    private static volatile Device previewing;

    private final ConcurrentLinkedQueue<byte[]> buffers = new ConcurrentLinkedQueue<>();
    private long nextFrame;
    private int frames;

    /** Puts the cameras and codecs in place; the app's start calls it before the app runs. */
    public static void install() {
        encoded.clear();
        decoded.clear();
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 1 << 18,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private int inputs, keyInterval;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        inputs = 0;
                        keyInterval = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE)
                                * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (inputs++ == 0) {
                            out.put(CONFIG);
                            return;
                        }
                        boolean idr = (inputs - 2) % keyInterval == 0;
                        int start = out.position();
                        out.put(new byte[]{0, 0, 0, 1, (byte) (idr ? 0x65 : 0x41)});
                        // every 16th (IDR) or 64th (P) input byte, with H.264's emulation prevention
                        int zeros = 0;
                        for (int i = in.position(); i < in.limit(); i += idr ? 16 : 64) {
                            byte b = in.get(i);
                            if (zeros == 2 && (b & 0xff) <= 3) {
                                out.put((byte) 3);
                                zeros = 0;
                            }
                            out.put(b);
                            zeros = b == 0 ? zeros + 1 : 0;
                        }
                        out.put((byte) 0x80); // rbsp stop bit
                        byte[] nal = new byte[out.position() - start];
                        ((ByteBuffer) out.duplicate().position(start)).get(nal);
                        encoded.add(nal);
                    }
                }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        decoded.clear();
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] frame = new byte[in.remaining()];
                        in.get(frame);
                        if (decoded.isEmpty()) {
                            System.out.println("decoder: first frame, " + frame.length + " bytes");
                        }
                        decoded.add(frame);
                    }
                }));
    }

    /** A shown TextureView gets its surface, as on the first draw of a phone's window. */
    public static void surfaces(View view) {
        if (view instanceof TextureView && view.isShown() && !((TextureView) view).isAvailable()) {
            TextureView texture = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(0);
            texture.setSurfaceTexture(surface);
            if (texture.getSurfaceTextureListener() != null) {
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Delivers the previewing camera's next frame when it is due, into a buffer that the app added. */
    public static void frame() {
        Device camera = previewing;
        if (camera == null || System.currentTimeMillis() < camera.nextFrame) {
            return;
        }
        camera.nextFrame = System.currentTimeMillis() + 1000 / camera.getParameters().getPreviewFrameRate();
        byte[] buffer = camera.buffers.poll();
        if (buffer == null) {
            return; // no buffer: the frame is dropped
        }
        camera.frames++;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (i / 3 + camera.frames * 5);
        }
        camera.invokePreviewCallback(buffer);
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        buffers.add(buffer);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) {
            previewing = null;
        }
    }
}
