/*
 * Drives AudioTcpSocket against a loopback relay socket while a recorder takes the place of the
 * media engine. It checks the call-ID header the socket sends on connect, that relay frames reach
 * the engine as bare RTP, that engine output goes back framed, and that reading stops when the
 * relay hangs up. setUp swaps SipApp.ep, and tearDown puts it back both in SipApp and in
 * Endpoint's static field.
 */
package org.pjsip.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.pjsip.decode.DecodeManagerTest.rtp;
import static org.pjsip.socket.TcpSocketTest.concat;
import static org.pjsip.socket.TcpSocketTest.frame;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.jaldevel.sc_sip.app.SCEndPoint;
import cn.jaldevel.sc_sip.app.SipApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnTcpRtpPacketParam;
import org.robolectric.RobolectricTestRunner;

/** Call audio over TCP between the media engine (SipApp.ep) and a peer standing for the media relay. */
@RunWith(RobolectricTestRunner.class)
public class AudioTcpSocketTest {
    /**
     * Synchronized because the socket's reading thread adds to it while the test thread reads its
     * size and entries.
     */
    private final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
    private SCEndPoint saved;
    private ServerSocket relay;
    private Socket peer;
    private AudioTcpSocket socket;

    @Before
    public void setUp() throws Exception {
        saved = SipApp.ep;
        // the media engine: records each packet handed to it
        SipApp.ep = new SCEndPoint() {
            @Override
            public void onReceiveBytes(OnTcpRtpPacketParam prm) {
                played.add(prm.getBYTE());
            }
        };
        // Port 0 picks a free port; the backlog of 1 lets the socket's connect finish before
        // accept is called.
        relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Set before the socket is built, since the first bytes the relay reads carry this ID.
        AudioTcpSocket.callId = "audio-1@127.0.0.1";
        socket = new AudioTcpSocket("127.0.0.1", relay.getLocalPort());
        peer = relay.accept();
        peer.setSoTimeout(5000);
        peer.setTcpNoDelay(true);
    }

    @After
    public void tearDown() throws Exception {
        socket.destroy();
        peer.close();
        relay.close();
        SipApp.ep = saved;
        // Endpoint keeps a private static instance; setting it back to the saved endpoint keeps it
        // in step with SipApp.ep for later tests.
        Field instance = Endpoint.class.getDeclaredField("instance"); // the endpoint of the stack again
        instance.setAccessible(true);
        instance.set(null, saved);
    }

    private void awaitPlayed(int n) throws InterruptedException {
        // Polls up to 100 times at 30 ms, about 3 s, then asserts the exact count, so an extra
        // packet fails the test too.
        for (int i = 0; i < 100 && played.size() < n; i++) {
            Thread.sleep(30);
        }
        assertEquals(n, played.size());
    }

    @Test
    public void sendsTheCallIdAndCarriesAudioBothWays() throws Exception {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] callId = new byte[4 + 18];
        in.readFully(callId);
        // 18 is the 17 bytes of the ID plus the trailing zero byte.
        assertArrayEquals(concat(new byte[]{(byte) 0xF5, 0, 0, 18}, "audio-1@127.0.0.1".getBytes(), new byte[1]), callId);

        byte[] a = rtp(1, 160, 1, 2, 3), b = rtp(2, 320, 4, 5);
        peer.getOutputStream().write(concat(frame(a), frame(b)));
        awaitPlayed(2);
        assertArrayEquals(a, played.get(0));
        assertArrayEquals(b, played.get(1));

        OnTcpRtpPacketParam prm = new OnTcpRtpPacketParam();
        prm.setBYTE(rtp(3, 480, 6, 7, 8));
        // Handing the packet to the engine's completion callback is what makes the socket write
        // it; the 15-byte packet comes out as 24 00 00 0F followed by the packet.
        SipApp.ep.onRtpHandlerComplete(prm);
        byte[] got = new byte[4 + 15];
        in.readFully(got);
        assertArrayEquals(frame(prm.getBYTE()), got);
    }

    @Test
    public void joinsSplitPacketsAndResyncsAfterABadHeader() throws Exception {
        OutputStream out = peer.getOutputStream();
        byte[] a = frame(rtp(1, 160, 1, 2, 3, 4)), b = frame(rtp(2, 320, 5)), c = frame(rtp(3, 480, 6));
        // a packet split inside its header, then a read that does not start with 0x24, dropped whole
        byte[][] chunks = {Arrays.copyOf(a, 3), concat(Arrays.copyOfRange(a, 3, a.length), b),
                concat(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, frame(rtp(9, 900, 9))), c};
        for (byte[] chunk : chunks) {
            out.write(chunk);
            out.flush();
            Thread.sleep(150);
        }
        awaitPlayed(3);
        // Each entry is its frame minus the 4-byte header; the rtp(9) packet inside the junk read
        // is lost along with it, so c is third.
        assertArrayEquals(Arrays.copyOfRange(a, 4, a.length), played.get(0));
        assertArrayEquals(Arrays.copyOfRange(c, 4, c.length), played.get(2));
    }

    @Test
    public void stopsReadingWhenTheRelayClosesTheConnection() throws Exception {
        peer.close();
        // Closing the relay side must end the reading thread within 2 s.
        socket.handlerPackTh.join(2000);
        assertFalse(socket.handlerPackTh.isAlive());
    }
}
