// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a call (an INVITE session); callbacks come on the SIP stack's thread.
package org.pjsip.pjsua2;

public class Call {
	private final Account acc;
	private CallLeg leg;

	/** callId -1 makes a new call; the id of an incoming call binds to that call. */
	public Call(Account acc, int callId) {
		this.acc = acc;
		if (callId >= 0 && acc.sip != null) {
			synchronized (acc.sip) {
				leg = acc.sip.legs.get(callId);
				if (leg != null)
					leg.call = this;
			}
		}
	}

	private CallLeg leg() throws Exception {
		if (leg == null)
			throw new Exception("Invalid call");
		return leg;
	}

	public int getId() {
		return leg == null ? -1 : leg.id;
	}

	public CallInfo getInfo() throws Exception {
		CallLeg l = leg();
		CallInfo ci = new CallInfo();
		synchronized (l.sip) {
			ci.state = l.state;
			ci.lastStatusCode = pjsip_status_code.swigToEnum(l.lastStatus);
			ci.callIdString = l.callId;
			ci.remoteUri = l.remoteUri;
			ci.media.addAll(l.media);
		}
		return ci;
	}

	public Media getMedia(int medIdx) {
		CallLeg l = leg;
		return l == null || medIdx >= l.ports.size() ? null : l.ports.get(medIdx);
	}

	public void makeCall(String dstUri, CallOpParam prm) throws Exception {
		if (leg != null)
			throw new Exception("Call is already made");
		if (!acc.isValid())
			throw new Exception("Invalid account");
		synchronized (acc.sip) {
			leg = new CallLeg(acc.sip, acc);
			leg.call = this;
			try {
				leg.makeCall(dstUri, prm);
			} catch (Exception e) {
				acc.sip.legs.remove(leg.id);
				leg = null;
				throw e;
			}
		}
	}

	public void answer(CallOpParam prm) throws Exception {
		synchronized (leg().sip) {
			leg.answer(prm);
		}
	}

	/** Cancels, declines (603 unless prm gives a code of 300 or more) or ends the call. */
	public void hangup(CallOpParam prm) throws Exception {
		synchronized (leg().sip) {
			leg.hangup(prm);
		}
	}

	public void sendRequest(CallSendRequestParam prm) throws Exception {
		synchronized (leg().sip) {
			leg.sendRequest(prm.method, prm.txOption);
		}
	}

	/** Sends each digit in an INFO (application/dtmf-relay), as there is no RTP stream to carry it. */
	public void dialDtmf(String digits) throws Exception {
		synchronized (leg().sip) {
			for (char d : digits.toCharArray()) {
				SipTxOption o = new SipTxOption();
				o.setContentType("application/dtmf-relay");
				o.setMsgBody("Signal=" + d + "\r\nDuration=160\r\n");
				leg.sendRequest("INFO", o);
			}
		}
	}

	/** Starts the call's audio stream once the call is up (see CallLeg.startRtp). */
	public void sendPreStream(String callId) throws Exception {
		synchronized (leg().sip) {
			leg.startRtp();
		}
	}

	/** Nothing native to free. */
	@Override
	protected void finalize() {
	}

	public void onCallState(OnCallStateParam prm) {
	}

	public void onCallMediaState(OnCallMediaStateParam prm) {
	}

	public void onCallTsxState(OnCallTsxStateParam prm) {
	}

	/** Not raised, like the other SDP and transfer callbacks below. */
	public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
	}

	public void onCallRxOffer(OnCallRxOfferParam prm) {
	}

	public void onCallTxOffer(OnCallTxOfferParam prm) {
	}

	public void onCallTransferStatus(OnCallTransferStatusParam prm) {
	}
}
