package com.nortania.bali.analysis;

/**
 * 取15秒至3分钟内样本的均值，作为样本基线
 */
public class ScoreProcessor implements SampleProcessor {

    private int j;
    private int i;

    public ScoreProcessor() {
        j = 0;
        i = 0;
    }

    @Override
    public void process(SnoreAnalyzer snoreAnalyzer) {
        // Sums samples after 15 s, up to 3 min. At 11025 Hz that is j from 165376 to 1984500.
        if (j > SnoreAnalyzer.getSampleRate() * 15 && j <= SnoreAnalyzer.getSampleRate() * 3 * 60) {
            i += snoreAnalyzer.getCurrentSample();
            if (j == SnoreAnalyzer.getSampleRate() * 3 * 60) {
                // Runs once. The divisor is the number of samples summed, at 11025 Hz
                // 1984500 − 165375 = 1819125.
                i = i / (j - SnoreAnalyzer.getSampleRate() * 15);
                snoreAnalyzer.setPrevSample(i);
            }
        }
        // Counting stops just past windowLength, so the baseline is never recomputed.
        if (j < snoreAnalyzer.getWindowLength() + 1)
            j++;
    }
}
