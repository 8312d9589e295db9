package cn.jaldevel.sc_sip;

import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * Invite session events, one for each pjsip invite state. An early state is EARLY_MEDIA for both
 * directions: an incoming call waits there (after 180) for acceptCall.
 */
public enum SipInviteEventTypes {
	NONE,
	INPROGRESS,
	INCOMING,
	EARLY_MEDIA,
	CONNECTING,
	CONNECTED,
	TERMINATED;

	public static SipInviteEventTypes p2s(pjsip_inv_state state) {
		if (state == pjsip_inv_state.PJSIP_INV_STATE_CALLING)
			return INPROGRESS;
		if (state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING)
			return INCOMING;
		if (state == pjsip_inv_state.PJSIP_INV_STATE_EARLY)
			return EARLY_MEDIA;
		if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)
			return CONNECTING;
		if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
			return CONNECTED;
		if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
			return TERMINATED;
		return NONE;
	}
}
