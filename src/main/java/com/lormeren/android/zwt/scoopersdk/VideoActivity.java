/*
 * A video call screen. On create it sets the rotation config, wires the accept and hang-up
 * buttons, hands both TextureViews to the SipContext video manager, and shows the current
 * session's remote username and state. While resumed, a private receiver follows invite
 * broadcasts: CONNECTED reveals the video area and starts the video manager's socket, while
 * TERMINATED, or a missing event type, destroys the video manager and finishes. Hang-up does the
 * same right away, without waiting for a broadcast. Helpers also build an SCCamera, a decoder and
 * a TCP or UDP video socket from configuration, and map a quality index to a preview size.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldevel.sc_sip.SipConfigurationEntry;
import cn.jaldevel.sc_sip.SipConfigurationService;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.app.SCEndPoint;
import cn.jaldevel.sc_sip.event.SipInviteEvent;

import com.lormeren.android.zwt.R;

import org.pjsip.camera.Param;
import org.pjsip.camera.SCCamera;
import org.pjsip.decode.DecodeManager;
import org.pjsip.encode.EncodeManager;
import org.pjsip.socket.ISCSocket;
import org.pjsip.socket.TcpSocket;
import org.pjsip.socket.UdpSocket;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_video)
public class VideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 视频通话Action
     */
    public static final String ACTION_VIDEO = "video_call";
    /**
     * 通话id
     */
    public static final String KEY_ID = "id";
    /**
     * 通话对方电话
     */
    public static final String KEY_TEL = "make_call_tel";
    /**
     * 是否呼出
     */
    public static final String KEY_OUT = "out_going";

    /**
     * Carries the SipInviteEvent that SipCallReceiver passes when it opens this screen.
     */
    public static final String KEY_ARGS = "args";
    /**
     * 语音通话Action
     */
    public static final String ACTION_VOICE = "voice_call";
    /**
     * 日志Tag
     */
    private static final String TAG = "VideoActivity";
    /**
     * SIP帮助类
     */
    private SipContext sipContext;
    /**
     * 解码
     */
    private DecodeManager decodemanager = null;
    /**
     * 呼出标识符
     */
    private boolean isOut = false;

    /**
     * Set to null by doTerminated; every handler checks it, so events that arrive after
     * termination are ignored.
     */
    private SipSession mAVSession;
    /**
     * A new receiver is built on each resume and unregistered on pause.
     */
    private BroadcastReceiver mBroadCastRecv;

    /**
     * UI
     */
    @InjectView(R.id.tv_number)
    private TextView tv_number;
    @InjectView(R.id.tv_state)
    private TextView tv_state;
    @InjectView(R.id.btn_hangup)
    private Button btn_hangup;
    @InjectView(R.id.btn_accept)
    private Button btn_accept;
    @InjectView(R.id.ll_video)
    private LinearLayout ll_video;

    /**
     * 大窗口
     */
    @InjectView(R.id.ttv_remote)
    private TextureView ttv_remote;
    /**
     * 小窗口
     */
    @InjectView(R.id.ttv_local)
    private TextureView ttv_local;

    private ISCSocket scSocket;
    private SCCamera scCamera = null;
    /**
     * Makes loadRemoteVideoPreview resize the remote view at most once.
     */
    private boolean resizeLargeView = false;
    private boolean isUdp = false;
    private boolean landscape = false;

    /**
     * The local front rotation is set to 90 and the remote to -90 before the video manager is
     * initialised. initPjCameraParam later overwrites the remote value with 90.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sipContext = SIPUtil.getSipContext();
        SipConfigurationService configService = sipContext.getConfigurationService();
        // 设置本地与远端画面旋转角度
        configService.putInt(SipConfigurationEntry.GENERIC_VIDEO_LOCAL_ROTATE_FRONT, 90);
        configService.putInt(SipConfigurationEntry.GENERIC_VIDEO_RS_ROTATE_FRONT, -90);
        configService.commit();

        // 初始化界面UI
        initView();
        // 初始化会话数据
        initSession();
    }

    /**
     * Invite broadcasts reach this screen only while it is resumed; events sent while it is paused
     * are not seen here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 注册接收广播
        initReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBroadCastRecv != null) {
            unregisterReceiver(mBroadCastRecv);
        }
    }

    /**
     * The video manager may already have been destroyed by TERMINATED or by hang-up, so this can
     * be its second destroy call.
     */
    @Override
    protected void onDestroy() {
        sipContext.getVideoManager().destroy();
        super.onDestroy();
    }

    /**
     * initSurfaceView creates a decoder only after this has set decodemanager.
     */
    private void initDecoder() {
        decodemanager = DecodeManager.getInstance();

    }

    private void initView() {
        btn_accept.setOnClickListener(this);
        btn_hangup.setOnClickListener(this);

        sipContext.getVideoManager().init(ttv_remote, ttv_local);
    }

    /**
     * With no current session the screen closes at once. Otherwise audio starts on the earpiece
     * with the microphone live. Both branches show the "username" entry that SIPUtil's call-info
     * map holds for the remote display name; only an incoming call also shows the accept button.
     */
    private void initSession() {
        // 获取通话session
        mAVSession = sipContext.getCurrentSession();
        // 判断是主叫还是被叫
        isOut = getIntent().getBooleanExtra(KEY_OUT, false);
        if (mAVSession == null) {
            doTerminated();
            return;
        }
        //关闭扬声器
        sipContext.setSpeakerphoneOn(false);
        //取消麦克风静音
        sipContext.setMicrophoneMute(false);

        if (isOut) {
            //对方电话
            tv_number.setText(SIPUtil.instance.getAllCallInfo().get(mAVSession.getRemotePartyDisplayName()).get("username"));
            tv_state.setText("呼叫中...");
            btn_hangup.setVisibility(View.VISIBLE);
        } else {
            //来电对方电话
            tv_number.setText(SIPUtil.instance.getAllCallInfo().get(mAVSession.getRemotePartyDisplayName()).get("username"));
            tv_state.setText("来电");
            btn_hangup.setVisibility(View.VISIBLE);
            btn_accept.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The media action is in the filter, but the receiver acts only on invite events. On API 33
     * and later it is not exported.
     */
    private void initReceiver() {
        mBroadCastRecv = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT".equals(action)) {
                    handleSipEvent(intent);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
        intentFilter.addAction("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadCastRecv, intentFilter);
        }
    }

    /**
     * A null event type is treated as the end of the call. All other types apart from CONNECTED
     * and TERMINATED are ignored.
     */
    private void handleSipEvent(Intent intent) {
        if (mAVSession == null) {
            Log.e(TAG, "Invalid session object");
            return;
        }

        SipInviteEvent args = intent.getParcelableExtra("EXTRA_SipEventArgsINVITE_ARGS");

        if (args == null) {
            Log.e(TAG, "Invalid event args");
            return;
        }

        SipInviteEventTypes evt = args.eventType;
        if (evt == null) {
            doTerminated();
            return;
        }
        switch (evt) {
            case CONNECTED:
                if (mAVSession != null) {
                    ll_video.setVisibility(View.VISIBLE);
                    tv_state.setText("通话中");
                    sipContext.getVideoManager().startSocket();
                }
                break;
            case TERMINATED:
                sipContext.getVideoManager().destroy();
                doTerminated();
                break;

            default:
                break;
        }

    }

    /**
     * Accept answers only an incoming session still in EARLY_MEDIA state, yet the button is hidden
     * in every case. Hang-up closes the screen at once rather than waiting for the TERMINATED
     * broadcast.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_accept: {
                if (mAVSession != null) {
                    if (!mAVSession.isOutgoing()) {
                        if (mAVSession.getState() == SipInviteEventTypes.EARLY_MEDIA) {
                            mAVSession.acceptCall();
                        }
                    }
                }
                btn_accept.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_hangup: {
                if (mAVSession != null) {
                    mAVSession.hangUpCall();
                }

                sipContext.getVideoManager().destroy();
                doTerminated();
                break;
            }

            default:
                break;
        }
    }

    /**
     * The session is cleared first so that later clicks and events become no-ops. finish is posted
     * to the UI thread, so this method can be called from any thread; any exception is only
     * logged.
     */
    public void doTerminated() {
        try {
            mAVSession = null;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "doTerminated() " + e.getMessage());
        }
    }

    /**
     * The remote decoder is created once the remote texture becomes available: hardware decoding
     * by default, software decoding when the config turns it off. The local texture is given to
     * the camera only if one has already been built.
     */
    private void initSurfaceView() {
        ttv_remote.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (decodemanager != null) {
                    SipConfigurationService ConfigService = sipContext.getConfigurationService();
                    // 默认使用硬件解码
                    decodemanager.isHardDecode = ConfigService.getBoolean(SipConfigurationEntry.GENERAL_USE_HARD_DECODE,
                            true);
                    if (decodemanager.isHardDecode) {
                        decodemanager.createHardDecoder(ttv_remote);
                    } else {
                        decodemanager.createSoftDecoder(ttv_remote);
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            // Returning false means, under TextureView's contract, that the SurfaceTexture is not
            // released by the view and must be released by the caller.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        if (scCamera != null) {
            scCamera.setSurfaceView(ttv_local);
        }

    }

    /**
     * 初始化摄像头
     */
    private void initPjCameraParam() {
        if (scCamera != null)
            return;
        SipConfigurationService ConfigService = sipContext.getConfigurationService();
        // 分辨率
        int sQualityPreValue = ConfigService.getInt(SipConfigurationEntry.QOS_PREF_VIDEO_SIZE, 0);
        // 摄像头id
        int cameraId = !ConfigService.getBoolean(SipConfigurationEntry.GENERAL_USE_FFC, false) ? 1 : 0;
        if (SCCamera.getCamCount() >= 3) // 第三个主摄像头
            cameraId = 2;

        int previewHeight = getPreHeight(sQualityPreValue);
        int previewWidth = getPreWidth(sQualityPreValue);

        // 图像格式: YV12 或 NV21
        int imageFormat = ConfigService.getBoolean(SipConfigurationEntry.GENERAL_USE_MTK, true) ? ImageFormat.YV12
                : ImageFormat.NV21;

        // Written before the format is settled, because the next statement reads this static flag
        // back.
        EncodeManager.hardEncode = ConfigService.getBoolean(SipConfigurationEntry.GENERAL_USE_HARD_ENCODE, true);
        // Software encoding forces YV12. The format is NV21 only when the MTK flag is false and
        // hardware encoding is on.
        imageFormat = !EncodeManager.hardEncode ? ImageFormat.YV12 : imageFormat;

        // FPS
        int fps = ConfigService.getInt(SipConfigurationEntry.GENERIC_VIDEO_FPS, SipConfigurationEntry.DEFAULT_VIDEO_FPS);
        // BitRate

        int bitrate = ConfigService.getInt(SipConfigurationEntry.GENERIC_VIDEO_UPLOAD_KBPS, SipConfigurationEntry.DEFAULT_VIDEO_UPLOAD_KBPS);

        Param params = new Param();
        params.width = previewWidth;
        params.height = previewHeight;
        params.format = imageFormat;
        params.fps1000 = fps * 1000;
        params.bitrate = bitrate;

        // Front face camera image orientation
        ConfigService.putInt(SipConfigurationEntry.GENERIC_VIDEO_LOCAL_ROTATE_FRONT, 90);
        // Remote image orientation
        ConfigService.putInt(SipConfigurationEntry.GENERIC_VIDEO_RS_ROTATE_FRONT, 90);
        ConfigService.commit();

        params.frontRotate = ConfigService.getInt(SipConfigurationEntry.GENERIC_VIDEO_LOCAL_ROTATE_FRONT, 0);
        params.backRotate = ConfigService.getInt(SipConfigurationEntry.GENERIC_VIDEO_LOCAL_ROTATE_BACK, 0);
        params.frontsRotate = ConfigService.getInt(SipConfigurationEntry.GENERIC_VIDEO_RS_ROTATE_FRONT, 0);
        params.backsRotate = ConfigService.getInt(SipConfigurationEntry.GENERIC_VIDEO_RS_ROTATE_BACK, 0);

        scCamera = new SCCamera(cameraId, params, ttv_local);
        scCamera.mContext = sipContext.getContext();

        scCamera.sAutoMatch = ConfigService.getBoolean(SipConfigurationEntry.GENERIC_VIDEO_AUTO_MATCH, false);
    }

    /**
     * 初始化Socket
     */
    private void initSocket() {
        // The socket is built only once. UDP is used when GENERAL_USE_UDP_TRANS is true, TCP
        // otherwise, and both target SCEndPoint's video address and port.
        if (scSocket == null) {
            SipConfigurationService ConfigService = sipContext.getConfigurationService();
            isUdp = ConfigService.getBoolean(SipConfigurationEntry.GENERAL_USE_UDP_TRANS, false);
            if (isUdp) {
                scSocket = new UdpSocket(SCEndPoint.videoAddr, SCEndPoint.videoPort);
            } else {
                scSocket = new TcpSocket(SCEndPoint.videoAddr, SCEndPoint.videoPort);
            }
        }
    }

    /**
     * The manager is destroyed and its references are cleared, so a later initDecoder starts
     * fresh.
     */
    private void destroyDecoder() {
        if (decodemanager != null) {
            decodemanager.destroy();
            decodemanager.mSurfaceView = null;
            decodemanager = null;
        }
    }

    /**
     * Clearing the surface and socket references before dropping the camera lets initPjCameraParam
     * build a new one.
     */
    private void destroyCamera() {
        if (scCamera != null) {
            scCamera.destroy();
            scCamera.surfaceView = null;
            scCamera.scSocket = null;
            scCamera = null;
        }
    }

    private void destroySocket() {
        if (scSocket != null) {
            scSocket.destroy();
            scSocket = null;
        }
    }

    /**
     * The resize happens once and only in landscape. The width is the display width minus the
     * right-hand layout width, and the height is the full display height. For example, a 1920x1080
     * display with a 300px dimension gives 1620x1080. getSize is used on API 13 and later, the
     * older width and height getters before that.
     */
    private void loadRemoteVideoPreview() {

        if (ttv_remote != null && landscape && !resizeLargeView) {
            resizeLargeView = true;
            Point displaySize = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                getWindowManager().getDefaultDisplay().getSize(displaySize);
            } else {
                displaySize.x = getWindowManager().getDefaultDisplay().getWidth();
                displaySize.y = getWindowManager().getDefaultDisplay().getHeight();
            }

            int previewWidth = displaySize.x;
            int previewHeight = displaySize.y;

            previewWidth = previewWidth - (int) getResources().getDimension(R.dimen.video_call_h_right_layout_width);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
            ttv_remote.setLayoutParams(rlp);
        }
    }

    /**
     * 根据参数得到高度.(高、中、低、hdf)
     *
     * @param AppVideoSize 参数
     * @return 高度
     */
    public static int getPreHeight(int AppVideoSize) {

        // Indexes 0 to 3 give 288, 480, 720 and 1080. Any other index falls back to 288, matching
        // the 352 width that getPreWidth gives for it.
        int height = 288;

        switch (AppVideoSize) {
            // 288p
            case 0:
                height = 288;
                break;

            // 480p
            case 1:
                height = 480;
                break;

            // 720p
            case 2:
                height = 720;
                break;

            // 1080p
            case 3:
                height = 1080;
                break;
            default:
                break;
        }

        return height;
    }

    /**
     * 根据参数得到宽度(高、中、低、hdf)
     *
     * @param AppVideoSize 参数
     * @return 宽度值
     */
    public static int getPreWidth(int AppVideoSize) {
        // Pairs with getPreHeight: index 1 gives 640x480, and an index outside 0 to 3, such as 7,
        // gives 352x288.
        int width = 352;

        switch (AppVideoSize) {
            // 288p
            case 0:
                width = 352;
                break;

            // 480p
            case 1:
                width = 640;
                break;

            // 720p
            case 2:
                width = 1280;
                break;

            // 1080p
            case 3:
                width = 1920;

                break;
            default:
                break;
        }

        return width;
    }
}
