// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a buddy that instant messages are sent to (MESSAGE).
package org.pjsip.pjsua2;

import javax.sip.address.Address;
import javax.sip.message.Request;

/**
 * With subscribe set, create throws in this stub, whereas pjsua2 subscribes to the buddy's
 * presence.
 */
public class Buddy {
	private Account acc;
	private Address uri;

	public void create(Account acc, BuddyConfig cfg) throws Exception {
		if (acc == null || !acc.isValid())
			throw new Exception("Invalid account");
		if (cfg.subscribe)
			throw new Exception("Presence subscription is not supported");
		uri = acc.sip.af.createAddress(cfg.uri);
		this.acc = acc;
	}

	public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
		if (acc == null || !acc.isValid())
			throw new Exception("Invalid buddy");
		SipCore sip = acc.sip;
		synchronized (sip) {
			Request r = sip.request(Request.MESSAGE, uri.getURI(), acc.address, uri,
					sip.provider.getNewCallId().getCallId(), 1, SipCore.tag());
			sip.body(r, prm.contentType, prm.content);
			sip.send(r, this, acc, null);
		}
	}

	public void delete() {
		acc = null;
	}
}
