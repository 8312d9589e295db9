package cn.jaldevel.sc_sip.call;

import cn.jaldevel.sc_sip.SipContext;

import org.pjsip.pjsua2.Buddy;

/**
 * An unsubscribed pjsua2 buddy through which the given SipContext sends one instant message.
 */
public class SipBuddy extends Buddy {

	public SipBuddy(SipContext sipContext) {
		super();
	}
}
