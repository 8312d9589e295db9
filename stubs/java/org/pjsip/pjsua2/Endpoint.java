// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the endpoint: one JAIN-SIP stack, the message hooks, codecs, log and the audio engine's hooks.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Endpoint {
	static final String[] CODECS = { "opus/48000/2", "G722/16000/1", "PCMA/8000/1", "PCMU/8000/1" };
	static final String[] RTPMAPS = { "opus/48000/2", "G722/8000", "PCMA/8000", "PCMU/8000" };
	static final int[] PTS = { 96, 9, 8, 0 };
	private static Endpoint instance;

	SipCore sip;
	EpConfig config = new EpConfig();
	private final Set<String> threads = Collections.synchronizedSet(new HashSet<String>());
	private final AudDevManager audDevManager = new AudDevManager();
	private final short[] priorities = { 128, 128, 128, 128 };
	String opusFmtp;
	volatile int padFlag;
	volatile boolean audioTcp, audioTcpCallback;

	public Endpoint() {
		instance = this;
	}

	public static Endpoint instance() throws Exception {
		if (instance == null)
			throw new Exception("Endpoint is not instantiated");
		return instance;
	}

	/** The stack of the endpoint, for accounts being created. */
	static SipCore core() throws Exception {
		SipCore s = instance().sip;
		if (s == null)
			throw new Exception("Library is not created");
		return s;
	}

	public void libCreate() throws Exception {
		if (sip != null)
			throw new Exception("Library is already created");
		sip = new SipCore(this);
		threads.add(Thread.currentThread().getName());
	}

	public void libInit(EpConfig prm) throws Exception {
		core();
		config = prm;
		UaConfig ua = prm.uaConfig;
		MediaConfig m = prm.medConfig;
		log(4, "User agent " + ua.userAgent + ", " + ua.threadCnt + " worker thread(s)" + (ua.mainThreadOnly ? ", main thread only" : ""));
		log(4, "Media: clock rate " + m.clockRate + " Hz, sound clock rate " + m.sndClockRate + " Hz, EC tail " + m.ecTailLen
				+ " ms, EC options " + m.ecOptions + ", VAD " + (m.noVad ? "off" : "on"));
	}

	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		return core().addTransport(type.toString().substring("PJSIP_TRANSPORT_".length()), cfg.port);
	}

	public void libStart() throws Exception {
		core().stack.start();
	}

	public void libDestroy() throws Exception {
		SipCore s = sip;
		sip = null;
		if (s != null)
			s.destroy();
	}

	public void delete() {
		try {
			libDestroy();
		} catch (Exception e) {
			log(1, e.toString());
		}
		if (instance == this)
			instance = null;
	}

	public void libRegisterThread(String name) throws Exception {
		threads.add(name);
	}

	public boolean libIsThreadRegistered() {
		return threads.contains(Thread.currentThread().getName());
	}

	/** The stack's own threads count as registered, as pjsip's do. */
	void registerLibThread() {
		threads.add(Thread.currentThread().getName());
	}

	public AudDevManager audDevManager() {
		return audDevManager;
	}

	public CodecInfoVector codecEnum() throws Exception {
		CodecInfoVector v = new CodecInfoVector();
		for (int i = 0; i < CODECS.length; i++)
			v.add(new CodecInfo(CODECS[i]));
		return v;
	}

	/** Sets the priority of each codec whose id starts with codecId; 0 disables it. */
	public void codecSetPriority(String codecId, short priority) throws Exception {
		boolean found = false;
		for (int i = 0; i < CODECS.length; i++) {
			if (CODECS[i].regionMatches(true, 0, codecId, 0, codecId.length())) {
				priorities[i] = priority;
				found = true;
			}
		}
		if (!found)
			throw new Exception("Codec " + codecId + " not found");
	}

	/** The enabled codecs, highest priority first. */
	List<Integer> codecOrder() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < CODECS.length; i++)
			if (priorities[i] > 0)
				order.add(i);
		Collections.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return priorities[b] - priorities[a];
			}
		});
		return order;
	}

	/** Opus's playback rate and bit rate, offered in its fmtp line. */
	public void codecSetParamOpus(int clockRate, int bitrate) throws Exception {
		opusFmtp = "maxplaybackrate=" + clockRate + ";maxaveragebitrate=" + bitrate;
	}

	/** With flag 1 the audio stream's RTP packets carry padding. */
	public void streamAddPadFlag(int flag) throws Exception {
		padFlag = flag;
	}

	/** Flag 1 sends the call audio over TCP, through onRtpHandlerComplete. */
	public void updateAudioTcpFlag(int flag) throws Exception {
		audioTcp = flag == 1;
	}

	public void setAudioTcpSendCallback() throws Exception {
		audioTcpCallback = true;
	}

	/** An RTP packet received over TCP: there is no sound device to play it on. */
	public void onReceiveBytes(OnTcpRtpPacketParam prm) throws Exception {
	}

	public void onRtpHandlerComplete(OnTcpRtpPacketParam prm) {
	}

	public void onWillSendMsg(OnWillSendMsgParam prm) {
	}

	public void onReceivedMsg(OnReceivedMsgParam prm) {
	}

	public void onTransportState(OnTransportStateParam prm) {
	}

	void log(int level, String msg) {
		LogConfig c = config.logConfig;
		if (level > c.level || level > c.consoleLevel)
			return;
		String line = msg + ((c.decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0 ? "\r" : "")
				+ ((c.decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0 ? "\n" : "");
		if (c.writer != null)
			c.writer.write(new LogEntry(line));
		else
			System.out.print(line);
	}
}
