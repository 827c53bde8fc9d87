/*
 * Detects snore events from the moving averages that SnoreAnalyzer hands over at every step.
 * Values gather into a window. When it is full, a threshold is set from the window mean and from
 * block extremes summarised from earlier values. Then every stretch above the threshold longer
 * than half a second becomes an event in the analyzer's list, merged with the previous event when
 * their ends lie close. The window is then emptied while the run state carries over.
 */
package com.nortania.bali.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * 阈值算法：检测打鼾事件
 */
public class ThresholdProcessor implements SampleProcessor {

    int sampleCount;
    /**
     * Values per analysed window; at 110 samples a step that is 660000 samples, about a minute.
     */
    private int windowSize = 6000;
    private boolean lowSignal = false;
    private int lastThreshold = -1;
    /**
     * Values counted in the current accumulation pass; reset to 0 after each summary.
     */
    long counter = 0;
    /**
     * Min and max of the current 300-value block; 0 means not yet set, so a value of 0 never
     * sticks.
     */
    int windowMin = 0;
    int windowMax = 0;
    /**
     * Summaries of earlier blocks, used for the current window's threshold.
     */
    int averageMin = 0;
    int averageMax = 0;
    /**
     * The run above threshold, kept across windows so a run still open at a window's end goes on in
     * the next one.
     */
    int runLength = 0;
    int valueMax = 0;
    private ArrayList<SnoreEvent> snoreEvents;
    private ArrayList<Integer> window;
    ArrayList<Integer> minSamples;
    ArrayList<Integer> maxSamples;

    public ThresholdProcessor() {
        this.sampleCount = 0;
        this.window = new ArrayList<>();
        this.minSamples = new ArrayList<>();
        this.maxSamples = new ArrayList<>();
    }

    /**
     * Maps window position back to a sample index. For example, position 5999 with step 110
     * gives sampleIndex − 110.
     */
    public int toSampleIndex(int position, int sampleIndex, int stepSize) {
        return sampleIndex - stepSize * (windowSize - position);
    }

    @Override
    public void process(SnoreAnalyzer snoreAnalyzer) {
        // Called once per step with the current moving average, so the window fills in 6000 steps.
        window.add(snoreAnalyzer.getAvgMovingAbs());
        if (window.size() == windowSize) {
            // The analyzer's own list; events are added to it in place and handed back by
            // setEvents.
            snoreEvents = snoreAnalyzer.getEvents();
            int sampleIndex = snoreAnalyzer.getSampleIndex();
            int mean = 0;
            int sum = 0;
            Iterator<Integer> iterator = window.iterator();
            while (iterator.hasNext()) {
                int num = iterator.next();
                // Tracks min and max per block of 300 values. The averages are summarised only on
                // a later call, so the first window sees averageMax 0 and gets mean + 4.
                accumulate(num, windowSize, 300);
                sum += num;
            }
            mean = sum / windowSize;

            int threshold;
            // The threshold lies a quarter of the way from the mean to averageMax, at least mean +
            // 4; with averageMin above 9 it is at least mean + 8, and it is never below 10. E.g.
            // mean 20 and averageMax 60 give 30; averageMax 30 gives 10 / 4 = 2, under 4, so 24,
            // and averageMin 12 raises that to 28.
            if ((averageMax - mean) / 4 < 4) {
                threshold = mean + 4;
            } else {
                threshold = mean + (averageMax - mean) / 4;
            }

            if (averageMin > 9 && threshold < mean + 8) {
                threshold = mean + 8;
            }

            if (threshold < 2 || snoreAnalyzer.getAvgDb() <= 5)
                lowSignal = true;
            if (threshold < 10) {
                threshold = 10;
            }

            // Position p stands for the step ending stepSize × (6000 − p) samples before
            // sampleIndex.
            for (int position = 0; position < windowSize; position++) {
                int value = window.get(position);
                int stepSize = snoreAnalyzer.getStepSize();

                int end = toSampleIndex(position, sampleIndex, stepSize);

                if (value > threshold) {
                    runLength++;
                    if (value > valueMax) valueMax = value;
                } else {
                    // A value at or below the threshold ends the run; its position is taken as the
                    // event's end.
                    int duration = runLength * stepSize;

                    // An event needs more than half a second: at 11025 Hz halfWindow is 5512, so
                    // 51 steps (5610 samples) qualify and 50 (5500) do not.
                    if (duration > snoreAnalyzer.getHalfWindow()) {

                        int startTime = end - duration;
                        SnoreEvent snoreEvent = new SnoreEvent(startTime, end, threshold, valueMax);

                        int eventCount = snoreEvents.size();
                        if (eventCount > 0) {
                            // If this end lies within mergeGap of the last event's end, the two
                            // become one event from the earlier start, replacing the last.
                            if ((end - snoreEvents.get(eventCount - 1).getEnd()) <= snoreAnalyzer.getMergeGap()) {
                                startTime = snoreEvents.get(eventCount - 1).getStart();
                                snoreEvent = new SnoreEvent(startTime, end, threshold, valueMax);
                                snoreEvents.remove(eventCount - 1);
                            }
                        }
                        snoreEvents.add(snoreEvent);
                    }

                    runLength = 0;
                    valueMax = 0;
                }
            }
            snoreAnalyzer.setEvents(snoreEvents);
            // Cleared so the next window fills from the next step; runLength and valueMax are
            // kept.
            window.clear();
        }
    }

    /**
     * Records the min and max of each block of limit values; a pass of 6000 values over 300 makes
     * 20 blocks. The call that finds counter at windowSize summarises the blocks instead of
     * counting its own value.
     */
    private void accumulate(int num, int windowSize, int limit) {
        if (counter < windowSize) {
            if (windowMin > num || windowMin == 0) {
                windowMin = num;
            }

            if (windowMax < num || windowMax == 0) {
                windowMax = num;
            }

            if ((counter + 1) % limit == 0) {
                minSamples.add(windowMin);
                maxSamples.add(windowMax);
                windowMin = 0;
                windowMax = 0;
            }
            counter++;
        } else if (counter == windowSize) {
            Collections.sort(minSamples);
            Collections.sort(maxSamples);

            int sum = 0;

            // Sorted ascending, j from 15 to 18 takes the four mins just below the largest, and
            // the divisor is 20 − 16 = 4.
            for (int j = 15; j < minSamples.size() - 1; j++) {
                sum += minSamples.get(j);
            }
            averageMin = sum / (minSamples.size() - 16);

            sum = 0;
            // j from 19 down to 16 sums the four largest maxes, divided by 4.
            for (int j = maxSamples.size() - 1; j > 15; j--) {
                sum += maxSamples.get(j);
            }
            lastThreshold = averageMax = sum / (maxSamples.size() - 16);

            minSamples.clear();
            maxSamples.clear();
            counter++;
            counter = 0;
        }
    }
}
