/*
 * Checks QueueArray as a fixed-size ring: an enqueue or dequeue moves the whole amount or nothing,
 * order holds when data wraps past the end, and dequeueFrame splits on H.264 start codes.
 */
package org.pjsip.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueueArrayTest {

    @Test
    public void takesAllOrNothingAndKeepsOrderAcrossTheEnd() {
        QueueArray q = new QueueArray(8, "test");
        assertTrue(q.enqueue(new byte[]{1, 2, 3, 4, 5, 6}, 5));
        // Five of the eight bytes are held, so four more would make nine and none are taken.
        assertFalse(q.enqueue(new byte[]{9, 9, 9, 9}, 4));
        assertNull(q.dequeue(6));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, q.dequeue(4));
        // Six bytes on top of the one left make seven, which wraps past the end of the 8-byte
        // buffer.
        assertTrue(q.enqueue(new byte[]{6, 7, 8, 9, 10, 11, 12}, 6));
        assertEquals(7, q.getValidSize());
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9, 10, 11}, q.dequeue(7));
        assertNull(q.dequeueFrame());
    }

    @Test
    public void dequeueFrameGivesOneNalUnitAtATime() {
        QueueArray q = new QueueArray(64, "test");
        byte[] frame = {0, 0, 0, 1, 0x67, 1, 0, 2, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 4, 5};
        q.enqueue(frame, frame.length);
        // Each unit keeps its own 4- or 3-byte start code and ends where the next start code
        // begins.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1, 0, 2}, q.dequeueFrame());
        assertArrayEquals(new byte[]{0, 0, 1, 0x68, 3}, q.dequeueFrame());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 4, 5}, q.dequeueFrame());
        assertEquals(0, q.getValidSize());
    }
}
