// Stand-in for the SIP server that the app logs in to, on JAIN-SIP, listening on 127.0.0.1 (UDP and TCP):
// a registrar with digest challenge, a back-to-back user agent that routes calls, in-dialog requests and
// instant messages between registered numbers and anchors their media at the relay (MediaRelay), the
// answering numbers that stand in for far phones, and the dispatch number as meeting and PoC focus (Focus).
package stubs.sipserver;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.message.SIPMessage;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionState;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipServer implements SipListener {

	static final String HOST = "127.0.0.1";
	private static final String REALM = "sipserver";
	private static final long RING_MS = 1000;
	private static final int DEFAULT_EXPIRES = 3600;
	/** Headers that an in-dialog request keeps when it is passed to the other leg. */
	private static final String[] PASSED = { "Event", "Subscription-State", "Refer-To", "Referred-By", "Call-Info" };

	private final int port;
	private final Map<String, String> passwords;
	private final Set<String> answering;
	private final String dispatch;
	private final Map<String, Binding> bindings = new HashMap<String, Binding>();
	private final Set<String> nonces = new HashSet<String>();
	/** Calls by the Call-ID of the caller's leg. */
	private final Map<String, Call> calls = new HashMap<String, Call>();
	/** Requests waiting to be sent in a dialog while an earlier one is out. */
	private final Map<Dialog, Deque<String[]>> queued = new HashMap<Dialog, Deque<String[]>>();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final Timer timer = new Timer("sipserver-ring", true);
	private final SecureRandom random = new SecureRandom();
	private final MediaRelay relay = new MediaRelay();
	private final Focus focus = new Focus(new Focus.Reach() {
		public boolean reachable(String tel) {
			return answering.contains(tel) || registered(tel);
		}
	});
	private boolean verbose;

	private SipStack stack;
	private SipProvider provider;
	private AddressFactory addresses;
	private HeaderFactory headers;
	private MessageFactory messages;

	/** A registered contact and when it expires. */
	private static final class Binding {
		final SipURI contact;
		final long until;

		Binding(SipURI contact, long until) {
			this.contact = contact;
			this.until = until;
		}
	}

	/** One call: the caller's leg (a) and either the callee's leg (b) or a local end. */
	private final class Call {
		final ServerTransaction aInvite;
		final Request aRequest;
		final String caller, callee, tag = token();
		final MediaRelay.Leg legA;
		Dialog a, b;
		ClientTransaction bInvite;
		MediaRelay.Leg legB;
		boolean answering, answered, cancelled, cancelSent;
		Focus.Meeting meeting;
		Focus.Group group;
		TimerTask ring;

		Call(ServerTransaction st, Request req, String caller, String callee) {
			this.aInvite = st;
			this.aRequest = req;
			this.caller = caller;
			this.callee = callee;
			this.legA = relay.leg(callId(req));
			this.a = st.getDialog();
			this.a.setApplicationData(this);
		}

		boolean local() {
			return answering || meeting != null || group != null;
		}
	}

	private SipServer(int port, Map<String, String> passwords, Collection<String> answering, String dispatch)
			throws Exception {
		this.port = port;
		this.passwords = passwords;
		this.answering = new HashSet<String>(answering);
		this.dispatch = dispatch == null ? "998" : dispatch;
	}

	/** Starts the server on 127.0.0.1:port (UDP and TCP); accounts holds one "number password" a line. */
	public static SipServer start(int port, File accounts, Collection<String> answeringNumbers, String dispatchNumber)
			throws Exception {
		Map<String, String> passwords = new HashMap<String, String>();
		for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 2 && !f[0].startsWith("#")) passwords.put(f[0], f[1]);
		}
		SipServer server = new SipServer(port, passwords, answeringNumbers, dispatchNumber);
		try {
			server.listen();
		} catch (Exception e) {
			server.relay.close();
			throw e;
		}
		return server;
	}

	private void listen() throws Exception {
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "sipserver-" + port + "-" + System.nanoTime());
		p.setProperty("gov.nist.javax.sip.STACK_LOGGER", Quiet.class.getName());
		p.setProperty("gov.nist.javax.sip.SERVER_LOGGER", Quiet.class.getName());
		// TLS on the next port when the JVM is given a keystore (the build makes one with keytool)
		String ks = System.getProperty("javax.net.ssl.keyStore");
		if (ks != null) {
			String pw = System.getProperty("javax.net.ssl.keyStorePassword", "");
			p.setProperty("javax.net.ssl.keyStore", ks);
			p.setProperty("javax.net.ssl.keyStorePassword", pw);
			p.setProperty("javax.net.ssl.trustStore", ks);
			p.setProperty("javax.net.ssl.trustStorePassword", pw);
			p.setProperty("gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "Disabled");
			p.setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 TLS_RSA_WITH_AES_128_CBC_SHA");
		}
		// one thread, so that requests of a dialog are handled in the order they arrive
		p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		// Made directly, not through javax.sip.SipFactory, so that the stack is loaded by the loader of this
		// class (under Robolectric javax.* and this code have different loaders).
		stack = new SipStackImpl(p);
		addresses = new AddressFactoryImpl();
		headers = new HeaderFactoryImpl();
		messages = new MessageFactoryImpl();
		try {
			provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, "udp"));
			provider.addListeningPoint(stack.createListeningPoint(HOST, port, "tcp"));
			if (ks != null)
				provider.addListeningPoint(stack.createListeningPoint(HOST, port + 1, "tls"));
			provider.addSipListener(this);
		} catch (Exception e) {
			stack.stop();
			throw e;
		}
	}

	public void stop() {
		timer.cancel();
		provider.removeSipListener(this);
		stack.stop();
		relay.close();
	}

	/** The full text of each SIP message received, in order. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/** Arguments: port accountsFile [answering,numbers] [dispatch]. */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: SipServer port accountsFile [answering,numbers] [dispatch]");
			System.exit(2);
		}
		List<String> answering = args.length > 2 && !args[2].isEmpty() ? Arrays.asList(args[2].split(","))
				: Collections.<String>emptyList();
		SipServer server = start(Integer.parseInt(args[0]), new File(args[1]), answering,
				args.length > 3 ? args[3] : null);
		server.verbose = true;
		System.out.println("SIP server on " + HOST + ":" + server.port + " (udp, tcp)"
				+ (System.getProperty("javax.net.ssl.keyStore") != null ? ", tls " + (server.port + 1) : "") + ", media relay audio "
				+ server.relay.port(MediaRelay.AUDIO) + ", video " + server.relay.port(MediaRelay.VIDEO)
				+ ", answering " + answering + ", dispatch " + server.dispatch);
	}

	private boolean registered(String tel) {
		Binding b = bindings.get(tel);
		return b != null && b.until > System.currentTimeMillis();
	}

	// ---------------------------------------------------------------------------------------- requests

	@Override
	public synchronized void processRequest(RequestEvent e) {
		Request req = e.getRequest();
		note(req);
		ServerTransaction st = e.getServerTransaction();
		try {
			if (req.getMethod().equals(Request.ACK)) {
				acked(e.getDialog());
				return;
			}
			if (st == null) st = provider.getNewServerTransaction(req);
			String method = req.getMethod();
			if (method.equals(Request.REGISTER)) {
				register(st, req);
			} else if (method.equals(Request.CANCEL)) {
				cancel(st, req);
			} else if (((ToHeader) req.getHeader(ToHeader.NAME)).getTag() != null) {
				inDialog(st, req, e.getDialog());
			} else if (method.equals(Request.INVITE)) {
				invite(st, req);
			} else if (method.equals(Request.MESSAGE)) {
				message(st, req);
			} else {
				reply(st, Response.NOT_IMPLEMENTED);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (st != null && st.getState() != TransactionState.COMPLETED
					&& st.getState() != TransactionState.TERMINATED) {
				try {
					reply(st, Response.SERVER_INTERNAL_ERROR);
				} catch (Exception ignored) {
					// the transaction is gone
				}
			}
		}
	}

	private void register(ServerTransaction st, Request req) throws Exception {
		String user = user(((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().getURI());
		String password = passwords.get(user);
		if (password == null) {
			reply(st, Response.NOT_FOUND);
			return;
		}
		AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
		if (auth == null || !nonces.contains(auth.getNonce()) || !authorized(user, password, req, auth)) {
			String nonce = token() + token();
			nonces.add(nonce);
			WWWAuthenticateHeader challenge = headers.createWWWAuthenticateHeader("Digest");
			challenge.setRealm(REALM);
			challenge.setNonce(nonce);
			challenge.setAlgorithm("MD5");
			Response r = messages.createResponse(Response.UNAUTHORIZED, req);
			r.addHeader(challenge);
			st.sendResponse(r);
			return;
		}
		Response r = messages.createResponse(Response.OK, req);
		ContactHeader contact = (ContactHeader) req.getHeader(ContactHeader.NAME);
		ExpiresHeader expiresHeader = req.getExpires();
		int expires = expiresHeader != null ? expiresHeader.getExpires() : DEFAULT_EXPIRES;
		if (contact != null && contact.getExpires() >= 0) expires = contact.getExpires();
		if (contact != null && (contact.isWildCard() || expires == 0)) {
			bindings.remove(user);
		} else if (contact != null) {
			SipURI uri = (SipURI) contact.getAddress().getURI().clone();
			uri.setHost(HOST); // every phone is on this machine
			// Each number keeps a single binding, and a new REGISTER replaces the earlier contact.
			// An RFC 3261 registrar instead keeps every contact of an address of record side by
			// side. Its host is also rewritten here, where a registrar stores the contact as sent.
			bindings.put(user, new Binding(uri, System.currentTimeMillis() + expires * 1000L));
		}
		// The 200 OK lists only the contact that this REGISTER sent. A REGISTER without Contact, a
		// query, gets no Contact back, whereas RFC 3261 has the registrar list all current
		// bindings in its 200 OK.
		if (registered(user) && contact != null) {
			ContactHeader bound = (ContactHeader) contact.clone();
			bound.setExpires(expires);
			r.addHeader(bound);
		}
		st.sendResponse(r);
	}

	/** Wrong credentials are challenged again, as a REGISTER without any. */
	private boolean authorized(String user, String password, Request req, AuthorizationHeader auth) throws Exception {
		String ha1 = md5(auth.getUsername() + ":" + auth.getRealm() + ":" + password);
		String ha2 = md5(req.getMethod() + ":" + auth.getURI());
		return user.equals(auth.getUsername()) && REALM.equals(auth.getRealm())
				&& md5(ha1 + ":" + auth.getNonce() + ":" + ha2).equalsIgnoreCase(auth.getResponse());
	}

	private void invite(ServerTransaction st, Request req) throws Exception {
		String caller = user(((FromHeader) req.getHeader(FromHeader.NAME)).getAddress().getURI());
		String callee = user(req.getRequestURI());
		Header callInfo = req.getHeader("Call-Info");
		String info = callInfo == null ? "" : callInfo.toString();
		for (String line : unparsed(req)) {
			if (line.toLowerCase().startsWith("call-info")) info += line;
		}
		// Call-Info: PoC to a number that is no account calls the PoC group of that number.
		boolean poc = info.contains("PoC") && !passwords.containsKey(callee);
		int refused = poc ? (registered(caller) ? 0 : Response.FORBIDDEN) : refusal(caller, callee);
		if (refused == 0 && !poc && callee.equals(dispatch) && !info.contains("JK_MEET")) {
			refused = Response.NOT_ACCEPTABLE_HERE;
		}
		if (refused != 0) {
			reply(st, refused);
			return;
		}
		Call c = new Call(st, req, caller, callee);
		calls.put(c.legA.callId, c);
		if (poc) {
			c.group = focus.group(callee);
		} else if (callee.equals(dispatch)) {
			c.meeting = focus.meeting(c.a, caller);
		} else if (answering.contains(callee)) {
			c.answering = true;
		}
		if (c.local()) {
			final String sdp = relay.answer(body(req), c.legA);
			if (!c.answering) {
				answer(c, sdp);
				return;
			}
			toCaller(c, Response.RINGING, null);
			final Call ringing = c;
			c.ring = new TimerTask() {
				public void run() {
					synchronized (SipServer.this) {
						try {
							if (!ringing.cancelled) answer(ringing, sdp);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};
			timer.schedule(c.ring, RING_MS);
			return;
		}
		Request out = outgoing(Request.INVITE, req, caller, callee);
		if (callInfo != null) out.addHeader((Header) callInfo.clone());
		passUnparsed(req, out);
		String sdp = body(req);
		c.legB = relay.leg(callId(out));
		c.legA.peer = c.legB;
		c.legB.peer = c.legA;
		if (sdp != null) out.setContent(relay.rewrite(sdp, c.legA), headers.createContentTypeHeader("application", "sdp"));
		c.bInvite = provider.getNewClientTransaction(out);
		c.bInvite.setApplicationData(c);
		c.b = c.bInvite.getDialog();
		c.b.setApplicationData(c);
		c.bInvite.sendRequest();
	}

	/** 0 when the caller may reach the callee, else the refusal: 403 caller not logged in, 404, 480. */
	private int refusal(String caller, String callee) {
		if (!registered(caller)) return Response.FORBIDDEN;
		if (answering.contains(callee) || callee.equals(dispatch)) return 0;
		if (!passwords.containsKey(callee)) return Response.NOT_FOUND;
		return registered(callee) ? 0 : Response.TEMPORARILY_UNAVAILABLE;
	}

	private void message(ServerTransaction st, Request req) throws Exception {
		String caller = user(((FromHeader) req.getHeader(FromHeader.NAME)).getAddress().getURI());
		String callee = user(req.getRequestURI());
		int refused = refusal(caller, callee);
		if (refused != 0 || answering.contains(callee) || callee.equals(dispatch)) {
			reply(st, refused != 0 ? refused : Response.OK);
			return;
		}
		Request out = outgoing(Request.MESSAGE, req, caller, callee);
		ContentTypeHeader type = (ContentTypeHeader) req.getHeader(ContentTypeHeader.NAME);
		if (req.getRawContent() != null && type != null) out.setContent(req.getRawContent(), (ContentTypeHeader) type.clone());
		ClientTransaction ct = provider.getNewClientTransaction(out);
		ct.setApplicationData(st);
		ct.sendRequest();
	}

	/** A new request from the server to the callee's registered contact, in the caller's name. */
	private Request outgoing(String method, Request from, String caller, String callee) throws Exception {
		SipURI target = (SipURI) bindings.get(callee).contact.clone();
		String transport = target.getTransportParam() == null ? "udp" : target.getTransportParam().toLowerCase();
		Address fromAddress = addresses.createAddress(addresses.createSipURI(caller, HOST));
		String name = ((FromHeader) from.getHeader(FromHeader.NAME)).getAddress().getDisplayName();
		if (name != null) fromAddress.setDisplayName(name);
		Request out = messages.createRequest(target, method, provider.getNewCallId(),
				headers.createCSeqHeader(1L, method), headers.createFromHeader(fromAddress, token()),
				headers.createToHeader(addresses.createAddress(addresses.createSipURI(callee, HOST)), null),
				new ArrayList<ViaHeader>(Collections.singletonList(headers.createViaHeader(HOST, port, transport, null))),
				headers.createMaxForwardsHeader(70));
		out.addHeader(contact(caller, transport));
		return out;
	}

	private void cancel(ServerTransaction st, Request req) throws Exception {
		reply(st, Response.OK);
		Call c = calls.get(callId(req));
		if (c == null || c.answered || c.cancelled) return;
		c.cancelled = true;
		if (c.ring != null) c.ring.cancel();
		toCaller(c, Response.REQUEST_TERMINATED, null);
		if (c.bInvite == null) {
			end(c);
		} else {
			cancelCallee(c);
		}
	}

	private void cancelCallee(Call c) throws SipException {
		if (!c.cancelSent && c.bInvite.getState() == TransactionState.PROCEEDING) {
			c.cancelSent = true;
			provider.getNewClientTransaction(c.bInvite.createCancel()).sendRequest();
		}
	}

	private void acked(Dialog d) throws Exception {
		Call c = d == null ? null : (Call) d.getApplicationData();
		if (c != null && c.group != null && !c.group.members.containsKey(c.caller)) {
			send(focus.join(c.group, c.caller, c.a));
		}
	}

	private void inDialog(ServerTransaction st, Request req, Dialog d) throws Exception {
		Call c = d == null ? null : (Call) d.getApplicationData();
		if (c == null) {
			reply(st, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
			return;
		}
		String method = req.getMethod();
		if (method.equals(Request.BYE)) {
			reply(st, Response.OK);
			Dialog other = d == c.a ? c.b : c.a;
			if (other != null && c.answered) {
				send(other, Request.BYE, null);
			} else if (c.bInvite != null) {
				c.cancelled = true;
				cancelCallee(c);
			}
			end(c);
		} else if (c.local()) {
			local(c, st, req);
		} else if (method.equals(Request.INVITE)) {
			reply(st, Response.NOT_ACCEPTABLE_HERE);
		} else {
			Dialog other = d == c.a ? c.b : c.a;
			Request out = other.createRequest(method);
			for (String name : PASSED) {
				ListIterator<?> it = req.getHeaders(name);
				while (it.hasNext()) out.addHeader((Header) ((Header) it.next()).clone());
			}
			passUnparsed(req, out);
			ContentTypeHeader type = (ContentTypeHeader) req.getHeader(ContentTypeHeader.NAME);
			if (req.getRawContent() != null && type != null) {
				out.setContent(req.getRawContent(), (ContentTypeHeader) type.clone());
			}
			ClientTransaction ct = provider.getNewClientTransaction(out);
			ct.setApplicationData(st);
			other.sendRequest(ct);
		}
	}

	/** In-dialog requests to an answering number or the focus. */
	private void local(Call c, ServerTransaction st, Request req) throws Exception {
		String method = req.getMethod();
		if (method.equals(Request.INFO) && (c.meeting != null || c.group != null)) {
			List<Focus.Out> out;
			try {
				out = c.meeting != null ? c.meeting.request(body(req)) : focus.request(c.group, c.caller, body(req));
			} catch (IllegalArgumentException e) {
				reply(st, Response.BAD_REQUEST);
				return;
			}
			reply(st, Response.OK);
			send(out);
		} else if (method.equals(Request.INVITE)) {
			Response r = messages.createResponse(Response.OK, req);
			r.addHeader(contact(c.callee, transport(req)));
			r.setContent(relay.answer(body(req), c.legA), headers.createContentTypeHeader("application", "sdp"));
			st.sendResponse(r);
		} else {
			reply(st, method.equals(Request.REFER) ? Response.ACCEPTED : Response.OK);
		}
	}

	// --------------------------------------------------------------------------------------- responses

	@Override
	public synchronized void processResponse(ResponseEvent e) {
		Response r = e.getResponse();
		note(r);
		ClientTransaction ct = e.getClientTransaction();
		Object owner = ct == null ? null : ct.getApplicationData();
		int code = r.getStatusCode();
		try {
			if (owner instanceof ServerTransaction && code >= 200) {
				ServerTransaction st = (ServerTransaction) owner;
				st.sendResponse(messages.createResponse(code, st.getRequest()));
			} else if (owner instanceof Call) {
				calleeAnswered((Call) owner, r, e.getDialog());
			} else if (owner instanceof Dialog && code >= 200) {
				sent((Dialog) owner);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void calleeAnswered(Call c, Response r, Dialog d) throws Exception {
		int code = r.getStatusCode();
		if (code < 200) {
			if (c.cancelled) {
				cancelCallee(c);
			} else if (code > 100) {
				toCaller(c, code, body(r) == null ? null : relay.rewrite(body(r), c.legB));
			}
		} else if (code < 300) {
			d.sendAck(d.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
			if (c.cancelled) {
				send(d, Request.BYE, null);
				end(c);
				return;
			}
			c.answered = true;
			toCaller(c, code, body(r) == null ? null : relay.rewrite(body(r), c.legB));
		} else {
			if (!c.cancelled) toCaller(c, code, null);
			end(c);
		}
	}

	private void answer(Call c, String sdp) throws Exception {
		c.answered = true;
		toCaller(c, Response.OK, sdp);
	}

	/** A response to the caller's INVITE, in the dialog that the server's To tag makes. */
	private void toCaller(Call c, int code, String sdp) throws Exception {
		Response r = messages.createResponse(code, c.aRequest);
		((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.tag);
		if (code < 300) r.addHeader(contact(c.callee, transport(c.aRequest)));
		if (sdp != null) r.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
		c.aInvite.sendResponse(r);
	}

	private void end(Call c) throws Exception {
		calls.remove(c.legA.callId);
		relay.drop(c.legA);
		relay.drop(c.legB);
		if (c.group != null) send(focus.leave(c.group, c.caller));
	}

	@Override
	public synchronized void processTimeout(TimeoutEvent e) {
		ClientTransaction ct = e.getClientTransaction();
		Object owner = ct == null ? null : ct.getApplicationData();
		try {
			if (owner instanceof Call && !((Call) owner).answered && !((Call) owner).cancelled) {
				toCaller((Call) owner, Response.REQUEST_TIMEOUT, null);
				end((Call) owner);
			} else if (owner instanceof ServerTransaction) {
				reply((ServerTransaction) owner, Response.REQUEST_TIMEOUT);
			} else if (owner instanceof Dialog) {
				sent((Dialog) owner);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void processIOException(IOExceptionEvent e) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent e) {
	}

	// ----------------------------------------------------------------------------------------- helpers

	private void send(List<Focus.Out> out) throws SipException, java.text.ParseException {
		for (Focus.Out o : out) send(o.to, Request.INFO, o.body);
	}

	/**
	 * An in-dialog request from the server; INFO bodies are the SDK's JSON, typed as it types them. A dialog
	 * has one such request out at a time, so that the phone sees them in CSeq order and refuses none.
	 */
	private void send(Dialog d, String method, String body) throws SipException, java.text.ParseException {
		Deque<String[]> queue = queued.get(d);
		if (queue != null) {
			queue.add(new String[] { method, body });
			return;
		}
		queued.put(d, new ArrayDeque<String[]>());
		try {
			transmit(d, method, body);
		} catch (SipException | java.text.ParseException e) {
			queued.remove(d);
			throw e;
		}
	}

	/** The last request the server sent in this dialog is answered or timed out: the next one goes. */
	private void sent(Dialog d) {
		Deque<String[]> queue = queued.get(d);
		while (queue != null && !queue.isEmpty()) {
			String[] next = queue.poll();
			try {
				transmit(d, next[0], next[1]);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		queued.remove(d);
	}

	private void transmit(Dialog d, String method, String body) throws SipException, java.text.ParseException {
		Request r = d.createRequest(method);
		if (body != null) r.setContent(body, headers.createContentTypeHeader("application", "xml"));
		ClientTransaction ct = provider.getNewClientTransaction(r);
		ct.setApplicationData(d);
		d.sendRequest(ct);
	}

	private void reply(ServerTransaction st, int code) throws Exception {
		st.sendResponse(messages.createResponse(code, st.getRequest()));
	}

	private ContactHeader contact(String user, String transport) throws java.text.ParseException {
		SipURI uri = addresses.createSipURI(user, HOST);
		uri.setPort(port);
		uri.setTransportParam(transport);
		return headers.createContactHeader(addresses.createAddress(uri));
	}

	private void note(Message m) {
		String text = m.toString();
		received.add(text);
		if (verbose) System.out.println("<< " + text.substring(0, text.indexOf('\r')));
	}

	/**
	 * The header lines that the stack could not parse, such as the SDK's Call-Info values (type=JK_MEET;...,
	 * PoC), which are no RFC 3261 Call-Info; the stack keeps them as text.
	 */
	private static List<String> unparsed(Message m) {
		List<String> lines = new ArrayList<String>();
		for (ListIterator<String> it = ((SIPMessage) m).getUnrecognizedHeaders(); it.hasNext();) {
			lines.add(it.next().trim());
		}
		return lines;
	}

	/** Sends the unparsed header lines of one request on in another, as they came. */
	private static void passUnparsed(Request from, Request to) throws java.text.ParseException {
		for (String line : unparsed(from)) {
			int colon = line.indexOf(':');
			if (colon <= 0) continue;
			ExtensionHeaderImpl h = new ExtensionHeaderImpl(line.substring(0, colon).trim());
			h.setValue(line.substring(colon + 1).trim());
			to.addHeader(h);
		}
	}

	private static String transport(Request req) {
		return ((ViaHeader) req.getHeader(ViaHeader.NAME)).getTransport().toLowerCase();
	}

	private static String callId(Request req) {
		return ((CallIdHeader) req.getHeader(CallIdHeader.NAME)).getCallId();
	}

	private static String user(URI uri) {
		return uri instanceof SipURI ? ((SipURI) uri).getUser() : "";
	}

	private static String body(Message m) {
		byte[] raw = m.getRawContent();
		return raw == null || raw.length == 0 ? null : new String(raw, StandardCharsets.UTF_8);
	}

	private String token() {
		return Long.toHexString(random.nextLong());
	}

	private static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	/** Silences the stack's logging, which otherwise needs log4j. */
	public static final class Quiet implements gov.nist.core.StackLogger, gov.nist.core.ServerLogger {
		public void logStackTrace() {
		}

		public void logStackTrace(int level) {
		}

		public int getLineCount() {
			return 0;
		}

		public void logException(Throwable t) {
		}

		public void logDebug(String m) {
		}

		public void logDebug(String m, Exception e) {
		}

		public void logTrace(String m) {
		}

		public void logFatalError(String m) {
		}

		public void logError(String m) {
		}

		public boolean isLoggingEnabled() {
			return false;
		}

		public boolean isLoggingEnabled(int level) {
			return false;
		}

		public void logError(String m, Exception e) {
		}

		public void logWarning(String m) {
		}

		public void logInfo(String m) {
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
			return "sipserver";
		}

		public void closeLogFile() {
		}

		public void logMessage(gov.nist.javax.sip.message.SIPMessage m, String from, String to, boolean sender,
				long time) {
		}

		public void logMessage(gov.nist.javax.sip.message.SIPMessage m, String from, String to, String status,
				boolean sender, long time) {
		}

		public void logMessage(gov.nist.javax.sip.message.SIPMessage m, String from, String to, String status,
				boolean sender) {
		}

		public void logException(Exception e) {
		}

		public void setSipStack(SipStack s) {
		}
	}
}
