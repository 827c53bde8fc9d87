package com.nortania.bali.analysis;

/**
 * 取15秒至3分钟内样本的均值，作为样本基线
 */
public class ScoreProcessor implements SampleProcessor {

    private int sampleCount;
    private int sum;

    public ScoreProcessor() {
        sampleCount = 0;
        sum = 0;
    }

    @Override
    public void process(SnoreAnalyzer snoreAnalyzer) {
        // Sums samples after 15 s, up to 3 min. At 11025 Hz that is sampleCount from 165376 to
        // 1984500.
        if (sampleCount > SnoreAnalyzer.getSampleRate() * 15 && sampleCount <= SnoreAnalyzer.getSampleRate() * 3 * 60) {
            sum += snoreAnalyzer.getCurrentSample();
            if (sampleCount == SnoreAnalyzer.getSampleRate() * 3 * 60) {
                // Runs once. The divisor is the number of samples summed, at 11025 Hz
                // 1984500 − 165375 = 1819125.
                sum = sum / (sampleCount - SnoreAnalyzer.getSampleRate() * 15);
                snoreAnalyzer.setBaseline(sum);
            }
        }
        // Counting stops just past windowLength, so the baseline is never recomputed.
        if (sampleCount < snoreAnalyzer.getWindowLength() + 1)
            sampleCount++;
    }
}
