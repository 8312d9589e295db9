/*
 * Holds one Android SIP client session. It builds pjsua2 account settings, logs in and out, keeps
 * the registration flags that a background loop uses to re-register, and places outgoing calls of
 * several kinds as the single current session. It also wraps AudioManager, ringtone, vibrator and
 * tone-generator controls. startup() must run before login, messaging or calls, because it creates
 * the SipApp, the configuration service and the re-register thread that later methods read;
 * shutdown() stops that loop and releases the app. Content providers and managers are built lazily
 * on first access, and the providers are keyed by the userId current at that moment.
 */
package cn.jaldevel.sc_sip;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jaldevel.sc_sip.app.SCEndPoint;
import cn.jaldevel.sc_sip.app.SipApp;
import cn.jaldevel.sc_sip.call.SipBuddy;
import cn.jaldevel.sc_sip.call.SipCall;
import cn.jaldevel.sc_sip.cloudplatform.CloudPlatformMessageCmd;
import cn.jaldevel.sc_sip.history.CallHistoryManager;
import cn.jaldevel.sc_sip.meeting.MeetingHistoryManager;
import cn.jaldevel.sc_sip.meeting.MeetingManager;
import cn.jaldevel.sc_sip.storage.MeetingContentProvider;
import cn.jaldevel.sc_sip.storage.SipContentProvider;
import cn.jaldevel.sc_sip.storage.UserContentProvider;
import cn.jaldevel.sc_sip.user.SCAccount;
import cn.jaldevel.sc_sip.user.UserManager;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.InstallCode;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.StringVector;

import velvirio.cn.sc_base.SCLog;
import velvirio.sc_network.commonutils.NetWorkUtils;

public class SipContext {
	public static final String ACTION_PJSIP_TP_DESTROY = "cn.jaldevel.sc_sip.event.ACTION_PJSIP_TP_DESTROY";
	private final static String TAG = SipContext.class.getCanonicalName();
	private Context mContext;//上下文
	/**
	 * Computed once in the constructor from InstallCode.request; installCodeLong is the same value
	 * passed through makeMd5ToLong.
	 */
	private final String installCode;
	public final long installCodeLong;
	public boolean isLoginAct = true;//是否是登陆界面

	private AccountConfig mAccCfg;//帐号配置文件

	/**
	 * Static, so it is shared by every SipContext instance; a login on any instance replaces the
	 * account the others see.
	 */
	private static SCAccount mAccount;//sip 帐号
	private boolean isRegistered;//sip服务器注册成功标志位
	/**
	 * While true, reRegister returns at once. loginToSip sets it; a failed create, logoutSip and
	 * setInRegistering clear it.
	 */
	private boolean inRegistering = false;//是否处于注册状态，防止多次回调到reregister
	public void setCurrentSession(SipSession mCurrentSession) {
		this.mCurrentSession = mCurrentSession;
	}

	private SipSession mCurrentSession;
	private SipConfigurationService mSipConfigurationService;//配置文件服务
	private SipHistoryService mSipHistoryService;//历史服务
	private boolean isSpeakerOn = false;//当前是否打开了扬声器，应用启动时读取当前扬声器状态
	private NetworkManager networkManager = new NetworkManager();//网络监听
	private boolean isRinging = false;
	protected Vibrator mVibrator;//用于产生震动
	private ToneGenerator mRingBackPlayer;//播放回铃声ToneGenerator
	private UserManager userManager;
	private SipContentProvider sipContentProvider;
	private UserContentProvider userContentProvider;
	private MeetingContentProvider meetingContentProvider;
	private MeetingHistoryManager meetingHistoryManager;
	private long userId=0;
	private SipApp app;
	private VideoManager videoManager ;
	private  MeetingManager meetingManager;
	private Handler handler = null;

	private int oldVolume = -1;

	public boolean isRegistered() {
		return isRegistered;
	}

	/**
	 * Becomes true on the first successful registration and stays true until logoutSip. The
	 * re-register loop acts only while it is true, so the loop never starts a login before one has
	 * succeeded.
	 */
	private boolean hasSuccessRegister = false;

	public void onlyUseOpus(int option) {
		app.useOnlyOpus(option);
	}

	public void setPacketFlag(int flag) {
		app.setPacketFlag(flag);
	}

	/**
	 * Passing false leaves hasSuccessRegister set, so a lost registration is picked up by the
	 * re-register loop.
	 */
	public void setRegStatus(boolean status) {
		isRegistered = status;
		if (isRegistered == true) {//表示所有注册过
			hasSuccessRegister = isRegistered;
		}
	}

	public void setInRegistering(boolean flag) {
		inRegistering = flag;
	}

	public String getInstallCode() {
		return installCode;
	}

	public SCAccount getAccount() {
		return mAccount;
	}

	public SipContext(Context context) {
		// The application context is kept, so this object does not hold on to an Activity.
		mContext = context.getApplicationContext();
		installCode = InstallCode.request(mContext);
		installCodeLong = makeMd5ToLong(installCode);
		// self is passed to networkManager.startup in startup().
		self = this;
	}

	public synchronized boolean reloginToSip(String userName,String password,String server,int port,boolean isOpenTLS){
		// logoutSip also resets every registration flag before the new login begins.
		logoutSip();
		return loginToSip(userName,password,server,port,isOpenTLS);
	}

	public synchronized boolean loginToSip(String userName,String password,String server,int port){
		return loginToSip(userName,password,server,port,false);
	}
	/**
	 * 用户登录入口
	 */
    public synchronized boolean loginToSip(String userName,String password,String server,int port,boolean isOpenTLS){
        // The result only reports whether account creation threw. The outcome of the registration
        // itself arrives later through setRegStatus.
        boolean isSuccess=true;
		inRegistering = true;
        mAccCfg = new AccountConfig();
		AuthCredInfoVector creds = mAccCfg.getSipConfig().getAuthCreds();
		creds.clear();
		// Credentials are added only when both the name and the password are non-empty; otherwise
		// the account is configured without auth data.
		if (userName.length() != 0 && password.length() != 0) {
			creds.add(new AuthCredInfo("Digest", "*", userName, 0, password));
		}
		mAccCfg.setIdUri("sip:" + userName + "@" + server);
		mAccCfg.getRegConfig().setRegistrarUri("sip:" + server);
		// The registration expiry is 300 seconds, which matches the loop's 5-minute staleness
		// check.
		mAccCfg.getRegConfig().setTimeoutSec(REGISTER_TIME_OUT_SECOND);
		StringVector proxies = mAccCfg.getSipConfig().getProxies();
		proxies.clear();
		String uri = "sip:" + server + ":" + port;
		if (isOpenTLS)
			uri += ";transport=tls;hide";
		// uri always starts with "sip:", so this check always passes and the proxy is always
		// added.
		if (uri.length() != 0) {
			proxies.add(uri);
		}
		mAccCfg.getNatConfig().setIceEnabled(true);
		mAccCfg.getVideoConfig().setAutoTransmitOutgoing(true);//自动编码、自动收码
		mAccCfg.getVideoConfig().setAutoShowIncoming(true);
		// logoutSip here also clears inRegistering, so when an earlier account existed, the flag
		// set above is false again before create runs.
		if (mAccount != null) {
			logoutSip();
			mAccount = null;
		}
		mAccount = new SCAccount(mAccCfg, this, server, userName, password);
        try {
            mAccount.create(mAccCfg);
        } catch (Exception e) {
            // On failure no account is kept and no registration is pending, so getAccount() returns
            // null and reRegister(false) will fall back to a full login.
            mAccount = null;
            inRegistering = false;
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }
	/**
	 * 登出sip服务器
	 */
	public void logoutSip() {
		if (mAccount != null) {
			try {
				// A failed unregister is only logged; the account is still deleted and dropped.
				mAccount.setRegistration(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mAccount.delete();
			mAccount = null;
		}
		// With all three flags cleared, the loop stops re-registering until a new registration
		// succeeds.
		setInRegistering(false);
		hasSuccessRegister = false;
		isRegistered = false;
	}

	public Context getContext() {
		return mContext;
	}

	public synchronized void startup() {
		SCLog.i(TAG,"startup()");
		app = new SipApp();
		networkManager.startup(mContext, self);
		mSipConfigurationService = new SipConfigurationService(mContext);
		mSipHistoryService = new SipHistoryService(this);
		int ecTailLen = mSipConfigurationService.getInt(SipConfigurationEntry.GENERIC_AUDIO_EC_TAIL_LEN, SipConfigurationEntry.DEFAULT_AUDIO_EC_TAIL_LEN);
		// pjsua2 is initialised with the app's files directory and the configured
		// GENERIC_AUDIO_EC_TAIL_LEN value.
		app.init(mContext.getFilesDir().getAbsolutePath(),ecTailLen);
		// This must be true before the thread starts; otherwise the loop's while condition fails
		// and the thread ends after its first call.
		startRegister = true;
		if (!reRegisterThread.isAlive()) { // a Thread starts once: after shutdown() the ended loop gets a new one
			reRegisterThread = new Thread(reRegisterLoop);
			reRegisterThread.start();
		}
		// Runs after app.init because it calls into app.
		initConfig();
		// Seeds the cached speaker flag from the system; later it changes only through
		// setSpeakerphoneOn.
		isSpeakerOn = ((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
		// Installs the hang-up callback; shutdown() clears it again.
		SCEndPoint.callBack = callBack;
	}

	private void initConfig(){
		if(mSipConfigurationService != null){
			// A codec flag of 0 is the default. The packet flag becomes 1 only when
			// GENERIC_AUDIO_STREAM_ADD_EXTRA is set.
			onlyUseOpus(mSipConfigurationService.getInt(SipConfigurationEntry.GENERIC_AUDIO_CODEC_FLAG, 0));
			if(mSipConfigurationService.getBoolean(SipConfigurationEntry.GENERIC_AUDIO_STREAM_ADD_EXTRA, false))
				setPacketFlag(1);
			else
				setPacketFlag(0);
			// The UDP transport choices are stored in static SCEndPoint fields, so they apply to
			// every endpoint user.
			SCEndPoint.videoUdp = mSipConfigurationService.getBoolean(SipConfigurationEntry.GENERAL_USE_UDP_TRANS, false);
			SCEndPoint.audioUdp = mSipConfigurationService.getBoolean(SipConfigurationEntry.GENERAL_USE_UDP_TRANS_AUDIO, false);
		}
	}

	public boolean isNetworkReady() {
		return networkManager.isConnected();
	}

	public boolean isUsingSimNet(){
		return networkManager.isSimNet();
	}

	public synchronized void shutdown() {
		SCLog.e(TAG,"shutdown()");
		// The loop sees this only after its current sleep, so the thread can live up to 5 more
		// minutes.
		startRegister = false;
		// Only the SIP provider is closed here; the meeting and user providers are closed only by
		// destroyContentProvider.
		if(sipContentProvider!=null){
			sipContentProvider.shutdown();
			sipContentProvider=null;
		}

		if(app!=null){
			app.deinit();
			// After this, isStarted returns false until startup runs again.
			app=null;
		}
		SCEndPoint.callBack = null;
	}
	/**
	 * Lazily created and not synchronized.
	 */
	public UserManager getUserManager(){
		if(userManager==null){
			userManager=new UserManager(this,getContext());
		}
		return userManager;
	}

	public boolean isStarted(){
		if(app != null)
			return app.isStarted();
		else
			return false;
	}
	/**
	 * Built with the userId current at first access. A later setUserId has no effect until
	 * destroyContentProvider clears the provider.
	 */
	public UserContentProvider getUserContentProvider(){
		if(userContentProvider == null){
			userContentProvider = new UserContentProvider(userId);
			userContentProvider.attachInfo(mContext,null);
			userContentProvider.onCreate();
		}
		return userContentProvider;
	}

	public void setUserId(long userId){
		this.userId = userId;
	}

	public SipContentProvider getSipContentProvider(){
		if(sipContentProvider == null){
			sipContentProvider = new SipContentProvider(userId);
			sipContentProvider.attachInfo(mContext,null);
			sipContentProvider.onCreate();
		}
		return sipContentProvider;
	}
	private SipContext self;//用于传递指向自己的指针

	/**
	 * Folds the MD5 digest of origin into a long. If MD5 is unavailable, it falls back to the
	 * widened String.hashCode. getBytes uses the platform default charset.
	 */
	private static long makeMd5ToLong(String origin){
		try {
			MessageDigest m=MessageDigest.getInstance("md5");
			byte[] digest=m.digest( origin.getBytes() );
			if(digest==null)
				return origin.hashCode();
			long result=0;
			// Uses at most the first 8 digest bytes; byte i is shifted left by i bytes and ORed in,
			// so bytes 0x01, 0x02 give 0x01 | (0x02 << 8) = 0x0201.
			int bitLen=Math.min(digest.length, 8);
			for(int i=0;i<bitLen;i++){
				// Masking with 0xFF stops sign extension: byte 0x80 would otherwise widen to
				// 0xFFFFFFFFFFFFFF80 and set every high bit.
				long temp = ((long)(digest[i]&0xFF))<<(i*8);
				result|=temp;
			}
			return result;
		}
		catch (NoSuchAlgorithmException e) {
			return origin.hashCode();
		}
	}

	/**
	 * 获取登陆帐号
	 * @return 登录号码
	 */
	public String getLoginUser(){
		// Returns "" when there is no account or when reading it throws; the same holds for
		// getLoginPass.
		String result="";
		try{
			if(mAccount!=null){
				result=mAccount.getTel();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取登陆密码
	 */
	public String getLoginPass(){
		String result="";
		try{
			if(mAccount!=null){
				result=mAccount.getPass();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	private boolean startRegister = false;//是否开始可以注册
	/**
	 * Runs on its own thread from startup() until shutdown() clears startRegister.
	 */
	private final Runnable reRegisterLoop = new Runnable() {//重新注册的线程

		@Override
		public void run() {
			// pjsua2 requires threads it did not create to be registered before they call into the
			// library.
			libRegisterThread(Thread.currentThread().getName());
			while (startRegister) {
				try {
					// The thread sleeps first, so the first check comes one full interval (5
					// minutes) after startup.
					Thread.sleep(reRegisterCheckTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				SCLog.e("Time","loopTime");
				long nowTime = System.currentTimeMillis();
				long gapTime = nowTime - lastRegisterTime;
				SCLog.e(TAG, "has:" + hasSuccessRegister + ";isR:" + isRegistered + ";dur:" + gapTime);
				// Re-registers only after a first success, and then only when currently
				// unregistered or when the last registration is over 5 minutes old. With
				// lastRegisterTime still 0, gapTime equals the current epoch millis, so the age
				// test passes until updateRegisterTime is called.
				if (hasSuccessRegister
						&& (!isRegistered || gapTime > 5 * 60 * 1000)) {
					// Offline passes are skipped and retried on the next cycle.
					if (NetWorkUtils.isNetConnected(mContext)) {
						SCLog.e(TAG, "reRegister by reRegisteThread");
						reRegister();
					}
				}
				if (!NetWorkUtils.isNetConnected(mContext)) {
					SCLog.e(TAG, "network unreachable");
				}
			}

		}
	};
	private Thread reRegisterThread = new Thread(reRegisterLoop);

	private long lastRegisterTime = 0;//上次注册时间记录
	/**
	 * 300000 ms, which is 5 minutes.
	 */
	private static long reRegisterCheckTime = 5*60*1000;
	/**
	 * Calls reRegister on any broadcast it receives and ignores the intent's contents.
	 */
	BroadcastReceiver registerReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			reRegister();
		}
	};

	public void libRegisterThread(String threadName){
		try{
			// Any exception, including one caused by app being null, is only logged.
			app.ep.libRegisterThread(threadName);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setSpeakerphoneOn(boolean flag){
		AudioManager audioManager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(flag);
		// Also updates the cached isSpeakerOn, which isSpeakerOn() returns instead of the live
		// system state.
		if(flag){
			Log.i(TAG, "打开扬声器");
		}
		else{
			Log.i(TAG, "关闭扬声器");
		}
		isSpeakerOn = flag;
	}
	public void adjustMic(float value){
		try{
			AudioMedia aud_med = Endpoint.instance().audDevManager().getCaptureDevMedia();
			if(aud_med != null){
				// Scales the level sent to the call from the capture device. In pjsua2, 1.0 leaves
				// it unchanged and 0 mutes it.
				aud_med.adjustTxLevel(value);
				Log.i(TAG, "adjustMic value :" + value);
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i(TAG, " adjustMic error");
		}
	}

		public float getCurrentVolume(){
			// Returns -1 when there is no capture media or the call fails; otherwise it returns
			// that media's receive level.
			float level = -1;
			try{
				AudioMedia aud_med = Endpoint.instance().audDevManager().getCaptureDevMedia();
				if(aud_med != null){
					level = aud_med.getRxLevel();
					Log.e(TAG, " handle off");
				}

			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, " handle off level error!!!");
			}
			return level;
		}

	public void adjustVolume(float level){
		try{
			// A null capture media shows up as an exception, which is caught and logged.
			Endpoint.instance().audDevManager().getCaptureDevMedia().adjustRxLevel(level);
			Log.e("VOLUME", "adjust level :" + level);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void setMicrophoneMute(boolean flag){
		((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(flag);
		if(flag){
			Log.i(TAG, "MIC关闭");
		}
		else{
			Log.i(TAG, "MIC打开");
		}
	}

	public void setVolumeSilent(boolean flag){
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Muting saves the previous volume in oldVolume, and unmuting restores it only if one was
		// saved. For example, volume 7 with true sets the stream to 0 and oldVolume to 7; false
		// then restores 7 and resets oldVolume to -1. Calling true when the volume is already 0
		// changes nothing and keeps any earlier saved value.
		if(flag && streamVolume != 0){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
			oldVolume = streamVolume;
		}
		else if(!flag && oldVolume != -1){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, AudioManager.FLAG_SHOW_UI);
			oldVolume = -1;
		}
	}

	public boolean isSpeakerOn(){
		Log.e("sipContext", "isSpeakerOn " + ((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		return isSpeakerOn;
	}

	public boolean isMicrophoneMute(){
		return ((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute();
	}

	public boolean isVolumeSilent(){
		return (((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
	}

	public void  onVolumeChanged(boolean up){
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if(up){
			audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}else{
			audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
	}


	public void setMaxVolume(){
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// Sets the voice-call stream to its maximum without showing the volume UI.
		int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol, 0);
	}

	/**
	 * Returns 1 for a wired headset and -1 when there is no Bluetooth adapter. It returns 2 when
	 * an A2DP, HEADSET or HEALTH profile is connected, and -2 otherwise, including when the
	 * adapter is disabled.
	 */
	public int getHeadsetStatus(){
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.isWiredHeadsetOn()){
            return 1;
        }
        else{
            BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
            if(blueAdapter == null)
                return -1;
            int connectivityStatus = -1;
            if(blueAdapter.isEnabled()){
                connectivityStatus = blueAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                int headsetStatus = blueAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                int healthStatus = blueAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
                // A2DP is checked first, then HEADSET, then HEALTH.
                if(connectivityStatus == BluetoothProfile.STATE_CONNECTED) ;
                else if(headsetStatus == BluetoothProfile.STATE_CONNECTED)
                    connectivityStatus = headsetStatus;
                else if(healthStatus == BluetoothProfile.STATE_CONNECTED)
                    connectivityStatus = healthStatus;
                else
                    connectivityStatus = -1;
            }
            // connectivityStatus is -1 here when the adapter is off or when no checked profile is
            // connected.
            if(connectivityStatus != -1){
                return 2;
            }
            else
                return -2;
       }
	}

	/**
	 * Reads Ringtone's private mLocalPlayer through reflection and sets its MediaPlayer to loop,
	 * so the ringtone repeats until stopRing. If the field is missing or inaccessible, the error
	 * is only logged.
	 */
	private void setRingtoneRepeat(Ringtone mRingtone){
		try{
			Field f = Ringtone.class.getDeclaredField("mLocalPlayer");
			f.setAccessible(true);
			MediaPlayer mMediaPlayer =(MediaPlayer)f.get(mRingtone);
			mMediaPlayer.setLooping(true);
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	protected Ringtone mRingtonePlayer;
	public void startRing() {
		// Only the first call fetches the default ringtone and switches the audio to speakerphone
		// and ringtone mode; later calls reuse the player. The speaker change is not reflected in
		// the cached isSpeakerOn.
		if(mRingtonePlayer == null){
			try{
				mRingtonePlayer = RingtoneManager.getRingtone(mContext, Settings.System.DEFAULT_RINGTONE_URI);
				AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setSpeakerphoneOn(true);
				audioManager.setMode(AudioManager.MODE_RINGTONE);
			}
			catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		// getRingtone can return null, in which case nothing plays.
		if (mRingtonePlayer != null) {
			synchronized (mRingtonePlayer) {
				try {
					setRingtoneRepeat(mRingtonePlayer);
					mRingtonePlayer.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void startVibrator() {
		if (mVibrator == null) {
			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (mVibrator != null) {
			synchronized (mVibrator) {
				// Repeat index 0 loops the pattern until stopVibrator: wait 500 ms, vibrate 800
				// ms, wait 500 ms, vibrate 800 ms, then start over.
				long[] pattern = {500, 800, 500, 800}; // OFF/ON/OFF/ON...
				mVibrator.vibrate(pattern, 0);
			}
		}
	}

	public void stopVibrator() {
		if (mVibrator != null) {
			synchronized (mVibrator) {
				mVibrator.cancel();
				// Cleared so the next startVibrator fetches the service again.
				mVibrator = null;
			}
		}
	}

	public void stopRing() {
		if (mRingtonePlayer != null) {
			synchronized (mRingtonePlayer) {
				mRingtonePlayer.stop();
				// Cleared so the next startRing fetches the ringtone again and reapplies the audio
				// mode.
				mRingtonePlayer = null;
			}
		}
	}

	public void startRingBackTone() {
		if(mRingBackPlayer == null){
			try{
				// Volume 100 is the top of ToneGenerator's 0–100 range. The speakerphone is turned
				// off so the ringback tone plays through the earpiece. A failed creation leaves
				// the player null, so no tone plays.
				mRingBackPlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
				AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setSpeakerphoneOn(false);
			}
			catch (RuntimeException e) {
				Log.w(TAG, "Exception caught while creating local tone generator: " + e);
				mRingBackPlayer = null;
			}
		}
		if (mRingBackPlayer != null) {
			synchronized (mRingBackPlayer) {
				mRingBackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
			}
		}
	}

	public void stopRingBackTone() {
		if (mRingBackPlayer != null) {
			synchronized (mRingBackPlayer) {
				mRingBackPlayer.stopTone();
				// release frees the generator, so the next startRingBackTone creates a new one.
				mRingBackPlayer.release();
				mRingBackPlayer = null;
			}
		}
	}

	/**
	 * 重新注册接口
	 */
	public void reRegister(){
		reRegister(false);
	}

	/**
	 * 重新注册接口
	 * @param isForce 是否强制注册
	 */
	public void reRegister(boolean isForce){
		// Does nothing during a call or while a registration is in progress.
		if(getCurrentSession()!=null||inRegistering){
			SCLog.e(TAG,"reRegister cancel");
			return;
		}
		boolean hasTry = false;
		// The normal path reuses a valid existing account by sending a fresh REGISTER. Forcing it,
		// or having no valid account, leads to a full relogin.
		if(!isForce){
			if(mAccount!=null&&mAccount.isValid()){
				try {
					mAccount.setRegistration(true);
					hasTry = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (!hasTry) {
			SCLog.e(TAG, "reRegister start");
			// Returns null before startup(), so this path needs startup to have run.
			SipConfigurationService configService = getConfigurationService();
			String userName = configService.getString(SipConfigurationEntry.USERNAME, "");
			String password = configService.getString(SipConfigurationEntry.PASSWORD, "");
			String server = configService.getString(SipConfigurationEntry.HOST, "");
			int port = configService.getInt(SipConfigurationEntry.PORT, 0);
			boolean isOpenTLS = configService.getBoolean(SipConfigurationEntry.OPEN_TLS, false);
			// Gives up only when all four settings are empty. If only some are empty, a login is
			// still attempted with them.
			if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(password)
					&& TextUtils.isEmpty(server) && port == 0) {
				return;
			}
			reloginToSip(userName, password, server, port, isOpenTLS);
		}
		else{
			SCLog.e(TAG, "reRegister use last account");
		}
	}
	private static final int REGISTER_TIME_OUT_SECOND = 300;
	/**
	 * Resets the clock behind the loop's 5-minute staleness check.
	 */
	public void updateRegisterTime(long nowTime) {
		lastRegisterTime = nowTime;
	}

	public SipConfigurationService getConfigurationService() {
		return mSipConfigurationService;
	}

	public SipHistoryService getSipHistoryService() {
		return mSipHistoryService;
	}

	public SipSession getCurrentSession() {
		return mCurrentSession;
		}

	public void removeCurrentSession(){
		if(mCurrentSession == null)
			return;
		mCurrentSession = null;
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs this object, so that thread
	 * needs a Looper, and posted runnables run on it.
	 */
	private Handler scEndPointHandler = new Handler();
	private SCEndPoint.CallBack callBack = new SCEndPoint.CallBack(){
		@Override
		public void sendMsg603() {
			// Waits 1 second, then hangs up the current session if one still exists at that
			// moment.
			scEndPointHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(getCurrentSession()!=null){
						SCLog.e(TAG, "sipSession hangUpCall " + "SCEndPoint.CallBack");
						getCurrentSession().hangUpCall();
					}
				}
			}, 1000);
		}
	};

	private final static int TIMEOUT_SEC = 300;

	public boolean isLibRegister(){
		return app.ep.libIsThreadRegistered();
	}

	public boolean sendMessage(String targetNumber,String content,String type){
		if (isLibRegister() == false) {
			// Registers the calling thread with pjsua2 first when it is not yet known to the
			// library.
			libRegisterThread(Thread.currentThread().getName());
		}
		// CRLF is appended to every message body.
		String msgStr = content + "\r\n";
		SendInstantMessageParam prm = new SendInstantMessageParam();
		prm.setContentType(type);
		prm.setContent(msgStr);
		boolean result = false;
		SipBuddy buddy = null;
		try {
			BuddyConfig buddyCfg = new BuddyConfig();
			String sipUri = "<sip:" + targetNumber + "@"
					+ getAccount().getServer() + ">";
			buddyCfg.setUri(sipUri);
			buddyCfg.setSubscribe(false);
			// A temporary non-subscribing buddy is created for each message. The finally block
			// deletes it whether or not the send succeeded.
			buddy = new SipBuddy(SipContext.this);
			buddy.create(getAccount(), buddyCfg);
			buddy.sendInstantMessage(prm);
			// true means only that sendInstantMessage returned without throwing.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (buddy != null)
				buddy.delete();
		}
		return  result;
	}

	private CallHistoryManager callHistoryManager;
	public CallHistoryManager getCallHistoryManager(){
		if(callHistoryManager == null)
			callHistoryManager  = new CallHistoryManager(mContext,this);
		return callHistoryManager;
	}

	public synchronized void makeCall(String targetNumber, SipCallMediaType mediaType) {
		libRegisterThread(Thread.currentThread().getName());
		if(mAccount != null){
			String sipAddress = "sip:" +  targetNumber + "@" + mAccount.getServer();
			// Calling one's own number is refused with a toast.
			if(mAccount.getTel().equals(targetNumber)){
				Toast.makeText(mContext, "不能拨打自己", Toast.LENGTH_SHORT).show();
				return;
			}
			// When unregistered, this only triggers reRegister and drops the call; the caller must
			// dial again.
			if(!isRegistered){
				reRegister();
				return;
			}
			CallOpParam prm = new CallOpParam(false);
			CallSetting opt = prm.getOpt();
			boolean isVideo = false;
			// Both branches request one audio stream; only the video flags differ.
			if(mediaType == SipCallMediaType.Audio){
				opt.setAudioCount(1);
				SCEndPoint.isVideoCall = false;
			}
			else{
				opt.setAudioCount(1);
				isVideo = true;
				SCEndPoint.isVideoCall = true;
			}
			prm.setOpt(opt);
			SipCall sipCall = new SipCall(mAccount, -1, this,isVideo);
			SipSession sipSession = new SipSession(sipCall);
			// The session is stored before the call is placed, and from then on reRegister returns
			// early.
			mCurrentSession =  sipSession;
			sipSession.createOutgoingCall(sipAddress, prm);
		}
		else{
			reRegister();
		}
	}

	public synchronized void makePoC(String targetNumber){
		// Unlike makeCall, a missing account or registration only shows a toast and does not
		// trigger reRegister.
		if(!isRegistered || mAccount == null){
			Toast.makeText(getContext(), "请先登录！",Toast.LENGTH_LONG).show();
			return;
		}
		if(mAccount.getTel().equals(targetNumber)){
			Toast.makeText(getContext(), "不能呼叫自己！",Toast.LENGTH_LONG).show();
			return;
		}
		String sipAddress = "sip:" +  targetNumber + "@" + mAccount.getServer();
		SipCall sipCall = new SipCall(mAccount, -1, this,false);
		SipSession sipSession = new SipSession( sipCall);
		mCurrentSession = sipSession;
		CallOpParam prm = new CallOpParam(false);
		CallSetting opt = prm.getOpt();
		opt.setVideoCount(0);
		opt.setAudioCount(1);
		prm.setOpt(opt);
		// Adds a "Call-Info: PoC" header and requests no video.
		SipHeaderVector header = prm.getTxOption().getHeaders();
		SipHeader sheader = new SipHeader();
		sheader.setHName("Call-Info");
		sheader.setHValue("PoC");
		header.add(sheader);
		prm.getTxOption().setHeaders(header);
		sipSession.createOutgoingCall(sipAddress,prm);
		if(mCurrentSession!=null){
			mCurrentSession.setPoC(true);
		}
		// The microphone is unmuted so the user can speak once the call connects.
		setMicrophoneMute(false);
	}

	/**
	 * Always placed as a video call, and the session is then marked as surveillance.
	 */
	public void makeSurveillanceCall(String targetNumber){
		if(mAccount == null){
			ToastUtil.showToast(mContext, "用户需要重新登陆 正在登陆");
			reRegister();
			return;
		}
		String sipAddress = "sip:" +  targetNumber + "@" + mAccount.getServer();
		if(mAccount.getTel().equals(targetNumber)){
			ToastUtil.showToast(mContext, "不能拨打自己");
			return;
		}
		if(!isRegistered){
			ToastUtil.showToast(mContext, "用户需要重新登陆 正在登陆");
			reRegister();
			return;
		}
			CallOpParam prm = new CallOpParam(false);
			CallSetting opt = prm.getOpt();
		opt.setAudioCount(1);
			SCEndPoint.isVideoCall = true;
			prm.setOpt(opt);
			SipCall sipCall = new SipCall(mAccount, -1, this,SCEndPoint.isVideoCall);
			SipSession sipSession = new SipSession(sipCall);
			mCurrentSession =  sipSession;
			sipSession.createOutgoingCall(sipAddress, prm);
			mCurrentSession.setSurveillance(true);
	}

	/**
	 * 会议
	 * @param targetNumber
	 * @param isVideoCall
	 */
	public void makeMeeting(String targetNumber,boolean isVideoCall,String meetId){
		// Besides having an account, it must be valid, and no other session may be active.
		if(mAccount==null||!mAccount.isValid()){
			ToastUtil.showToast(mContext, "用户需要重新登陆 正在登陆");
			reRegister();
			return;
		}
		if(mCurrentSession!=null){
			ToastUtil.showToast(mContext, "正在通话中");
			return;
		}
		if(!isRegistered){
			ToastUtil.showToast(mContext, "用户需要重新登陆 正在登陆");
			reRegister();
			return;
		}
		CallOpParam prm = new CallOpParam(false);
		CallSetting opt = prm.getOpt();
		opt.setAudioCount(1);
		SCEndPoint.isVideoCall = isVideoCall ;
		prm.setOpt(opt);
		SipHeaderVector header = prm.getTxOption().getHeaders();
		SipHeader sheader = new SipHeader();
		sheader.setHName("Call-Info");
		// With meetId "8001" and MEETING_VOICE set, the header value is
		// "type=JK_MEET;media=close;pstn=8001"; otherwise it carries media=open.
		if (getConfigurationService().getBoolean(SipConfigurationEntry.MEETING_VOICE, false)) {
			sheader.setHValue("type=JK_MEET;media=close;pstn=" + meetId);
		}else{
			sheader.setHValue("type=JK_MEET;media=open;pstn=" + meetId);
		}
		header.add(sheader);
		prm.getTxOption().setHeaders(header);
		String sipAddress = "sip:" +  targetNumber + "@" + mAccount.getServer();
		// The SipCall is created with video off, while SCEndPoint.isVideoCall carries the
		// isVideoCall argument.
		SipCall sipCall = new SipCall(mAccount, -1, SipContext.this,false);
		SipSession sipSession = new SipSession(sipCall);
		mCurrentSession = sipSession;
		sipSession.createOutgoingCall(sipAddress,prm);
		if (mCurrentSession!=null){
			// The caller who starts the meeting is marked as its host.
			mCurrentSession.setMeeting(true);
			mCurrentSession.setHost(true);
		}
		setMicrophoneMute(false);
	}

    public void sendCloudPlatform(CloudPlatformMessageCmd cloudPlatformMessageCmd,String target){
        if(cloudPlatformMessageCmd==null){
            ToastUtil.showToast(getContext(), "请双击中间按钮，设置预置点位");
            return;
        }

        if(TextUtils.isEmpty(target)){
            ToastUtil.showToast(getContext(), "号码为空，无法执行云台命令");
            return;
        }
        // Builds {"op":"ptz","cmd":...}. A JSON failure is only logged, and whatever was put is
        // still sent.
        JSONObject jsonObject= new JSONObject();
        try {
            jsonObject.put("op","ptz");
            jsonObject.put("cmd",cloudPlatformMessageCmd.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The boolean result of sendMessage is discarded.
        sendMessage(target,jsonObject.toString(),"application/xml");
    }

	public MeetingHistoryManager getMeetingHistoryManager(){
		if(meetingHistoryManager==null)
			meetingHistoryManager = new MeetingHistoryManager(mContext,this);
		return meetingHistoryManager;
	}

	public MeetingContentProvider getMeetingContentProvider(){
		if(meetingContentProvider==null){
			meetingContentProvider = new MeetingContentProvider(userId);
			meetingContentProvider.attachInfo(mContext,null);
			meetingContentProvider.onCreate();
		}
		return meetingContentProvider;
	}

	/**
	 * Each getter rebuilds its provider on next access using the current userId, so switching
	 * users means calling setUserId and then this method.
	 */
	public void destroyContentProvider(){
		if(sipContentProvider != null){
			sipContentProvider.shutdown();
			sipContentProvider = null;
		}
		if(meetingContentProvider != null){
			meetingContentProvider.shutdown();
			meetingContentProvider = null;
		}
		if(userContentProvider != null){
			userContentProvider.shutdown();
			userContentProvider = null;
		}
	}

	public VideoManager getVideoManager(){
		if(videoManager == null){
			// Created once, under a lock on SipContext.class.
			synchronized (SipContext.class) {
				if(videoManager == null)
					videoManager = new VideoManager(this);
			}
		}
		return videoManager;
	}

	/**
	 * The activity is used only on first creation. Later calls return the manager built with the
	 * first activity until meetingStop clears it.
	 */
	public MeetingManager getMeetingManager(Activity activity){
		if(meetingManager==null){
			synchronized (SipContext.class) {
				if(meetingManager==null)
					meetingManager = new MeetingManager(activity,this);
			}
		}
		return meetingManager;
	}

	/**
	 * Only drops the reference, so the next getMeetingManager builds a new manager.
	 */
	public void meetingStop(){
		if(meetingManager!=null){
			synchronized (SipContext.class) {
				if(meetingManager != null){
					meetingManager = null;
				}
			}
		}
	}
}
