package com.nortania.bali.analysis;

import com.nortania.bali.listener.OnAnalysisEngineListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The rules the engine's report rests on: the score bands, the threshold's events, and the noise and
 * sparse-snore filters.
 */
public class EngineRulesTest {
    static final int RATE = 11025;
    static final int HOUR = RATE * 3600;

    @Test
    public void scoreBandsFollowSnoresThenPausesPerHour() {
        assertEquals(100, ScoreCalculator.calculateScore(15, 100, HOUR));
        assertEquals(100, ScoreCalculator.calculateScore(500, 4, HOUR));
        assertEquals(75, ScoreCalculator.calculateScore(500, 5, HOUR));
        assertEquals(75, ScoreCalculator.calculateScore(500, 15, HOUR));
        assertEquals(35, ScoreCalculator.calculateScore(500, 16, HOUR));
        assertEquals(35, ScoreCalculator.calculateScore(500, 29, HOUR));
        assertEquals(10, ScoreCalculator.calculateScore(500, 30, HOUR));
        // 80 pauses in 8 h is 10 an hour.
        assertEquals(75, ScoreCalculator.calculateScore(1000, 80, 8 * HOUR));
        // Less than a second of samples counts as no time at all.
        assertEquals(100, ScoreCalculator.calculateScore(500, 500, RATE - 1));
    }

    /** An analyzer whose moving mean is played from a list, one value per step. */
    static class PlayedAnalyzer extends SnoreAnalyzer {
        int value, index;

        PlayedAnalyzer() {
            super(RATE, null);
        }

        @Override
        public int getAvgMovingAbs() {
            return value;
        }

        @Override
        public int getSampleIndex() {
            return index;
        }
    }

    @Test
    public void thresholdMakesEventsOfRunsLongerThanHalfASecond() {
        PlayedAnalyzer analyzer = new PlayedAnalyzer();
        ThresholdProcessor processor = new ThresholdProcessor();
        int step = analyzer.getStepSize();
        for (int i = 0; i < 6000; i++) {
            // A 60-step run (0.6 s) from step 1000, a 40-step run (0.4 s) from step 3000.
            boolean loud = (i >= 1000 && i < 1060) || (i >= 3000 && i < 3040);
            analyzer.value = loud ? 500 : 12;
            analyzer.index += step;
            processor.process(analyzer);
        }
        ArrayList<SnoreEvent> events = analyzer.getEvents();
        assertEquals(1, events.size());
        int windowStart = analyzer.index - 6000 * step;
        assertEquals(windowStart + 1000 * step, events.get(0).getStart());
        assertEquals(windowStart + 1060 * step, events.get(0).getEnd());
        assertEquals(60 * step, events.get(0).getDuration());
    }

    @Test
    public void thresholdCarriesARunOverTheWindowsEnd() {
        PlayedAnalyzer analyzer = new PlayedAnalyzer();
        ThresholdProcessor processor = new ThresholdProcessor();
        int step = analyzer.getStepSize();
        for (int i = 0; i < 12000; i++) {
            // A 60-step run (0.6 s), half at the end of the first window, half at the start of the second.
            analyzer.value = i >= 5970 && i < 6030 ? 500 : 12;
            analyzer.index += step;
            processor.process(analyzer);
        }
        ArrayList<SnoreEvent> events = analyzer.getEvents();
        assertEquals(1, events.size());
        assertEquals(5970 * step, events.get(0).getStart());
        assertEquals(6030 * step, events.get(0).getEnd());
    }

    static class Report implements OnAnalysisEngineListener {
        int[] report, format;
        ArrayList<HashMap<String, String>> apnea;

        @Override public void onAnalysisStart() { }
        @Override public void getSoundQuality(int quality) { }
        @Override public void getApneaData(ArrayList<HashMap<String, String>> apneaData) { apnea = apneaData; }
        @Override public void getReportData(int[] reportData) { report = reportData; }
        @Override public void getThreeMinutesDataFileName(String fileName) { }
        @Override public void getSoundDataFormat(int[] soundDataFormat) { format = soundDataFormat; }
        @Override public void onAnalysisComplete() { }
        @Override public void onAnalysisFailed() { }
    }

    /** Runs the analyzer's end of night on the given events (in seconds) and returns the snores kept. */
    static int snoresKept(double[][] eventsInSeconds) {
        return night(eventsInSeconds).report[1];
    }

    /**
     * Runs the analyzer's end of night on the given events (in seconds), with the recorder's start, pause and
     * resume times (now if none), and returns what it reported.
     */
    static Report night(double[][] eventsInSeconds, long... clock) {
        Report listener = new Report();
        SnoreAnalyzer analyzer = new SnoreAnalyzer(RATE, listener);
        ArrayList<SnoreEvent> events = new ArrayList<>();
        for (double[] e : eventsInSeconds) {
            events.add(new SnoreEvent((int) (e[0] * RATE), (int) (e[1] * RATE), 0, 0));
        }
        analyzer.setEvents(events);
        AudioBuffer.getTimestamps().clear();
        if (clock.length == 0) AudioBuffer.addTimestamp(System.currentTimeMillis());
        for (long t : clock) AudioBuffer.addTimestamp(t);
        AudioBuffer.stop();
        analyzer.run();
        return listener;
    }

    @Test
    public void longNoiseAndSparseSnoresAreFilteredOut() {
        double[][] regular = new double[20][];
        for (int i = 0; i < 20; i++) regular[i] = new double[]{10 * i, 10 * i + 1};
        // The last five events are always dropped.
        assertEquals(15, snoresKept(regular));

        // A 5 s noise at 95 s drops itself and the events starting within 30 s of it: 70 s to 120 s.
        double[][] withNoise = new double[21][];
        System.arraycopy(regular, 0, withNoise, 0, 20);
        withNoise[20] = new double[]{95, 100};
        java.util.Arrays.sort(withNoise, (a, b) -> Double.compare(a[0], b[0]));
        assertEquals(20 - 6 - 5, snoresKept(withNoise));

        // Two noises close together, at 95 s and 150 s: the snore at 130 s, past the first, is near the second.
        double[][] twoNoises = new double[32][];
        for (int i = 0; i < 30; i++) twoNoises[i] = new double[]{10 * i, 10 * i + 1};
        twoNoises[30] = new double[]{95, 100};
        twoNoises[31] = new double[]{150, 155};
        java.util.Arrays.sort(twoNoises, (a, b) -> Double.compare(a[0], b[0]));
        assertEquals(30 - 12 - 5, snoresKept(twoNoises));

        // Snores two minutes apart have fewer than five neighbours within five minutes.
        double[][] sparse = new double[20][];
        for (int i = 0; i < 20; i++) sparse[i] = new double[]{120 * i, 120 * i + 1};
        assertEquals(0, snoresKept(sparse));
    }

    @Test
    public void theDensestThreeMinutesMayBeTheLastGroup() {
        // Three snores, then the densest group, five within 20 s, which no later snore in a group closes (the one at
        // 400 s, the last kept, only closes a gap; the last five always go).
        double[] starts = {0, 10, 20, 200, 205, 210, 215, 220, 400, 405, 410, 415, 420, 425};
        double[][] events = new double[starts.length][];
        for (int i = 0; i < starts.length; i++) events[i] = new double[]{starts[i], starts[i] + 1};
        Report report = night(events);
        assertEquals(5, report.report[3]);
        assertEquals(200 * RATE * 2, report.format[3]);
    }

    @Test
    public void apneaTimesFollowTheClockPastPausesAndResumes() {
        // Groups of three snores every 50 s; the 39 s silences after them are the pauses reported.
        double[][] events = new double[24][];
        for (int i = 0; i < 24; i++) events[i] = new double[]{50 * (i / 3) + 5 * (i % 3), 50 * (i / 3) + 5 * (i % 3) + 1};
        long start = 1_600_000_000_000L;
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Stopped without a pause: only the start time.
        ArrayList<HashMap<String, String>> apnea = night(events, start).apnea;
        assertEquals(5, apnea.size());
        assertEquals(time.format(start + 11_000), apnea.get(0).get("StartTime"));
        assertEquals(time.format(start + 211_000), apnea.get(4).get("StartTime"));

        // Paused at 100 s of sound for 7 s, and at 158 s of sound for 5 s.
        apnea = night(events, start, start + 100_000, start + 107_000, start + 165_000, start + 170_000).apnea;
        long[] expected = {11, 61, 118, 173, 223};
        for (int i = 0; i < 5; i++) {
            assertEquals(time.format(start + expected[i] * 1000), apnea.get(i).get("StartTime"));
        }
    }
}
