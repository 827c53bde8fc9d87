package com.nortania.bali.analysis;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Random;

/**
 * A generated night for the microphone (Robolectric's ShadowAudioRecord): 11025 Hz, 16-bit mono, low
 * noise for the engine's calibration (ten minutes), then cycles of 8 snores (1.5 s every 4 s) each followed by a
 * 32.5 s silence, then a quiet tail. It gives its samples as fast as they are read.
 */
public class NightSource implements ShadowAudioRecord.AudioRecordSource {
    public static final int RATE = 11025;
    public static final int FIRST_SNORE_S = 605, CYCLE_S = 62, TAIL_S = 70;
    public final int quietS, cycles;
    public final int totalSamples;
    final Random random = new Random(7);
    public volatile int position;
    public volatile boolean drained;

    public NightSource(int cycles) {
        this(FIRST_SNORE_S, cycles);
    }

    /** Under ten minutes of quiet the engine is still calibrating and finds nothing. */
    public NightSource(int quietS, int cycles) {
        this.quietS = quietS;
        this.cycles = cycles;
        this.totalSamples = (quietS + CYCLE_S * cycles + TAIL_S) * RATE;
    }

    boolean snoring(int sample) {
        double t = (double) sample / RATE - quietS;
        if (t < 0 || t >= CYCLE_S * cycles) return false;
        double inCycle = t % CYCLE_S;
        return inCycle < 32 && inCycle % 4 < 1.5;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int samples = Math.min(sizeInBytes / 2, totalSamples - position);
        if (samples <= 0) {
            drained = true;
            return 0;
        }
        for (int i = 0; i < samples; i++) {
            int amplitude = snoring(position + i) ? 3000 : 20;
            int s = random.nextInt(2 * amplitude + 1) - amplitude;
            audioData[offsetInBytes + 2 * i] = (byte) s;
            audioData[offsetInBytes + 2 * i + 1] = (byte) (s >> 8);
        }
        position += samples;
        return samples * 2;
    }
}
