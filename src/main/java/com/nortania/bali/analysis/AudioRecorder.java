/*
 * Captures mono 16-bit PCM from the microphone and appends it to a .pcm file. Each read buffer
 * also goes to the shared AudioBuffer queue for SnoreAnalyzer, and a rolling decibel history goes
 * to the record listener. start either opens a new session (new AudioRecord, file name, writer
 * thread, analyzer thread, first timestamp) or resumes after pause on the same AudioRecord. pause
 * and stop clear the recording flag so the writer loop ends; stop also releases the recorder and
 * stops AudioBuffer, which ends the analyzer's loop.
 */
package com.nortania.bali.analysis;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.nortania.bali.listener.OnAnalysisEngineListener;
import com.nortania.bali.listener.OnRecordEngineListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 录音类
 */
public class AudioRecorder {
    private String filePath;
    private static int sampleRate = 11025;
    private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Set in start from getMinBufferSize; the writer reads this many bytes at a time, while the
     * AudioRecord is given five times as much.
     */
    private int bufferSize = 0;

    private AudioRecord audioRecord;
    private volatile boolean recording = false;
    /**
     * The thread writing the current part; one left from before a pause stops when it sees another.
     */
    private volatile Thread writer;
    /**
     * One decibel value per read, passed to the listener after each update.
     */
    private List<Integer> dbHistory = new ArrayList<>();

    /**
     * False on a fresh session, so the writer replaces the file and makes a new queue; true on
     * resume, so it appends and keeps the queue.
     */
    private boolean paused = false;

    private OnRecordEngineListener recordListener;
    private OnAnalysisEngineListener analysisListener;
    private String rootDir;
    private SnoreAnalyzer analyzer;

    public AudioRecorder(int sampleRate, String rootDir, OnRecordEngineListener recordListener, OnAnalysisEngineListener analysisListener) {
        this.sampleRate = sampleRate;
        this.rootDir = rootDir;
        this.recordListener = recordListener;
        this.analysisListener = analysisListener;
    }

    /**
     * Reads each byte pair as a little-endian signed sample, sums the squares and takes 10·log10
     * of that sum divided by the byte count; a mean of 0 gives 0. E.g. two samples of 100 in 4
     * bytes: sum 20000, mean 5000, about 36.99, stored as 36. Expects an even length, as the
     * second byte of each pair is read at i + 1.
     */
    private void updateDecibels(byte[] audioData) {
        long sum = 0;
        for (int i = 0; i < audioData.length; i += 2) {
            int sample = ByteUtils.combineBytes(audioData[i], audioData[i + 1]);
            sum += sample * sample;
        }
        int mean = (int) (sum / audioData.length);
        int db;
        if (mean > 0) {
            db = (int) (10 * Math.log10(mean));
        } else {
            db = 0;
        }
        dbHistory.add(db);
        // Once the add reaches 300 entries the oldest is dropped, so the listener sees at most
        // 299; it gets the live list, not a copy.
        if (dbHistory.size() >= 300) {
            dbHistory.remove(0);
        }
        recordListener.getdbData(dbHistory);
    }

    /**
     * 录音数据写入文件
     */
    private void writeToFile() {


        FileOutputStream outputStream = null;
        byte[] audioData = new byte[bufferSize];
        // Kept here, as stop() releases and clears the field while this loop may still be reading.
        AudioRecord record = audioRecord;
        File saveFile;
        try {
            saveFile = new File(filePath);
            // A resume opens in append mode so earlier audio stays; a fresh session deletes any
            // old file at the path first.
            if (paused) {
                /*
                 * true 不覆盖以前的
                 */
                outputStream = new FileOutputStream(saveFile, true);
            } else {
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                outputStream = new FileOutputStream(saveFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            recordListener.onRecordFailed();
            return;
        }
        // Only a fresh session makes a new queue, of 1280 buffers; on resume the queue and any
        // buffers the analyzer has not yet taken stay.
        if (!paused) {
            AudioBuffer.createQueue(64 * 5 * 4);
        }

        // Exits after pause or stop clears recording, or once start has made a newer writer.
        while (recording && writer == Thread.currentThread()) {
            // Blocks for up to bufferSize bytes; an invalid-operation code is retried, and any
            // other result of zero or less is skipped.
            int len = record.read(audioData, 0, bufferSize);
            if (AudioRecord.ERROR_INVALID_OPERATION == len) {
                continue;
            }
            if (len > 0) {
                try {
                    // Only the len bytes read, not what the buffer kept from an earlier read.
                    byte[] readData = Arrays.copyOf(audioData, len);
                    AudioBuffer.enqueue(readData);//音频数据入队，复制一份以免被下次读取覆盖
                    updateDecibels(readData);//更新分贝数据
                    outputStream.write(readData);
                } catch (Exception e) {
                    // release() may have dropped the listener meanwhile.
                    if (recordListener != null) recordListener.onRecordFailed();
                    try {
                        outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                    break;
                }
            }
        }

        // Reached after pause, stop, a newer writer or the error break; closing an already closed
        // stream again does nothing.
        try {
            outputStream.close();
        } catch (Exception e) {
            recordListener.onRecordFailed();
            e.printStackTrace();
        }
    }


    public void start() {
        recordListener.onRecordStart();
        bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, audioFormat);
        // audioRecord is null before the first start and after stop, which gives a new session;
        // pause keeps it, so the other branch resumes.
        if (audioRecord == null) {
            /*
             * 这个bufferSize 一次性读出多大的字节文件
             */
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig,
                    audioFormat, bufferSize * 5);
            try {

                // The path is set before any thread starts: the writer reads filePath and the
                // analyzer's constructor copies PathConfig.currentPath.
                String fileName = FileNameGenerator.createFileName();
                //存放录音完成文件的文件夹，程序的固定路径
                PathConfig.currentPath = rootDir + "/com.nortania.bali/" + fileName + ".pcm";
                filePath = PathConfig.currentPath;

                audioRecord.startRecording();
                // Both flags are set before the writer starts, as its loop and its file mode read
                // them at once.
                recording = true;
                paused = false;

                writer = new Thread(new RecordingTask());
                writer.start();

                // Polls AudioBuffer on its own thread until stop; while the queue does not yet
                // exist, queueSize reads 0 and it keeps waiting.
                analyzer = new SnoreAnalyzer(sampleRate, analysisListener);
                analyzer.start();

                // A new session starts the list anew. This first timestamp marks the start; pause and
                // resume add later ones in pairs.
                AudioBuffer.getTimestamps().clear();
                AudioBuffer.addTimestamp(System.currentTimeMillis());
            } catch (Exception e) {
                recordListener.onRecordFailed();
            }
        } else {
            // Resume: paused true makes the new writer append to the same file and keep the queue;
            // the timestamp closes the pair begun by pause.
            recording = true;
            try {
                paused = true;
                audioRecord.startRecording();
                writer = new Thread(new RecordingTask());
                writer.start();
                AudioBuffer.addTimestamp(System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
                recordListener.onRecordFailed();
            }
        }
    }


    public void stop() {
        if (audioRecord != null) {
            // Cleared before the AudioRecord is stopped, so the writer loop ends after its current
            // read.
            recording = false;
            try {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                recordListener.onRecordComplete();
                // Ends the analyzer's polling loop, after which it filters events and builds the
                // report.
                AudioBuffer.stop();
            } catch (Exception e) {
                e.printStackTrace();
                recordListener.onRecordFailed();
            }
        }
    }

    public void pause() {
        if (audioRecord != null) {
            // The AudioRecord is stopped but kept, so the next start takes the resume branch.
            recording = false;
            try {
                recordListener.onRecordPause();
                audioRecord.stop();
                paused = true;
                // Pause time; with the resume time added by start it forms the pair that
                // SnoreAnalyzer.logApneaEvents uses to add paused spans to event times.
                AudioBuffer.addTimestamp(System.currentTimeMillis());

            } catch (Exception e) {
                e.printStackTrace();
                recordListener.onRecordFailed();
            }
        }
    }


    /**
     * Drops both listeners and the analyzer's listener, so later callbacks reach no one; the
     * writer's error path checks for this.
     */
    public void release() {
        analysisListener = null;
        recordListener = null;
        if (analyzer != null)
            analyzer.stop();
    }

    /**
     * 录音线程 分离录音 与 写入文件两个动作
     */
    class RecordingTask implements Runnable {
        public void run() {
            // Creates the directory part of filePath, up to its last slash, before writing starts.
            File file = new File(filePath.substring(0, filePath.lastIndexOf("/")));
            if (!file.exists()) {
                file.mkdirs();
            }

            writeToFile();
        }

    }

}
