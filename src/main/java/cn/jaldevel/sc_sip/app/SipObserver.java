package cn.jaldevel.sc_sip.app;

import cn.jaldevel.sc_sip.call.SipCall;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Application-side listener for incoming calls, call and media state changes, registration results
 * and buddy changes raised by the SIP layer.
 */
public interface SipObserver {
	/**
	 * Notify application on incoming call
	 */
	public void notifyIncomingCall(SipCall call);
	
	/**
	 * Notify when call state has been changed.
	 */
	public void notifyCallState(SipCall call);
	
	/**
	 * Notify when call's media state has changed.
	 */
	public void notifyCallMediaState(SipCall call);
	
	/**
	 * Notify registration state.
	 */
	public void notifyRegState(pjsip_status_code code, String reason,
            				   int expiration);
	
	/**
	 * Notify application when a buddy's state has changed.
	 */
	public void notifyBuddyState(SipCall buddy);
}
