package com.nortania.bali.analysis;

import android.media.AudioRecord;

import com.nortania.bali.listener.OnAnalysisEngineListener;
import com.nortania.bali.listener.OnRecordEngineListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The engine as the app drives it: AudioRecorder started, fed by the microphone (Robolectric's
 * ShadowAudioRecord plays generated audio), then paused and stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    static final int RATE = NightSource.RATE;
    static final int FIRST_SNORE_S = NightSource.FIRST_SNORE_S, CYCLE_S = NightSource.CYCLE_S, CYCLES = 20;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static class Results implements OnRecordEngineListener, OnAnalysisEngineListener {
        final CountDownLatch complete = new CountDownLatch(1);
        volatile int[] report;
        volatile int[] format;
        volatile String fileName;
        volatile int quality;
        volatile ArrayList<HashMap<String, String>> apnea;
        volatile boolean started, paused, recordComplete, failed;

        @Override public void onRecordStart() { started = true; }
        @Override public void onRecordPause() { paused = true; }
        @Override public void onRecordComplete() { recordComplete = true; }
        @Override public void onRecordFailed() { failed = true; }
        @Override public void getdbData(List<Integer> dbData) { }
        @Override public void onAnalysisStart() { }
        @Override public void getSoundQuality(int quality) { this.quality = quality; }
        @Override public void getApneaData(ArrayList<HashMap<String, String>> apneaData) { apnea = apneaData; }
        @Override public void getReportData(int[] reportData) { report = reportData; }
        @Override public void getThreeMinutesDataFileName(String fileName) { this.fileName = fileName; }
        @Override public void getSoundDataFormat(int[] soundDataFormat) { format = soundDataFormat; }
        @Override public void onAnalysisComplete() { complete.countDown(); }
        @Override public void onAnalysisFailed() { failed = true; complete.countDown(); }
    }

    @Test
    public void recordingANightReportsSnoresPausesAndTheLoudestThreeMinutes() throws Exception {
        NightSource source = new NightSource(CYCLES);
        int TOTAL_SAMPLES = source.totalSamples;
        ShadowAudioRecord.setSource(source);
        Results results = new Results();
        AudioRecorder recorder = new AudioRecorder(RATE, folder.getRoot().getPath(), results, results);

        recorder.start();
        within(240_000, () -> source.drained && AudioBuffer.queueSize() == 0);
        // The app pauses first (the pause button opens the finish screen), then stops.
        recorder.pause();
        recorder.stop();
        assertTrue(results.complete.await(60, TimeUnit.SECONDS));

        assertTrue(results.started && results.paused && results.recordComplete);
        assertEquals(false, results.failed);
        assertEquals(1, results.quality);
        int[] report = results.report;
        assertEquals(TOTAL_SAMPLES / RATE, report[0]);
        // 160 bursts, less the last five that the sparse-snore filter always drops.
        assertTrue("snores " + report[1], report[1] >= 150 && report[1] <= 160);
        // 19 silences between the cycles; the last one is never counted.
        assertEquals(18, report[2]);
        assertEquals(18, results.apnea.size());
        assertEquals("32", results.apnea.get(0).get("DuringTime").substring(0, 2));
        // More than 15 snores an hour and more than 30 pauses an hour.
        assertEquals(10, report[4]);
        assertEquals(90, report[5]);

        File recording = new File(results.fileName);
        assertEquals(folder.getRoot().getPath() + "/com.nortania.bali/", recording.getParent() + "/");
        // Every sample lands in the file, and only those (the last read is a short one).
        assertEquals(TOTAL_SAMPLES * 2L, recording.length());
        int offset = results.format[3];
        assertArrayEquals(new int[]{RATE, 2, 2, offset}, results.format);
        assertEquals(0, offset % 2);
        assertTrue(offset / 2 >= FIRST_SNORE_S * RATE && offset / 2 < (FIRST_SNORE_S + CYCLE_S * CYCLES) * RATE);
    }

    /** Threads now in the recorder's writing loop. */
    static int writers() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("writeToFile")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    static boolean within(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void aResumeRightAfterAPauseLeavesOneWriter() throws Exception {
        NightSource source = new NightSource(CYCLES);
        ShadowAudioRecord.setSource(source);
        Results results = new Results();
        AudioRecorder recorder = new AudioRecorder(RATE, folder.getRoot().getPath(), results, results);
        int before = writers();
        recorder.start();
        // The writer is mid-buffer (the engine is behind) when the pause and the resume come.
        assertTrue(within(60_000, () -> AudioBuffer.queueSize() > 1000));
        recorder.pause();
        recorder.start();
        int resumedAt = source.position;
        // The writer from before the pause ends; only the new one reads on.
        assertTrue(within(10_000, () -> source.position > resumedAt + RATE * 60 && writers() == before + 1));
        assertTrue(within(240_000, () -> source.drained && AudioBuffer.queueSize() == 0));
        recorder.pause();
        recorder.stop();
        assertTrue(results.complete.await(60, TimeUnit.SECONDS));
        assertEquals(source.totalSamples / RATE, results.report[0]);
    }

    @Test
    public void aRecordingThatCannotGoOnEndsItsThreadsQuietly() throws Exception {
        List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // The recording's folder can't be made: a file has its name.
            NightSource source = new NightSource(CYCLES);
            ShadowAudioRecord.setSource(source);
            Results results = new Results();
            AudioRecorder recorder = new AudioRecorder(RATE, folder.newFile().getPath(), results, results);
            recorder.start();
            assertTrue(within(10_000, () -> results.failed));
            Thread.sleep(300);
            recorder.stop();
            assertTrue(results.complete.await(60, TimeUnit.SECONDS));

            // The record screen goes (release) while the night is still being recorded and analysed.
            source = new NightSource(CYCLES);
            ShadowAudioRecord.setSource(source);
            recorder = new AudioRecorder(RATE, folder.getRoot().getPath(), results, results);
            recorder.start();
            NightSource night = source;
            assertTrue(within(10_000, () -> night.position > RATE * 60));
            recorder.release();
            assertTrue(within(60_000, () -> AudioBuffer.queueSize() == 0));
            // The end of the recording reaches the engine, which has no one left to report to.
            AudioBuffer.stop();
            assertTrue(within(10_000, AudioBuffer::isRunning));
            Thread.sleep(300);
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
