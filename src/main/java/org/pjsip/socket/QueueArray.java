package org.pjsip.socket;

import android.util.Log;

/**
 * Bounded FIFO byte queue (a ring buffer) between the receiving, encoding and sending threads.
 * enqueue takes all of the bytes or none, dequeue(n) gives exactly n bytes or null, and
 * dequeueFrame gives the next H.264 NAL unit: from its start code up to the next start code.
 */
public class QueueArray {
    private final byte[] buf;
    private final String tag;
    private int head = 0;
    private int size = 0;

    public QueueArray(int capacity, String tag) {
        buf = new byte[capacity];
        this.tag = tag;
    }

    public synchronized boolean enqueue(byte[] data, int len) {
        if (data == null || len < 0 || len > data.length || len > buf.length - size) {
            return false;
        }
        int tail = (head + size) % buf.length;
        int first = Math.min(len, buf.length - tail);
        System.arraycopy(data, 0, buf, tail, first);
        System.arraycopy(data, first, buf, 0, len - first);
        size += len;
        return true;
    }

    public synchronized byte[] dequeue(int len) {
        if (len < 0 || len > size) {
            return null;
        }
        byte[] out = new byte[len];
        int first = Math.min(len, buf.length - head);
        System.arraycopy(buf, head, out, 0, first);
        System.arraycopy(buf, 0, out, first, len - first);
        head = (head + len) % buf.length;
        size -= len;
        return out;
    }

    /**
     * The queued bytes up to the next 00 00 01 or 00 00 00 01 after the leading start code, or
     * all of them when there is none (the producers queue whole frames).
     */
    public synchronized byte[] dequeueFrame() {
        if (size == 0) {
            return null;
        }
        int end = size;
        for (int i = 3; i + 2 < size; i++) {
            if (at(i) == 0 && at(i + 1) == 0 && at(i + 2) == 1) {
                end = at(i - 1) == 0 ? i - 1 : i;
                break;
            }
        }
        return dequeue(end);
    }

    private byte at(int i) {
        return buf[(head + i) % buf.length];
    }

    public synchronized int getValidSize() {
        return size;
    }

    public synchronized void clearQueue() {
        if (size > 0) {
            Log.d(tag, "clearQueue drops " + size + " bytes");
        }
        head = 0;
        size = 0;
    }
}
