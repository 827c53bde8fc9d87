/*
 * Holds one snore event's sample range, its threshold and its peak value, with the range length
 * available as a duration.
 */
package com.nortania.bali.analysis;

/**
 * 一次鼾声事件，起止位置为录音开始后的采样序号
 */
public class SnoreEvent {
    private int start;
    private int end;
    private int threshold;
    private int maxValue;

    public SnoreEvent(int start, int end, int threshold, int maxValue) {
        this.start = start;
        this.end = end;
        this.threshold = threshold;
        this.maxValue = maxValue;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Length in samples.
     */
    public int getDuration() {
        // For example, start 100 and end 350 give 250 samples; nothing here checks that end is at
        // least start.
        return end - start;
    }
}
