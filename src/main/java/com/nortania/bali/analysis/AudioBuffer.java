/*
 * Passes recorded byte buffers from the recording thread to the analysis thread through a static
 * bounded blocking queue. A static running flag tells the analyzer when to stop polling, and a
 * list of wall-clock timestamps records start, pause and resume. createQueue must run before
 * enqueue; until then enqueue drops data and dequeue returns null.
 */
package com.nortania.bali.analysis;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 录音缓冲区
 */
public class AudioBuffer {

    private static BlockingQueue<byte[]> bufferQueue;
    private static boolean isRunning = true;
    private static ArrayList<Long> recordPoints;

    public static void createQueue(int maxBuffers) {
        bufferQueue = new ArrayBlockingQueue<>(maxBuffers);
    }

    public synchronized static void addTimestamp(long timestamp) {
        if (recordPoints == null) {
            recordPoints = new ArrayList<>();
        }
        recordPoints.add(timestamp);
    }

    public static void enqueue(byte[] buffer) {
        if (bufferQueue != null) {
            try {
                // put blocks while the queue is full, so a slow analyzer holds back the recording
                // thread; on interrupt this buffer is lost.
                bufferQueue.put(buffer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] dequeue() throws InterruptedException {
        if (bufferQueue != null) {
            return bufferQueue.take();
        }
        return null;
    }

    public static int queueSize() {
        if (bufferQueue != null) {
            return bufferQueue.size();
        }
        return 0;
    }

    public static void stop() {
        isRunning = false;
    }


    /**
     * Drops the queue and re-arms the flag for the next session; the timestamp list is left as it
     * is.
     */
    public static void reset() {
        bufferQueue = null;
        isRunning = true;
    }


    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns the live list, not a copy, so a caller that clears or adds to it changes what every
     * other caller sees.
     */
    public synchronized static ArrayList<Long> getTimestamps() {
        if (recordPoints == null) {
            recordPoints = new ArrayList<>();
        }
        return recordPoints;
    }


}
