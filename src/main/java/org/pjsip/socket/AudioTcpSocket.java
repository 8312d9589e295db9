/*
 * Carries audio RTP over one TCP connection using interleaved frames: a 0x24 byte, a channel byte
 * and a big-endian 16-bit length, followed by that many payload bytes. The constructor connects,
 * may first announce the call with a 0xF5 frame, and then starts two threads. One thread reads the
 * socket and splits the stream into whole frames queued in bufferDatas. The other dequeues them
 * and passes each payload to SipApp.ep.onReceiveBytes. The shared volatile error flag links the
 * two: on a bad header the consumer clears the queue, and the reader skips input until a chunk
 * starts with 0x24.
 */
package org.pjsip.socket;

import android.util.Log;

import cn.jaldevel.sc_sip.app.SipApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.pjsip.decode.DecodeManager;
import org.pjsip.pjsua2.OnTcpRtpPacketParam;

public class AudioTcpSocket implements ISCSocket {
	private static final String TAG = "AudioTcpSocket";
	InetAddress inetAddress;
	Socket tcpSocket;
	OutputStream outputStream = null;
	InputStream inputStream = null;

	private static int BUFFER_SIZE = 4096;
	/**
	 * Holds whole frames with their headers, as queued by handleRecvData2Buffer; the decoder
	 * thread reads each back out in two dequeues, header then payload.
	 */
	QueueArray bufferDatas = new QueueArray(BUFFER_SIZE, "TcpSocket");

	byte[] packetCallId;// 发送的callId
	byte[] packetRtp = new byte[1600];

	Thread handlerPackTh; // 处理接收的包
	Thread handlersendTh; // 向解码器处理

	int rtpLength;//rtp音频数据 当前的实际长度
	/**
	 * Zero means the decoder thread still needs a 4-byte header; otherwise it holds the payload
	 * length already read, so the header is not dequeued twice while waiting for the payload.
	 */
	int rtpPacketLength = 0;// rtp音频数据 完整的包的长度

	volatile boolean exitSendToDecodeTh = false; // 线程的退出标志
	volatile boolean exitRecvTh = false;

	/**
	 * Set by the decoder thread on a bad header or by the reader on a read exception; only the
	 * reader clears it, once a read chunk starts with 0x24.
	 */
	volatile boolean error = false;

	String filePath = "";

	/**
	 * Keeps the bytes of a frame split across socket reads until a later read completes it;
	 * oldBufLen counts the valid bytes.
	 */
	private byte[] oldBuffer = new byte[5000];
	private int oldBufLen = 0;

	/**
	 * Read by the constructor before the threads start, and set to null by both destroy methods,
	 * so a later socket sends no call frame unless it is set again.
	 */
	public static String callId;

	public static AudioTcpSocket getInstance() {
		return instance;
	}

	private static AudioTcpSocket instance;

	public AudioTcpSocket(String ip, int port) {
		try {
			// instance is set before connecting, so getInstance returns this object even if the
			// connection below fails; such failures are only logged.
			instance = this;
			if (bufferDatas != null) {
				bufferDatas.clearQueue();
			}
			inetAddress = InetAddress.getByName(ip);
			tcpSocket = new Socket(inetAddress, port);
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 256k 的发送缓存和接收缓存
			tcpSocket.setSendBufferSize(256 * 1024);
			tcpSocket.setReceiveBufferSize(256 * 1024);
			tcpSocket.setTcpNoDelay(true);

			outputStream = tcpSocket.getOutputStream();
			inputStream = tcpSocket.getInputStream();
			// The call frame is written before the threads start, so it precedes any audio frame
			// on the stream.
			if (callId != null) {
				sendPreCallId();
			}
			exitSendToDecodeTh = false;
			exitRecvTh = false;
			prepareRecvDatas();
			preparePushTh();
		} catch (Exception e) {
			Log.d(TAG, "error : " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void prepareRecvDatas() {
		handlerPackTh = new Thread(new Runnable() {
			public void run() {
				loop2RecvData();
			}
		});
		handlerPackTh.start();
	}

	private void preparePushTh() {
		handlersendTh = new Thread(new Runnable() {
			public void run() {
				try {
					// Registers this thread with the library before it calls onReceiveBytes.
					SipApp.ep.libRegisterThread(Thread.currentThread().getName() + "AudioTcpSocket");
					loopBuffer2Decoder();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		handlersendTh.start();
	}

	/**
	 * 将 buffer中的数据交给解码器
	 */
	private void loopBuffer2Decoder() {
		while (!exitSendToDecodeTh) {
			try {
				// Worked example: header 24 00 00 A0 gives 0x00<<8 + 0xA0 = 160, so the loop then
				// waits until at least 160 bytes are queued before dequeuing the payload.
				if (rtpPacketLength == 0) {
					byte[] header = bufferDatas.dequeue(4);
					if (header == null) {
						Thread.sleep(1);
						continue;
					}
					if ((header[0] & 0xff) != 0x24) { //不为交错帧格式的包 ，出错
						error = true; //出错情况 ，丢弃当前队列内的所有数据
						for (int index = 0; index < 4; index++) {
							String hex = Integer.toHexString((header[index] & 0xff));
							Log.e(TAG, "error " + index + "  ;" + hex);
						}
						rtpPacketLength = 0;
						bufferDatas.clearQueue();// 清理队列，后期会导致RTP中丢数据
						DecodeManager.getInstance().dropCurrentPic();
						Thread.sleep(2);
						continue;
					}
					rtpPacketLength = (header[2] & 0xff) << 8;//音频包长度信息
					rtpPacketLength += header[3] & 0xff;
				}
				// rtpPacketLength stays set here, so the next pass skips the header read and
				// retries only this check.
				if (rtpPacketLength > bufferDatas.getValidSize()) { // 当前接收buffer中的数据是否大于当前包的长度
					Thread.sleep(2);
					continue;
				}
				packetRtp = bufferDatas.dequeue(rtpPacketLength);
				rtpLength = rtpPacketLength;
				rtpPacketLength = 0;
				OnTcpRtpPacketParam param = new OnTcpRtpPacketParam();
				param.setLength(rtpLength);
				param.setBYTE(packetRtp);
				SipApp.ep.onReceiveBytes(param);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, " error push " + e.getMessage());
			}
		}
	}

	/**
	 * 接收TCP数据到缓存
	 */
	private void loop2RecvData() {
		// One read returns at most 1500 bytes, so a frame can span reads and is rebuilt in
		// handleRecvData2Buffer.
		byte[] packetIn = new byte[1500];
		while (!exitRecvTh) {
			try {
				if (tcpSocket == null || inputStream == null) {
					Thread.sleep(5);
					continue;
				}
				int inLen = -1;
				// While in error state, whole chunks are discarded; a chunk beginning with 0x24 is
				// taken as the start of a frame and processed below.
				if (error) {
					// 出错后循环读取，直到第一字节变成正常值再走。
					while (error && inputStream != null) {
						inLen = inputStream.read(packetIn);
						if (inLen < 0) {
							break;
						}
						if (inLen > 0) {
							if (packetIn[0] == (byte) 0x24) {
								error = false;
								oldBufLen = 0; // 出错前残留的半包作废
							}
						}
					}
				} else {
					inLen = inputStream.read(packetIn);
				}
				if (inLen < 0) { // 对端关闭了连接，结束接收
					break;
				}
				if (inLen > 0) {
					handleRecvData2Buffer(packetIn, inLen);
				}
			} catch (Exception e) {
				error = true;
				Log.e(TAG, " error recv " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 用于处理接收到的rtp包
	 */
	private void handleRecvData2Buffer(byte[] src, int len) {
		// rebufin collects one frame at a time: outLen counts its filled bytes, srcIdx is the next
		// unread byte of src, and totalLen counts stashed plus new bytes not yet enqueued.
		byte[] rebufin = new byte[3000];
		int totalLen = 0, outLen = 0, rtpLen = 0, needLen = 0, srcIdx = 0;
		// Fewer than ten bytes in all are stashed until more data arrives.
		if (oldBufLen + len < 10) {
			System.arraycopy(src, 0, oldBuffer, oldBufLen, len);
			oldBufLen += len;
			return;
		} else {
			// More than four stashed bytes already include a full header.
			if (oldBufLen > 4) {
				System.arraycopy(oldBuffer, 0, rebufin, 0, oldBufLen);
				outLen = oldBufLen;
				totalLen = oldBufLen + len;
				srcIdx = 0;
			} else if (oldBufLen > 0) {
				System.arraycopy(oldBuffer, 0, rebufin, 0, oldBufLen);
				System.arraycopy(src, 0, rebufin, oldBufLen, 4);
				srcIdx = 4;
				outLen = oldBufLen + 4;
				totalLen = oldBufLen + len;
			} else {
				System.arraycopy(src, 0, rebufin, 0, 4);
				outLen = 4;
				srcIdx = 4;
				totalLen = len;
			}
			oldBufLen = 0;
		}
		// Worked example: nothing stashed and a 300-byte read whose header gives 160. Then outLen
		// is 4, srcIdx 4 and totalLen 300; needLen 160 fills the frame to 164 bytes, which are
		// enqueued. totalLen drops to 136, and the next header is taken from src at index 164.
		while ((rebufin[0] & 0xFF) == 0x24) { // 交错帧数据包
			rtpLen = (rebufin[2] & 0xFF) << 8;
			rtpLen += (rebufin[3] & 0xFF);
			if (rtpLen > 2000) { // 包过长，丢弃缓存，退出去读取新的包
				Log.e(TAG, "rtpLen:" + rtpLen);
				oldBufLen = 0;
				return;
			}
			if (rtpLen > (totalLen - 4)) { // 包不完整，已读部分放入oldBuffer
				System.arraycopy(rebufin, 0, oldBuffer, 0, outLen);
				oldBufLen = outLen;
				int restLen = len - srcIdx;
				if (restLen > 0) {
					System.arraycopy(src, srcIdx, oldBuffer, outLen, restLen);
					oldBufLen += restLen;
				}
				return;
			}
			needLen = rtpLen + 4 - outLen; // 要分开的长度
			if (needLen >= 0) {
				System.arraycopy(src, srcIdx, rebufin, outLen, needLen);
				srcIdx += needLen; // 改变原始包的读入位置.
				outLen += needLen; // 改变拆分后的包总长度
			} else {
				Log.e(TAG, "error!!!   needLen: " + needLen + " rtpLen: " + rtpLen + " outputLen: " + outLen);
			}
			if (outLen > 0) {
				Log.e(TAG, "error!!!  outputLen:" + outLen);
				bufferDatas.enqueue(rebufin, outLen);
			}

			totalLen -= outLen;
			if (totalLen > 4) {
				System.arraycopy(src, srcIdx, rebufin, 0, 4); //将包的前四个字节读进包中
				srcIdx += 4; //改变读入位置
				outLen = 4; // 改变输入包的大小
			} else if (totalLen > 0) { // 包不完整，剩余部分放入oldbuff
				System.arraycopy(src, srcIdx, oldBuffer, 0, totalLen);
				oldBufLen = totalLen;
				return;
			} else if (totalLen == 0) {
				return;
			} else {
				Log.e(TAG, "error!!!   totalLen" + totalLen);
				return;
			}
		}
		// 不为交错包，丢弃缓存
		oldBufLen = 0;
	}

	/**
	 * 发送callId，用于识别是哪个通话
	 */
	private void sendPreCallId() {
		// The payload is the callId bytes plus a trailing zero, so the length field is
		// callIdBytes.length + 1; an 8-byte id gives a 13-byte frame.
		if (tcpSocket != null && outputStream != null) {
			try {
				byte[] callIdBytes = callId.getBytes();
				packetCallId = new byte[callIdBytes.length + 1 + 4];
				packetCallId[0] = (byte) 0xF5;
				packetCallId[1] = 0;
				packetCallId[2] = (byte) ((callIdBytes.length + 1) >> 8);
				packetCallId[3] = (byte) (callIdBytes.length + 1);
				System.arraycopy(callIdBytes, 0, packetCallId, 4, callIdBytes.length);
				packetCallId[packetCallId.length - 1] = 0;
				outputStream.write(packetCallId, 0, packetCallId.length);
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static scratch buffer reused by every call on every instance; its 1604 bytes fit a 4-byte
	 * header plus at most 1600 payload bytes.
	 */
	static byte[] packetOut = new byte[1604];

	public void sendPacket(byte[] buffer, int size) {
		if (tcpSocket != null && outputStream != null) {
			boolean socketSending = true;
			try {

				packetOut[0] = 0x24;
				packetOut[1] = 0;
				packetOut[2] = (byte) (size >> 8);
				packetOut[3] = (byte) size;
				System.arraycopy(buffer, 0, packetOut, 4, size);
				outputStream.write(packetOut, 0, size + 4);
			} catch (IOException e) {
				e.printStackTrace();
				socketSending = false;
			}
			// After a failed write the streams and socket are closed and nulled, so later
			// sendPacket calls do nothing and the reader thread idles on the null check.
			if (!socketSending) {
				try {
					outputStream.close();
					if (inputStream != null) {
						inputStream.close();
					}
					tcpSocket.close();
					outputStream = null;
					tcpSocket = null;
					inputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void destroy() {
		// The receive side stops first; closing the input stream makes a blocked read throw, so
		// the reader can reach its exit flag.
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
		instance = null;
	}

	/**
	 * 释放发送资源
	 */
	public void destroySend() {
		try {
			callId = null;
			if (handlersendTh != null) {
				exitSendToDecodeTh = true;

				try {
					// Waits at most 50 ms; the thread may still be running when this returns.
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

	/**
	 * 释放接收资源
	 */
	public void destroyRec() {
		try {
			callId = null;
			if (tcpSocket != null) {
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
				// Cleared after the join, so frames the reader queued last are dropped too.
				bufferDatas.clearQueue();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
