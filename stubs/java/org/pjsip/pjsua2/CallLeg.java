// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the INVITE session, SDP and RTP of a call.
package org.pjsip.pjsua2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Runs one call's INVITE session on a JAIN-SIP dialog and writes and parses SDP as plain text
 * lines, so the stub picks a codec list but encodes no audio, unlike pjsua, which negotiates
 * through pjmedia and streams sound from the device.
 */
final class CallLeg {
	private static final pjsip_inv_state EARLY = pjsip_inv_state.PJSIP_INV_STATE_EARLY,
			CONNECTING = pjsip_inv_state.PJSIP_INV_STATE_CONNECTING,
			DISCONNECTED = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;

	final SipCore sip;
	final Account acc;
	final int id;
	/** The application's Call, once it has one. */
	Call call;
	pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
	int lastStatus;
	String callId = "", remoteUri = "";
	final List<CallMediaInfo> media = new ArrayList<CallMediaInfo>();
	final List<Media> ports = new ArrayList<Media>();
	private final AudioMedia audio = new AudioMedia();
	private String localTag, remoteSdp;
	private ClientTransaction inviteCt;
	private ServerTransaction inviteSt;
	private Dialog dialog;
	private boolean cancelling;
	private int rtpPt;
	private Timer rtp;

	CallLeg(SipCore sip, Account acc) {
		this.sip = sip;
		this.acc = acc;
		int i = 0;
		while (sip.legs.containsKey(i))
			i++;
		id = i;
		sip.legs.put(id, this);
	}

	void makeCall(String dst, CallOpParam prm) throws Exception {
		Address to = sip.af.createAddress(dst);
		callId = sip.provider.getNewCallId().getCallId();
		localTag = SipCore.tag();
		remoteUri = "<" + to.getURI() + ">";
		Request r = sip.request(Request.INVITE, to.getURI(), acc.address, to, callId, 1, localTag);
		sip.contact(r, acc.user);
		sip.apply(r, prm.txOption);
		sip.body(r, "application/sdp", offer(prm.opt.audioCount));
		sent(sip.send(r, this, acc, null));
		setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0);
	}

	void sent(ClientTransaction ct) {
		inviteCt = ct;
		dialog = ct.getDialog();
		dialog.setApplicationData(this);
	}

	void incoming(ServerTransaction st, Request r, String text) throws Exception {
		inviteSt = st;
		st.setApplicationData(this);
		dialog = st.getDialog();
		dialog.setApplicationData(this);
		callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
		remoteUri = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().toString();
		remoteSdp = content(r);
		localTag = SipCore.tag();
		state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
		sip.respond(st, 100);
		lastStatus = 100;
		acc.onIncomingCall(new OnIncomingCallParam(id, new SipRxData(text)));
	}

	void setState(pjsip_inv_state s, int code) {
		if (state == DISCONNECTED)
			return;
		state = s;
		if (code > 0)
			lastStatus = code;
		if (s == DISCONNECTED) {
			sip.legs.remove(id);
			if (rtp != null)
				rtp.cancel();
			sip.ep.audDevManager().capture.sinks.remove(audio);
		}
		if (call != null)
			call.onCallState(new OnCallStateParam());
	}

	private boolean before(pjsip_inv_state s) {
		return state.swigValue() < s.swigValue();
	}

	private Response response(int code) throws Exception {
		Response r = sip.mf.createResponse(code, inviteSt.getRequest());
		((ToHeader) r.getHeader(ToHeader.NAME)).setTag(localTag);
		return (Response) sip.contact(r, acc.user);
	}

	void answer(CallOpParam prm) throws Exception {
		if (inviteSt == null || !before(CONNECTING))
			throw new Exception("Invalid operation: the call is not an unanswered incoming call");
		int code = prm.statusCode == null ? 200 : prm.statusCode.swigValue();
		String sdp = code / 100 == 2 ? answerSdp() : null;
		if (code / 100 == 2 && sdp == null)
			code = 488;
		Response r = response(code);
		sip.apply(r, prm.txOption);
		if (sdp != null)
			sip.body(r, "application/sdp", sdp);
		sip.respond(inviteSt, r);
		if (code < 200)
			setState(EARLY, code);
		else if (code < 300) {
			mediaUpdate();
			setState(CONNECTING, code);
		} else
			setState(DISCONNECTED, code);
	}

	void hangup(CallOpParam prm) throws Exception {
		int code = prm == null || prm.statusCode == null ? 0 : prm.statusCode.swigValue();
		if (state == DISCONNECTED)
			throw new Exception("Invalid operation: the call is disconnected");
		if (inviteSt != null && before(CONNECTING)) {
			code = code >= 300 ? code : 603;
			Response r = response(code);
			if (prm != null)
				sip.apply(r, prm.txOption);
			sip.respond(inviteSt, r);
			setState(DISCONNECTED, code);
		} else if (before(CONNECTING)) {
			// the call ends when the INVITE gets its 487
			if (!cancelling)
				sip.sendCancel(inviteCt);
			cancelling = true;
		} else {
			sip.send(dialog.createRequest(Request.BYE), this, acc, dialog);
			setState(DISCONNECTED, 0);
		}
	}

	void sendRequest(String method, SipTxOption o) throws Exception {
		if (before(EARLY) || state == DISCONNECTED)
			throw new Exception("Invalid operation: no dialog");
		Request r = dialog.createRequest(method);
		sip.apply(r, o);
		sip.send(r, this, acc, dialog);
	}

	void onResponse(ClientTransaction ct, Response r, String text) throws Exception {
		int code = r.getStatusCode();
		CSeqHeader cs = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
		if (!Request.INVITE.equals(cs.getMethod())) {
			if (code >= 200 && !Request.BYE.equals(cs.getMethod()) && call != null)
				call.onCallTsxState(new OnCallTsxStateParam(new SipRxData(text)));
		} else if (code < 200) {
			if (code > 100 && state != DISCONNECTED)
				setState(EARLY, code);
		} else if (code < 300) {
			if (!before(CONNECTING) && state != DISCONNECTED)
				return;
			sip.sendAck(ct.getDialog(), cs.getSeqNumber());
			if (cancelling || state == DISCONNECTED) {
				// answered while hanging up
				sip.send(ct.getDialog().createRequest(Request.BYE), this, acc, ct.getDialog());
				setState(DISCONNECTED, code);
				return;
			}
			remoteSdp = content(r);
			mediaUpdate();
			setState(CONNECTING, code);
			setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 0);
		} else
			setState(DISCONNECTED, code);
	}

	void onRequest(ServerTransaction st, Request r, String text) throws Exception {
		String m = r.getMethod();
		if (Request.INVITE.equals(m)) {
			// a re-INVITE: answer its offer
			remoteSdp = content(r);
			Response ok = (Response) sip.contact(sip.mf.createResponse(200, st.getRequest()), acc.user);
			sip.body(ok, "application/sdp", answerSdp());
			sip.respond(st, ok);
			mediaUpdate();
			return;
		}
		sip.respond(st, 200);
		if (Request.BYE.equals(m))
			setState(DISCONNECTED, 0);
		else if (call != null)
			call.onCallTsxState(new OnCallTsxStateParam(new SipRxData(text)));
	}

	void onAck(Request ack) {
		if (state != CONNECTING)
			return;
		if (remoteSdp == null && ack.getRawContent() != null) {
			// the answer to the offer that went in the 200
			remoteSdp = content(ack);
			mediaUpdate();
		}
		setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 0);
	}

	void onCancel() throws Exception {
		if (inviteSt != null && before(CONNECTING)) {
			sip.respond(inviteSt, response(487));
			setState(DISCONNECTED, 487);
		}
	}

	private static String content(Message m) {
		byte[] b = m.getRawContent();
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private String sdp(String media) {
		return "v=0\r\no=- " + (id + 1) + " " + System.currentTimeMillis() / 1000 + " IN IP4 " + SipCore.HOST
				+ "\r\ns=pjmedia\r\nt=0 0\r\n" + media;
	}

	private String audioLine(String formats, String attrs) {
		// The offered port is 4000 plus twice the leg id (id 2 gives 4008), whereas pjsua offers
		// the port of the RTP transport it has bound for the call.
		return "m=audio " + (4000 + 2 * id) + " RTP/AVP" + formats + "\r\nc=IN IP4 " + SipCore.HOST + "\r\na=sendrecv\r\n"
				+ attrs;
	}

	/** An offer with the enabled codecs, highest priority first, and telephone-event. */
	private String offer(int audioCount) throws Exception {
		Endpoint ep = sip.ep;
		StringBuilder formats = new StringBuilder(), attrs = new StringBuilder();
		for (int i : ep.codecOrder()) {
			formats.append(' ').append(Endpoint.PTS[i]);
			attrs.append("a=rtpmap:").append(Endpoint.PTS[i]).append(' ').append(Endpoint.RTPMAPS[i]).append("\r\n");
			if (i == 0 && ep.opusFmtp != null)
				attrs.append("a=fmtp:").append(Endpoint.PTS[i]).append(' ').append(ep.opusFmtp).append("\r\n");
		}
		if (formats.length() == 0)
			throw new Exception("No codec is enabled");
		return sdp(audioCount > 0
				? audioLine(formats + " 101", attrs + "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-16\r\n") : "");
	}

	/** The answer to the remote offer, in its codec order; null when no codec matches. */
	private String answerSdp() throws Exception {
		if (remoteSdp == null)
			return offer(1);
		String mline = null;
		Map<String, String> rtpmaps = new HashMap<String, String>();
		rtpmaps.put("0", "PCMU/8000");
		rtpmaps.put("8", "PCMA/8000");
		rtpmaps.put("9", "G722/8000");
		for (String line : remoteSdp.split("\r?\n")) {
			if (line.startsWith("m=audio") && mline == null)
				mline = line;
			else if (line.startsWith("a=rtpmap:")) {
				String[] kv = line.substring(9).split(" ", 2);
				rtpmaps.put(kv[0], kv[1].trim().replaceFirst("/1$", ""));
			}
		}
		if (mline == null)
			return null;
		StringBuilder formats = new StringBuilder(), attrs = new StringBuilder();
		String[] f = mline.split(" ");
		for (int k = 3; k < f.length; k++) {
			String name = rtpmaps.get(f[k]);
			boolean ok = "telephone-event/8000".equalsIgnoreCase(name) && formats.length() > 0;
			for (int i : sip.ep.codecOrder())
				ok |= Endpoint.RTPMAPS[i].equalsIgnoreCase(name);
			if (ok) {
				formats.append(' ').append(f[k]);
				attrs.append("a=rtpmap:").append(f[k]).append(' ').append(name).append("\r\n");
			}
		}
		return formats.length() == 0 ? null : sdp(audioLine(formats.toString(), attrs.toString()));
	}

	/** Reads the media lines of the remote SDP and tells the application. */
	private void mediaUpdate() {
		media.clear();
		ports.clear();
		if (remoteSdp != null) {
			for (String line : remoteSdp.split("\r?\n")) {
				if (line.startsWith("m=")) {
					String[] f = line.split(" ");
					boolean audio = line.startsWith("m=audio") && !"0".equals(f[1]);
					if (audio)
						rtpPt = Integer.parseInt(f[3]);
					media.add(new CallMediaInfo(audio ? pjmedia_type.PJMEDIA_TYPE_AUDIO
							: line.startsWith("m=video") ? pjmedia_type.PJMEDIA_TYPE_VIDEO : pjmedia_type.PJMEDIA_TYPE_NONE,
							audio ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE));
					ports.add(audio ? this.audio : new Media());
				} else if (line.startsWith("a=sendonly") && !media.isEmpty()
						&& media.get(media.size() - 1).getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)
					media.set(media.size() - 1, new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO,
							pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD));
			}
		}
		if (call != null)
			call.onCallMediaState(new OnCallMediaStateParam());
	}

	/**
	 * Starts the call's audio stream: while audio goes over TCP with the send callback set and the
	 * microphone transmits to the call, a 20 ms RTP packet of silence goes to onRtpHandlerComplete.
	 */
	void startRtp() {
		if (rtp != null || state == DISCONNECTED)
			return;
		rtp = new Timer("rtp-" + id, true);
		rtp.scheduleAtFixedRate(new TimerTask() {
			private int seq;
			private final int ssrc = SipCore.tag().hashCode();

			@Override
			public void run() {
				Endpoint ep = sip.ep;
				if (!ep.audioTcp || !ep.audioTcpCallback || !ep.audDevManager().capture.sinks.contains(audio))
					return;
				int pad = ep.padFlag == 1 ? 4 : 0;
				byte[] p = new byte[12 + 160 + pad];
				int ts = seq * 160;
				p[0] = (byte) (pad > 0 ? 0xA0 : 0x80);
				p[1] = (byte) rtpPt;
				p[2] = (byte) (seq >> 8);
				p[3] = (byte) seq++;
				for (int i = 0; i < 4; i++) {
					p[4 + i] = (byte) (ts >> (24 - 8 * i));
					p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
				}
				if (pad > 0)
					p[p.length - 1] = (byte) pad;
				OnTcpRtpPacketParam prm = new OnTcpRtpPacketParam();
				prm.setBYTE(p);
				ep.onRtpHandlerComplete(prm);
			}
		}, 20, 20);
	}
}
