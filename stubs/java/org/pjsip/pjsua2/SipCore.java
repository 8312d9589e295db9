// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the JAIN-SIP stack behind the endpoint, with the message hooks.
package org.pjsip.pjsua2;

import gov.nist.core.StackLogger;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.parser.ParseExceptionListener;
import gov.nist.javax.sip.parser.StringMsgParser;
import gov.nist.javax.sip.stack.HopImpl;
import gov.nist.javax.sip.stack.SIPServerTransaction;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.Hop;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Runs one JAIN-SIP stack for an Endpoint and hands its requests, responses and timeouts to
 * Account and CallLeg objects under one lock. Every message text passes through the endpoint's
 * onWillSendMsg or onReceivedMsg hook and is reparsed when a hook changed it. The stack's Router
 * reaches this object through the static current, which is set only while the constructor builds
 * the stack.
 */
final class SipCore implements SipListener {
	/**
	 * Every listening point, Via and Contact uses this loopback address, whereas pjsip by default
	 * binds its transports to every local interface.
	 */
	static final String HOST = "127.0.0.1";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static int stacks;
	/** The stack being made, for its router to find. */
	private static SipCore current;

	final Endpoint ep;
	final SipStack stack;
	final AddressFactory af;
	final HeaderFactory hf;
	final MessageFactory mf;
	SipProvider provider;
	private final Map<String, ListeningPoint> lps = new HashMap<String, ListeningPoint>();
	/** The first proxy of the last account created: every request goes there. */
	private SipURI proxy;
	private boolean hideProxy;
	final List<Account> accounts = new ArrayList<Account>();
	final Map<Integer, CallLeg> legs = new HashMap<Integer, CallLeg>();
	int nextAccountId;
	/** The text of the message being received, as onReceivedMsg left it. */
	private String rxText;

	/** What a client transaction belongs to, and its request before the send hook. */
	static final class Tx {
		final Object owner;
		final Account acc;
		final Request orig;

		Tx(Object owner, Account acc, Request orig) {
			this.owner = owner;
			this.acc = acc;
			this.orig = orig;
		}
	}

	/** Cipher suites that every JSSE provider here offers (JAIN-SIP's default includes 3DES). */
	static final String TLS_SUITES = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 TLS_RSA_WITH_AES_128_CBC_SHA";

	SipCore(Endpoint ep) throws Exception {
		this.ep = ep;
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "pjsua2-" + (++stacks));
		p.setProperty("javax.sip.ROUTER_PATH", Router.class.getName());
		p.setProperty("javax.sip.USE_ROUTER_FOR_ALL_URIS", "true");
		p.setProperty("gov.nist.javax.sip.STACK_LOGGER", Log.class.getName());
		p.setProperty("gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "Disabled");
		p.setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES", TLS_SUITES);
		// one thread, so that requests of a dialog are handled in the order they arrive
		p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		String ks = System.getProperty("javax.net.ssl.keyStore");
		if (ks != null) {
			String pw = System.getProperty("javax.net.ssl.keyStorePassword", "");
			String type = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
			p.setProperty("javax.net.ssl.keyStore", ks);
			p.setProperty("javax.net.ssl.keyStorePassword", pw);
			p.setProperty("javax.net.ssl.keyStoreType", type);
			// the build's keystore holds the self-signed certificate that the server shows too
			p.setProperty("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", ks));
			p.setProperty("javax.net.ssl.trustStorePassword", System.getProperty("javax.net.ssl.trustStorePassword", pw));
			p.setProperty("javax.net.ssl.trustStoreType", System.getProperty("javax.net.ssl.trustStoreType", type));
		}
		current = this;
		// made directly, not through javax.sip.SipFactory, so that the stack comes from this class's
		// loader (Robolectric loads javax.* outside its sandbox)
		stack = new SipStackImpl(p);
		current = null;
		af = new AddressFactoryImpl();
		hf = new HeaderFactoryImpl();
		mf = new MessageFactoryImpl();
	}

	int addTransport(String transport, int port) throws Exception {
		boolean udp = "UDP".equals(transport);
		if ("TLS".equals(transport) && System.getProperty("javax.net.ssl.keyStore") == null)
			throw new Exception("TLS transport needs a keystore: set javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword");
		if (port == 0) {
			// pjsip binds any free port for port 0
			InetAddress a = InetAddress.getByName(HOST);
			if (udp) {
				DatagramSocket s = new DatagramSocket(0, a);
				port = s.getLocalPort();
				s.close();
			} else {
				ServerSocket s = new ServerSocket(0, 1, a);
				port = s.getLocalPort();
				s.close();
			}
		}
		ListeningPoint lp = stack.createListeningPoint(HOST, port, transport);
		if (provider == null) {
			provider = stack.createSipProvider(lp);
			provider.addSipListener(this);
		} else
			provider.addListeningPoint(lp);
		lps.put(transport.toLowerCase(), lp);
		ep.log(4, "SIP " + transport + " transport started on " + HOST + ":" + port);
		return lps.size() - 1;
	}

	void destroy() {
		synchronized (this) {
			for (CallLeg l : new ArrayList<CallLeg>(legs.values())) {
				try {
					l.hangup(null);
				} catch (Exception e) {
					ep.log(2, "hangup on destroy: " + e);
				}
			}
			for (Account a : new ArrayList<Account>(accounts))
				a.delete();
			for (int i = 0; i < lps.size(); i++)
				ep.onTransportState(new OnTransportStateParam(pjsip_transport_state.PJSIP_TP_STATE_DESTROY));
		}
		stack.stop();
	}

	/**
	 * One proxy serves the whole stack and each call replaces it, while pjsip keeps a proxy list
	 * for each account.
	 */
	void setProxy(String uri) throws Exception {
		proxy = uri == null ? null : (SipURI) af.createURI(uri);
		hideProxy = proxy != null && proxy.getParameter("hide") != null;
	}

	private String transport() {
		String t = proxy == null ? null : proxy.getTransportParam();
		return t == null ? "udp" : t.toLowerCase();
	}

	private ListeningPoint listeningPoint() throws Exception {
		ListeningPoint lp = lps.get(transport());
		if (lp == null)
			throw new Exception("No " + transport() + " transport");
		return lp;
	}

	ViaHeader via() throws Exception {
		ListeningPoint lp = listeningPoint();
		ViaHeader v = hf.createViaHeader(HOST, lp.getPort(), lp.getTransport(), branch());
		v.setRPort();
		return v;
	}

	Message contact(Message m, String user) throws Exception {
		ListeningPoint lp = listeningPoint();
		SipURI u = af.createSipURI(user, HOST);
		u.setPort(lp.getPort());
		if (!"udp".equals(transport()))
			u.setTransportParam(transport());
		m.setHeader(hf.createContactHeader(af.createAddress(u)));
		return m;
	}

	/** An out-of-dialog request with the proxy route and the user agent. */
	Request request(String method, URI ruri, Address from, Address to, String callId, long cseq, String tag)
			throws Exception {
		Request r = mf.createRequest(ruri, method, hf.createCallIdHeader(callId), hf.createCSeqHeader(cseq, method),
				hf.createFromHeader(from, tag), hf.createToHeader(to, null),
				new ArrayList<ViaHeader>(Collections.singletonList(via())), hf.createMaxForwardsHeader(70));
		return common(r);
	}

	private Request common(Request r) throws Exception {
		if (proxy != null && !hideProxy) {
			SipURI u = (SipURI) proxy.clone();
			u.setLrParam();
			r.addFirst(hf.createRouteHeader(af.createAddress(u)));
		}
		r.setHeader(hf.createHeader("User-Agent", ep.config.uaConfig.userAgent));
		return r;
	}

	/** Adds the headers and the body of a SipTxOption. */
	void apply(Message m, SipTxOption o) throws Exception {
		for (SipHeader h : o.headers) {
			try {
				m.addHeader(hf.createHeader(h.hName, h.hValue));
			} catch (ParseException e) {
				m.addHeader(extension(h.hName, h.hValue));
			}
		}
		if (o.msgBody != null)
			body(m, o.contentType, o.msgBody);
	}

	/** A header sent as it is given, like pjsip does, where JAIN-SIP can't parse it (e.g. "Call-Info: PoC"). */
	private static ExtensionHeaderImpl extension(String name, String value) {
		ExtensionHeaderImpl x = new ExtensionHeaderImpl(name);
		x.setValue(value);
		return x;
	}

	void body(Message m, String type, String body) throws Exception {
		String[] t = type.split("/", 2);
		m.setContent(body, hf.createContentTypeHeader(t[0], t[1]));
	}

	/** Sends a request through the send hook in a new client transaction, in the dialog if one is given. */
	ClientTransaction send(Request r, Object owner, Account acc, Dialog d) throws Exception {
		if (d != null) {
			common(r);
			ViaHeader v = (ViaHeader) r.getHeader(ViaHeader.NAME);
			if (v.getBranch() == null)
				v.setBranch(branch());
		}
		ClientTransaction ct = provider.getNewClientTransaction((Request) hookOut(r));
		ct.setApplicationData(new Tx(owner, acc, r));
		if (d == null)
			ct.sendRequest();
		else
			d.sendRequest(ct);
		return ct;
	}

	void sendAck(Dialog d, long cseq) throws Exception {
		d.sendAck((Request) hookOut(common(d.createAck(cseq))));
	}

	void sendCancel(ClientTransaction invite) throws Exception {
		provider.getNewClientTransaction((Request) hookOut(invite.createCancel())).sendRequest();
	}

	void respond(ServerTransaction st, Response r) throws Exception {
		st.sendResponse((Response) hookOut(r));
	}

	void respond(ServerTransaction st, int code) throws Exception {
		respond(st, mf.createResponse(code, st.getRequest()));
	}

	private Message hookOut(Message m) throws Exception {
		String text = m.toString();
		OnWillSendMsgParam p = new OnWillSendMsgParam(text);
		ep.onWillSendMsg(p);
		ep.log(5, "TX:\n" + p.msg);
		return p.msg.equals(text) ? m : parse(p.msg);
	}

	private Message hookIn(Message m) throws Exception {
		String text = m.toString();
		OnReceivedMsgParam p = new OnReceivedMsgParam(text);
		ep.onReceivedMsg(p);
		ep.log(5, "RX:\n" + p.msg);
		rxText = p.msg;
		return p.msg.equals(text) ? m : parse(p.msg);
	}

	/** Parses the text that a hook left, with Content-Length set to its body. */
	private Message parse(String text) throws Exception {
		int i = text.indexOf("\r\n\r\n");
		String head = i < 0 ? text : text.substring(0, i);
		String body = i < 0 ? "" : text.substring(i + 4);
		head = head.replaceAll("(?i)\r\n(Content-Length|l)[ \t]*:[^\r\n]*", "");
		text = head + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
		return new StringMsgParser().parseSIPMessage(text.getBytes(StandardCharsets.UTF_8), true, false,
				new ParseExceptionListener() {
					public void handleException(ParseException e, SIPMessage m, Class c, String header, String msg) {
						int i = header.indexOf(':');
						m.addHeader(extension(header.substring(0, i).trim(), header.substring(i + 1).trim()));
					}
				});
	}

	public void processRequest(RequestEvent ev) {
		synchronized (this) {
			ep.registerLibThread();
			try {
				Request orig = ev.getRequest();
				Request r = (Request) hookIn(orig);
				String method = orig.getMethod();
				Dialog d = ev.getDialog();
				CallLeg leg = d == null ? null : (CallLeg) d.getApplicationData();
				if (Request.ACK.equals(method)) {
					if (leg != null)
						leg.onAck(r);
					return;
				}
				ServerTransaction st = ev.getServerTransaction();
				if (st == null)
					st = provider.getNewServerTransaction(orig);
				if (Request.CANCEL.equals(method)) {
					respond(st, 200);
					ServerTransaction invite = ((SIPServerTransaction) st).getCanceledInviteTransaction();
					if (invite != null && invite.getApplicationData() != null)
						((CallLeg) invite.getApplicationData()).onCancel();
					return;
				}
				if (leg != null)
					leg.onRequest(st, r, rxText);
				else if (Request.INVITE.equals(method))
					incoming(st, r);
				else
					respond(st, Request.BYE.equals(method) || Request.INFO.equals(method) ? 481 : 200);
			} catch (Exception e) {
				ep.log(2, "Error handling request: " + e);
			}
		}
	}

	private void incoming(ServerTransaction st, Request r) throws Exception {
		String user = ((SipURI) r.getRequestURI()).getUser();
		Account acc = accounts.isEmpty() ? null : accounts.get(0);
		for (Account a : accounts)
			if (a.user.equals(user))
				acc = a;
		if (acc == null) {
			respond(st, 404);
			return;
		}
		new CallLeg(this, acc).incoming(st, r, rxText);
	}

	public void processResponse(ResponseEvent ev) {
		synchronized (this) {
			ep.registerLibThread();
			try {
				Response r = (Response) hookIn(ev.getResponse());
				ClientTransaction ct = ev.getClientTransaction();
				Tx tx = ct == null ? null : (Tx) ct.getApplicationData();
				if (tx == null)
					return;
				int code = r.getStatusCode();
				if ((code == 401 || code == 407) && authorize(tx, r, code))
					return;
				if (tx.owner instanceof Account)
					((Account) tx.owner).onResult(code, r.getReasonPhrase(), r);
				else if (tx.owner instanceof CallLeg)
					((CallLeg) tx.owner).onResponse(ct, r, rxText);
			} catch (Exception e) {
				ep.log(2, "Error handling response: " + e);
			}
		}
	}

	/** Sends an out-of-dialog request again with digest credentials; false when it can't. */
	private boolean authorize(Tx tx, Response r, int code) throws Exception {
		String ah = code == 401 ? "Authorization" : "Proxy-Authorization";
		WWWAuthenticateHeader ch = (WWWAuthenticateHeader) r.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
		// A request that already carries credentials or has a To tag is never retried, so a
		// challenge to an in-dialog request reaches its owner as a final response, unlike pjsip,
		// whose dialogs answer such challenges with the account's credentials.
		if (ch == null || tx.orig.getHeader(ah) != null || ((ToHeader) tx.orig.getHeader(ToHeader.NAME)).getTag() != null)
			return false;
		AuthCredInfo cred = null;
		for (AuthCredInfo c : tx.acc.cfg.sipConfig.authCreds)
			if (cred == null && c.scheme.equalsIgnoreCase(ch.getScheme()) && ("*".equals(c.realm) || c.realm.equals(ch.getRealm())))
				cred = c;
		if (cred == null)
			return false;
		Request again = (Request) tx.orig.clone();
		CSeqHeader cs = (CSeqHeader) again.getHeader(CSeqHeader.NAME);
		cs.setSeqNumber(cs.getSeqNumber() + 1);
		((ViaHeader) again.getHeader(ViaHeader.NAME)).setBranch(branch());
		String uri = again.getRequestURI().toString();
		// data type 0 is a plain password, otherwise the data is the digest HA1
		String ha1 = cred.dataType == 0 ? md5(cred.username + ":" + ch.getRealm() + ":" + cred.data) : cred.data;
		String ha2 = md5(again.getMethod() + ":" + uri);
		String v = "Digest username=\"" + cred.username + "\", realm=\"" + ch.getRealm() + "\", nonce=\""
				+ ch.getNonce() + "\", uri=\"" + uri + "\", algorithm=MD5";
		if (ch.getQop() != null && ch.getQop().contains("auth")) {
			String cnonce = tag();
			v += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
					+ md5(ha1 + ":" + ch.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
		} else
			v += ", response=\"" + md5(ha1 + ":" + ch.getNonce() + ":" + ha2) + "\"";
		if (ch.getOpaque() != null)
			v += ", opaque=\"" + ch.getOpaque() + "\"";
		again.setHeader(hf.createHeader(ah, v));
		ClientTransaction ct = send(again, tx.owner, tx.acc, null);
		if (tx.owner instanceof Account)
			((Account) tx.owner).cseq = cs.getSeqNumber();
		else if (tx.owner instanceof CallLeg)
			((CallLeg) tx.owner).sent(ct);
		return true;
	}

	public void processTimeout(TimeoutEvent ev) {
		synchronized (this) {
			Tx tx = ev.isServerTransaction() ? null : (Tx) ev.getClientTransaction().getApplicationData();
			if (tx != null && tx.owner instanceof Account)
				((Account) tx.owner).onResult(408, "Request Timeout", null);
			else if (tx != null && tx.owner instanceof CallLeg && Request.INVITE.equals(tx.orig.getMethod()))
				((CallLeg) tx.owner).setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 408);
		}
	}

	public void processIOException(IOExceptionEvent ev) {
		ep.log(2, "SIP transport error to " + ev.getHost() + ":" + ev.getPort());
	}

	public void processTransactionTerminated(TransactionTerminatedEvent ev) {
	}

	public void processDialogTerminated(DialogTerminatedEvent ev) {
	}

	static String tag() {
		return new BigInteger(64, RANDOM).toString(16);
	}

	static String branch() {
		return "z9hG4bK" + tag();
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	/** Sends every request to the account's proxy, else to its first route or its request URI. */
	public static final class Router implements javax.sip.address.Router {
		private final SipCore core = current;

		public Router(SipStack stack, String outboundProxy) {
		}

		public Hop getNextHop(Request r) {
			SipURI u = core.proxy;
			if (u == null) {
				RouteHeader route = (RouteHeader) r.getHeader(RouteHeader.NAME);
				u = (SipURI) (route != null ? route.getAddress().getURI() : r.getRequestURI());
			}
			String t = u.getTransportParam() == null ? "udp" : u.getTransportParam();
			return new HopImpl(u.getHost(), u.getPort() > 0 ? u.getPort() : "tls".equalsIgnoreCase(t) ? 5061 : 5060, t);
		}

		public Hop getOutboundProxy() {
			return null;
		}

		@SuppressWarnings("rawtypes")
		public ListIterator getNextHops(Request r) {
			return null;
		}
	}

	/** JAIN-SIP's own log: only its errors are printed. */
	public static final class Log implements StackLogger {
		public void logStackTrace() {
		}

		public void logStackTrace(int level) {
		}

		public int getLineCount() {
			return 0;
		}

		public void logException(Throwable t) {
			System.err.println("JAIN-SIP: " + t);
		}

		public void logDebug(String s) {
		}

		public void logDebug(String s, Exception e) {
		}

		public void logTrace(String s) {
		}

		public void logFatalError(String s) {
			System.err.println("JAIN-SIP: " + s);
		}

		public void logError(String s) {
			System.err.println("JAIN-SIP: " + s);
		}

		public boolean isLoggingEnabled() {
			return false;
		}

		public boolean isLoggingEnabled(int level) {
			return level <= TRACE_ERROR;
		}

		public void logError(String s, Exception e) {
			System.err.println("JAIN-SIP: " + s + " " + e);
		}

		public void logWarning(String s) {
		}

		public void logInfo(String s) {
		}

		public void disableLogging() {
		}

		public void enableLogging() {
		}

		public void setBuildTimeStamp(String s) {
		}

		public void setStackProperties(Properties p) {
		}

		public String getLoggerName() {
			return "pjsua2";
		}
	}
}
