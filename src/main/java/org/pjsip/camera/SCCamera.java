/*
 * Captures camera preview frames shown in a TextureView and queues them as buffers of
 * width*height*3/2 bytes. A background thread drains the queue into an EncodeManager, and push()
 * sends encoded data over an ISCSocket or, in test mode, to the decoder. The constructor builds
 * the encoder and queue, attaches the view and starts the encode thread, but preview only starts
 * once the surface texture is available. onPreviewFrame throttles frames to the configured rate
 * and allows at most 15 to wait for the encoder. With auto-match on, a full encoder or a low
 * measured rate drops to 352x288 at 20 fps with a lower bitrate, and a trigger after the lowest
 * step stops sending.
 */
package org.pjsip.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;
import android.widget.Toast;

import cn.jaldevel.sc_sip.recorder.CameraManager;

import java.io.IOException;
import java.util.List;

import org.pjsip.decode.DecodeManager;
import org.pjsip.encode.EncodeManager;
import org.pjsip.socket.ISCSocket;
import org.pjsip.socket.QueueArray;

public class SCCamera implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {

    private final String TAG = "SCCamera";

    /**
     * Gates start(): until the view's texture exists, start() returns -1 without opening the
     * camera.
     */
    private boolean isTextureOk = false; /* Set when surface texture is On OK */

    private Camera camera = null;
    public boolean isRunning = false; /* Is running or not */
    public Param param = null;
    private EncodeManager avc = null;//h264 mediacodec

    private boolean isAutoFocus = false; /* Is support auto focus for this camera ? */
    public TextureView surfaceView = null;

    private byte[] buffer;

    private long currentTime = 0;

    public int camIdx = 0; //摄像头id

    private static SCCamera instance;//静态实例

    /**
     * Measured frames per second below which the rate is flagged as low in the encode loop.
     */
    private static final int CHANGE_CAMERA_PARAM_LIMITSIZE = 12;

    public boolean sAutoMatch = false;//是否启用自动匹配功能

    /**
     * nextTime is the earliest time the next throttled frame may be queued; 0 means no frame has
     * been taken yet.
     */
    private long nextTime = 0;//下一个时间戳

    /**
     * Static, so shared by every instance; the constructor and destroy() reset it. Once set, the
     * next auto-match trigger stops sending instead of lowering the bitrate again.
     */
    public static boolean startChangeEncode = false;
    public Context mContext;//上下文
    public boolean encoding = false;//编码中
    public ISCSocket scSocket;//编码socket
    public boolean destroy = false;
    /**
     * frameRateLow, frameCount and frameTime measure the encode rate over windows of 150 frames.
     */
    private boolean frameRateLow = false;
    private int frameCount = 0;
    private long frameTime = 0;
    static long timeSpent;
    /**
     * In test mode frames skip the throttle and in-flight limit, and push() feeds the decoder
     * instead of the socket.
     */
    public boolean test = false;
    /**
     * Counts every preview callback, including frames that are dropped.
     */
    public long totalYUVFCount = 0;
    private Thread encodeThread;
    /**
     * Byte queue sized for 15 frames at the current resolution; it is replaced when the resolution
     * changes.
     */
    private QueueArray encodeYuvBuf;
    private static final int YUV_BUFFER_FRAME_SIZE = 15;

    public static int getCamCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        isTextureOk = true;
        start();/*start preview*/
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        isTextureOk = false;
        stop(); /* release the camera; the next available surface starts it again */
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

    /**
     * For example, 640x480 gives 460800 bytes.
     */
    public int getOneYuvBufSize() {
        return param.width * param.height * 3 / 2;
    }

    /**
     * Polls every 1 ms until a socket (unless testing), an encoder, the queue and the encoding
     * flag are all present, then takes one frame's worth of bytes per pass; a null dequeue means
     * nothing to take yet.
     */
    private void loop2Encode() {
        while (!destroy) {
            if ((!test && scSocket == null) || avc == null || encodeYuvBuf == null) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (!encoding) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            byte[] data = encodeYuvBuf.dequeue(getOneYuvBufSize());
            if (data == null ) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // Undoes the increment made in onPreviewFrame, freeing room for another preview frame.
            if (avc != null)
                avc.encodedFrameCount--;

            try {
                if (avc != null) {
                    avc.offerEncode(data);

                    if (frameCount == 0) {
                        frameTime = System.currentTimeMillis();
                    }

                    frameCount++;
                    // The frame rate is whole seconds over the window: 150 frames in 15 s is 10
                    // fps, below 12, so frameRateLow is set unless the lowest bitrate step was
                    // already reached.
                    if (frameCount >= 150) {
                        long gap = (System.currentTimeMillis() - frameTime) / 1000;
                        long fcount = frameCount / gap;

                        // 网络不佳
                        if (fcount < CHANGE_CAMERA_PARAM_LIMITSIZE && !startChangeEncode) {
                            frameRateLow = true;
                        }

                        frameCount = 0;
                    }
                } else {
                    frameCount = 0;
                    frameRateLow = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            timeSpent = System.currentTimeMillis();
        }
        Log.e(TAG, "encode thread destroy");
    }

    /**
     * Runs loop2Encode on its own thread until destroy is set; the constructor calls it.
     */
    public void initEncodeThread() {
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop2Encode();
            }
        });

        encodeThread.start();
    }

    public static SCCamera getInstance() {
        return instance;
    }

    /**
     * Requires both an encoder and a view; the camera stays open.
     */
    public void removeRefViewAndEncoder() {
        avc.destroy();
        avc = null;
        surfaceView.setSurfaceTextureListener(null);
        surfaceView = null;
    }

    /**
     * A null argument keeps the current view. When running, the preview is stopped and restarted
     * so the camera binds to the newly registered texture.
     */
    public void setSurfaceView(TextureView sv)
    {
        boolean save_running_state = isRunning;
        if(sv != null) {
            surfaceView = sv;
        }

        if(save_running_state) stop(); /* Stop preview */
        if(surfaceView != null)
        {
            surfaceView.setSurfaceTextureListener(this);
            isTextureOk = surfaceView.isAvailable(); /* no available callback comes for a ready view */
        }
        if(save_running_state) start(); /* Resume preview */
    }

    /**
     * When not running, only the id changes and takes effect on the next start(). If the new
     * device fails, the old id is restored and restarted, and the new device's error code is
     * returned.
     */
    public int switchDevice(int d)
    {
        boolean save_running_state = isRunning;
        int save_camIdx = camIdx;

        if(save_running_state) stop();           /* Stop current device */
        camIdx = d;                                /* Assign new device id to use */
        if(save_running_state) {
            int res = start();    /* Resume with new device */
            if(res != 0) {
                camIdx = save_camIdx; /* start failed, back to old id */
                start();
                return res;
            }
        }
        return 0;
    }

    /**
     * isRunning is overwritten after start(), so false leaves the camera previewing while
     * onPreviewFrame queues nothing (outside test mode) and push() sends nothing.
     */
    public void startWithRunning(boolean value) {
        start();
        isRunning = value;
    }

    /**
     * Returns 0 on success, -1 without a texture or without parameters, -10 when opening fails,
     * -20 when binding the texture fails. Each setting is applied in its own setParameters call so
     * one rejected value does not discard the others.
     */
    public int start()
    {
        if(!isTextureOk) return -1;
        Log.d(TAG, "start::preview");

        try {
            camera = Camera.open(camIdx);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return -10;
        }

        try {
			/* Associate the camera with the surfaceView */
            if((surfaceView != null) && (camera != null))
            {
                camera.setPreviewTexture(surfaceView.getSurfaceTexture());
            }
        } catch (IOException ioe) {
            Log.d(TAG, ioe.getMessage());
            stop();
            return -20;
        }

        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (parameters == null) {
            Log.e(TAG, " camera Parameter is null!");
            stop();
            return -1;
        }

        // Detect auto focus
        try {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains("continuous-video")) {
                parameters.setFocusMode("continuous-video");
                isAutoFocus = false;
            } else if(focusModes.contains("continuous-picture")){
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                isAutoFocus = false;
            }else if(focusModes.contains("auto")){  //自动对焦模式
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                isAutoFocus = true;
            }else{//其它,不支持持续聚焦..不支持自动对焦
                isAutoFocus = false;
            }
            camera.setParameters(parameters);
        }catch(Exception e){
            Log.e(TAG,e.getMessage());
        }

        //----设置Camera预览大小------------
        parameters.setPreviewSize(param.width, param.height);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException runtimeException) {
            Log.d(TAG, runtimeException.getMessage());
        }

        //----设置是否为录像模式-------------
        parameters.setRecordingHint(true);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.d(TAG, "recording"+e.getMessage());
        }
        //-----设置数据格式-----------------
        parameters.setPreviewFormat(param.format);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException runtimeException) {
            Log.d(TAG, runtimeException.getMessage());
        }

        try {
            // Index 1 uses frontRotate and any other index uses backRotate; -90 is mapped to 270
            // because setDisplayOrientation accepts only 0, 90, 180 or 270.
            if (camIdx == 1) {
                int rotate = param.frontRotate;
                if (param.frontRotate == -90)
                    rotate = 270;
                camera.setDisplayOrientation(rotate);/*set orientation*/
            } else {
                int rotate = param.backRotate;
                if (param.backRotate == -90)
                    rotate = 270;
                camera.setDisplayOrientation(rotate);/*set orientation*/
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The buffer must hold one whole frame at the preview size that was set above.
        int bufferSize = param.height * param.width * 3 / 2;
        buffer = new byte[bufferSize];

        if (camera != null) {
            /* use only 1 buffer */
            camera.addCallbackBuffer(buffer);
            // With a single callback buffer, frames that arrive before onPreviewFrame re-adds it
            // are dropped by the camera.
            camera.setPreviewCallbackWithBuffer(this);

            try {
                camera.startPreview();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //可以自动对焦
            if (isAutoFocus) {
                camera.autoFocus(mAutoFocusCallback);
            }
        }

        // isRunning becomes true even if startPreview threw.
        isRunning = true;

        return 0;
    }

    /* Stop camera preview */
    public void stop()
    {
        // isRunning is cleared before release so frames still arriving queue nothing; with no
        // camera open it returns at once, so repeated calls do nothing.
        Log.d(TAG, "stop::preview");
        isRunning = false;
        if(camera == null) return;
        try
        {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fps1000 is divided by 1000 to give frames per second, and bitrate is multiplied by 1000
     * before it reaches the encoder. The static instance is set last, after the encode thread has
     * started.
     */
    public SCCamera(int idx, Param p, TextureView sv)
    {

        Log.d("SCCamera","new  camera");
        camIdx = idx;
        param = p;
        startChangeEncode = false;
        destroy = false;

        avc = new EncodeManager(param.width, param.height,param.fps1000 / 1000, param.bitrate * 1000, param.format, this);
        encodeYuvBuf = new QueueArray(param.width * param.height * 3 / 2 * YUV_BUFFER_FRAME_SIZE, TAG);
        totalYUVFCount = 0;

        surfaceView = sv;
        if(surfaceView != null) {
            setSurfaceView(surfaceView);    /* Associate with surfaceView */
        }
        encoding = true;
        initEncodeThread();
        instance = this;
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera)
    {

        // At 45 fps or more every frame is queued; below that, at most one frame is queued per
        // 1000/fps ms.
        totalYUVFCount += 1;

        if (test) {
            encodeYuvBuf.enqueue(frame, param.width * param.height * 3 / 2);
            camera.addCallbackBuffer(buffer); /* Re-enqueue buffer */
            return;
        }

        if(isRunning)
        {
            // While 15 frames wait for the encoder, the frame is dropped but the buffer is still
            // returned.
            if (avc == null || avc.encodedFrameCount >= YUV_BUFFER_FRAME_SIZE) {
                camera.addCallbackBuffer(buffer);
                return;
            }

            avc.encodedFrameCount++;

            if (param.fps1000 / 1000 >= 45) {
                encodeYuvBuf.enqueue(frame, param.width * param.height * 3 / 2);
                if( sAutoMatch && ( avc != null && ( avc.isFull() || frameRateLow) ) )
                {
                    if( !startChangeEncode )
                    {
                        changeEncodePreView();
                    }
                    else
                    {
                        if( mContext != null )
                        {
                            Toast.makeText(mContext, "网络不佳,停止发送视频", Toast.LENGTH_LONG).show();
                            isRunning = false;
                        }
                    }
                }
            } else {
                currentTime = System.currentTimeMillis();
                if (nextTime <= currentTime || nextTime == 0) {
                    encodeYuvBuf.enqueue(frame, param.width * param.height * 3 / 2);
                    if (sAutoMatch && (avc != null && (avc.isFull() || frameRateLow))) {
                        if (!startChangeEncode) {
                            changeEncodePreView();
                        } else {
                            if (mContext != null) {
                                Toast.makeText(mContext, "网络不佳,停止发送视频", Toast.LENGTH_LONG).show();
                                isRunning = false;
                            }
                        }
                    }
                    // Within a second of the deadline, it advances by one step to keep a steady
                    // cadence: at 20 fps the step is 50 ms, so a frame at 1030 with nextTime 1000
                    // sets 1050. Further behind, it restarts from now to avoid a burst of frames.
                    if (nextTime != 0 && currentTime - nextTime <= 1000)
                        nextTime += 1000 / (param.fps1000 / 1000);
                    else
                        nextTime = currentTime + 1000 / (param.fps1000 / 1000);
                }
            }
        }
        if (camera == this.camera) /* a settings change has released it and started another */
            camera.addCallbackBuffer(buffer); /* Re-enqueue buffer */
    }

    /**
     * Moves param to the supported size nearest its width. With widths 320, 640, 1280 and a
     * request of 800, index 2 is the first with width at least 800; 1280 is 480 away and 640 only
     * 160, so 640 and its height are taken. An exact match leaves param unchanged, and no passing
     * entry selects the last one.
     */
    private void findRightResolution( int facing ) {
        CameraManager cameraManager = CameraManager.getCameraManagerInstance(mContext);
        List<Camera.Size> list = null;
        if( facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
        {
            list = cameraManager.getFrontCameraSizeList();
        }
        else
        {
            list = cameraManager.getBackCameraSizeList();
        }

        // Only the first two widths decide whether the list is treated as ascending or descending.
        if( list != null && list.size() > 1 )
        {
            int bench_size = 0;
            int bench_size1 = 0;
            for( int i = 0; i < list.size(); i++  )
            {
                if( i == 0 )
                {
                    bench_size = list.get( i ).width;
                }
                else
                {
                    bench_size1 = list.get( i ).width;
                    break;
                }
            }

            // 1 when the list is in ascending width order, 0 otherwise
            if( bench_size > bench_size1 )
            {
                bench_size = 0;
            }
            else
            {
                bench_size = 1;
            }

            for( int i = 0; i < list.size(); i++ )
            {
                if( ( list.get( i ).width ) == param.width
                        && (list.get( i ).height) == param.height )
                {
                    break;
                }

                // In an ascending list, this finds the first width not below the request; in a
                // descending list, the first width not above it.
                if( ( bench_size != 0 && ( list.get( i ).width ) >= param.width && i > 0 ) || ( bench_size == 0 && ( list.get( i ).width ) <= param.width && i > 0 ) )
                {
                    if( Math.abs( ( list.get( i ).width ) - param.width ) > Math.abs( param.width - ( list.get( i - 1 ).width ) ) )
                    {
                        param.width = ( list.get( i - 1 ).width );
                        param.height = ( list.get( i - 1 ).height );
                    }
                    else
                    {
                        param.width = ( list.get( i ).width );
                        param.height = ( list.get( i ).height );
                    }
                    break;
                }

                if( i == list.size() - 1 )
                {
                    param.width = ( list.get( i ).width );
                    param.height = ( list.get( i ).height );
                    break;
                }
            }
        }
        else if(list != null && list.size() == 1)
        {
            param.width = ( list.get( 0 ).width );
            param.height = ( list.get( 0 ).height );
        }
    }

    /**
     * After a successful one-shot focus, the preview is started again.
     */
    public Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            if(success) {//如果聚焦成功把预览开启
                camera.startPreview();
            }
        }
    };

    /**
     * Steps the bitrate down to 512, then 384, then 256 (1000 becomes 512 on the first call);
     * reaching 256 sets startChangeEncode. It then forces 352x288 at 20 fps, rebuilds the queue
     * and encoder, and restarts the camera. It runs inside onPreviewFrame, sleeping 500 ms on that
     * thread, and replaces the camera that delivered the frame.
     */
    private void changeEncodePreView()
    {
        frameRateLow = false;

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if( param.bitrate > 4 * 128 )  //大于4档码率
        {
            param.bitrate = 4 * 128;
        }
        else if( param.bitrate > 3 * 128 )  //大于3档码率
        {
            param.bitrate = 3 * 128;
        }
        else
        {
            param.bitrate = 2 * 128;
            startChangeEncode = true;
        }

        if( mContext != null )
        {
            Toast.makeText(mContext, "网络不佳,正在调整码率(" + param.bitrate + ")", Toast.LENGTH_LONG).show();
        }


        param.fps1000 = 20 * 1000;
        param.width = 352; param.height = 288;

        encodeYuvBuf = new QueueArray(param.width * param.height * 3 / 2 * YUV_BUFFER_FRAME_SIZE, TAG);

        stop();
        if(avc != null) {
            avc.destroy();
        }

        encoding = true;

        avc = new EncodeManager(param.width, param.height,param.fps1000 / 1000, param.bitrate * 1000, param.format, this);

        Log.e("SCCamera", "change camera preview bitrate and resolution");

        start();
    }

    /**
     * In test mode data goes to the decoder. Otherwise it is sent only while running and a socket
     * is set, and dropped in every other case.
     */
    public void push(byte[] data, int len) {
        if( test ) {
            DecodeManager.getInstance().handleData(data, len);
            return;
        }

        if( isRunning && scSocket == null ) return;
        if( isRunning ) {
            scSocket.sendPacket(data, len);
        }
    }

    /**
     * Flags make the encode loop exit, and the loop is given at most 50 ms before the encoder and
     * camera are released and the view is detached.
     */
    public void destroy() {
        encoding = false;
        startChangeEncode = false;
        destroy = true;
        test = false;
        if( encodeThread != null ) {
            try {
                encodeThread.join(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            encodeThread = null;
        }
        if(avc != null) {
            avc.destroy();
            avc = null;
        }
        stop();

        if( surfaceView != null ) {
            surfaceView.setSurfaceTextureListener(null);
        }
        surfaceView = null;
        mContext = null;
    }

}
