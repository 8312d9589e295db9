/*
 * A bare SIP client built on one UDP socket. A daemon thread appends every incoming datagram to a
 * shared list, and the caller's thread sends requests and polls that list for replies. register
 * runs the digest handshake: a bare REGISTER, its 401 challenge, then a second REGISTER carrying
 * the MD5 response. call sends an INVITE with an audio SDP offer and returns without waiting. The
 * receive thread itself answers a 200 to an INVITE with an ACK and a BYE with a 200. close stops
 * that thread by closing the socket.
 */
package com.lormeren.android.zwt.scoopersdk;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The far phone of the incoming-call test: a bare SIP user agent over UDP on 127.0.0.1 that
 * registers with digest at the SIP server, places calls, ACKs their 200 and answers a BYE.
 */
final class FarPhone implements AutoCloseable {
    /**
     * The socket is bound to a free loopback port, and that port goes into Via and Contact so the
     * server's replies come back here.
     */
    private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final int server;
    private final String number;
    /**
     * Holds every datagram in arrival order. Being copy-on-write, it lets await iterate and remove
     * entries while the receive thread keeps appending.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    FarPhone(int serverPort, String number) throws Exception {
        this.server = serverPort;
        this.number = number;
        Thread receiver = new Thread(this::receive);
        receiver.setDaemon(true);
        receiver.start();
    }

    void register(String password) throws Exception {
        // This first REGISTER carries no credentials and should draw a 401. CSeq 1 here and 2
        // below keep the two requests apart under the one Call-ID reg-<number>.
        send(request("REGISTER", "sip:127.0.0.1", "reg-" + number, number, 1, "", ""));
        String challenge = await("SIP/2.0 401");
        String realm = between(challenge, "realm=\"");
        String nonce = between(challenge, "nonce=\"");
        // Digest without qop: MD5(HA1:nonce:HA2), where HA1 is MD5(user:realm:password) and HA2 is
        // MD5(method:uri). The uri hashed here must match the uri sent in the header below.
        String response = md5(md5(number + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:sip:127.0.0.1"));
        send(request("REGISTER", "sip:127.0.0.1", "reg-" + number, number, 2, String.format(
                "Authorization: Digest username=\"%s\",realm=\"%s\",nonce=\"%s\",uri=\"sip:127.0.0.1\",response=\"%s\","
                        + "algorithm=MD5\r\n", number, realm, nonce, response), ""));
        await("SIP/2.0 200");
    }

    void call(String callId, String callee) throws Exception {
        // The offered RTP port is the SIP port plus two, and this class opens no socket on it.
        int port = socket.getLocalPort() + 2;
        send(request("INVITE", "sip:" + callee + "@127.0.0.1", callId, callee, 1, "Content-Type: application/sdp\r\n",
                "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + port
                        + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"));
    }

    /** Whether a message of the call starting with the given text came in. */
    boolean got(String callId, String start) {
        return received.stream().anyMatch(m -> m.startsWith(start) && callId.equals(header(m, "Call-ID")));
    }

    @Override
    public void close() {
        socket.close();
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        // Closing the socket makes receive throw. The exception is then not printed, because the
        // socket is already closed, and the loop ends.
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String m = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                received.add(m);
                // A 200 to an INVITE is ACKed at once, sent to the URI inside the Contact's angle
                // brackets. It reuses the answer's From, To (which now has the callee's tag) and
                // Call-ID, so the ACK belongs to that dialog.
                if (m.startsWith("SIP/2.0 200") && header(m, "CSeq").endsWith("INVITE")) {
                    send("ACK " + header(m, "Contact").replaceAll(".*<(.*)>.*", "$1") + " SIP/2.0\r\n" + via()
                            + "Max-Forwards: 70\r\nFrom: " + header(m, "From") + "\r\nTo: " + header(m, "To")
                            + "\r\nCall-ID: " + header(m, "Call-ID") + "\r\nCSeq: 1 ACK\r\nContent-Length: 0\r\n\r\n");
                } else if (m.startsWith("BYE ")) {
                    // The 200 copies Via, From, To, Call-ID and CSeq from the BYE so that it
                    // matches the BYE's transaction.
                    StringBuilder ok = new StringBuilder("SIP/2.0 200 OK\r\n");
                    for (String name : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
                        ok.append(name).append(": ").append(header(m, name)).append("\r\n");
                    }
                    send(ok.append("Content-Length: 0\r\n\r\n").toString());
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String request(String method, String uri, String callId, String to, int cseq, String extra, String body) {
        // The From tag is the call id's hash, so both REGISTERs of one number share a tag.
        // Content-Length counts UTF-8 bytes, not chars.
        return method + " " + uri + " SIP/2.0\r\n" + via() + "Max-Forwards: 70\r\n"
                + "From: <sip:" + number + "@127.0.0.1>;tag=" + callId.hashCode() + "\r\n"
                + "To: <sip:" + to + "@127.0.0.1>\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:" + number + "@127.0.0.1:" + socket.getLocalPort() + ">\r\n" + extra
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private String via() {
        // Each message gets a fresh branch with the RFC 3261 z9hG4bK prefix, and rport asks for
        // the reply to go to the source port.
        return "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";rport;branch=z9hG4bK" + UUID.randomUUID() + "\r\n";
    }

    private void send(String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), server));
    }

    /**
     * Polls every 20 ms for up to 10 s and takes the oldest message that begins with start. It
     * removes that message, so a later await for the same text needs a new one. On timeout it
     * fails the test with an AssertionError.
     */
    private String await(String start) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String m : received) {
                if (m.startsWith(start)) {
                    received.remove(m);
                    return m;
                }
            }
        }
        throw new AssertionError("far phone got no " + start);
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            // Name plus colon is matched case-insensitively at the start of a line. The first
            // match wins, for example "Call-ID: in-1" gives "in-1", and a missing header gives an
            // empty string.
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }

    private static String between(String text, String open) {
        // For realm="r",nonce="n" and open nonce=", start lands on n and the result is "n". With
        // no closing quote, the value runs to the end of the text.
        int start = text.indexOf(open) + open.length();
        return text.substring(start, text.indexOf('"', start) < 0 ? text.length() : text.indexOf('"', start));
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // The signum 1 reads the digest as unsigned, and %032x keeps leading zeros, so the hex is
        // always 32 characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
