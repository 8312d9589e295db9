/*
 * Drives the video TcpSocket against a loopback relay socket, with attachDecoder collecting what
 * reaches the decoder. It covers the call-ID header on connect, framing in both directions,
 * reassembly of packets split over reads, dropping of bad reads, a full SIP video call whose relay
 * echoes frames, teardown on close or on a failed send, and the rule that drops frames when too
 * many wait. The frame and concat helpers build the relay's byte stream and are shared with the
 * audio test.
 */
package org.pjsip.socket;

import static com.lormeren.android.zwt.AppTestBase.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.pjsip.decode.DecodeManagerTest.attachDecoder;
import static org.pjsip.decode.DecodeManagerTest.rtp;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import cn.jaldevel.sc_sip.SipApplication;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.app.SCEndPoint;
import cn.jaldevel.sc_sip.app.SipApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.decode.DecodeManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.sipserver.SipServer;

/** The video socket over TCP against a peer standing for the media relay. */
@RunWith(RobolectricTestRunner.class)
public class TcpSocketTest {
    private ServerSocket relay;
    private Socket peer;
    private TcpSocket socket;
    private List<byte[]> decoded;

    @Before
    public void setUp() throws Exception {
        decoded = attachDecoder();
        relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Set before the socket is built, because the first bytes the relay reads carry this ID.
        TcpSocket.callId = "call-7@127.0.0.1";
        socket = new TcpSocket("127.0.0.1", relay.getLocalPort());
        peer = relay.accept();
        peer.setSoTimeout(5000);
        peer.setTcpNoDelay(true);
    }

    @After
    public void tearDown() throws Exception {
        socket.destroy();
        peer.close();
        relay.close();
        DecodeManager.getInstance().destroy();
        ShadowMediaCodec.clearCodecs();
    }

    /** 0x24, channel 0, the length big-endian, then the packet. */
    static byte[] frame(byte[] rtp) {
        // Example: a 15-byte packet becomes 24 00 00 0F followed by the packet; byte 1, the
        // channel, stays 0.
        byte[] f = new byte[rtp.length + 4];
        f[0] = 0x24;
        f[2] = (byte) (rtp.length >> 8);
        f[3] = (byte) rtp.length;
        System.arraycopy(rtp, 0, f, 4, rtp.length);
        return f;
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    /** Writes each chunk on its own, so that each arrives in its own read. */
    private void send(byte[]... chunks) throws Exception {
        OutputStream out = peer.getOutputStream();
        for (byte[] c : chunks) {
            out.write(c);
            out.flush();
            // The pause lets each chunk arrive in a read of its own instead of merging with the
            // next.
            Thread.sleep(150);
        }
    }

    private void awaitDecoded(int n) throws InterruptedException {
        // Polls for about 3 s, then asserts the exact count.
        for (int i = 0; i < 100 && decoded.size() < n; i++) {
            Thread.sleep(30);
        }
        assertEquals(n, decoded.size());
    }

    @Test
    public void sendsTheCallIdThenExchangesFramesOnceSpsHasCome() throws Exception {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] callId = new byte[4 + 17];
        in.readFully(callId);
        // 17 is the 16 bytes of the ID plus the trailing zero byte.
        assertArrayEquals(concat(new byte[]{(byte) 0xF5, 0, 0, 17}, "call-7@127.0.0.1".getBytes(), new byte[1]), callId);

        // the packet before the first SPS is dropped here (in the decoder's frame it would hide the SPS)
        send(concat(frame(rtp(1, 100, 0x41, 9)), frame(rtp(2, 100, 0x67, 1)), frame(rtp(3, 200, 0x68, 2)),
                frame(rtp(4, 300, 0x65, 3)), frame(rtp(5, 400, 0x41, 4)), frame(rtp(6, 500, 0x41, 5))));
        // Of the six packets, the first is dropped and the last is not yet counted, so exactly
        // four arrive, each with a 00 00 00 01 start code in place of the RTP header.
        awaitDecoded(4);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1}, decoded.get(0));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 4}, decoded.get(3));

        byte[] out = rtp(9, 900, 0x41, 1, 2, 3);
        // Outgoing packets get the same 4-byte header that the relay sends.
        socket.sendPacket(out, out.length);
        byte[] got = new byte[4 + out.length];
        in.readFully(got);
        assertArrayEquals(frame(out), got);
    }

    @Test
    public void reassemblesPacketsSplitOverReadsAndResyncsAfterABadHeader() throws Exception {
        byte[] sps = frame(rtp(1, 100, 0x67, 1)), pps = frame(rtp(2, 200, 0x68, 2)), idr = frame(rtp(3, 300, 0x65, 3, 4, 5));
        send(concat(sps, Arrays.copyOf(pps, 2)),                                        // a header split
                concat(Arrays.copyOfRange(pps, 2, pps.length), Arrays.copyOf(idr, 7)),  // a body split
                concat(Arrays.copyOfRange(idr, 7, idr.length), frame(rtp(4, 400, 0x41, 6))));
        // a read that does not start with 0x24 is dropped whole, as is one whose length is over 2000
        send(concat(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, frame(rtp(5, 500, 0x41, 7))),
                concat(new byte[]{0x24, 0, 0x0B, (byte) 0xB8}, frame(rtp(6, 600, 0x41, 8))),
                concat(frame(rtp(7, 700, 0x41, 9)), frame(rtp(8, 800, 0x41, 10))));
        // Exactly five arrive: the three split packets, the one ending in 6 and the one ending in
        // 9. The packets inside both bad reads are lost with them, and the one ending in 10 is not
        // counted.
        awaitDecoded(5);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 3, 4, 5}, decoded.get(2));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 9}, decoded.get(4));
    }

    @Test
    public void framesComeBackThroughTheRelayOfAVideoCall() throws Exception {
        File accounts = File.createTempFile("accounts", ".txt");
        accounts.deleteOnExit();
        Files.write(accounts.toPath(), "2001 pw2001\n".getBytes(StandardCharsets.UTF_8));
        int sipPort = freePort();
        // The accounts file holds one account, 2001 with password pw2001, which the phone logs in
        // with below.
        SipServer server = SipServer.start(sipPort, accounts, Arrays.asList("2002"), "998");
        SipContext sip = SipApplication.getSipContext();
        TcpSocket video = null;
        try {
            SipApp.SIP_PORT = freePort();
            sip.startup();
            sip.loginToSip("2001", "pw2001", "127.0.0.1", sipPort);
            // Each of these waits polls up to 200 times at 50 ms, about 10 s, without failing; a
            // timeout shows up later in the asserts.
            for (int i = 0; i < 200 && !sip.isRegistered(); i++) {
                Thread.sleep(50);
            }
            sip.makeCall("2002", SipCallMediaType.Video);
            for (int i = 0; i < 200 && SCEndPoint.videoPort <= 0; i++) {
                Thread.sleep(50);
            }
            // The ID the relay gets is the current call's, read once the call has set
            // SCEndPoint.videoPort.
            TcpSocket.callId = sip.getCurrentSession().getCallIDString();
            video = new TcpSocket(SCEndPoint.videoAddr, SCEndPoint.videoPort);
            // the answering number's relay leg echoes what the phone sends
            for (byte[] p : new byte[][]{rtp(1, 100, 0x67, 1), rtp(2, 200, 0x68, 2), rtp(3, 300, 0x65, 3), rtp(4, 400, 0x41, 4)}) {
                video.sendPacket(p, p.length);
            }
            // Four packets go out and three come back decoded, with the key-frame packet third.
            awaitDecoded(3);
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 3}, decoded.get(2));
        } finally {
            if (video != null) {
                video.destroy();
            }
            // The finally block stops the socket, the stack and the SIP server even when an assert
            // fails, so later tests can bind and register again.
            sip.shutdown();
            server.stop();
        }
    }

    @Test
    public void stopsReadingWhenTheRelayClosesTheConnection() throws Exception {
        peer.close();
        // Closing the relay side must end the reading thread within 2 s.
        socket.handlerPackTh.join(2000);
        assertFalse(socket.handlerPackTh.isAlive());
    }

    @Test
    public void aSendFailingAfterTheReceiveSideIsReleasedClosesTheSocket() {
        socket.destroyRec(); // closes the socket too, so the write fails
        byte[] out = rtp(9, 900, 0x41, 1);
        socket.sendPacket(out, out.length);
        // The failed write leaves tcpSocket null without an exception escaping sendPacket.
        assertNull(socket.tcpSocket);
    }

    private boolean dropped(int ts, int nalType) {
        // The sequence number is 0 each time; only the timestamp and the NAL type differ.
        return socket.isDropPacket(frame(rtp(0, ts, nalType, 0)));
    }

    @Test
    public void onceFortyFramesWaitItDropsFromTheNextKeyFrameUntilTheDecoderCatchesUp() {
        // ts rises by 10 on each call so that every packet has a timestamp of its own.
        int ts = 0;
        for (int i = 0; i < 40; i++) {
            assertFalse(dropped(ts += 10, 0x41));
        }
        // The 41st and 42nd frames still pass; dropping begins with the next 0x67 packet and takes
        // the non-key packets after it.
        assertFalse(dropped(ts += 10, 0x41));
        assertFalse(dropped(ts += 10, 0x41));
        assertTrue(dropped(ts += 10, 0x67));
        assertTrue(dropped(ts += 10, 0x41));
        assertTrue(dropped(ts += 10, 0x68));
        for (int i = 0; i < 5; i++) {
            // Each call stands for one frame the decoder has taken.
            socket.minusFrameCount();
        }
        assertTrue(dropped(ts += 10, 0x41));
        // After the five calls, a non-key packet is still dropped; the 0x65 packet ends the drop
        // and the packet after it passes.
        assertFalse(dropped(ts += 10, 0x65));
        assertFalse(dropped(ts += 10, 0x41));
    }
}
