/*
 * Turns a stream of RTP packets carrying H.264 into decoded video on a TextureView. handleData
 * checks each packet and rebuilds NAL units with 4-byte start codes in lastFrameBuf. It flushes
 * the buffer to pushToDecoder when the RTP timestamp changes or an FU-A end fragment arrives.
 * pushToDecoder waits for a first SPS/PPS frame, then sends frames either to MediaCodec, which
 * renders straight to the view's surface, or to the native onFrame2. Native output comes back
 * through renderSurfaceView, which queues RGB frames for a draw thread that paces them and paints
 * the canvas. createHardDecoder or createSoftDecoder must run first because they allocate the
 * buffer; destroy frees everything and clears the singleton.
 */
package org.pjsip.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.pjsip.socket.ISCSocket;
import org.pjsip.socket.QueueArray;
import org.pjsip.socket.TcpSocket;

public class DecodeManager {
	private static final String TAG = "DecodeManager";

	/**
	 * Created lazily by getInstance and set back to null by destroy, so the next getInstance after
	 * destroy builds a fresh object.
	 */
	private static DecodeManager instance;

	public MediaCodec mediaCodec;

	public TextureView mSurfaceView;
	public SurfaceTexture mSurfaceTexture;
	public QueueArray rgbDecodedBuff;
	public Thread drawBitmapTh;

	public ISCSocket scSocket;

	/**
	 * Holds the frame being assembled in Annex B form, and pos is the next write index. It stays
	 * null until a create method runs, and while it is null hasRoom drops every packet.
	 */
	private byte[] lastFrameBuf = null;
	int pos = 0;
	long lastTime = 0;
	int picWidth = 1280;
	int picHeight = 720;
	public boolean isHardDecode = true;
	private boolean initOk = false;
	private boolean drawing = false;
	private long lastRenderTime = 0;
	public boolean createDecoder = false;

	private boolean ipcFlag = false;
	/**
	 * Zero means no timestamp has been seen yet.
	 */
	private int lastTimeStamp = 0;
	public long totalDecodeFrame = 0;
	/**
	 * Set after a single-NAL packet. While it is set, a sequence gap is not treated as a loss, and
	 * an FU-A start fragment may be appended to a non-empty buffer.
	 */
	boolean lastFrameIsFull = false;
	int lastSeq = -1;
	/**
	 * Until a frame whose first NAL is SPS or PPS has been pushed, pushToDecoder discards frames.
	 */
	boolean sps = false;
	int errorCount = 0;

	private DecodeManager() {

	}

	public static DecodeManager getInstance() {
		if (instance == null) {
			instance = new DecodeManager();
		}
		return instance;
	}

	/**
	 * Reads the big-endian sequence number from bytes 2 and 3; masking stops sign extension. For
	 * example, bytes 0x12 and 0x34 give 0x1234, which is 4660.
	 */
	private int getSeqFromRtpByte(byte[] rawBytes) {
		final int MASK = 0x00FF;
		int seq = (rawBytes[2] & MASK) << 8;
		seq += rawBytes[3] & MASK;
		return seq;
	}

	/**
	 * 解析RTP包，将H.264 NAL单元（含FU-A分片）拼成完整帧，时间戳变化或分片结束时送入解码器。
	 */
	public void handleData(byte[] rawBytes, int readBytes) {
		// The fixed RTP header is 12 bytes, so at least one payload byte is required. Resetting
		// pos drops any partly built frame.
		if (rawBytes == null || readBytes < 13 || readBytes > rawBytes.length) {
			pos = 0;
			Log.d("DecodeManger", "drop rtp error , wrong length");
			return;
		}
		// Only an exact 0x80 passes: version 2 with no padding, extension or CSRCs. That is what
		// lets the payload always start at byte 12.
		if (rawBytes[0] != (byte) 0x80) {
			pos = 0;
			Log.d("DecodeManger", "drop rtp error , wrong version");
			return;
		}
		// Builds the big-endian timestamp from bytes 4 to 7. The top byte is not masked, so the
		// value may be negative, which is harmless because it is only compared for equality.
		int curTimeStamp = ((rawBytes[4] << 24) | (0x00FF0000 & (rawBytes[5] << 24) >>> 8)
				| (0x0000FF00 & (rawBytes[6] << 8)) | (0x000000FF & rawBytes[7]));
		// A real timestamp of 0 looks the same as "none seen" and also lands here.
		if (lastTimeStamp == 0) {
			lastTimeStamp = curTimeStamp;
			pos = 0;// 从头开始，第一帧，丢弃之前的。
		}
		int curSeq = getSeqFromRtpByte(rawBytes);

		// The & 0xFFFF handles wraparound: lastSeq 65535 followed by 0 counts as consecutive.
		if (lastSeq == -1) {
			lastSeq = curSeq;
		} else if (((lastSeq + 1) & 0xFFFF) != curSeq && !lastFrameIsFull) {
			// 序号不连续，丢弃当前未完成的帧
			Log.e("DecodeManager", "drop error seq :" + curSeq + " lastSeq :" + lastSeq);
			pos = 0;
		}
		lastSeq = curSeq;

		// A new timestamp means the buffered access unit is complete, so it is decoded before the
		// new packet is stored.
		if (lastTimeStamp != curTimeStamp) {
			if (pos != 0) {
				pushToDecoder(lastFrameBuf, pos);
				lastFrameIsFull = false; // 每一个时间戳更新
				// Offset 4 skips the start code. Only frames that are not SPS/PPS are counted and
				// reported to the TCP socket.
				if (!isSPSPPSFrame(4, lastFrameBuf)) {
					if (scSocket != null && scSocket instanceof TcpSocket) {
						((TcpSocket) scSocket).minusFrameCount();
					}
					totalDecodeFrame++;
				}
			}
			lastTimeStamp = curTimeStamp;
			pos = 0;
		}
		// FU-A分片：起始分片写入起始码和重组的NAL头，结束分片后送入解码器。
		if ((rawBytes[12] & 0x1F) == 0x1C) {
			if (readBytes < 14) {
				pos = 0;
				Log.d("DecodeManger", "drop rtp error , wrong length");
				return;
			}
			// Start bit 0x80. This rebuilds the NAL header from the indicator's F and NRI bits
			// plus the FU header's type. For example, indicator 0x7C and header 0x85 give 0x60 +
			// 0x05 = 0x65.
			if ((rawBytes[13] & 0x80) == 0x80 && (pos == 0 || lastFrameIsFull)) {
				// Space is needed for 4 start-code bytes, 1 header byte and the payload after byte
				// 14.
				if (!hasRoom(5 + readBytes - 14)) {
					return;
				}
				lastFrameBuf[pos++] = 0;
				lastFrameBuf[pos++] = 0;
				lastFrameBuf[pos++] = 0;
				lastFrameBuf[pos++] = 1;
				lastFrameBuf[pos++] = (byte) ((rawBytes[12] & 0xE0) + (rawBytes[13] & 0x1F));
				System.arraycopy(rawBytes, 14, lastFrameBuf, pos, readBytes - 14);
				pos += (readBytes - 14);
			} else if ((rawBytes[13] & 0x40) == 0x40 && pos != 0) {
				if (!hasRoom(readBytes - 14)) {
					return;
				}
				System.arraycopy(rawBytes, 14, lastFrameBuf, pos, readBytes - 14);
				pos += (readBytes - 14);
				pushToDecoder(lastFrameBuf, pos);
				lastFrameIsFull = false; // 每一个时间戳更新
				if (!isSPSPPSFrame(4, lastFrameBuf)) {
					if (scSocket != null && scSocket instanceof TcpSocket) {
						((TcpSocket) scSocket).minusFrameCount();
					}
					totalDecodeFrame++;
				}

				pos = 0;

			} else if ((rawBytes[13] & 0xE0) == 0x00 && pos != 0) {
				if (!hasRoom(readBytes - 14)) {
					return;
				}
				System.arraycopy(rawBytes, 14, lastFrameBuf, pos, readBytes - 14);
				pos += (readBytes - 14);
			}
		} else {
			// A single NAL is copied with its own header from byte 12 behind a start code. Several
			// such NALs with one timestamp, such as SPS, PPS and a slice, pile up into one frame.
			if (!hasRoom(4 + readBytes - 12)) {
				return;
			}
			lastFrameBuf[pos++] = 0;
			lastFrameBuf[pos++] = 0;
			lastFrameBuf[pos++] = 0;
			lastFrameBuf[pos++] = 1;
			lastFrameIsFull = true; // 每一个时间戳更新
			System.arraycopy(rawBytes, 12, lastFrameBuf, pos, readBytes - 12);
			pos += (readBytes - 12);
		}
	}

	/**
	 * On failure pos is reset, so the whole partial frame is dropped, not just this packet. A
	 * negative size, from a short packet, is also rejected.
	 */
	private boolean hasRoom(int needed) {
		if (lastFrameBuf == null || needed < 0 || needed > lastFrameBuf.length - pos) {
			pos = 0;
			Log.e("DecodeManager", "drop frame, exceeds buffer size");
			return false;
		}
		return true;
	}

	/**
	 * Replacing the view releases the codec and rebuilds it against the new surface through
	 * resetDecode.
	 */
	public void setTextureView(TextureView textureView) {
		this.mSurfaceView = textureView;
		resetDecode();
	}

	native int initDecoder(int picWidth, int picHeight);

	native int onFrame2(byte[] buf, int length);

	native int deInitDecoder();

	/**
	 * If the byte at offset is an FU-A indicator, the FU header after it supplies the type; types
	 * 7 and 8 are SPS and PPS.
	 */
	public boolean isSPSPPSFrame(int offset, byte[] frame) {
		if ((frame[offset] & 0x1F) == 0x1C) {
			offset++;
		}
		if (frame.length < offset || (frame[offset] & 0x1F) == 7 || (frame[offset] & 0x1F) == 8) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Allocates the buffer and resets parsing state, then creates a 1280x720 AVC decoder that
	 * renders to the view's SurfaceTexture. If the texture is not ready yet, mediaCodec stays null
	 * and onFrame drops frames.
	 */
	public void createHardDecoder(TextureView textureView) {
		if (lastFrameBuf == null) {
			lastFrameBuf = new byte[3110410];
		}
		pos = 0;
		sps = false;// 第一帧应该为SPS信息
		lastTimeStamp = 0;
		this.mSurfaceView = textureView;
		totalDecodeFrame = 0;
		// A different SurfaceTexture on the view means the old codec's output surface is stale, so
		// the codec is released and rebuilt.
		if (mSurfaceTexture != null && mSurfaceView != null && mSurfaceTexture != mSurfaceView.getSurfaceTexture()) {
			try {
				mediaCodec.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSurfaceTexture = null;
			mediaCodec = null;
		}
		if (mediaCodec == null && mSurfaceView != null) {
			if (mSurfaceView.getSurfaceTexture() != null) {
				try {
					mediaCodec = MediaCodec.createDecoderByType("video/avc");

					MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", 1280, 720);
					// 比特率(码率)
					mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1024000);
					// 帧率
					mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
					mSurfaceTexture = this.mSurfaceView.getSurfaceTexture();
					mediaCodec.configure(mediaFormat, new Surface(mSurfaceTexture), null, 0);
					mediaCodec.start();
					createDecoder = true;
					ipcFlag = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Initialises the native decoder at 704x576. Setting initOk makes the next renderSurfaceView
	 * start the draw thread, and clearing denitDecoder allows one later deinit.
	 */
	public void createSoftDecoder(TextureView textureView) {
		if (lastFrameBuf == null) {
			lastFrameBuf = new byte[3110410];
		}
		sps = false;// 第一帧应该为SPS信息

		totalDecodeFrame = 0;
		this.mSurfaceView = textureView;

		initDecoder(704, 576);
		initOk = true;
		lastTime = 0;
		createDecoder = true;
		denitDecoder = false;
		lastTimeStamp = 0;
		pos = 0;
		Log.e(TAG, "initDecoder");
	}

	/**
	 * Runs on drawBitmapTh and dequeues one frame of width*height*4 bytes at a time. It shares
	 * lastTime with pushToDecoder for pacing. In hard mode it stops after the first frame, because
	 * MediaCodec renders itself.
	 */
	private void loopDraw() {
		SurfaceTexture surfaceTexture = mSurfaceView.getSurfaceTexture();
		while (drawing) {
			if (surfaceTexture != null) {
				try {
					byte[] bitmapRgb = rgbDecodedBuff.dequeue(picHeight * picWidth * 4);
					if (bitmapRgb == null || bitmapRgb.length == 0) {
						Thread.sleep(5);
						Log.i(TAG, "tmpBuffer is NULL!!!!");
						if (!drawing) {
							return;
						}
						continue;
					}
					long time = System.currentTimeMillis();
					// Keeps draws at least 25 ms apart: a last draw at 100 ms and now at 110 ms
					// gives a 15 ms sleep.
					if (lastTime != 0 && time - lastTime < 25) {
						try {
							Thread.sleep(25 - (time - lastTime));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					lastTime = System.currentTimeMillis();
					if (!isHardDecode) {
						drawCanvasBitmap(mSurfaceView, decodeToBitmap(bitmapRgb, picWidth, picHeight));
					} else {
						drawing = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "draw  error");
				}
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				TextureView view = mSurfaceView; // destroy() clears it before it stops the loop
				surfaceTexture = view != null ? view.getSurfaceTexture() : null;
				continue;
			}
		}
		return;
	}

	/**
	 * 将解码后的RGB数据放入绘制队列，首次调用时启动绘制线程。
	 */
	public void renderSurfaceView(byte[] frameBytes, int width, int height) {
		if (initOk) {
			picWidth = width;
			picHeight = height;
			rgbDecodedBuff = new QueueArray(picWidth * picHeight * 4 * 10, TAG);
			initOk = false;
			drawing = true;
			drawBitmapTh = new Thread(new Runnable() {
				@Override
				public void run() {
					if (mSurfaceView == null) {
						return;
					}
					loopDraw();
				}
			});
			drawBitmapTh.start();
		}

		// width*32*height is eight frames' worth, so a frame is dropped once eight are waiting.
		if (rgbDecodedBuff != null && rgbDecodedBuff.getValidSize() < width * 32 * height) {
			boolean isSuccess = rgbDecodedBuff.enqueue(frameBytes, frameBytes.length);
			if (!isSuccess) {
				Log.e(TAG, "enqueue error rbg is full2");
			}
		} else {
			Log.e(TAG, "enqueue error rbg is full");
		}

		return;
	}

	/**
	 * In hard mode it paces frames 25 ms apart and feeds MediaCodec only after an SPS or PPS has
	 * set ipcFlag.
	 */
	private void pushToDecoder(byte[] frame, int length) {

		// 第一帧应该为SPS信息
		if (!sps) {
			if (!isSPSPPSFrame(4, frame)) {
				return;
			} else {
				sps = true;
				Log.e("DecodeManager", " 第一帧是sps信息");
			}
		}
		if (!isHardDecode) {
			if (createDecoder) {
				onFrame2(frame, length);
			}
		} else {
			long time = System.currentTimeMillis();
			if (lastTime != 0 && time - lastTime < 25) {
				try {
					Thread.sleep(25 - (time - lastTime));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			lastTime = System.currentTimeMillis();
			if ((frame[4] & 0x1f) == 7) {
				Log.e("DecodeManager", "data is sps");
			}
			if ((frame[4] & 0x1f) == 8) {
				Log.e("DecodeManager", "data is pps");
			}
			if ((frame[4] & 0x1f) == 7 || (frame[4] & 0x1f) == 8) {
				ipcFlag = true;
			}
			if (ipcFlag) {
				onFrame(frame, 0, length);
			}
		}
	}
	/**
	 * dequeueInputBuffer uses a zero timeout, so if no input buffer is free the frame is silently
	 * dropped. Every ready output is then released with render true, which shows it on the
	 * surface.
	 */
	public void onFrame(byte[] buf, int offset, int length) {
		if (mSurfaceView == null) {
			return;
		}
		if (mediaCodec == null) {
			return;
		}
		try {
			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(buf, offset, length);
				mediaCodec.queueInputBuffer(inputBufferIndex, 0, length, 10000, 0);
			}
			if (length > 0) {
				// 一帧裸码流的末尾，清空输出缓存
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
				while (outputBufferIndex >= 0) {
					mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
					outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DecodeManager", "error hard decode: " + e.getMessage());
			if (mSurfaceView == null) {
				return;
			}
			errorCount++;
		}
	}

	/**
	 * Waits 200 ms after release before createHardDecoder, which also resets all parsing state.
	 */
	private void resetDecode() {
		if (mediaCodec != null)
			try {
				mediaCodec.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		mediaCodec = null;
		try {
			Thread.sleep(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		createHardDecoder(mSurfaceView);
	}

	/**
	 * Ensures deInitDecoder runs at most once per createSoftDecoder.
	 */
	private boolean denitDecoder = false;

	/**
	 * 停止解码，但是Surface的内容不变。
	 */
	public void destroy() {
		mSurfaceView = null;
		mSurfaceTexture = null;
		lastTime = 0;
		drawing = false;
		createDecoder = false;
		ipcFlag = false;
		totalDecodeFrame = 0;
		Log.i(TAG, "drawing is false!!!!");
		if (rgbDecodedBuff != null) {
			rgbDecodedBuff.clearQueue();
			rgbDecodedBuff = null;
		}
		if (drawBitmapTh != null) {
			try {
				drawBitmapTh.join(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			drawBitmapTh = null;
		}

		if (mediaCodec != null) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mediaCodec.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaCodec = null;
		}
		if (!isHardDecode) {
			initOk = false;
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!denitDecoder) {
				denitDecoder = true;
				deInitDecoder();
			}
		}
		lastFrameBuf = null;
		instance = null;
	}

	public void dropCurrentPic() {
		pos = 0;// 丢弃当前分析过的数据。
	}

	public void resetPic() {
		reset = true;
	}

	boolean reset = false;

	/**
	 * Flips the frame vertically and recycles the source bitmap, then stretches the flip to the
	 * full view bounds. A locked canvas is always unlocked and posted, even when the bitmap is
	 * null.
	 */
	public void drawCanvasBitmap(TextureView surfaceView, Bitmap bitmap) {
		// surfaceView is the TextureView that the bitmap render to
		// bitmap is the Bitmap that held the decoded frame.
		// step1: calculate scale fitPlaySurfaceView:
		int width = picWidth;
		int height = picHeight;
		float scaleX = mSurfaceView.getWidth() / (float) width;
		float scaleY = mSurfaceView.getHeight() / (float) height;
		float scale = Math.min(scaleX, scaleY);
		int matrixWidth = mSurfaceView.getWidth() - (int) (width * scale);
		int matrixHeight = mSurfaceView.getHeight() - (int) (height * scale);
		int bitmapX = matrixWidth / 2;
		int bitmapY = matrixHeight / 2;
		Canvas canvas = surfaceView.lockCanvas();
		if (canvas != null && bitmap != null) {
			try {
				Matrix matrix = new Matrix();
				matrix.postScale(1, -1);
				Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				canvas.drawBitmap(flipped, new Rect(0, 0, flipped.getWidth(), flipped.getHeight()),
						new Rect(0, 0, mSurfaceView.getWidth(), mSurfaceView.getHeight()),
						null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null)
					surfaceView.unlockCanvasAndPost(canvas);
			}
		} else {
			if (canvas != null) {
				surfaceView.unlockCanvasAndPost(canvas);
			}
		}

	}

	/**
	 * Updates picWidth and picHeight before converting, so out must hold w*h*4 bytes.
	 */
	public Bitmap decodeToBitmap(byte[] out, int w, int h) {
		picWidth = w;
		picHeight = h;
		return getBitmapFromRgb(out);
	}

	/**
	 * Converts NV21 data through a JPEG at quality 50, then decodes it and flips it vertically.
	 */
	Bitmap getBitmapFromYuv(byte[] data) {
		YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, picWidth, picHeight, null);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		yuvImage.compressToJpeg(new Rect(0, 0, picWidth, picHeight), 50, os);
		byte[] tmp = os.toByteArray();
		Bitmap bmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
		Matrix matrix = new Matrix();
		matrix.postScale(1, -1);
		bmp = Bitmap.createBitmap(bmp, 0, 0, picWidth, picHeight, matrix, true);
		return bmp;
	}

	/**
	 * copyPixelsFromBuffer reads picWidth*picHeight*4 bytes in ARGB_8888 layout and throws if data
	 * is shorter.
	 */
	Bitmap getBitmapFromRgb(byte[] data) {
		Bitmap bmp = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data));
		return bmp;
	}
}
