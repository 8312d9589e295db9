// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a SIP account with its registration.
package org.pjsip.pjsua2;

import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Account {
	SipCore sip;
	AccountConfig cfg;
	Address address;
	String user;
	long cseq;
	private int id = -1;
	private boolean valid, registered;
	private String regCallId, tag;
	private int expires;

	/** Adds the account and, with a registrar, registers it through the first proxy. */
	public void create(AccountConfig cfg) throws Exception {
		SipCore s = Endpoint.core();
		synchronized (s) {
			if (valid)
				throw new Exception("Account is already created");
			if (s.provider == null)
				throw new Exception("No SIP transport");
			address = s.af.createAddress(cfg.idUri);
			user = ((SipURI) address.getURI()).getUser();
			// Only the first configured proxy is used here, whereas pjsua2 puts every proxy of the
			// account into its route set.
			s.setProxy(cfg.sipConfig.proxies.isEmpty() ? null : cfg.sipConfig.proxies.get(0));
			this.cfg = cfg;
			sip = s;
			id = s.nextAccountId++;
			valid = true;
			s.accounts.add(this);
			regCallId = s.provider.getNewCallId().getCallId();
			tag = SipCore.tag();
			if (cfg.regConfig.registrarUri != null)
				register(true);
		}
	}

	private void register(boolean renew) throws Exception {
		if (valid)
			onRegStarted(new OnRegStartedParam());
		expires = renew ? cfg.regConfig.timeoutSec : 0;
		Request r = sip.request(Request.REGISTER, sip.af.createURI(cfg.regConfig.registrarUri), address, address,
				regCallId, ++cseq, tag);
		sip.contact(r, user);
		r.addHeader(sip.hf.createExpiresHeader(expires));
		sip.send(r, this, this, null);
	}

	/** Registers again, or unregisters. */
	public void setRegistration(boolean renew) throws Exception {
		if (!valid)
			throw new Exception("Invalid account");
		synchronized (sip) {
			register(renew);
		}
	}

	void onResult(int code, String reason, Response r) {
		if (code < 200)
			return;
		int exp = 0;
		if (code / 100 == 2) {
			ExpiresHeader e = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
			ContactHeader c = (ContactHeader) r.getHeader(ContactHeader.NAME);
			exp = e != null ? e.getExpires() : c != null && c.getExpires() >= 0 ? c.getExpires() : expires;
		}
		registered = exp > 0;
		if (valid)
			onRegState(new OnRegStateParam(pjsip_status_code.swigToEnum(code), reason, exp));
	}

	public boolean isValid() {
		return valid;
	}

	public int getId() {
		return id;
	}

	/** Removes the account, unregistering it; it gets no more callbacks. */
	public void delete() {
		if (!valid)
			return;
		synchronized (sip) {
			valid = false;
			sip.accounts.remove(this);
			if (registered) {
				try {
					register(false);
				} catch (Exception e) {
					sip.ep.log(2, "Unregistration failed: " + e);
				}
			}
		}
	}

	/** Nothing native to free. */
	@Override
	protected void finalize() {
	}

	public void onRegStarted(OnRegStartedParam prm) {
	}

	public void onRegState(OnRegStateParam prm) {
	}

	/** Not raised: there is no message-waiting subscription. */
	public void onMwiInfo(OnMwiInfoParam prm) {
	}

	public void onIncomingCall(OnIncomingCallParam prm) {
	}
}
