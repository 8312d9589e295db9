/*
 * Receives an RTP video stream over UDP, fills small sequence gaps by asking the sender to resend,
 * and passes the packets in order to DecodeManager. It also answers the peer's resend requests
 * from a store of packets it sent. The receive thread checks each datagram. Resend requests are
 * answered on a new thread, requested resends are cached in recvLossArray, and other packets are
 * framed with a 4-byte header into bufferDatas. The push thread reads those frames back and uses
 * handleLossUdpPack either to fill gaps from the cache or to drop data until a key frame. It hands
 * the rest to the decoder. The socket and the resend-request state are static, so every instance
 * shares them and each constructor resets them.
 */
package org.pjsip.socket;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.pjsip.decode.DecodeManager;

public class UdpSocket implements ISCSocket {
	private static final String TAG = "UdpSocket";
	/**
	 * Shared by every instance; it is created by bindLocalPort or lazily by sendPacket, and the
	 * receive thread polls every 2 ms until it exists.
	 */
	static DatagramSocket udpSocket;
	byte[] recevData=new byte[1500];
	DatagramPacket udpPacket = new DatagramPacket(recevData, recevData.length);

	String remoteAddr;
	int remotePort;
	InetAddress inetAddress;

	volatile boolean exitRecvTh = false;
	private static int SENTSIZE=400;
	ArrayList<byte[]> sentArray = new ArrayList<byte[]>(SENTSIZE);
	/**
	 * Sequence window: a jump larger than this between two sequence numbers, such as the 16-bit
	 * wrap from 65535 to 0, restarts tracking instead of counting as a loss.
	 */
	int MAX_PACKVALUE = 500;
	int headPos = 0;
	int tailPos = 0;
	/**
	 * Last sequence seen by the receive thread; -1 means the next packet starts tracking afresh.
	 */
	int lastRecvSeq = -1;
	private static int REQLOSSRTPCOUNT=100;
	private static int[] reqLossRtpSeqs=new int[REQLOSSRTPCOUNT];
	private static int currentLossSeq=0;
	/**
	 * Packets that arrived in answer to a resend request, kept so the push thread can put them
	 * back in order; guarded by recvLossLock because both threads use it.
	 */
	private static ArrayList<byte[]> recvLossArray = new ArrayList<byte[]>(REQLOSSRTPCOUNT);
	static int recvLossCount=0;
	static int recvLossPos=0;
	private Lock lock = new ReentrantLock();//锁对象
	private static Lock recvLossLock = new ReentrantLock();//锁对象
	public int lastTimeStamp = -1;
	// 0: no loss, 1: dropping packets until the next key frame,
	// 2: loss detected while the current packet belongs to a key frame
	public int lossFlag = 0;
	private int markSeq = -1;
	volatile boolean exitSendToDecodeTh = false;
	private static int BUFFER_SIZE = 1024 * 100;
	/**
	 * Byte stream between the two threads: each packet is stored as a 4-byte header followed by
	 * its RTP bytes.
	 */
	QueueArray bufferDatas = new QueueArray(BUFFER_SIZE, "UdpSocket");
	public static int localPort = -1;
	/**
	 * Length read from a header whose packet bytes have not all arrived yet; while nonzero, the
	 * push thread skips reading a header.
	 */
	int rtpPacketLength = 0;
	byte[] packetRtp = new byte[1600];
	byte[] packetOut = new byte[4 + 1600];
	/**
	 * Next sequence the decoder expects; -1 means the next packet sets it.
	 */
	private int decodeNeedRtpSeq = -1;
	Thread handlersendTh;
	Thread recevThread;
	int rtpLength;

	/**
	 * Resets the shared static loss state and starts both threads; the socket is not opened here.
	 * If the host can't be resolved, inetAddress stays null, so sendPacket sends nothing and every
	 * resend request is ignored.
	 */
	public UdpSocket(String remoteAddr_, int remotePort_) {
		if (bufferDatas != null) {
			bufferDatas.clearQueue();
		}
		exitSendToDecodeTh = false;
		exitRecvTh = false;
		currentLossSeq=0;
		Arrays.fill(reqLossRtpSeqs, -1);
		recvLossCount=0; // resends cached in an earlier call are not looked up again
		recvLossPos=0;
		this.remoteAddr = remoteAddr_;
		this.remotePort = remotePort_;
		try {
			this.inetAddress = InetAddress.getByName(remoteAddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		prepareRecevTh();
		preparePushTh();
	}

	private void prepareRecevTh() {
		recevThread = new Thread(new Runnable() {
			public void run() {
				// Runs until destroy sets exitRecvTh; any exception, including one from receive on
				// a closed socket, is printed and the loop goes on.
				while (!exitRecvTh) {
					try {
						if (udpSocket == null || udpSocket.isClosed()) {
							 try {
								Thread.sleep(2);
								continue;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} 
						udpSocket.receive(udpPacket);
						final int packetLength = udpPacket.getLength();
						final byte[] receData = udpPacket.getData();
						if (isRequestLossPack(receData)) {
							continue;
						}
						// markCurrentSeq returns true for packets that must not be queued: cached
						// resends, duplicates and late packets.
						if (!markCurrentSeq(receData)) {
							// Header layout checked by the push thread: 0x24, 0, then the length
							// big-endian; a 172-byte packet gives 0x24, 0, 0x00, 0xAC.
							packetOut[0] = 0x24;
							packetOut[1] = 0;
							packetOut[2] = (byte) (packetLength >> 8);
							packetOut[3] = (byte) (packetLength);
							System.arraycopy(receData, 0, packetOut, 4, packetLength);
							boolean result = bufferDatas.enqueue(packetOut, 4+packetLength);
							// With the queue full, this retries every 1 ms, so receiving stalls
							// until the push thread frees room.
							while (!result) {
								try {
									Thread.sleep(1);
								} catch (Exception e) {
									e.printStackTrace();
								}
								result = bufferDatas.enqueue(packetOut, 4 + packetLength);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		recevThread.start();
	}
	private boolean judgeReqLossSeq(int currentSeq){
		for(int i=0;i<REQLOSSRTPCOUNT;i++){
			if(reqLossRtpSeqs[i]==currentSeq){
				return true;
			}
		}
		return false;
	}

	/**
	 * Ring write that wraps, so after 100 requests the oldest slot is overwritten; callers hold
	 * recvLossLock.
	 */
	private void addLossSeq(int lossSeq){
		reqLossRtpSeqs[currentLossSeq]=lossSeq;
		currentLossSeq++;
		currentLossSeq=currentLossSeq%REQLOSSRTPCOUNT;
	}
	/**
	 * Example: with lastRecvSeq 100, packet 104 sends requests for 101, 102 and 103, records them,
	 * moves lastRecvSeq to 104 and returns false so 104 is queued; when 102 later arrives it is
	 * found in reqLossRtpSeqs, copied into recvLossArray and not queued.
	 */
	private boolean markCurrentSeq(byte[] receData) {
		int currentSeq = getSeqFromRtpByte(receData);
		// Copy of just the received bytes, since udpPacket's buffer is reused on the next receive.
		final byte[] arrayData = new byte[udpPacket.getLength()];
		System.arraycopy(receData, 0, arrayData, 0, arrayData.length);
		if (Math.abs(currentSeq - lastRecvSeq) > MAX_PACKVALUE) {
			lastRecvSeq = -1;
		}
		if (lastRecvSeq == -1) {
			lastRecvSeq = currentSeq;
			return false;
		}
		if (lastRecvSeq + 1 != currentSeq) {
			if (judgeReqLossSeq(currentSeq)) {
				recvLossLock.lock();
				if (recvLossArray.size() < REQLOSSRTPCOUNT)
					recvLossArray.add(recvLossPos, arrayData);
				else {
					recvLossArray.set(recvLossPos, arrayData);
				}
				if (recvLossCount != REQLOSSRTPCOUNT) {
					recvLossCount++;
				}
				recvLossPos = (recvLossPos + 1) % REQLOSSRTPCOUNT;
				recvLossLock.unlock();
				return true;
			} else if (currentSeq > this.lastRecvSeq && (currentSeq - this.lastRecvSeq) < 50) {
				recvLossLock.lock();
				for (int i = 1; i < currentSeq - this.lastRecvSeq; i++) {
					sendReqLossRtp(this.lastRecvSeq + i);
					addLossSeq(this.lastRecvSeq + i);
				}
				this.lastRecvSeq = currentSeq;
				recvLossLock.unlock();
				return false;
			} else {
				Log.e(TAG, "error lastRecvSeq :" + this.lastRecvSeq
						+ " current seq :" + currentSeq);
				if (currentSeq > this.lastRecvSeq) {
					// Too many lost to ask for: tracking goes on from the current packet.
					this.lastRecvSeq = currentSeq;
					return false;
				}
			}
			// Reached when the packet is not newer than lastRecvSeq, such as a duplicate or a late
			// packet never requested; it is dropped and lastRecvSeq stays.
			return true;
		} else {
			lastRecvSeq = currentSeq;
			return false;
		}
	}

	/**
	 * Builds the 6-byte request matched by isRequestLossPack: 0xf5 0x02 0x00 0x02, then the wanted
	 * sequence big-endian.
	 */
	private void sendReqLossRtp(int seq) {
		byte[] data = new byte[6];
		data[0] = (byte) 0xf5;
		data[1] = (byte) 0x02;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x02;
		data[4] = (byte) (seq >> 8);
		data[5] = (byte) seq;
		sendPacket(data, 6);
	}

	/**
	 * RTP sequence number from bytes 2 and 3, big-endian: 0x01, 0x2C gives 300.
	 */
	public int getSeqFromRtpByte(byte[] rtpData) {
		int seq = (rtpData[2] & 0xff) << 8;
		int low = rtpData[3] & 0xff;
		seq += low;
		return seq;
	}

	/**
	 * Opens the shared socket only if none exists; returns false when one is already open or
	 * creation fails.
	 */
	public static boolean bindLocalPort(int udpLocalPort) {
		if (udpSocket == null) {
			try {
				udpSocket = new DatagramSocket(udpLocalPort);
				localPort = udpLocalPort;
				Log.d(TAG, "recevSocket1  " + localPort);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public byte[] getLossRtpPack(int seq) {
		recvLossLock.lock();
		for (int i = 0; i < recvLossCount; i++) {
			byte[] loss = recvLossArray.get(i);
			if (loss != null && seq == getSeqFromRtpByte(loss)) {
				recvLossLock.unlock();
				return loss;
			}
		}
		recvLossLock.unlock();
		return null;
	}

	/**
	 * Builds the 32-bit RTP timestamp from bytes 4 to 7, big-endian; the mask and the unsigned
	 * shift keep sign extension of bytes 5 and 6 out of the higher bits.
	 */
	public void updateDecodeLastTimeStamp(byte[] rtpData) {
		int bits0to7 = rtpData[7] & 0xff;
		int bits8to15 = (rtpData[6] << 8) & 0xff00;
		int bits16to23 = (rtpData[5] << 24) >>> 8;
		int bits24to31 = rtpData[4] << 24;
		lastTimeStamp = bits0to7 | bits8to15 | bits16to23 | bits24to31;
	}

	/**
	 * Returns true for packets to discard while lossFlag is set. With flag 2, the packet's
	 * timestamp is recorded and the flag becomes 1. With flag 1, packets sharing lastTimeStamp
	 * belong to the frame being dropped. A packet with a new timestamp resumes decoding only if it
	 * is a key-frame NAL and, for an FU-A fragment (type 28), has the start bit in byte 13.
	 */
	public boolean isDropPacket(byte[] rtpData) {
		int bits0to7 = rtpData[7] & 0xff;
		int bits8to15 = (rtpData[6] << 8) & 0xff00;
		int bits16to23 = (rtpData[5] << 24) >>> 8;
		int bits24to31 = rtpData[4] << 24;
		int currentTimeStamp = bits0to7 | bits8to15 | bits16to23 | bits24to31;
		if (lossFlag == 0) {
			return false;
		} else {
			// RTP marker bit
			if ((rtpData[1] & 0x80) != 0) {
				markSeq = getSeqFromRtpByte(rtpData);
			}
			if (lossFlag == 1) {
				if (currentTimeStamp == lastTimeStamp) {
					return true;
				} else {
					int currentSeq = getSeqFromRtpByte(rtpData);
					if (isIkeyFrame(12, rtpData)) {
						if (((rtpData[13] & 0x80) != 0 && (rtpData[12] & 0x1f) == 28)
								|| (rtpData[12] & 0x1f) != 28) {
							if (markSeq + 1 != currentSeq && markSeq != currentSeq) {
								Log.e(TAG, "loss markSeq " + markSeq + " currentSeq " + currentSeq);
							}
							lastTimeStamp = -1;
							lossFlag = 0;
							Log.e(TAG, "new  ikey frame come2");
							return false;
						}
					}
					// Not a key frame start, so this frame is dropped too and its timestamp is
					// kept for its remaining packets.
					lastTimeStamp = currentTimeStamp;
					return true;
				}
			} else if (lossFlag == 2) {
				lastTimeStamp = currentTimeStamp;
				lossFlag = 1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the NAL type from byte start, or for FU-A (type 28) from the FU header after it, and
	 * accepts types 5, 2, 7 and 8.
	 */
	public boolean isIkeyFrame(int start, byte[] rtpData) {
		if ((rtpData[start] & 0x1f) == 0x1c) {
			start += 1;
		}
		if (rtpData.length >= start) {
			byte value = (byte) (rtpData[start] & 0x1f);
			return value == 5 || value == 2 || value == 7 || value == 8;
		} else {
			return false;
		}
	}
	public boolean isSPSPPSkeyFrame(int start, byte[] rtpData) {
		if ((rtpData[start] & 0x1f) == 0x1c) {
			start += 1;
		}
		if (rtpData.length >= start) {
			return (rtpData[start] & 0x1f) == 7 || (rtpData[start] & 0x1f ) == 8;
		} else {
			return false;
		}
	}

	private void preparePushTh() {
		handlersendTh = new Thread(new Runnable() {
			public void run() {
				while (!exitSendToDecodeTh) {
					try {
						// A header is read only when no partly received packet is pending, so a
						// length read earlier survives while its bytes arrive.
						if (rtpPacketLength == 0) {
							byte[] header = bufferDatas.dequeue(4);
							if (header == null) {
								Thread.sleep(1);
								continue;
							}
							// A header not starting with 0x24 means the framing is out of step;
							// the queue is cleared and the picture dropped so framing restarts
							// with the next packet.
							if ((header[0] & 0xff) != 0x24) {
								for (int i = 0; i < 4; i++) {
									Log.e(TAG, "error " + i + "  ;" + Integer.toHexString(header[i] & 0xff));
								}
								rtpPacketLength = 0;
								bufferDatas.clearQueue();
								DecodeManager.getInstance().dropCurrentPic();
								Log.e(TAG, " drop pic 2");
								Thread.sleep(5);
								continue;
							}
							rtpPacketLength = (header[2] & 0xff) << 8;
							rtpPacketLength += header[3] & 0xff;
						}
						if (rtpPacketLength > bufferDatas.getValidSize()) {
							Thread.sleep(5);
							continue;
						}
						packetRtp = bufferDatas.dequeue(rtpPacketLength);
						rtpLength = rtpPacketLength;
						rtpPacketLength = 0;

						if (handleLossUdpPack(packetRtp)) {
							DecodeManager.getInstance().dropCurrentPic();
							Log.e(TAG, " drop pic 1 seq:" + getSeqFromRtpByte(packetRtp));
							continue;
						}
						// Only decoded packets update lastTimeStamp, which isDropPacket compares
						// against once a loss starts.
						updateDecodeLastTimeStamp(packetRtp);
						DecodeManager.getInstance().handleData(packetRtp, rtpLength);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, " error push " + e.getMessage());
					}
				}
			}
		});
		handlersendTh.start();
	}

	/**
	 * Returns true when the packet must not be decoded. Example: with decodeNeedRtpSeq 10 and
	 * packet 13, after a 100 ms wait, 10, 11 and 12 are taken from the cache and decoded before
	 * 13, and the next expected becomes 14. If one is missing, those before it stay decoded, this
	 * packet is dropped, and lossFlag becomes 2 for a key-frame packet, else 1.
	 */
	private boolean handleLossUdpPack(byte[] rtpData) {
		int currentSeq = getSeqFromRtpByte(rtpData);
		if (lossFlag != 0) {
			if (isDropPacket(rtpData)) {
				return true;
			}
			lossFlag = 0;
			decodeNeedRtpSeq = currentSeq + 1;
		} else if (decodeNeedRtpSeq == -1)
			decodeNeedRtpSeq = currentSeq + 1;
		else {
			if (Math.abs(currentSeq - decodeNeedRtpSeq) < MAX_PACKVALUE) {
				if (currentSeq == decodeNeedRtpSeq) {
					decodeNeedRtpSeq += 1;
				} else if (currentSeq > decodeNeedRtpSeq) {
					try {
						// Pauses the push thread so resends requested by the receive thread can
						// arrive and be cached.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					for (int i = 0; i < currentSeq - decodeNeedRtpSeq; i++) {
						byte[] lossData;
						lossData = getLossRtpPack(decodeNeedRtpSeq + i);
						if (lossData == null) {
							Log.e(TAG, "重请求缓存中 为NULL seq:" + (decodeNeedRtpSeq + i));
							if (isIkeyFrame(12, rtpData)) {
								lossFlag = 2;
								Log.e(TAG, "重请求缓存中 为NULL 2");
							} else {
								Log.e(TAG, "重请求缓存中 为NULL 1");
								lossFlag = 1;
							}
							return true;
						} else {
							DecodeManager.getInstance().handleData(lossData, lossData.length);
						}
					}
					decodeNeedRtpSeq = currentSeq + 1;
				} else {
					// An older packet than expected is dropped, and tracking restarts from the
					// next packet.
					Log.e(TAG, "seq < decodeNeedRtpSeq  seq:" + currentSeq);
					decodeNeedRtpSeq = -1;
					return true;
				}
			} else {
				// A jump beyond MAX_PACKVALUE, such as a sequence wrap, resyncs on this packet
				// without loss handling.
				decodeNeedRtpSeq = currentSeq + 1;
				lossFlag = 0;
				Log.e(TAG, "seq - decodeNeedRtpSeq > " + MAX_PACKVALUE);
			}
		}
		return false;
	}

	public void sendPacket(byte[] data, int length) {
		try {
			if (udpSocket == null) {
				udpSocket = new DatagramSocket(localPort);
				Log.e(TAG, "recevSocket2  " + localPort);
			}
			if (inetAddress == null) {
				return;
			}
			DatagramPacket datagramPacket = new DatagramPacket(data, length,
					inetAddress, remotePort);
			byte[] packBytes = new byte[length];
			System.arraycopy(data, 0, packBytes, 0, length);
			udpSocket.send(datagramPacket);
			if ((data[0] & 0xff) != 0xf5) { // resend requests are not RTP and are not kept
				enqueueToSentBuffer(packBytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "sendError  " + localPort);
		}
	}

	/**
	 * Any packet with the request header returns true and is never queued, but only one from the
	 * remote address is answered.
	 */
	private boolean isRequestLossPack(final byte[] recevData) {
		if ((recevData[0] & 0xff) == 245 && (recevData[1] & 0xff) == 2
				&& (recevData[2] & 0xff) == 0 && (recevData[3] & 0xff) == 2) {
			InetAddress sourceAddress = udpPacket.getAddress();
			if (inetAddress == null || sourceAddress == null
					|| !inetAddress.equals(sourceAddress)) {
				return true;
			}
			final int resLossRtpSeq = ((recevData[4] & 0xff) << 8)
					+ (recevData[5] & 0xff);
			// Answered on its own thread so the search and send don't hold up the receive loop.
			new Thread(new Runnable() {
				public void run() {
					if (resLossRtpSeq >= 0) {
						byte[] data = dequeueFromSentBuffer(resLossRtpSeq);
						if (data != null) {
							sendPacket(data, data.length);
						}
					}
				}
			}).start();
			return true;
		}
		return false;
	}

	/**
	 * While the ring is filling, tailPos equals its size, so add appends; after SENTSIZE packets,
	 * set overwrites the oldest.
	 */
	private void enqueueToSentBuffer(byte[] data) {
		lock.lock();
		synchronized (sentArray) {
			if (sentArray.size() < SENTSIZE)
				sentArray.add(tailPos, data);
			else {
				sentArray.set(tailPos, data);
			}
			tailPos = (tailPos + 1) % SENTSIZE;
		}
		lock.unlock();
	}

	/**
	 * Returns the first stored packet with that sequence, or null once it has been overwritten.
	 */
	private byte[] dequeueFromSentBuffer(int seq) {
		lock.lock();
		synchronized (sentArray) {
			int size = sentArray.size();
			for (int i = 0; i < size; i++) {
				byte[] data = sentArray.get(i);
				int dataSeq = getSeqFromRtpByte(data);
				if (dataSeq == seq) {
					lock.unlock();
					return data;
				}
			}
		}
		lock.unlock();
		return null;
	}

	/**
	 * Stops both threads through their flags and interrupts, then closes and clears the shared
	 * socket, which ends a blocked receive and leaves every instance without a socket.
	 */
	public void destroy() {
		if (recevThread != null) {
			exitRecvTh = true;
			try {
				recevThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			bufferDatas.clearQueue();
		}
		if (handlersendTh != null) {
			exitSendToDecodeTh = true;
			try {
				handlersendTh.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		bufferDatas.clearQueue();
	}
}
