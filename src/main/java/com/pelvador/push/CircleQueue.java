/*
 * head and tail are ever-growing counters, and each slot is the counter modulo the size. When more
 * than size frames are pending, head jumps so the oldest are lost. For example, with size 3 and
 * five adds, tail is 5 and head is 2, so frames 2, 3 and 4 are read next.
 */
package com.pelvador.push;

/** 定长环形帧队列：满时覆盖最旧的一帧，一个线程写一个线程读，不加锁 */
public class CircleQueue {
    private final byte[][] items;
    private volatile int head;
    private volatile int tail;

    public CircleQueue(int size) {
        items = new byte[size][];
    }

    public void add(byte[] data) {
        int i = tail % items.length;
        // The slot's buffer is reused and reallocated only when the frame length changes.
        if (items[i] == null || items[i].length != data.length) items[i] = new byte[data.length];
        System.arraycopy(data, 0, items[i], 0, data.length);
        tail++;
        if (tail - head > items.length) head = tail - items.length;
    }

    /** 取最旧的一帧拷入 out，没有时返回 false */
    public boolean getCircleQueueItem(byte[] out) {
        if (head >= tail) return false;
        byte[] item = items[head % items.length];
        // The copy is cut to the shorter of the two arrays.
        System.arraycopy(item, 0, out, 0, Math.min(out.length, item.length));
        head++;
        return true;
    }
}
