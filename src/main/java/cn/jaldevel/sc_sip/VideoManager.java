/*
 * Runs the video side of a call: a camera that captures and sends, a decoder that draws remote
 * video into a TextureView, and one UDP or TCP socket that both share. Callers call init first,
 * which builds the camera and decoder and hooks the remote view, then startSocket, which opens the
 * socket on a worker thread and hands it to camera and decoder before starting the camera. destroy
 * tears down socket, camera and decoder and sets isDestroy again; destroyPart drops only the
 * socket, so a later startSocket can reopen it for the camera and decoder that remain.
 * startSocket, destroy and destroyPart hold the instance lock while they touch socketThread and
 * the flags.
 */
package cn.jaldevel.sc_sip;

import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;

import cn.jaldevel.sc_sip.app.SCEndPoint;

import org.pjsip.camera.Param;
import org.pjsip.camera.SCCamera;
import org.pjsip.decode.DecodeManager;
import org.pjsip.encode.EncodeManager;
import org.pjsip.socket.ISCSocket;
import org.pjsip.socket.TcpSocket;
import org.pjsip.socket.UdpSocket;

public class VideoManager {
    private final String TAG = VideoManager.class.getCanonicalName();
    private DecodeManager decodemanager = null;
    private SCCamera scCamera = null;
    private TextureView remoteTextureView;
    private ISCSocket scSocket;
    /**
     * Starts true, so startSocket does nothing until an init call clears it.
     */
    private boolean isDestroy = true;
    /**
     * Set by the worker once the socket has been handed out; while true, init only swaps views
     * instead of rebuilding.
     */
    private boolean isStartSocket = false;
    private Thread socketThread;//the startSocket worker still to finish; destroy and destroyPart drop it
    
    private SipContext sipContext;
    
    public VideoManager(SipContext context){
	this.sipContext = context;
    }
    
    /**
     * initPjCameraParam returns at once if a camera already exists, so repeated calls keep the
     * first camera; when the socket is already running, the views are swapped and sending is
     * switched on instead.
     */
    public void init(TextureView remoteTextureView,TextureView cameraView){
	Log.e(TAG, "init");
	if (!isStartSocket){
	    initPjCameraParam(cameraView);
	    initDecoder();
	    initSurfaceView(remoteTextureView,cameraView);
	    isDestroy = false;
	}else{
	    changeTextureView(cameraView, remoteTextureView, true);
	}
    }
    
    /**
     * Receive-only variant: it creates no camera, and once the socket has started it does nothing
     * at all.
     */
    public void init(TextureView remoteTextureView){
	if (!isStartSocket){
	    initDecoder();
	    initSurfaceView(remoteTextureView,null);
	    isDestroy = false;
	}
    }
    
    public synchronized void startSocket(){
	Log.e(TAG, "startSocket : " 
		+ (!isStartSocket && !isDestroy));
	// Socket creation and camera start run on a new thread. isStartSocket is set only at the end
	// of that thread, and only if no destroy or destroyPart came while the socket was opening.
	if (!isDestroy && !isStartSocket && socketThread == null){
	    socketThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
		    // pjsua2 expects threads it did not create to be registered before they call into the
		    // library.
		    sipContext.libRegisterThread(Thread.currentThread().getName());
		    // This runs outside the lock, so destroy or destroyPart can run while the socket is
		    // being built; the identity check below catches that case.
		    initSocket();
		    synchronized (VideoManager.this) {
			if (socketThread != Thread.currentThread()) {
			    // Torn down while the socket was opening: the socket made here goes too.
			    destroySocket();
			    return;
			}
			socketThread = null;
			// The camera gets the socket before it starts; after the receive-only init there is no
			// camera, and only the decoder receives it.
			if (scCamera != null){
			    scCamera.scSocket = scSocket;
			    scCamera.start();
			}

			if (decodemanager != null){
			    decodemanager.scSocket = scSocket;
			}
			isStartSocket = true;
		    }
		}
	    });
	    socketThread.start();

	}
    }
    
    /**
     * Clearing socketThread makes a worker that is still opening its socket throw that socket
     * away.
     */
    public synchronized void destroy(){
	Log.e(TAG, "destroy");
	destroySocket();
	destroyCamera();
	destroyDecoder();
	isDestroy = true;
	isStartSocket = false;
	socketThread = null;
    }
    
    /**
     * Camera, decoder and isDestroy stay as they are, so startSocket may run again and hand a new
     * socket to both.
     */
    public synchronized void destroyPart(){
	destroySocket();
	isStartSocket = false;
	socketThread = null;
    }
    
    /**
     * The camera is stopped before its surface changes and then restarted with send as its running
     * state; either view may be null.
     */
    public void changeTextureView(TextureView sendView,TextureView receiveView,boolean send){
	Log.e(TAG, "changeTextureView camera: " + (sendView != null) + " decode: " + (receiveView != null)
		 + " send: " + send);
	if (scCamera != null){
	    scCamera.stop();
	}
	if (decodemanager != null) {
	    decodemanager.setTextureView(receiveView);
	}
	
	if (scCamera != null){
	    scCamera.setSurfaceView(sendView);
	    scCamera.startWithRunning(send);
	}
    }
    
    public void toggleCamera() {
	if (scCamera != null){
	    int camCount = SCCamera.getCamCount();

	    // With two cameras the index flips between 0 and 1; otherwise it cycles, e.g. index 2 of 3
	    // gives (2 + 1) % 3 = 0.
	    if (camCount == 2) {
		if (scCamera.camIdx == 0)
		    scCamera.switchDevice(1);
		else
		    scCamera.switchDevice(0);
	    } else {
		int nextIdx = (scCamera.camIdx + 1) % camCount;
		scCamera.switchDevice(nextIdx);
	    }
	}
    }
    
    public void sendPreview(boolean isRunning){
	if (scCamera != null){
	    // Read back by isSendPreview; before init has created a camera the call has no effect.
	    scCamera.isRunning = isRunning;
	}
    }
    
    public boolean isSendPreview(){
	return scCamera != null && scCamera.isRunning;
    }
    
    /**
     * 0.2s后重发预流信息5次
     */
    public void sendPreStream(){
        try {
            // A null call id makes the StringBuffer constructor throw, which the outer catch logs;
            // an empty id sends nothing.
            final StringBuffer callId = new StringBuffer(sipContext.getCurrentSession().getCallIDString());
            if (!TextUtils.isEmpty(callId)) {
        	new Thread(new Runnable() {
        	    @Override
        	    public void run() {
        		try {
        		    Thread.sleep(200);
        		    // The socket is read after the delay, so one destroyed in the meantime gets no
        		    // packets.
        		    if (scSocket != null) {
        			Log.e(TAG, "sendPreStream");
        			final byte []bytes = callId.toString().getBytes("UTF-8");
        			for (int i = 0; i < 5; i++) {
        			    scSocket.sendPacket(bytes, bytes.length);
        			}
        		    }
        		} catch (Exception ex) {
        		    ex.printStackTrace();
        		}
        	    }
        	}).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initDecoder() {
	decodemanager = DecodeManager.getInstance();
    }

    private void initSurfaceView(final TextureView remoteTextureView,TextureView cameraView) {
	if (remoteTextureView != null) {
	    // Detaching the old view's listener stops it from creating decoders for a view that is no
	    // longer used.
	    removeRemoteTextureView();
	    this.remoteTextureView = remoteTextureView;
	    
	    this.remoteTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
		
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
		
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {return false;}
		
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		    // The decoder is built only once the surface exists, and the hard or soft choice is
		    // read from the settings at that moment, with hard as the default.
		    if (decodemanager != null) {		
			// 硬解码
			decodemanager.isHardDecode = sipContext.getConfigurationService().getBoolean(SipConfigurationEntry.GENERAL_USE_HARD_DECODE, true);
			
			if (decodemanager.isHardDecode){
			    decodemanager.createHardDecoder(remoteTextureView);
			}else{
			    decodemanager.createSoftDecoder(remoteTextureView);
			}
		    }
		}
	    });

	}
	
	if (scCamera != null && cameraView != null)
	{
		scCamera.setSurfaceView(cameraView);
	}
    }
    private void initPjCameraParam(TextureView cameraView) {
	if (scCamera != null)
	    return;
	SipConfigurationService configService = sipContext.getConfigurationService();
	int videoSizeIndex = configService.getInt(SipConfigurationEntry.QOS_PREF_VIDEO_SIZE,
		0);
	boolean isBackCam = !configService.getBoolean(
		SipConfigurationEntry.GENERAL_USE_FFC, false);
	// Preferring the front camera gives index 0, otherwise 1; with three or more cameras index 2
	// is always used.
	int camIdx = isBackCam ? 1 : 0;
	int camCount = SCCamera.getCamCount();
	if (camCount >= 3) {
	    camIdx = 2;
	}

	int capH = getPreHeight(videoSizeIndex);
	int capW = getPreWidth(videoSizeIndex);

	// 默认摄像头数据格式NV21
	int fmt = android.graphics.ImageFormat.NV21;
	boolean isMTK = configService.getBoolean(
		SipConfigurationEntry.GENERAL_USE_MTK, true);
	// The MTK option defaults to true, so with default settings YV12 is chosen; NV21 needs both
	// MTK off and hardware encoding on.
	if (isMTK) {
	    // MTK设备使用YV12
	    fmt = android.graphics.ImageFormat.YV12;
	}
	// 软编使用YV12
	EncodeManager.hardEncode =  configService.getBoolean(SipConfigurationEntry.GENERAL_USE_HARD_ENCODE, true);
	if (!EncodeManager.hardEncode) {
	    fmt = android.graphics.ImageFormat.YV12;
	}
	int fps = configService.getInt(SipConfigurationEntry.GENERIC_VIDEO_FPS, SipConfigurationEntry.DEFAULT_VIDEO_FPS);

	int kbps = configService.getInt(SipConfigurationEntry.GENERIC_VIDEO_UPLOAD_KBPS,
		SipConfigurationEntry.DEFAULT_VIDEO_UPLOAD_KBPS);

	Param param = new Param();
	
	param.width = capW;
	param.height = capH;
	param.format = fmt;
	// The rate is kept in thousandths, e.g. 15 fps is stored as 15000.
	param.fps1000 = fps * 1000;
	param.bitrate = kbps;
	param.frontRotate = configService.getInt(SipConfigurationEntry.GENERIC_VIDEO_LOCAL_ROTATE_FRONT,0);
	param.backRotate = configService.getInt(SipConfigurationEntry.GENERIC_VIDEO_LOCAL_ROTATE_BACK,0);
	param.frontsRotate = configService.getInt(SipConfigurationEntry.GENERIC_VIDEO_RS_ROTATE_FRONT,0);
	param.backsRotate = configService.getInt(SipConfigurationEntry.GENERIC_VIDEO_RS_ROTATE_BACK,0);
	scCamera = new SCCamera(camIdx,param,cameraView);
	scCamera.mContext = sipContext.getContext();
	scCamera.sAutoMatch = configService.getBoolean(SipConfigurationEntry.GENERIC_VIDEO_AUTO_MATCH, false);
    }
    
    private void removeRemoteTextureView(){
	if (remoteTextureView != null){
	    remoteTextureView.setSurfaceTextureListener(null);
	}
	remoteTextureView = null;
    }

    private void destroyDecoder() {
	removeRemoteTextureView();
	if (decodemanager != null) {
	    decodemanager.destroy();
	    decodemanager.mSurfaceView = null;
	    decodemanager = null;
	}
    }
    
    private void destroyCamera(){
	if (scCamera != null){
	    scCamera.destroy();
	    scCamera.surfaceView = null;
	    scCamera.scSocket = null;
	    scCamera = null;
	}
    }
    
    private void destroySocket(){
	if (scSocket != null){
	    scSocket.destroy();
	    scSocket = null;
	}
    }
    
    private void initSocket() {
	if (scSocket == null){
	    // UDP only when the option is set, TCP otherwise; an existing socket is reused as it is.
	    if (sipContext.getConfigurationService().getBoolean(
		    SipConfigurationEntry.GENERAL_USE_UDP_TRANS, false)) {
		scSocket = new UdpSocket(SCEndPoint.videoAddr, SCEndPoint.videoPort);
	    } else {
		scSocket = new TcpSocket(SCEndPoint.videoAddr, SCEndPoint.videoPort);
	    }
	}
    }
    
    /**
     * Paired with getPreWidth: index 1 gives 640x480, index 2 gives 1280x720, and any index
     * outside 0 to 3 falls back to 352x288.
     */
    private static int getPreHeight(int videoSizeIndex){
	int h = 288;
	switch (videoSizeIndex) {
	case 0:
	    h = 288;
	    break;
	case 1:
	    h = 480;
	    break;
	case 2:
	    h = 720;
	    break;
	case 3:
	    h = 1080;
	    break;
	}
	return h;
    }
    
    private static int getPreWidth(int videoSizeIndex){
	int w = 352;
	switch (videoSizeIndex) {
	case 0:
	    w = 352;
	    break;
	case 1:
	    w = 640;
	    break;
	case 2:
	    w = 1280;
	    break;
	case 3:
	    w = 1920;
	    break;
	}
	return w;
    }

}
