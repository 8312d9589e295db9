/*
 * Owns the process-wide pjsua2 endpoint and brings it up. Native libraries load when the class is
 * first used. init then creates the library, applies a JSON config file or the default SIP port,
 * and sets logging, user agent, threading and media options. After that it opens UDP and TLS
 * transports and starts the library. Codec priorities and Opus parameters are adjusted afterwards
 * through useOnlyOpus and setPacketFlag, which do nothing once the endpoint is gone. deinit
 * destroys and drops the endpoint, and a later init makes a new one.
 */
package cn.jaldevel.sc_sip.app;

import android.util.Log;

import java.io.File;

import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class SipApp {

	private static final String TAG = "SipApp";
	static {
	    // All video libraries share one try, so the first that fails to load skips the rest;
	    // sc_sip below is outside it, so its failure aborts class initialisation.
	    try {
	        System.loadLibrary("x264");
	        System.loadLibrary("avutil-54");
			System.loadLibrary("swscale-3");
			System.loadLibrary("swresample-1");
			System.loadLibrary("avcodec-56");
	        System.loadLibrary("avformat-56");
			System.loadLibrary("sc_videocodec");
			System.loadLibrary("webrtc");
	    } catch( UnsatisfiedLinkError e ) {
	        System.out.println("UnsatisfiedLinkError: " + e.getMessage());
	        System.out.println(
	                    "This could be safely ignored if you " +
                        "don't need video.");
		}
		System.loadLibrary("sc_sip");
		System.out.println("Library loaded");
	}
	// Our single instance of endpoint
	/**
	 * 整个应用程序对这个实例进行操作
	 */
	public static SCEndPoint ep = new SCEndPoint();


	private EpConfig epConfig = new EpConfig();
	/**
	 * Used only when no config file exists; otherwise the file's SipTransport settings apply.
	 */
	public static int SIP_PORT = 5060;
	private TransportConfig sipTpConfig = new TransportConfig();

	private final String configName = "pjsua2.json";
    private final int LOG_LEVEL = 5;
	
	private String appDir;
	//提供日志回调
    private SipLogWriter logWriter;
    private boolean isStarted = false;
    
    /**
	 * 启动IM
	 * @param app_dir
	 */
	public void init(String app_dir, int ecTailLen) {
		init(app_dir, false, ecTailLen);
	}
	
	/**
	 * 启动IM
	 * @param app_dir
	 * @param useSWThread
	 */
	public void init(String app_dir, boolean useSWThread, int ecTailLen) {
		// Set before libCreate; a libCreate or libInit failure clears it again before init returns.
		isStarted = true;
    	appDir  = app_dir;
		try {
			if (ep == null) ep = new SCEndPoint(); // deinit() deleted the endpoint: a new startup needs one
			ep.libCreate();
		} catch (Exception e) {
			e.printStackTrace();
			isStarted = false;
			return;
		}
		
		// Load existing config file if any
		String configPath = appDir + "/" + configName;
		File f = new File(configPath);
		if (f.exists()) {
			loadConfig(configPath);
			
		}else {
			sipTpConfig.setPort(SIP_PORT);
		}

		epConfig.getLogConfig().setLevel(LOG_LEVEL);
		epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
	    //获取日志回调
		LogConfig log_cfg = epConfig.getLogConfig();
	    logWriter = new SipLogWriter();
	    log_cfg.setWriter(logWriter);
	    // Clears the carriage-return and newline decoration bits, so each entry reaches the writer
	    // without line endings.
	    log_cfg.setDecor(log_cfg.getDecor() &
	                     ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
	                       pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));
		
		UaConfig ua_cfg = epConfig.getUaConfig();
		ua_cfg.setUserAgent("VELVIRIO Android");
		
		// Runs the library without its own worker threads and delivers callbacks on the main
		// thread only.
		if (useSWThread) {
			ua_cfg.setThreadCnt(0);
			ua_cfg.setMainThreadOnly(true);
		}

		try {
		    // Voice activity detection is turned off and echo cancellation uses the caller's tail
		    // length in ms; a failure here is printed and startup continues.
		    epConfig.getMedConfig().setNoVad(true);
			epConfig.getMedConfig().setEcOptions(3);
            epConfig.getMedConfig().setEcTailLen(ecTailLen);
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// A failure in libCreate or libInit ends init, which then reports not started.
			// Transport and libStart failures are only printed, and init carries on.
			ep.libInit(epConfig);
		} catch (Exception e) {
			e.printStackTrace();
			isStarted = false;
			return;
		}
		

		try {
			// UDP and TLS transports are built from the same sipTpConfig, so they share its port
			// setting.
			ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
					sipTpConfig);
		} catch (Exception e) {
			System.out.println(e);
		}

		try {
			ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS,
					sipTpConfig);
		} catch (Exception e) {
			System.out.println(e);
		}
		
		try {
			ep.libStart();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
	}


	/**
	 * @param audFrmInStereo :设置包大小决定每次采样的数据的，单位为ms
	 */
	public void setPacketFlag(int audFrmInStereo) {
		// No-op after deinit has cleared the endpoint.
		if(ep==null) return;
		try {
			ep.streamAddPadFlag(audFrmInStereo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据环境，调整opus参考值
	 * @param clockRate
	 * @param bitrate
	 */
	private void setOpusQuality(int clockRate, int bitrate) {
		try {
			// The rate is written to epConfig as well as applied to the Opus codec directly.
			epConfig.getMedConfig().setClockRate(clockRate);
			epConfig.getMedConfig().setSndClockRate(clockRate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(ep==null) return;
		try {
			ep.codecSetParamOpus(clockRate, bitrate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 选择质量
     * @param audioQuality :0 低质量 , 1 窄带 ,  2 普通宽带
     */
	public void useOnlyOpus(int audioQuality) {
		if(ep==null) return;
		try {
			CodecInfoVector codecs = ep.codecEnum();
			// Every codec gets a priority. Quality 1 favours PCMA at 130 over 128 for the rest,
			// while 0 and 2 favour opus at 131 over 128. Any other value leaves every codec at 0;
			// for example, quality 2 with opus and PCMU sets 131 and 128.
			for(int i=0; i<codecs.size(); i++){
				CodecInfo codInfo = codecs.get(i);
				short priority = 0;
				//窄带音频
				if(audioQuality == 1){
					if(codInfo.getCodecId().contains("PCMA"))
						priority = 130;
					else
						priority = 128;// 窄带
				}
				else{
					if(audioQuality == 0) {
						if (codInfo.getCodecId().contains("opus"))
							priority = 131;
						else
							priority = 128;
						// Called once per enumerated codec, re-applying the same 8 kHz, 16 kbit/s
						// Opus settings each time.
						setOpusQuality(8000, 16000);
					}
				}
				if(audioQuality == 2) {
					if (codInfo.getCodecId().contains("opus"))
						priority = 131;
					else
						priority = 128;
					setOpusQuality(48000, 256000);
				}
				ep.codecSetPriority(codInfo.getCodecId(), priority);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load PJSUA2 config from file as JSON.
	 * @param configPath
	 */
    private void loadConfig(String configPath) {
        // A read or parse failure is printed and skipped, leaving both configs with whatever was
        // read before it; the native document is still released afterwards.
        JsonDocument json = new JsonDocument();
        
        try {
		   // Load file
		   json.loadFile(configPath);
		   // Read configuration
		   ContainerNode root = json.getRootContainer();
	       epConfig.readObject(root);
	       ContainerNode sipTpMod = root.readContainer("SipTransport");
	       sipTpConfig.readObject(sipTpMod);
        } catch (Exception e) {
        	System.out.println(e);
        }

        // Release the native document explicitly
        json.delete();
    }
    
    public SipApp() {
    }

	public void deinit() {
	    Runtime.getRuntime().gc();
		try {
			ep.libDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The endpoint is deleted and cleared even if libDestroy throws, so the next init creates
		// a fresh one.
		ep.delete();
		ep = null;
	}

	public boolean isStarted() {
		return isStarted;
	}
}
