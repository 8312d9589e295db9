// Stand-in for the media relay of the SIP server (stubs.sipserver.SipServer): it anchors the audio and
// video of every call on 127.0.0.1. Each medium has one port number open for both TCP and UDP. A TCP
// connection first sends the call-id packet (0xF5 0x00, length, Call-ID, 0) and then RTP in 0x24 frames;
// UDP carries plain RTP and its sender is known by the port its SDP gave. A leg's frames go to the other
// leg of its call, or back to the sender when the far end is an answering number or the focus.
package stubs.sipserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class MediaRelay {

	static final int AUDIO = 0, VIDEO = 1;
	private static final String[] MEDIA = { "audio", "video" };
	private static final String SESSION = "v=0\r\no=sipserver 1 1 IN IP4 127.0.0.1\r\ns=sipserver\r\n"
			+ "c=IN IP4 127.0.0.1\r\nt=0 0\r\n";
	/** What a local end answers when an INVITE came without an offer. */
	private static final String DEFAULT_OFFER = "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
			+ "m=video 0 RTP/AVP 98\r\na=rtpmap:98 H264/90000\r\n";

	/** One side of a call: the Call-ID of its dialog, its peer (null: echo) and where its UDP media goes. */
	static final class Leg {
		final String callId;
		volatile Leg peer;
		final InetSocketAddress[] udp = new InetSocketAddress[2];

		Leg(String callId) {
			this.callId = callId;
		}
	}

	private final InetAddress loopback = InetAddress.getByName(SipServer.HOST);
	private final ServerSocket[] tcp = new ServerSocket[2];
	private final DatagramSocket[] udp = new DatagramSocket[2];
	private final Map<String, Leg> legs = new ConcurrentHashMap<String, Leg>();
	/** Keyed by medium and Call-ID ("1 abc@host"): the TCP connection that announced that Call-ID. */
	private final Map<String, Socket> streams = new ConcurrentHashMap<String, Socket>();
	/** Keyed by medium and UDP address ("1 127.0.0.1:10052"). */
	private final Map<String, Leg> senders = new ConcurrentHashMap<String, Leg>();

	MediaRelay() throws IOException {
		for (int m = 0; m < 2; m++) {
			for (int tries = 0; tcp[m] == null; tries++) {
				ServerSocket ss = new ServerSocket(0, 50, loopback);
				try {
					udp[m] = new DatagramSocket(new InetSocketAddress(loopback, ss.getLocalPort()));
					tcp[m] = ss;
				} catch (SocketException e) {
					ss.close();
					if (tries == 20) throw e;
				}
			}
			final int media = m;
			daemon(new Runnable() {
				public void run() {
					accept(media);
				}
			});
			daemon(new Runnable() {
				public void run() {
					receive(media);
				}
			});
		}
	}

	int port(int media) {
		return tcp[media].getLocalPort();
	}

	Leg leg(String callId) {
		Leg leg = legs.get(callId);
		if (leg == null) {
			leg = new Leg(callId);
			legs.put(callId, leg);
		}
		return leg;
	}

	void drop(Leg leg) {
		if (leg == null) return;
		legs.remove(leg.callId);
		for (int m = 0; m < 2; m++) {
			Socket s = streams.remove(m + " " + leg.callId);
			if (s != null) close(s);
			if (leg.udp[m] != null) senders.remove(key(m, leg.udp[m]));
		}
	}

	void close() {
		for (int m = 0; m < 2; m++) {
			close(tcp[m]);
			udp[m].close();
		}
		for (Socket s : streams.values()) close(s);
	}

	/**
	 * Points every c= line at 127.0.0.1 and every audio and video m= line at the relay; the ports that
	 * the sender's own m= lines give are kept as where its UDP media goes.
	 */
	String rewrite(String sdp, Leg from) {
		StringBuilder out = new StringBuilder();
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("c=")) {
				line = "c=IN IP4 " + SipServer.HOST;
			} else if (line.startsWith("m=")) {
				String[] f = line.split(" ", 3);
				int m = Arrays.asList(MEDIA).indexOf(f[0].substring(2));
				if (m >= 0 && f.length == 3 && !f[1].equals("0")) {
					if (from != null) learn(from, m, Integer.parseInt(f[1].split("/")[0]));
					line = f[0] + " " + port(m) + " " + f[2];
				}
			}
			out.append(line).append("\r\n");
		}
		return out.toString();
	}

	/**
	 * The SDP answer of a local end (answering number or focus): each offered audio and video stream
	 * on the relay with the first offered format, sending and receiving, same transport mark (a=pro).
	 */
	String answer(String offer, Leg caller) {
		StringBuilder out = new StringBuilder(SESSION);
		String pt = null;
		for (String line : rewrite(offer == null ? DEFAULT_OFFER : offer, caller).split("\r\n")) {
			if (line.startsWith("m=")) {
				String[] f = line.split(" ");
				pt = null;
				if (f.length > 3 && Arrays.asList(MEDIA).contains(f[0].substring(2))) {
					pt = f[3];
					out.append(f[0]).append(' ').append(f[1]).append(' ').append(f[2]).append(' ').append(pt)
							.append("\r\na=sendrecv\r\n");
				}
			} else if (pt != null && (line.startsWith("a=rtpmap:" + pt + " ") || line.startsWith("a=fmtp:" + pt + " ")
					|| line.startsWith("a=pro:"))) {
				out.append(line).append("\r\n");
			}
		}
		return out.toString();
	}

	private void learn(Leg leg, int m, int port) {
		if (leg.udp[m] != null) senders.remove(key(m, leg.udp[m]));
		leg.udp[m] = new InetSocketAddress(loopback, port);
		senders.put(key(m, leg.udp[m]), leg);
	}

	private void accept(int m) {
		while (!tcp[m].isClosed()) {
			try {
				final Socket s = tcp[m].accept();
				final int media = m;
				daemon(new Runnable() {
					public void run() {
						stream(media, s);
					}
				});
			} catch (IOException e) {
				// closed by close()
			}
		}
	}

	/** Reads one TCP leg: the call-id packet, then 0x24 frames, each passed on as one RTP packet. */
	private void stream(int m, Socket s) {
		String callId = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[4];
			while (true) {
				in.readFully(head);
				byte[] body = new byte[(head[2] & 0xFF) << 8 | head[3] & 0xFF];
				in.readFully(body);
				if ((head[0] & 0xFF) == 0xF5 && head[1] == 0) {
					int end = 0;
					while (end < body.length && body[end] != 0) end++;
					callId = new String(body, 0, end, StandardCharsets.UTF_8);
					Socket old = streams.put(m + " " + callId, s);
					if (old != null && old != s) close(old);
				} else if ((head[0] & 0xFF) == 0x24 && callId != null) {
					pass(m, legs.get(callId), body);
				}
			}
		} catch (IOException e) {
			// the phone hung up or the relay closed
		} finally {
			close(s);
			if (callId != null) streams.remove(m + " " + callId, s);
		}
	}

	private void receive(int m) {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		while (!udp[m].isClosed()) {
			try {
				udp[m].receive(p);
				Leg from = senders.get(key(m, (InetSocketAddress) p.getSocketAddress()));
				pass(m, from, Arrays.copyOf(p.getData(), p.getLength()));
			} catch (IOException e) {
				// closed by close(), or one datagram that could not be passed on
			}
		}
	}

	/** Sends one RTP packet to the other leg of the call, or back to the sender when it has none. */
	private void pass(int m, Leg from, byte[] rtp) throws IOException {
		if (from == null) return;
		Leg to = from.peer == null ? from : from.peer;
		Socket s = streams.get(m + " " + to.callId);
		if (s != null) {
			byte[] frame = new byte[rtp.length + 4];
			frame[0] = 0x24;
			frame[2] = (byte) (rtp.length >> 8);
			frame[3] = (byte) rtp.length;
			System.arraycopy(rtp, 0, frame, 4, rtp.length);
			try {
				synchronized (s) {
					OutputStream out = s.getOutputStream();
					out.write(frame);
					out.flush();
				}
			} catch (IOException e) {
				close(s);
			}
		} else if (to.udp[m] != null) {
			udp[m].send(new DatagramPacket(rtp, rtp.length, to.udp[m]));
		}
	}

	private static String key(int m, InetSocketAddress a) {
		return m + " " + a.getAddress().getHostAddress() + ":" + a.getPort();
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "sipserver-relay");
		t.setDaemon(true);
		t.start();
	}
}
