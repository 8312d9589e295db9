/*
 * Drives UdpSocket against a loopback datagram socket that plays the relay. Packets from the relay
 * reach the decoder in sequence order, a gap makes the socket ask for the missing sequence number,
 * and a request from the relay gets a sent packet sent again. A loss too long to ask for is passed
 * over at the next key frame. The local port is bound with the static bindLocalPort before the
 * socket is built.
 */
package org.pjsip.socket;

import static com.lormeren.android.zwt.AppTestBase.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.pjsip.decode.DecodeManagerTest.attachDecoder;
import static org.pjsip.decode.DecodeManagerTest.rtp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.decode.DecodeManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** The video socket over UDP against a peer standing for the media relay. */
@RunWith(RobolectricTestRunner.class)
public class UdpSocketTest {
    private DatagramSocket relay;
    private UdpSocket socket;

    @After
    public void tearDown() {
        socket.destroy();
        relay.close();
        DecodeManager.getInstance().destroy();
        ShadowMediaCodec.clearCodecs();
    }

    private void send(byte[] data, int port) throws Exception {
        relay.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
    }

    private byte[] receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
        relay.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    @Test
    public void exchangesPacketsAndAsksForAndAnswersResends() throws Exception {
        List<byte[]> decoded = attachDecoder();
        relay = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        relay.setSoTimeout(5000);
        int free;
        // The probe is closed right away so that its port is free for bindLocalPort.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            free = probe.getLocalPort();
        }
        UdpSocket.bindLocalPort(free); // as MessageObj does when it offers UDP video (a port bound before stays)
        // localPort is read back instead of using free, since a port bound earlier stays.
        int local = UdpSocket.localPort;
        socket = new UdpSocket("127.0.0.1", relay.getLocalPort());

        send(rtp(1, 100, 0x67, 1), local);
        send(rtp(2, 200, 0x68, 2), local);
        send(rtp(3, 300, 0x65, 3), local);
        send(rtp(5, 500, 0x41, 5), local);
        // the gap is asked for: 0xF5 0x02 0x00 0x02 and the missing sequence number
        assertArrayEquals(new byte[]{(byte) 0xF5, 2, 0, 2, 0, 4}, receive());
        send(rtp(4, 400, 0x41, 4), local);
        send(rtp(6, 600, 0x41, 6), local);
        // Packet 5 was held until 4 came in, so the decoded order is 1 to 5; packet 6 is not
        // counted.
        for (int i = 0; i < 100 && decoded.size() < 5; i++) {
            Thread.sleep(30);
        }
        assertEquals(5, decoded.size());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 4}, decoded.get(3));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 5}, decoded.get(4));

        byte[] out = rtp(77, 7700, 0x41, 1, 2);
        socket.sendPacket(out, out.length);
        // The packet reaches the relay unchanged, with no framing.
        assertArrayEquals(out, receive());
        // Asking for 77 makes the socket send the same bytes again.
        send(new byte[]{(byte) 0xF5, 2, 0, 2, 0, 77}, local);
        assertArrayEquals(out, receive());
    }

    @Test
    public void goesOnAfterALossTooLongToAskFor() throws Exception {
        List<byte[]> decoded = attachDecoder();
        relay = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        int local = freePort();
        UdpSocket.bindLocalPort(local);
        socket = new UdpSocket("127.0.0.1", relay.getLocalPort());
        send(rtp(1, 100, 0x67, 1), local);
        send(rtp(2, 200, 0x68, 2), local);
        send(rtp(3, 300, 0x65, 3), local);
        // 96 packets lost, then a key frame
        for (int seq = 100; seq < 104; seq++) {
            send(rtp(seq, seq * 10, seq == 101 ? 0x65 : 0x41, seq), local);
            Thread.sleep(150);
        }
        for (int i = 0; i < 100 && decoded.size() < 4; i++) {
            Thread.sleep(30);
        }
        // Decoding picks up at the 0x65 packet of sequence 101, third in the list, then 102; 103
        // is not counted.
        assertEquals(4, decoded.size());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 101}, decoded.get(2));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 102}, decoded.get(3));
    }
}
