/*
 * Holds the start and end sample indexes of a gap between two snore events; getLength is end minus
 * start, in samples.
 */
package com.nortania.bali.analysis;

public class SnoreSegment {
    /**
     * 一段暂停的起止位置
     */
    private int start;
    private int end;

    public SnoreSegment(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getLength() {
        return end - start;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
