/*
 * Checks YuvNative.Rotate on a 4x2 frame in YV12 and NV21. It covers pixel order after 90, 180,
 * 270 and 0 degree turns, a -1 result for an unknown format or degree, and use of the buffers set
 * on the object when process gets nulls. Each Rotate is configured by setters, run, then
 * destroyed.
 */
package cn.jaldevel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.ImageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YuvNativeTest {

    /** A 4x2 YV12 frame: Y 0..7, then the 2x1 V plane and the 2x1 U plane. */
    private static final byte[] YV12 = {0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 30, 31};

    /**
     * The output has the input's length, and a result of 0 is asserted before it is returned.
     */
    private static byte[] rotate(int type, int degree, byte[] in) {
        YuvNative.Rotate rotate = new YuvNative.Rotate();
        rotate.setType(type);
        rotate.setWidth(4);
        rotate.setHeight(2);
        rotate.setDegree(degree);
        byte[] out = new byte[in.length];
        assertEquals(0, rotate.process(in, out));
        rotate.destroy();
        return out;
    }

    @Test
    public void rotatesYv12Clockwise() {
        // 0 1 2 3 / 4 5 6 7 turned clockwise is 4 0 / 5 1 / 6 2 / 7 3; each chroma plane turns alike.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 20, 21, 30, 31}, rotate(ImageFormat.YV12, 90, YV12));
    }

    @Test
    public void rotatesNv21PairsAndTurnsHalfAndThreeQuarters() {
        // NV21 chroma is one interleaved plane of V,U pairs: (20,30) and (21,31), which move as
        // units.
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 20, 30, 21, 31};
        // At 90 degrees the row of two pairs becomes a column, so the pair order is unchanged.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 20, 30, 21, 31}, rotate(ImageFormat.NV21, 90, nv21));
        // At 180 degrees luma reverses and the pairs swap places, each keeping V before U.
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 21, 31, 20, 30}, rotate(ImageFormat.NV21, 180, nv21));
        // At 270 degrees the rows read 3 7, 2 6, 1 5, 0 4, and the pairs swap as at 180.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 21, 31, 20, 30}, rotate(ImageFormat.NV21, 270, nv21));
        // A zero turn copies the frame unchanged.
        assertArrayEquals(nv21, rotate(ImageFormat.NV21, 0, nv21));
    }

    @Test
    public void refusesUnknownTypeOrDegreeAndUsesTheBuffersSet() {
        YuvNative.Rotate rotate = new YuvNative.Rotate();
        rotate.setWidth(4);
        rotate.setHeight(2);
        // RGB_565 is refused with -1 even with a valid degree.
        rotate.setType(ImageFormat.RGB_565);
        rotate.setDegree(90);
        byte[] out = new byte[YV12.length];
        assertEquals(-1, rotate.process(YV12, out));
        rotate.setType(ImageFormat.YV12);
        // A valid type alone is not enough; 45 degrees is refused too.
        rotate.setDegree(45);
        assertEquals(-1, rotate.process(YV12, out));
        rotate.setDegree(180);
        rotate.setInputBuffer(YV12);
        rotate.setOutputBuffer(out);
        // With null arguments, process reads and writes the buffers set just above. In YV12 at 180
        // degrees luma reverses, and each chroma plane reverses on its own: V 20 21 becomes 21 20,
        // U 30 31 becomes 31 30.
        assertEquals(0, rotate.process(null, null));
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 21, 20, 31, 30}, out);
        rotate.destroy();
    }
}
