/*
 * Connects a TCP socket to a host and port, optionally sends the static call id first, then runs
 * two threads that turn the incoming byte stream into packets for the decoder. The receive thread
 * reads up to 1500 bytes at a time and rebuilds packets framed by a 0x24 byte, a channel byte and
 * a two-byte big-endian length. It passes each one through a frame-count drop policy and enqueues
 * it, header included, into a shared queue. The second thread dequeues a header, waits for the
 * full body and hands the body to DecodeManager. The threads share the error flag, which makes the
 * receive thread resynchronise, and frameCount, which outside callers lower through
 * minusFrameCount.
 */
package org.pjsip.socket;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.pjsip.decode.DecodeManager;

public class TcpSocket implements ISCSocket {

    private static final String TAG = "TcpSocket";

    /**
     * Capacity handed to the packet queue: 4096 * 1000 = 4,096,000.
     */
    private static int BUFFER_SIZE = 4096 * 1000;
    /**
     * When non-null at construction the constructor sends it before any other data; both destroy
     * methods reset it to null, so it must be set again before each new connection.
     */
    public static String callId = null;
    /**
     * Frame limit: once frameCount reaches this value isDropPacket starts discarding frames until
     * a key packet can be kept.
     */
    private static final int FRAMECONTAINER = 40;

    int sPort;
    InetAddress inetAddress;
    Socket tcpSocket;
    public static Context mContext;

    InputStream inputStream = null;
    OutputStream outputStream;

    /**
     * Holds complete framed packets, header included, written by the receive thread and read by
     * the decode thread.
     */
    QueueArray bufferDatas = new QueueArray(BUFFER_SIZE, TAG);
    byte[] packetRtp = new byte[1600];
    int rtpPacketLength = 0;
    int rtpLength;
    Thread handlerPackTh;
    Thread handlersendTh;
    byte[] packetCallId;
    /**
     * Both exit flags are volatile so the loops see changes made by the destroy methods on another
     * thread.
     */
    volatile boolean exitSendToDecodeTh = false;
    volatile boolean exitRecvTh = false;
    /**
     * Set by the decode thread on a bad header or by the receive thread on a read exception; while
     * true, the receive thread discards reads until one starts with 0x24.
     */
    boolean error = false;

    int lossFlag = 0;// 0:正常 1:队列溢出 2-4:丢帧处理阶段

    /**
     * Holds the unfinished tail of the previous read, a partial header or packet, so the next read
     * can complete it.
     */
    byte[] oldBuffer = new byte[5000];
    int oldBufLen = 0;
    /**
     * Timestamp field of the last packet seen; a change marks the start of a new frame in
     * isDropPacket.
     */
    long timestamp = 0;
    /**
     * Raised at each new timestamp that is not SPS/PPS, lowered by minusFrameCount and zeroed
     * whenever the queue is cleared.
     */
    int frameCount = 0;
    /**
     * Stays false until the first SPS/PPS packet arrives; until then every packet is discarded and
     * the queue kept empty.
     */
    boolean pushToQueue = false;
    private int recvFrameCount = 0;

    /**
     * All exceptions are caught and logged, so a failed lookup or connect leaves the streams null
     * and starts no thread; sendPacket then returns at once.
     */
    public TcpSocket(String ip, int port) {
        try {
            if (bufferDatas != null)
                bufferDatas.clearQueue();

            sPort = port;
            inetAddress = InetAddress.getByName(ip);
            tcpSocket = new Socket(inetAddress, port);
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }

            tcpSocket.setSendBufferSize(256 * 1024);    //发送缓冲区
            tcpSocket.setReceiveBufferSize(256 * 1024);  //接收缓冲区
            // Disables Nagle's algorithm so small packets are sent without waiting to be merged.
            tcpSocket.setTcpNoDelay(true);

            outputStream = tcpSocket.getOutputStream();
            inputStream = tcpSocket.getInputStream();

            // Sent before either thread starts, so the call id is the first data on the
            // connection.
            if (callId != null)
                sendPreCallId();

            exitSendToDecodeTh = false;
            exitRecvTh = false;

            frameCount = 0;
            prepareRecvDatas();
            preparePushTh();
        } catch (Exception e) {
            Log.d(TAG, "error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A nonzero rtpPacketLength means a header was already dequeued and only its body is awaited,
     * so the header is never taken twice while data trickles in.
     */
    private void loopBuffer2Decoder() {
        while (!exitSendToDecodeTh) {
            try {
                if (rtpPacketLength == 0) { // 最后一次解析rtp包是完整的
                    byte b[] = bufferDatas.dequeue(4); // 取出来4个字节的rtp包头
                    if (b == null) {
                        Thread.sleep(1);  // 睡1毫秒再取
                        continue;
                    } else {
                        // 包头校验
                        if ((b[0] & 0xFF) != 0x24) { // 包头不是0x24，清空本地队列，重新开始解析
                            // A bad first byte means the queue is out of step: it is cleared,
                            // frameCount zeroed, the decoder told to drop its current picture, and
                            // error set so the receive thread skips input until a read starts with
                            // 0x24.
                            error = true;
                            for (int i = 0; i < 4; i++) {
                                Log.e(TAG, "error " + i + "  ;" + Integer.toHexString(b[i] & 0xFF));
                            }
                            rtpPacketLength = 0;
                            bufferDatas.clearQueue();
                            frameCount = 0;
                            DecodeManager.getInstance().dropCurrentPic();

                            Thread.sleep(2);
                            continue;
                        }
                    }
                    // 取包长
                    rtpPacketLength |= (b[2] & 0xFF) << 8;
                    // rtpPacketLength is zero here, so the two ORs just build the big-endian
                    // length from bytes 2 and 3; bytes 0x01,0x00 give 256. Byte 1 is ignored.
                    rtpPacketLength |= (b[3] & 0xFF) << 0;
                }
                // The length stays set, so the next pass goes straight back to this check without
                // dequeuing.
                if (rtpPacketLength > bufferDatas.getValidSize()) {
                    Thread.sleep(5);  // 数据不足，睡5毫秒再取
                    continue;
                }

                // Only the body is taken, since the 4 header bytes were dequeued above.
                packetRtp = bufferDatas.dequeue(rtpPacketLength);
                rtpLength = rtpPacketLength;
                rtpPacketLength = 0;
                pushRtpPack2Decoder(packetRtp, rtpLength);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, " error push " + e.getMessage());
            }
        }
    }

    private void preparePushTh() {
        handlersendTh = new Thread(new Runnable() {
            @Override
            public void run() {
                loopBuffer2Decoder();
            }
        });
        handlersendTh.start();
    }

    /**
     * Reads the low five bits of the byte at index; if they equal 0x1C the type comes from the
     * next byte instead. True for types 7 and 8. Callers pass 16, the first byte after the 4-byte
     * frame header and a further 12 bytes.
     */
    public static boolean isSPSPPSFrame(int index, byte[] input) {
        if ((input[index] & 0x1F) == 0x1C) {
            index++;
        }
        if (input.length >= index) {
            return (input[index] & 0x1F) == 0x07 || (input[index] & 0x1F) == 0x08;
        }
        return false;
    }

    /**
     * Same lookup as isSPSPPSFrame but also accepts types 5 and 2, so every packet that passes
     * isSPSPPSFrame passes here too.
     */
    public boolean isIkeyFrame(int index, byte[] input) {
        if ((input[index] & 0x1F) == 0x1C) {
            index++;
        }
        if (input.length >= index) {
            byte nal_unit_type = (byte) (input[index] & 0x1F);
            return ((nal_unit_type == 0x05) || (nal_unit_type == 0x02) || (nal_unit_type == 0x07) || (nal_unit_type == 0x08));
        }
        return false;
    }

    /**
     * Runs until exitRecvTh is set or a read returns -1 because the peer closed the stream.
     */
    private void loop2RecvData() {
        byte[] tmpBuffer = new byte[1500];

        while (!exitRecvTh) {
            try {
                if (tcpSocket != null && inputStream != null) {
                    int len = -1;
                    if (error) {  // 解析错误，重新开始解析
                        resync:
                        {
                            // Whole reads are thrown away until one returns bytes starting with
                            // 0x24; that read is then processed normally and any cached partial
                            // packet is dropped.
                            do {
                                if (error && inputStream != null) {
                                    len = inputStream.read(tmpBuffer);
                                } else
                                    break resync;
                            } while (len == 0 || (len > 0 && tmpBuffer[0] != 0x24));
                            error = false;
                            oldBufLen = 0; // 出错前残留的半包作废
                        }
                    } else {
                        len = inputStream.read(tmpBuffer);
                    }
                    if (len < 0) // 对端关闭了连接，结束接收
                        break;
                    if (len > 0)
                        handleRecvData2Buffer(tmpBuffer, len);
                } else {
                    // After a failed sendPacket nulls the socket, the thread idles here until
                    // exitRecvTh is set.
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                // 读取异常
                error = true;
                // error is set so the next pass resynchronises.
                Log.e(TAG, " error recv " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void prepareRecvDatas() {
        handlerPackTh = new Thread(new Runnable() {
            @Override
            public void run() {
                loop2RecvData();
            }
        });
        handlerPackTh.start();
    }

    /**
     * Releases one frame from the count that isDropPacket compares with FRAMECONTAINER; never goes
     * below zero.
     */
    public void minusFrameCount() {
        if (frameCount <= 0) return;
        frameCount--;
    }

    /**
     * totalLen counts bytes not yet turned into packets, readLen is the position in tmpBuffer and
     * outputLen the bytes already in outpacket. With no cache, a 1500-byte read and a first length
     * of 256: the header fills 4 bytes, 256 more are copied, totalLen falls to 1240 and the next
     * header is read from tmpBuffer[260].
     */
    private void handleRecvData2Buffer(byte[] tmpBuffer, int len) {
        // Large enough for the biggest accepted packet, 2000 bytes plus the 4-byte header.
        byte[] outpacket = new byte[3000];
        int totalLen = len;
        int readLen = 0;
        int outputLen = 0;
        int rtpLen = 0;

        // Fewer than 10 bytes in total are cached whole for the next call.
        if (oldBufLen + len < 10) {// 数据太少，先缓存
            System.arraycopy(tmpBuffer, 0, oldBuffer, oldBufLen, len);
            oldBufLen += len;
            return;
        }

        // 剩余的长度足够，处理的时候补全
        if (oldBufLen > 4) {
            // More than four cached bytes already hold the whole header, so the cache starts
            // outpacket and tmpBuffer is read from 0.
            System.arraycopy(oldBuffer, 0, outpacket, 0, oldBufLen);
            outputLen = oldBufLen;
            totalLen += oldBufLen;
            readLen = 0;    // tmpBuf从0开始取
        }
        // 应对一个独立包变成多个packet，如果非法也向后移动，进而丢弃;剩余的长度不够，需要从tmpBuffer补充
        else if (oldBufLen > 0) {
            // With one to four cached bytes, four bytes from tmpBuffer are added so outpacket
            // surely holds the header; bytes beyond the header count as body, which needLen allows
            // for.
            System.arraycopy(oldBuffer, 0, outpacket, 0, oldBufLen);
            System.arraycopy(tmpBuffer, 0, outpacket, oldBufLen, 4);
            outputLen = oldBufLen + 4;
            totalLen += oldBufLen;
            readLen = 4; // tmpBuffer 取的最后一次从4开始
        }
        // 应对一个独立包变成多个packet，包头合法的时候，不需要补，直接获取整个包
        else {
            System.arraycopy(tmpBuffer, 0, outpacket, 0, 4);
            outputLen = 4;
            readLen = 4; // tmpBuffer 取的最后一次从4开始，包头校验通过以后，原始buffer的index往后移动了4，这里应对一个独立包变成多个packet
        }
        oldBufLen = 0;

        // When a header fails this check the loop ends and the rest of the read is discarded;
        // error is not set here.
        while ((outpacket[0] & 0xFF) == 0x24) {   // 通过包头校验了
            // 取包头里面的长度,rtp 里面的value的长度
            rtpLen = (outpacket[2] & 0xFF) << 8;// 取出来packet的高位
            rtpLen += (outpacket[3] & 0xFF) << 0;  // 取出来packet的低位

            // An oversized length drops both the cache and the rest of this read.
            if (rtpLen > 2000) {  // 长度异常，丢弃
                Log.e(TAG, "rtpLen:" + rtpLen);
                oldBufLen = 0;
                return;
            }
            // Packet split across reads: if a header for 1000 bytes is found with 300 bytes left,
            // those 300 are cached. On the next 1500-byte read outpacket starts with them,
            // totalLen is 1800 and needLen below is 704.
            if (rtpLen > totalLen - 4) {  // 变包
                System.arraycopy(outpacket, 0, oldBuffer, 0, outputLen);
                oldBufLen = outputLen;

                int bufLenRest = len - readLen;
                if (bufLenRest > 0) {
                    System.arraycopy(tmpBuffer, readLen, oldBuffer, oldBufLen, bufLenRest);   // 下次从新的tmpBuffer重新读取
                    oldBufLen += bufLenRest;
                }
                return;
            }

            //读到缓冲区
            int needLen = rtpLen + 4 - outputLen;  // rtpLen:0x100，他需要copy 0x104 个字节，有4个字节的包头
            // needLen is the body still missing: rtpLen + 4 minus what outpacket already holds.
            if (needLen >= 0) {
                System.arraycopy(tmpBuffer, readLen, outpacket, outputLen, needLen);
                readLen += needLen;
                outputLen += needLen;
            } else {
                Log.e(TAG, "error!!!   needLen: " + needLen + " rtpLen: " + rtpLen + " outputLen: " + outputLen);
            }

            // isDropPacket runs before the pushToQueue gate, so timestamp tracking and drop state
            // advance even before the first SPS/PPS.
            if (!isDropPacket(outpacket)) {
                // 通话开始，前面虽然收到packet，但是由于没有等到SPS，PPS，丢弃前面的packet
                if (!pushToQueue && isSPSPPSFrame(16, outpacket)) {
                    pushToQueue = true;
                    Log.e(TAG, "pushToQueue");
                }

                //如果未开始，则需要将判断帧计数及清空本地队列
                if (!pushToQueue) {
                    frameCount = 0;
                    bufferDatas.clearQueue();
                }

                //推送至队列
                if (pushToQueue) {
                    if (outputLen <= 0) {
                        Log.e(TAG, "error!!!  outputLen:" + outputLen);
                    }
                    // The length passed includes the 4-byte header, which the decode thread reads
                    // back to find the body size.
                    bufferDatas.enqueue(outpacket, outputLen);
                }
            }
            totalLen -= outputLen;

            // Four or more bytes after the next header position start another packet in this read.
            if (totalLen > 4) { // 如果剩余的字节数超过4个，重新读取接下来的包
                System.arraycopy(tmpBuffer, readLen, outpacket, 0, 4);
                outputLen = 4;
                readLen += 4;
            } else if (totalLen > 0) {  // 变包
                // One to four bytes are too few for a header, so they are cached for the next
                // read.
                System.arraycopy(tmpBuffer, readLen, oldBuffer, 0, totalLen);
                oldBufLen = totalLen;
                return;
            } else if (totalLen == 0) {  // 正好，正常退出
                return;
            }

            if (totalLen < 0) {
                Log.e(TAG, "error!!!   totalLen" + totalLen);
                return;
            }
        }
        // Reached only after a header fails the 0x24 check; the unread part of tmpBuffer is
        // discarded.
        oldBufLen = 0;
    }

    /**
     * Bytes 8 to 11 form a big-endian timestamp; each new value starts a frame. lossFlag 0 counts
     * frames; once frameCount reaches 40 it becomes 1, and at the next frame 2. State 2 keeps
     * packets until a key packet, which is dropped and moves to 3. State 3 drops until the next
     * frame, then 4. Dropped frames are not counted.
     */
    public boolean isDropPacket(byte[] data) {
        int value0 = data[11] & 0xFF;
        int value1 = data[10] & 0xFF;
        int value2 = data[9] & 0xFF;
        int value3 = data[8] & 0xFF;
        long ts = value0 | (value1 << 8) | (value2 << 16) | (value3 << 24);

        boolean isframestart = false;
        if (ts != timestamp) {
            recvFrameCount++;
            timestamp = ts;
            isframestart = !isSPSPPSFrame(16, data);//不是SPS/PPS包
            if (lossFlag == 1) {
                lossFlag = 2;
            }
            if (lossFlag == 3) {
                lossFlag = 4;
            }
        }

        if (frameCount >= FRAMECONTAINER && lossFlag == 0) {//队列溢出
            lossFlag = 1;
        }

        switch (lossFlag) {
            case 0:
            case 1:
                if (isframestart) {
                    frameCount++;
                }
                return false;
            case 2:
                if (isIkeyFrame(16, data)) {
                    lossFlag = 3;
                    return true;
                }
                if (isframestart) {
                    frameCount++;
                }
                return false;
            case 3:
                //丢弃此帧
                return true;
            // In state 4 non-key packets are dropped; a key packet is also dropped and returns to
            // state 3 if frameCount still exceeds 40, otherwise the state resets to 0 and the
            // packet is kept and counted.
            case 4:
                if (!isIkeyFrame(16, data)) {
                    return true;
                }
                if (frameCount > FRAMECONTAINER) { //溢出等待
                    lossFlag = 3;
                    return true;
                }
                lossFlag = 0;
                // fall through
            default:
                if (isframestart) {
                    frameCount++;
                }
                return false;
        }
    }

    private void pushRtpPack2Decoder(byte[] packetRtp, int packetLen) {
        DecodeManager.getInstance().handleData(packetRtp, packetLen);
    }

    /**
     * Frame layout: marker byte -11, zero, big-endian length of the id plus one, the id bytes in
     * the default charset, then a trailing zero. For "abc" the packet is 8 bytes with length 4.
     */
    private void sendPreCallId() {
        if (tcpSocket == null || outputStream == null)
            return;
        try {
            byte[] callIdBytes = callId.getBytes();
            packetCallId = new byte[4 + 1 + callIdBytes.length];
            packetCallId[0] = -11;
            packetCallId[1] = 0x00;
            packetCallId[2] = (byte) ((callIdBytes.length + 1) >> 8);
            packetCallId[3] = (byte) (callIdBytes.length + 1);
            System.arraycopy(callIdBytes, 0, packetCallId, 4, callIdBytes.length);
            packetCallId[packetCallId.length - 1] = 0x00;
            outputStream.write(packetCallId, 0, packetCallId.length);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so one buffer serves every instance; len must be at most 1600 to fit behind the
     * 4-byte header.
     */
    static byte[] packetOut = new byte[1604];

    /**
     * Frames the packet like received data: 0x24, channel 0 and the 16-bit length, so len 300
     * writes bytes 0x01,0x2C.
     */
    @Override
    public void sendPacket(byte[] packet, int len) {
        if (tcpSocket == null || outputStream == null)
            return;
        boolean sucess = true;
        try {
            packetOut[0] = 0x24;
            packetOut[1] = 0x00;
            packetOut[2] = (byte) (len >> 8);
            packetOut[3] = (byte) (len);
            System.arraycopy(packet, 0, packetOut, 4, len);
            outputStream.write(packetOut, 0, 4 + len);
        } catch (IOException e) {
            sucess = false;
            e.printStackTrace();
        }
        // On a write failure the streams and socket are closed and nulled, so later sends return
        // at once and the receive thread idles.
        if (!sucess) {
            try {
                outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                tcpSocket.close();
                outputStream = null;
                tcpSocket = null;
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The receive side is stopped first; closing its input stream also closes the socket.
     */
    @Override
    public void destroy() {
        destroyRec();
        destroySend();
        try {
            if (tcpSocket != null) {
                tcpSocket.close();
                tcpSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void destroySend() {

        try {
            callId = null;
            if (handlersendTh != null) {
                exitSendToDecodeTh = true;
                try {
                    // Waits at most 50 ms, so the thread may still be running when this returns.
                    handlersendTh.join(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tcpSocket != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void destroyRec() {
        try {
            callId = null;
            pushToQueue = false;
            if (tcpSocket != null) {
                // Closing a socket's input stream closes the socket, which makes a blocked read in
                // the receive thread return or throw.
                inputStream.close();
                inputStream = null;
            }

            if (handlerPackTh != null) {
                exitRecvTh = true;
                try {
                    handlerPackTh.join(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cleared after the receive thread has been told to stop, so it is not refilled by
                // that thread's current loop pass once it ends.
                bufferDatas.clearQueue();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
