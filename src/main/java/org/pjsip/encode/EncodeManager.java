/*
 * Turns camera frames into H.264 RTP packets. offerEncode converts each YV12 frame into a planar
 * or semi-planar 4:2:0 buffer, rotating it when the camera is turned ±90°. It then feeds that
 * buffer to either an Android MediaCodec AVC encoder or a native software encoder, while
 * enqueueBuffer takes encoded data from outside and treats its first call as the parameter sets.
 * Encoded items go into a QueueArray, and a thread started by the constructor takes them out and
 * sends them through SCCamera.push as single-NAL or FU-A RTP packets, with SPS and PPS sent before
 * each IDR. The codec, parameter sets, SSRC and counters are static, so all instances share them;
 * destroy stops the thread before releasing the encoder.
 */
package org.pjsip.encode;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Random;

import org.pjsip.camera.SCCamera;
import org.pjsip.socket.QueueArray;

import velvirio.cn.sc_base.SCLog;

public class EncodeManager{
    private static final String TAG="EncodeManager";
    int mWidth;
    int mHeight;
    /**
     * Static, so one codec is shared by every instance. It is null until createHardEncoder
     * succeeds and is set back to null on failure, restart or destroy, which offerHardEncode takes
     * as its cue to rebuild.
     */
    private static MediaCodec mediaCodec=null;
    /**
     * Total RTP packet size, header included: a single-NAL packet carries at most 1188 payload
     * bytes and an FU-A packet 1186.
     */
    private  static final int MAX_PACKET_LENGTH=1200;
    /**
     * Chooses MediaCodec (true) or the native encoder (false). It is read at construction, restart
     * and destroy, so it has to keep one value while an instance is live.
     */
    public static boolean hardEncode=true;
    /**
     * Queue capacity in bytes. The constructor overwrites it with MAX_FRAMECOUNT*width*height,
     * e.g. 15*640*480 = 4,608,000, and because it is static the last instance built sets it for
     * all.
     */
    private static int FRAME_BUFFER=1024*50;
    private static int RTP_HEAD_LENGTH=12;
    /**
     * The 12-byte RTP header plus the two FU-A bytes (indicator and header).
     */
    private final static int RTP_AND_NALU_HEADER_LENGTH=RTP_HEAD_LENGTH+2;
    private SCCamera mCamera;
    /**
     * RTP timestamp on a 90 kHz clock, advanced by updateTimeStamp.
     */
    public int timeStamp=0;
    /**
     * RTP sequence number. As a short it wraps from 32767 to -32768, and only its low 16 bits are
     * written.
     */
    short seqNum=0;
    public static long ssrcNum=0;
    long lastTime=0;
    public static long totalFrameCount=0;
    public static long totalTimeSpace=0;
    /**
     * Reused for every outgoing RTP packet. Byte 0 is only ever ORed with 0x80, so it stays 0x80
     * (version 2, no padding, extension or CSRCs).
     */
    private byte[] packet=new byte[MAX_PACKET_LENGTH];
    /**
     * Converted 4:2:0 frame of w*h*3/2 bytes, e.g. 460,800 for 640x480.
     */
    private byte yuv420[]=null;
    private int format=ImageFormat.YV12;
    private int mBitRate = 2000 * 1024;
    private int mFrameRate = 25;
    private final int MAX_FRAMECOUNT=15;
    private QueueArray mFrameBuffer;
    /**
     * Collects all encoder outputs drained by one offerHardEncode call, each with a start code,
     * before they are queued as one item.
     */
    private byte outputTmp[];
    private Thread handlerFrameTh;
    /**
     * Volatile because destroy sets it on the caller's thread while the consumer thread polls it.
     */
    private volatile boolean exitFragmentLoop=false;
    /**
     * Counts items queued but not yet taken. enqueueFrame increments it, and the consumer
     * decrements it but never below zero.
     */
    private long totalStackFrameCount=0;
    /**
     * Input layout chosen for the encoder. It is -1 until an encoder is created, and 0 if the
     * codec lists neither recognized layout.
     */
    private int colorFormat=-1;
    long pts=0;
    /**
     * Codec config output (SPS and PPS) with a trailing start code added. Null means it has not
     * been seen yet, so the next encoder output is taken as config.
     */
    static byte[] ppsSpsInfo;
    /**
     * Counts frames handed to the codec; its only use is as input to computePresentationTime.
     */
    long generateIndex=0;
    public int encodedFrameCount=0;
    /**
     * System.nanoTime() of the first hard-encoded frame; queued timestamps are microseconds since
     * then. It is static, and nothing here resets it.
     */
    public static long startMs=0;

    /**
     * The queue, buffers and encoder must exist before the thread starts, because
     * loop2TakeOneH264Buf reads mFrameBuffer at once. The shared static state (parameter sets,
     * counters, SSRC) is reset here, so building a second instance also resets what the first one
     * uses.
     */
    public EncodeManager(int width, int height,int fps,int bitrate,int fmt, SCCamera camera) {
        this.mCamera=camera;
        mWidth = width;
        mHeight = height;
        this.format=fmt;
        mBitRate=bitrate;
        mFrameRate=fps;
        // Y plane of w*h bytes plus two quarter-size chroma planes.
        yuv420 = new byte[3 * (width * height) / 2];
        FRAME_BUFFER=MAX_FRAMECOUNT*width*height;

        if(mFrameBuffer==null){
            mFrameBuffer=new QueueArray(FRAME_BUFFER,"EncodeManager");
        }

        outputTmp=new byte[width*height*3];
        Random rand = new Random();
        ssrcNum = rand.nextLong();
        // Shifting left and then arithmetically right by 32 keeps the low 32 bits, sign-extended:
        // low bits 0x80000001 give -2147483647.
        ssrcNum = ssrcNum << 32;
        ssrcNum = ssrcNum >> 32;
        // Forces the next encoder output to be parsed as SPS/PPS.
        ppsSpsInfo=null;

        if(hardEncode){
            createHardEncoder(mCamera);
        }else{
            createSoftEncoder(mCamera);
        }

        totalFrameCount=0;
        totalTimeSpace=System.currentTimeMillis();

        exitFragmentLoop=false;

        encodedFrameCount=0;
        // Consumer thread; it runs until destroy sets exitFragmentLoop.
        handlerFrameTh=new Thread(new Runnable() {
            @Override
            public void run() {
                loop2TakeOneH264Buf();
            }
        });

        handlerFrameTh.start();
    }

    /**
     * A ±90 rotation transposes the converted frame, so the native encoder is set up with width
     * and height swapped, e.g. 640x480 becomes 480x640. Camera index 0 reads the back rotation,
     * and any other index reads the front one.
     */
    private void createSoftEncoder(SCCamera camera){
        int ret=0;
        // The software encoder takes planar 4:2:0 (Y, U, V), converted in offerEncode.
        colorFormat=MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        if(camera.camIdx==0){
            if(mCamera.param.backsRotate==90||mCamera.param.backsRotate==-90){
                ret=initEncoder(mHeight,mWidth,format,mBitRate);
            }else{
                ret=initEncoder(mWidth,mHeight,format,mBitRate);
            }
        }else{
            if(camera.param.frontsRotate==90||camera.param.frontsRotate==-90){
                ret=initEncoder(mHeight,mWidth,format,mBitRate);
            }else{
                ret=initEncoder(mWidth,mHeight,format,mBitRate);
            }
        }
        Log.e(TAG, "ret "+ret);
    }
    /**
     * Uses the same width/height swap as createSoftEncoder. On any exception the codec is released
     * and left null, so the next offerHardEncode calls restart.
     */
    private void createHardEncoder(SCCamera camera){
        MediaFormat mediaFormat=null;

        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

            if(camera.camIdx==0){
                if(mCamera.param.backsRotate==90||mCamera.param.backsRotate==-90) {
                    mediaFormat=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mHeight, mWidth);
                }else{
                    mediaFormat=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
                }
            }else{
                if(camera.param.frontsRotate==90||camera.param.frontsRotate==-90){
                    mediaFormat=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mHeight, mWidth);
                }else{
                    mediaFormat=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
                }
            }

            SCLog.d(TAG,"encode bitrate mode si cbr");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//vbr
                MediaCodecInfo codecInfo = mediaCodec.getCodecInfo();
                MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.EncoderCapabilities encoderCaps = cap.getEncoderCapabilities();
                // When VBR is not supported, the codec's default mode stays.
                if(encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)){
                    mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                    SCLog.d(TAG,"encode bitrate mode change to vbr");
                }
            }

            // Bitrate is in bits per second. An I-frame interval of 1 second asks for about one
            // IDR per second, and so one SPS/PPS send per second.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            // Picks the first planar or semi-planar format listed by the first AVC encoder found;
            // offerEncode converts to whichever one is chosen.
            colorFormat=selectColorFormat(selectCodec(MediaFormat.MIMETYPE_VIDEO_AVC), MediaFormat.MIMETYPE_VIDEO_AVC);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        }catch(Exception e){
            Log.e(TAG, "hardEncode encoder start error");
            e.printStackTrace();
            if(mediaCodec!=null){
                mediaCodec.release();
                mediaCodec=null;
            }
        }
    }

    /**
     * Order matters here. The consumer thread is told to stop and given up to 50 ms before the
     * codec is released, and the native encoder gets a 500 ms pause before deInitEncoder. The
     * queue is dropped last.
     */
    public void destroy(){
        try {
            mCamera=null;
            exitFragmentLoop=true;
            Log.e(TAG, "exitFragmentLoop true");

            handlerFrameTh.join(50);
            handlerFrameTh=null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            if(mediaCodec!=null){
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec=null;
                ppsSpsInfo=null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if(!hardEncode){
            try{
                Thread.sleep(500);
            }catch (Exception e){
                e.printStackTrace();
            }

            deInitEncoder();
        }
        mFrameBuffer=null;
    }


    /**
     * Walks the system codec list in order and returns the first encoder whose types include
     * mimeType, compared case-insensitively. Returns null when none does.
     */
    private MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                int j;
                for (j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry in the codec's colorFormats that isRecognizedFormat accepts, so the
     * codec's own order decides. Returns 0 when none match, and offerEncode then does no
     * conversion.
     */
    private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        int i=0;
        for ( i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (isRecognizedFormat(colorFormat)) {
                return colorFormat;
            }
        }
        return 0;
    }

    /**
     * Rebuilds the active encoder and resets the rate counters. The hard path releases the codec
     * and clears ppsSpsInfo, so the new codec's config is captured again.
     */
    private void restart(){
        totalFrameCount=0;
        totalTimeSpace=System.currentTimeMillis();
        if(hardEncode){
            try {
                if(mediaCodec!=null){
                    mediaCodec.stop();
                    mediaCodec.release();
                    mediaCodec=null;
                    ppsSpsInfo=null;
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            createHardEncoder(mCamera);
        }else{

            // Same 500 ms pause as in destroy before the native encoder is torn down.
            try{
                Thread.sleep(500);
            }catch (Exception e){
                e.printStackTrace();
            }

            deInitEncoder();
            //encoder need restart soft encode
            createSoftEncoder(mCamera);
        }
    }

    /**
     * Does nothing once destroy has dropped the queue. On the first call after ppsSpsInfo is
     * cleared, data is taken as the parameter sets, with a start code appended so spsPpsHandle
     * finds an end for the last NAL unit; that same data is still queued.
     */
    public void enqueueBuffer(byte[] data, int size) {
        if(mFrameBuffer!=null) {
            if (ppsSpsInfo==null){
                ppsSpsInfo = new byte[data.length + 4];
                System.arraycopy(data, 0, ppsSpsInfo, 0, data.length);
                byte [] startCode = { 0, 0, 0, 1 };
                System.arraycopy(startCode, 0, ppsSpsInfo, data.length, startCode.length);
                spsPpsHandle(ppsSpsInfo);
            }
            enqueueFrame(data, size);
        }
    }

    /**
     * Backpressure test for callers. The queue counts as full at a share of FRAME_BUFFER that
     * grows with bitrate: 50% above 1,500,000, 40% from 512,000, 30% below. At 640x480 and
     * 2,000,000 b/s that is 0.5*4,608,000 = 2,304,000 queued bytes.
     */
    public boolean isFull(){
        boolean full=true;
        if(mBitRate>1500000){
            full=(0.5*FRAME_BUFFER)<=mFrameBuffer.getValidSize();
        }else if(mBitRate>=512000){
            full=(0.4*FRAME_BUFFER)<=mFrameBuffer.getValidSize();
        }else{
            full=(0.3*FRAME_BUFFER)<=mFrameBuffer.getValidSize();
        }
        return full;
    }

    /**
     * Returns 0 for null input, otherwise what the chosen encoder returns. Only YV12 input is
     * converted; for any other format the error is logged and yuv420 is encoded with its previous
     * contents. Camera index 1 uses frontsRotate and any other index uses backsRotate; rotations
     * other than ±90 only get a layout swap.
     */
    public int offerEncode(byte[] input) {

        if(input==null) return 0;

        if (format== ImageFormat.YV12) {

            // Semi-planar layout: the Y plane, then interleaved chroma pairs.
            if(colorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                if(mCamera.camIdx==1  ) {
                    if(mCamera.param.frontsRotate==90) {
                        yv12Rotate90To420SP(input, mWidth, mHeight, yuv420);
                    }else if(mCamera.param.frontsRotate==-90){
                        yv12NegRotate90To420SP(input, mWidth, mHeight, yuv420);
                    }else{
                        swapYV12to420SP(input, yuv420, mWidth, mHeight);
                    }
                }else{
                    if (mCamera.param.backsRotate == 90) {
                        yv12Rotate90To420SP(input, mWidth, mHeight, yuv420);
                    } else if(mCamera.param.backsRotate==-90){
                        yv12NegRotate90To420SP(input, mWidth, mHeight, yuv420);
                    } else {
                        swapYV12to420SP(input, yuv420, mWidth, mHeight);
                    }
                }
            }else if(colorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar){
                if(mCamera.camIdx==1  ) {
                    if(mCamera.param.frontsRotate==90) {
                        yv12Rotate90To420P(input, mWidth, mHeight, yuv420);
                    }else if(mCamera.param.frontsRotate==-90){
                        yv12NegRotate90To420P(input, mWidth, mHeight, yuv420);
                    }else{
                        swapYV12to420P(input, yuv420, mWidth, mHeight);
                    }
                }else{
                    if (mCamera.param.backsRotate == 90) {
                        yv12Rotate90To420P(input, mWidth, mHeight, yuv420);
                    } else if(mCamera.param.backsRotate==-90){
                        yv12NegRotate90To420P(input, mWidth, mHeight, yuv420);
                    } else {
                        swapYV12to420P(input, yuv420, mWidth, mHeight);
                    }
                }
            }
        } else {
            Log.e(TAG, "camera fmt error!!!");
        }

        if (hardEncode) {
            return offerHardEncode(yuv420);
        } else {
            // The native encoder gets the raw input length, which for YV12 equals the size of
            // yuv420.
            return offerSoftEncode(yuv420, input.length);
        }
    }

    /**
     * Microseconds for frame frameIndex at 30 fps, plus 132: index 30 gives 1,000,132. The result
     * goes only into pts; queued frames are timed from startMs instead.
     */
    private long computePresentationTime(long frameIndex) {
        return 132 + frameIndex * 1000000 / 30;
    }

    /**
     * Pushes one frame into MediaCodec and drains every output that appears within 11 ms of each
     * wait. Returns the bytes queued, 0 when no frame data came out, or -1 when the codec can't be
     * built or the config output is rejected.
     */
    private int offerHardEncode(byte[] input){
        int len=0;
        int delayThreshold=FRAME_BUFFER;
        int validSize=mFrameBuffer.getValidSize();

        // A failed or released codec is rebuilt here; if that fails too, the frame is dropped with
        // -1.
        if(mediaCodec==null){
            restart();
        }

        if(mediaCodec==null){
            return -1;
        }

        SCCamera cm=SCCamera.getInstance();
        if(cm==null) return 0;

        if(startMs==0){
            startMs = System.nanoTime();
        }
        try{
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

            // With a timeout of 0, the frame is dropped when no input buffer is free, but output
            // is still drained below.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);

            if (inputBufferIndex >= 0) {

                // fill inputBuffers[inputBufferIndex] with valid data
                pts = computePresentationTime(generateIndex);
                ByteBuffer inputBuffer=inputBuffers[inputBufferIndex];
                inputBuffer.clear();

                inputBuffer.put(input);
                // The timestamp is microseconds since startMs: nanoseconds elapsed divided by
                // 1000.
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, (System.nanoTime() - startMs)/1000, 0);
                generateIndex += 1;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Waits up to 11,000 µs for each output.
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,11000);

            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                byte[] outData = new byte[bufferInfo.size];

                outputBuffer.get(outData);

                // Config has already been captured, so this is frame data. It gets a 00 00 00 01
                // prefix when its first byte is not zero and is appended after earlier outputs
                // from this call.
                if(ppsSpsInfo!=null){
                    if(outData[0]!=0){
                        byte [] startCode = { 0, 0, 0, 1 };
                        System.arraycopy(startCode, 0, outputTmp, len, 4);
                        len+=4;
                        Log.e(TAG, "encode start not 0x0001 !!!!!!!!!!!!");
                    }
                    System.arraycopy(outData, 0, outputTmp, len, outData.length);
                    len+=outData.length;
                }else{
                    byte startCodeValue=0x01;

                    ByteBuffer outDataBuffer=ByteBuffer.wrap(outData);
                    // Reads the first four bytes big-endian; only 00 00 00 01 equals 1.
                    int intValue = outDataBuffer.getInt();

                    // Output that does not open with a 4-byte start code is not accepted as
                    // config. It and at most one more output are released and the call returns -1,
                    // leaving ppsSpsInfo null for the next try.
                    if(intValue !=startCodeValue){
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 11000);   //How long does it get the output buffer to exit on timeout
                        if(outputBufferIndex>=0) mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        return -1;
                    }

                    // Config is kept with a trailing start code so the PPS, which comes last, has
                    // a terminator for spsPpsHandle. Config is not added to outputTmp.
                    ppsSpsInfo = new byte[outData.length + 4];
                    System.arraycopy(outData, 0, ppsSpsInfo, 0, outData.length);
                    byte [] startCode = { 0, 0, 0, 1 };
                    System.arraycopy(startCode, 0, ppsSpsInfo, outData.length, startCode.length);
                    spsPpsHandle(ppsSpsInfo);   //解析pps和sps

                    if(SCCamera.getInstance().test) {
                        SCCamera.getInstance().push(outData,outData.length);
                    }
                }

                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 11000);   //How long does it get the output buffer to exit on timeout
            }
            // No frame data this call, so nothing is queued.
            if(len==0) return 0;
            //fragment frame to rtp packet
            enqueueFrame(outputTmp, len);

        }catch (Exception e){
            Log.e(TAG, "error encode !!!!!!!!!!!!!!!!!");
            e.printStackTrace();
        }
        // After an exception, the length gathered so far is returned even if it was not queued.
        return len;
    }

    /**
     * Works in two passes. The first finds where the SPS (NAL type 7) and PPS (type 8) start, just
     * after a 4- or 3-byte start code, and stops once both are found; the second copies each up to
     * the next start code. For 00 00 00 01 67 AA BB 00 00 00 01 68 CC plus the appended 00 00 00
     * 01, spsb is 4 and ppsb 11, giving sps = 67 AA BB and pps = 68 CC.
     */
    private void spsPpsHandle(byte[] datas){
        int spsb=0,ppsb=0;
        // Stops 4 short of the end so datas[i+4] stays in range.
        for(int i=0;i<datas.length-4;i++) {
            if(datas[i]==0 && datas[i+1]==0 &&
                    datas[i+2]==0 && 1==datas[i+3]) {  //查找起始码0x00000001
                if((datas[i+4] & 0x1f)==7){//sps
                    spsb=i+4;
                }
                if((datas[i+4] & 0x1f)==8){//pps
                    ppsb=i+4;
                }
            }
            if(datas[i]==0 && datas[i+1]==0 && datas[i+2]==1) { //查找起始码0x000001
                if((datas[i+3] & 0x1f)==7){//sps
                    spsb=i+3;
                }
                if((datas[i+3] & 0x1f)==8){//pps
                    ppsb=i+3;
                }
            }
            // Zero works as "not found" because any start found here puts the NAL unit at index 3
            // or later.
            if(ppsb!=0 && spsb!=0) break;
        }

        for(int i=spsb;i<datas.length;i++){
            if(datas[i]==0 && datas[i+1]==0 &&
                    datas[i+2]==0 && 1==datas[i+3]) {  //查找停止标志码0x00000001
                sps=new byte[i-spsb];
                System.arraycopy(datas, spsb,sps,0,sps.length);
                break;
            }
            if(datas[i]==0 && datas[i+1]==0 && datas[i+2]==1) { //查找停止标志码0x000001
                sps=new byte[i-spsb];
                System.arraycopy(datas, spsb,sps,0,sps.length);
                break;
            }
        }

        for(int i=ppsb;i<datas.length;i++){
            if(datas[i]==0 && datas[i+1]==0 &&
                    datas[i+2]==0 && 1==datas[i+3]) {  //查找停止标志码0x00000001
                pps=new byte[i-ppsb];
                System.arraycopy(datas, ppsb, pps,0,pps.length);
                break;
            }
            if(datas[i]==0 && datas[i+1]==0 && datas[i+2]==1) { //查找停止标志码0x000001
                pps=new byte[i-ppsb];
                System.arraycopy(datas, ppsb, pps,0,pps.length);
                break;
            }
        }
    }

    /**
     * Last parameter sets parsed; fragmentH264Frame sends them before every IDR.
     */
    private byte[] sps=null,pps=null;

    /**
     * Fills the 12-byte header in place, in network byte order. Byte 1 is payload type 98, with
     * the marker bit 0x80 added when marker is set; bytes 2-3 hold the sequence number, 4-7 the
     * timestamp and 8-11 the SSRC. Each call uses up one sequence number; length is not read.
     */
    private void addRtpHead(byte[] data,boolean marker,int length){
        if(marker){
            data[1]=(byte)0xe2;
        }else{
            data[1]=(byte)0x62;
        }
        data[0]= (byte) (data[0] | 0x80);
        data[3]=(byte)(seqNum);
        data[2]=(byte)(seqNum>>8);
        data[7]=(byte)(timeStamp);
        data[6]=(byte)(timeStamp>>8);
        data[5]=(byte)(timeStamp>>(8+8));
        data[4]=(byte)(timeStamp>>(8+8+8));
        data[11]=(byte)ssrcNum;
        data[10]=(byte)(ssrcNum>>8);
        data[9]=(byte)(ssrcNum>>(8+8));
        data[8]=(byte)(ssrcNum>>(8+8+8));
        seqNum+=1;
    }

    /**
     * Consumer loop: when the queue is empty it polls every 1 ms. In test mode whole items go to
     * push without packetizing. Otherwise each item is split into RTP packets, and an exception on
     * one item is logged without ending the loop.
     */
    private void loop2TakeOneH264Buf() {

        while(!exitFragmentLoop){

            byte[] data=mFrameBuffer.dequeueFrame();
            if(data==null){
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }else{
                if(totalStackFrameCount>0) totalStackFrameCount-=1;
            }

            if (SCCamera.getInstance().test) {
                SCCamera.getInstance().push(data,data.length);
                continue;
            }

            try {
                fragmentH264Frame(data,data.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when data opens with a 4- or 3-byte start code followed by a NAL header of type 5
     * (IDR).
     */
    private boolean isKeyFrame(byte[] data) {
        boolean isKF=false;
        if(data[0]==0 && data[1]==0 &&
                data[2]==0 && 1==data[3]) {
            if((data[4] & 0x1f)==0x05){
                isKF=true;
            }
        }else if(data[0]==0 && data[1]==0 &&
                data[2]==1) {
            if((data[3] & 0x1f)==0x05){
                isKF=true;
            }
        }
        return isKF;
    }

    /**
     * Packs one queued item as a single NAL unit, starting at its start code. The start code is
     * removed by shifting the bytes left in place, so the caller's array is changed. Items without
     * a start code are logged and dropped.
     */
    private void fragmentH264Frame(byte[] data,int length){
        if(data[0]==0 && data[1]==0 &&
                data[2]==0 && 1==data[3]) {  //发现帧的起始码00 00 00 01
            byte[] temp = new byte[length-4];
            System.arraycopy(data, 4,temp,0,temp.length);   //实际提取到的H264帧，不带start_code
            System.arraycopy(temp,0,data,0,temp.length);
            length-=4;
        }else if(data[0]==0 && data[1]==0 &&
                data[2]==1) {
            byte[] temp = new byte[length-3];
            System.arraycopy(data, 3,temp,0,temp.length);   //实际提取到的H264帧，不带start_code
            System.arraycopy(temp,0,data,0,temp.length);
            length-=3;
        }else{
            Log.e(TAG, "error!!!! "+data[0]+" "+data[1]+" "+data[2]+" "+data[3]);
            return;
        }

        // For an IDR, SPS and PPS go out first as their own marked packets, each with a fresh
        // timestamp, and the timestamp is then advanced again for the frame. That is why the
        // branches below skip updateTimeStamp for type 5.
        if((data[0] & 0x1f)==0x05){   //一个IDR 帧，至少我们会在每一秒有一个I帧
            //put sps and pps infomation.
            updateTimeStamp();
            System.arraycopy(sps,0, packet,RTP_HEAD_LENGTH,sps.length);
            addRtpHead(packet,true,RTP_HEAD_LENGTH+sps.length);
            SCCamera.getInstance().push(packet,sps.length+RTP_HEAD_LENGTH);

            updateTimeStamp();
            System.arraycopy(pps,0, packet,RTP_HEAD_LENGTH,pps.length);
            addRtpHead(packet,true,RTP_HEAD_LENGTH+pps.length);
            SCCamera.getInstance().push(packet,pps.length+RTP_HEAD_LENGTH);

            updateTimeStamp();
        }

        // Only a start code was present, so nothing is left to send.
        if(length==0) return;
        // Fits in one packet: up to 1200-12 = 1188 NAL bytes, sent whole with the marker set.
        if(length<=MAX_PACKET_LENGTH-RTP_HEAD_LENGTH){
            if((data[0] & 0x1f)!=0x05){   //0x05 key frame
                updateTimeStamp();
            }
            System.arraycopy(data, 0,packet, RTP_HEAD_LENGTH,length);
            addRtpHead(packet,true,length+RTP_HEAD_LENGTH);

            SCCamera.getInstance().push(packet,(length+RTP_HEAD_LENGTH));

        }else{ //frame data > Mtu，fragment them!!!
            // The NAL header byte travels in the FU bytes, so length-1 payload bytes are split
            // into chunks of 1186. For length 3000: ceil(2999/1186) = 3 packets carrying 1186,
            // 1186 and 627 bytes.
            int n = (int) Math.ceil((float) (length - 1) / (MAX_PACKET_LENGTH-RTP_AND_NALU_HEADER_LENGTH));  //FU-A分包的个数n

            for (int i = 0; i < n; i++) {//发送RTP
                if (i == 0) {//the first one is begin who is also frame type info
                    //frame type:FU-A,fragment unit
                    if((data[0] & 0x1f)!=0x05){   //0x05 key frame
                        updateTimeStamp();
                    }
                    // The FU indicator keeps the F and NRI bits of the NAL header and sets type
                    // 28.
                    packet[RTP_HEAD_LENGTH] = (byte) ((data[0] & 0xe0) + 28); //FU-A
                    // nal header type replaced by 28, start bit set
                    packet[RTP_HEAD_LENGTH+1] = (byte) ((data[0] & 0x1f) | 0x80);
                    System.arraycopy(data, 1, packet, RTP_AND_NALU_HEADER_LENGTH,  MAX_PACKET_LENGTH-RTP_AND_NALU_HEADER_LENGTH);
                    addRtpHead(packet,false,MAX_PACKET_LENGTH);
                    SCCamera.getInstance().push(packet,MAX_PACKET_LENGTH);

                } else {
                    int pktLen=0;
                    // Offset of chunk i in data is 1 + 1186*i, e.g. 1187 for i=1 and 2373 for i=2.
                    int frmIdx=(MAX_PACKET_LENGTH-RTP_AND_NALU_HEADER_LENGTH) * i + 1;

                    packet[RTP_HEAD_LENGTH] = (byte) ((data[0] & 0xe0) + 28); //FU-A
                    packet[RTP_HEAD_LENGTH+1] = (byte) (data[0] & 0x1f);
                    // restLen is the number of bytes left from frmIdx. It is always positive for
                    // i<n, because n is derived from length-1.
                    int restLen=length-frmIdx;
                    // Last chunk: the FU header gets the end bit 0x40 and the packet gets the
                    // marker. In the 3000-byte example restLen is 627 and the packet is 641 bytes.
                    if (restLen <= (MAX_PACKET_LENGTH-RTP_AND_NALU_HEADER_LENGTH) && restLen>0) {
                        packet[RTP_HEAD_LENGTH+1] = (byte)((data[0] & 0x1f ) | 0x40);   //end  0100 0000
                        System.arraycopy(data, frmIdx,packet,RTP_AND_NALU_HEADER_LENGTH,restLen);
                        addRtpHead(packet,true,RTP_AND_NALU_HEADER_LENGTH+restLen);
                        pktLen=restLen+RTP_AND_NALU_HEADER_LENGTH;
                        SCCamera.getInstance().push(packet,pktLen);

                    } else if (restLen>0){
                        System.arraycopy(data, frmIdx,packet,RTP_AND_NALU_HEADER_LENGTH,MAX_PACKET_LENGTH-RTP_AND_NALU_HEADER_LENGTH);
                        addRtpHead(packet,false,MAX_PACKET_LENGTH);
                        pktLen=MAX_PACKET_LENGTH;
                        SCCamera.getInstance().push(packet,pktLen);

                    }
                }
            }
        }
    }

    /**
     * Blocks the caller, retrying every 1 ms with no limit, until the queue accepts the item. Both
     * counters count items, not bytes.
     */
    private void enqueueFrame(byte[] out, int length){
        totalFrameCount+=1;
        boolean ret=mFrameBuffer.enqueue(out, length);
        while (!ret){
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ret=mFrameBuffer.enqueue(out, length);
            Log.e(TAG, "loop to enqueue2");
        }

        totalStackFrameCount+=1;
    }

    /**
     * Advances the 90 kHz RTP timestamp by 90 per elapsed wall-clock millisecond; the first call
     * sets it to 0. A zero gap counts as 1 ms, so packets sent within the same millisecond still
     * get distinct timestamps: 40 ms gives +3600 and 0 ms gives +90.
     */
    private void updateTimeStamp() {
        long now=System.currentTimeMillis();
        if(lastTime==0){
            timeStamp=0;
        }else{
            int deltaTm=(int)(now-lastTime);
            if(deltaTm==0) deltaTm=1;
            int t=90*deltaTm;
            timeStamp+=t;
        }
        lastTime=now;
    }

    /**
     * Rotates a semi-planar frame 90° clockwise: destination row i is source column i read bottom
     * to top. UV pairs move together, and with rotateUv false only Y is rotated. dst needs w*h*3/2
     * bytes when rotateUv is true.
     */
    public void yuv420spRotate90(byte[] src, byte[] dst, int srcWidth, int srcHeight, boolean rotateUv){
        int wh = 0;
        int uvHeight = 0;
        // For a 0x0 frame wh and uvHeight stay 0, and the loops below do nothing.
        if(srcWidth != 0 || srcHeight != 0){
            wh = srcWidth * srcHeight;
            uvHeight = srcHeight >> 1;//uvHeight = height / 2
        }

        //旋转Y
        int k = 0;
        // Y plane: for a 2x2 plane a b / c d this writes c a d b, i.e. output rows c a and d b.
        for(int i = 0; i < srcWidth; i++){
            int nPos = (srcHeight - 1) * srcWidth;
            for(int j = 0; j < srcHeight; j++){
                dst[k] = src[nPos + i];
                k++;
                nPos -= srcWidth;
            }
        }

        //旋转UV
        if(rotateUv) {
            for (int i = 0; i < srcWidth; i += 2) {
                // Starts at the bottom chroma row, wh bytes in past the Y plane; each step of i
                // moves over one UV pair.
                int nPos = (uvHeight - 1) * srcWidth + wh;
                for (int j = 0; j < uvHeight; j++) {
                    dst[k] = src[nPos + i];
                    dst[k + 1] = src[nPos + i + 1];
                    k += 2;
                    nPos -= srcWidth;
                }
            }
        }
    }
    /**
     * Rotates a semi-planar frame 90° counter-clockwise: destination row i is source column
     * srcWidth-1-i, read top to bottom, and UV pairs move together when rotateUv is set. For a 2x2
     * Y plane a b / c d the output rows are b d and a c.
     */
    public void yuv420spNegRotate90(byte[] src, byte[] dst, int srcWidth, int srcHeight, boolean rotateUv){
        int wh = 0;
        int uvHeight = 0;
        if(srcWidth != 0 || srcHeight != 0){
            wh = srcWidth * srcHeight;
            uvHeight = srcHeight >> 1;//uvHeight = height / 2
        }

        //旋转Y
        int k = 0;
        for(int i = 0; i < srcWidth; i++){
            int nPos = srcWidth-1;
            for(int j = 0; j < srcHeight; j++){
                dst[k] = src[nPos - i];
                k++;
                nPos += srcWidth;
            }
        }
        //旋转UV
        if(rotateUv) {
            for (int i = 0; i < srcWidth; i += 2) {
                // Starts at the last UV pair of the first chroma row and steps left one pair for
                // each i.
                int nPos = srcWidth - 2 + wh;
                for (int j = 0; j < uvHeight; j++) {
                    dst[k] = src[nPos - i];
                    dst[k + 1] = src[nPos - i + 1];
                    k += 2;
                    nPos += srcWidth;
                }
            }
        }
    }

    /**
     * Accepts only planar and semi-planar 4:2:0, the two layouts offerEncode can produce.
     */
    private boolean isRecognizedFormat(int colorFormat) {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * Native methods. offerEncode passes the camera frame as src and yuv420 as dst to the
     * converters; createSoftEncoder, restart and destroy drive initEncoder and deInitEncoder.
     */
    native int initEncoder(int width, int height,int frmFmt,int bitrate);
    native int offerSoftEncode(byte[] input, int length);
    native int deInitEncoder();
    native int yv12Rotate90To420SP(byte[] src, int srcWidth, int srcHeight, byte[] dst);
    native int yv12Rotate90To420P(byte[] src, int srcWidth, int srcHeight, byte[] dst);
    native int yv12NegRotate90To420SP(byte[] src, int srcWidth, int srcHeight, byte[] dst);
    native int yv12NegRotate90To420P(byte[] src, int srcWidth, int srcHeight, byte[] dst);
    native int swapYV12to420SP (byte[] src, byte[] dst, int width, int height);
    native int swapYV12to420P (byte[] src, byte[] dst, int width, int height);
}
