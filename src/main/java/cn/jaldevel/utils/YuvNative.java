/*
 * Wraps a native YUV rotation object from the sc_yuv_native library, which is loaded when the
 * class initializes. A Rotate instance holds the handle returned by new_rotate and passes it to
 * each native call; its setters push type, width, height and degree to the native side and cache
 * them for the getters, while the input and output buffers are handed over without being kept. The
 * handle is freed by destroy or, failing that, by finalize.
 */
package cn.jaldevel.utils;

public final class YuvNative {
	
	public static final int ROTATE_0 = 0;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	
	public static class Rotate {
		public Rotate() {
			initialize();
		}
		
		public int getType() {
			return type;
		}
		
		public void setType(int type) {
			// A zero handle means destroy has already run; the cached field changes only after the
			// native call returns, so a getter does not report a value the native side never
			// received.
			if (0 != _self) {
				rotate_setType(_self, type);
				this.type = type;
			} else {
				throw new IllegalStateException("must call initialize() first.");
			}
		}
		
		public int getWidth() {
			return width;
		}
		
		public void setWidth(int width) {
			if (0 != _self) {
				rotate_setWidth(_self, width);
				this.width = width;
			} else {
				throw new IllegalStateException("must call initialize() first.");
			}
		}
		
		public int getHeight() {
			return height;
		}
		
		public void setHeight(int height) {
			if (0 != _self) {
				rotate_setHeight(_self, height);
				this.height = height;
			} else {
				throw new IllegalStateException("must call initialize() first.");
			}
		}
		
		public int getDegree() {
			return degree;
		}
		
		public void setDegree(int degree) {
			if (0 != _self) {
				rotate_setDegree(_self, degree);
				this.degree = degree;
			} else {
				throw new IllegalStateException("must call initialize() first.");
			}
		}
		
		public void setInputBuffer(byte[] iBuffer) {
			if (0 != _self) {
				rotate_setInputBuffer(_self, iBuffer);
			} else {
				throw new IllegalStateException("must call initialize() first.");
			}
		}
		
		public void setOutputBuffer(byte[] oBuffer) {
			if (0 != _self) {
				rotate_setOutputBuffer(_self, oBuffer);
			} else {
				throw new IllegalStateException("must call initialize() first.");
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			destroy();
			super.finalize();
		}
		
		/**
		 * Only the constructor calls this, and the zero check keeps a second call from allocating
		 * another native object.
		 */
		private synchronized void initialize() {
			if (0 != _self) {
				return;
			}
			_self = new_rotate();
		}
		
		/**
		 * Resetting the handle to zero makes later setters and process throw
		 * IllegalStateException, and makes a repeated destroy, such as the one from finalize, do
		 * nothing.
		 */
		public synchronized void destroy() {
			if (0 == _self) {
				return;
			}
			del_rotate(_self);
			_self = 0;
		}
		
		/**
		 * Synchronized with destroy so the handle cannot be freed while a native process call is
		 * using it; the result is whatever rotate_process returns.
		 */
		public synchronized int process(byte[] iBuffer, byte[] oBuffer) {
			if (0 != _self) {
				return rotate_process(_self, iBuffer, oBuffer);
			} else {
				throw new IllegalStateException("must call initialize() first.");
			}
		}
		
		private long _self = 0;
		private int type, width, height, degree;
	}
	
	private static native long new_rotate();
	
	private static native void del_rotate(long self);
	
	private static native void rotate_setType(long self, int type);

	private static native void rotate_setWidth(long self, int width);

	private static native void rotate_setHeight(long self, int height);
	
	private static native void rotate_setDegree(long self, int degree);
	
	private static native void rotate_setInputBuffer(long self, byte[] iBuffer);
	
	private static native void rotate_setOutputBuffer(long self, byte[] oBuffer);
	
	private static native int rotate_process(long self, byte[] iBuffer, byte[] oBuffer);

	static {
		System.loadLibrary("sc_yuv_native");
	}
}
