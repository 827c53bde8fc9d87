/*
 * Takes the PCM buffers the recorder queues, on its own thread, and turns them into 16-bit
 * samples. Per sample it first calibrates background noise over ten-minute windows, then keeps a
 * quarter-second moving average of deviation from the baseline, which ThresholdProcessor turns
 * into snore events. ScoreProcessor runs on every sample and sets that baseline. Once AudioBuffer
 * stops, long events are treated as noise and remove nearby events, and sparse events are dropped.
 * Gaps between events count as pauses, and a report array, apnea list, file path and sound format
 * go to the listener.
 */
package com.nortania.bali.analysis;

import com.nortania.bali.listener.OnAnalysisEngineListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 录音分析引擎
 */
public class SnoreAnalyzer implements Runnable {
    /**
     * The constructor computes every window size from this before assigning its own argument here,
     * so those sizes use the value held at that moment, 11025 for the first instance.
     */
    private static int sampleRate = 11025;
    private static int channelCount = 2;
    private static int bitsPerSample = 2;
    /**
     * Snore events as sample positions, added by ThresholdProcessor during recording and replaced
     * by the filters afterwards.
     */
    ArrayList<SnoreEvent> events;
    /**
     * Samples processed so far; every position in events and segments counts in these units.
     */
    private int sampleIndex;
    /**
     * sampleIndex when calibration ended; stays 0 if it never did, which leaves result[7] at 0.
     */
    private int startIndex;
    private long effectiveStart;
    /**
     * Calibration window of ten minutes, 6615000 samples at 11025 Hz; nextWindowEnd moves on by
     * this much each time calibration is retried.
     */
    private int windowLength;
    private int nextWindowEnd;
    private List<Integer> dbValues;
    private boolean calibrating;
    private long noiseSum;
    private int avgLine;
    private int baseDb;
    /**
     * A quarter second, 2756 samples at 11025 Hz: the length of the moving average kept in
     * recentAbs and recentSum.
     */
    private int shortWindow;
    /**
     * 110 samples at 11025 Hz, so ThresholdProcessor is called about 100 times a second.
     */
    private int stepSize;
    private int noiseWindow;
    private int halfWindow;
    private int segmentMin;
    private int segmentMax;
    private ArrayList<Integer> recentAbs;
    private long recentSum;
    private int dbThreshold;
    private int mergeGap;
    private int noiseGap;
    private int filterDuration;
    private int bestStart;
    private int analysisWindow;
    private int minDb;
    private int avgMovingAbs;
    private int avgDb;
    private double ratio;
    /**
     * Stays 0 until ScoreProcessor sets the mean of seconds 15 to 180; every deviation is measured
     * from it.
     */
    int baseline;
    StringBuffer log;
    private String savePath;
    private OnAnalysisEngineListener listener;
    private SampleProcessor thresholdProcessor;
    private SampleProcessor scoreProcessor;
    private int currentSample;
    private int pauseCount;


    public SnoreAnalyzer(int sampleRate, OnAnalysisEngineListener listener) {
        this.events = new ArrayList<>();
        this.sampleIndex = 0;
        this.startIndex = 0;
        this.effectiveStart = 0;
        this.windowLength = SnoreAnalyzer.sampleRate * 60 * 10;
        this.nextWindowEnd = windowLength;
        this.dbValues = new ArrayList<>();
        this.calibrating = true;
        this.noiseSum = 0;
        this.avgLine = 0;
        this.baseDb = 25;

        this.shortWindow = SnoreAnalyzer.sampleRate / 4;
        this.stepSize = SnoreAnalyzer.sampleRate / 100;
        this.noiseWindow = SnoreAnalyzer.sampleRate * 3;
        this.halfWindow = SnoreAnalyzer.sampleRate / 2;
        this.segmentMin = SnoreAnalyzer.sampleRate * 15;
        this.segmentMax = SnoreAnalyzer.sampleRate * 60;
        this.recentAbs = new ArrayList<>();
        this.recentSum = 0;
        this.dbThreshold = 40;
        this.mergeGap = SnoreAnalyzer.sampleRate / 2;
        this.noiseGap = SnoreAnalyzer.sampleRate * 30;
        this.filterDuration = SnoreAnalyzer.sampleRate * 5 * 60;
        this.bestStart = 0;
        this.analysisWindow = SnoreAnalyzer.sampleRate * 60 * 3;

        this.minDb = 0;
        this.avgMovingAbs = 0;
        this.avgDb = 0;
        this.ratio = 0;
        this.baseline = 0;
        this.log = new StringBuffer();
        this.savePath = PathConfig.currentPath;

        this.sampleRate = sampleRate;
        this.listener = listener;
        this.thresholdProcessor = new ThresholdProcessor();
        this.scoreProcessor = new ScoreProcessor();
    }

    /**
     * 删除噪音
     */
    private void removeNoise(ArrayList<SnoreEvent> noise, int margin) {
        // Walks both lists in time order. An event is dropped if its start or end lies strictly
        // inside a noise span widened by margin; noise 100–200 with margin 30 covers 71–229.
        int index = 0;
        // If the noise list runs out first, the remaining events stay.
        for (int event = 0; event < events.size() && index < noise.size(); event++) {
            int noiseStart = noise.get(index).getStart() - margin;
            int noiseEnd = noise.get(index).getEnd() + margin;
            if ((events.get(event).getEnd() > noiseStart && events.get(event).getEnd() < noiseEnd) || (events.get(event).getStart() > noiseStart && events.get(event).getStart() < noiseEnd)) {
                events.remove(event);
                event--;
            } else if (events.get(event).getEnd() < noiseEnd) {
                // This event ends at or before the widened span, so it stays and the next event
                // meets the same span.
                continue;
            } else {
                // The event lies past this span: test it again against the next one.
                index++;
                // An event that encloses the whole widened span also lands here, as neither of its
                // ends lies strictly inside it.
                event--;
            }
        }
    }


    public static int getSampleRate() {
        return sampleRate;
    }

    /**
     * 通过时长去除噪音
     */
    private ArrayList<SnoreEvent> splitByTime(int maxDuration) {
        // Events shorter than maxDuration stay in events; longer ones are removed and returned as
        // noise.
        ArrayList<SnoreEvent> noise = new ArrayList<SnoreEvent>();
        ArrayList<SnoreEvent> shortEvents = new ArrayList<SnoreEvent>();
        for (int index = 0; index < events.size(); index++) {
            if (events.get(index).getDuration() < maxDuration) {
                shortEvents.add(events.get(index));
            } else {
                noise.add(events.get(index));
            }
        }
        events = shortEvents;
        return noise;
    }

    /**
     * 附近鼾声过少的 判定为无效声音
     */
    private void filterSparseSnores(int span) {
        int j, nearby = 0;
        ArrayList<SnoreEvent> kept = new ArrayList<SnoreEvent>();
        // Keeps an event when the fifth next event starts within span, or when at least five
        // others start within span around it. The last five events are never kept.
        for (int i1 = 0; i1 < events.size() - 5; i1++) {
            if ((events.get(i1 + 5).getStart() - events.get(i1).getStart()) >= span) {
                j = i1;
                nearby = 0;
                // Stops by the fifth next event, which starts at least span later.
                while ((events.get(++j).getStart() - events.get(i1).getStart()) < span) {
                    nearby++;
                }
                // Counts earlier events backward from i1 − 1 down to 0, stopping at the first one
                // span or more before; it is skipped for i1 of 0 and 1, so event 0 never counts
                // for event 1.
                if (i1 > 1) {
                    int k = i1;
                    do {
                        if ((events.get(i1).getStart() - events.get(k - 1).getStart()) < span) {
                            nearby++;
                        } else {
                            break;
                        }
                    } while (--k != 0);
                }
                if (nearby < 5)
                    continue;
            }
            kept.add(events.get(i1));
        }
        // With five or fewer events the list ends empty.
        events = kept;
    }

    public int buildReport(int groupWindow, int minPause, int maxPause, int sampleIndex) {
        ArrayList<SnoreEvent> group = new ArrayList<SnoreEvent>();
        ArrayList<SnoreSegment> pauses = new ArrayList<SnoreSegment>();

        int mostEvents = 0;
        int groupStart = 0;

        // The last event only closes the final gap; with no events, group stays empty and
        // mostEvents and groupStart stay 0.
        for (int m = 0; m < events.size() - 1; m++) {
            if (group.size() > 0) {
                int eventStart = events.get(m).getStart();
                int groupFirstStart = group.get(0).getStart();
                // Tracks the largest group starting within groupWindow; groupStart is the first
                // start of that group.
                if ((eventStart - groupFirstStart) >= groupWindow) {
                    if (mostEvents < group.size()) {
                        mostEvents = group.size();
                        groupStart = groupFirstStart;
                    }
                    // Only the oldest event leaves per step, so the group slides forward one event
                    // at a time.
                    group.remove(0);
                    group.add(events.get(m));
                } else {
                    group.add(events.get(m));
                }
            } else {
                group.add(events.get(m));
            }
            int length = events.get(m + 1).getStart() - events.get(m).getEnd();
            // Gaps strictly between minPause and maxPause samples, 15–60 s here, count as pauses.
            if (length > minPause && length < maxPause) {
                pauses.add(new SnoreSegment(events.get(m).getEnd(), events.get(m + 1).getStart()));
            }
        }
        // The last group is compared too, as no later event closed it.
        if (mostEvents < group.size()) {
            mostEvents = group.size();
            groupStart = group.get(0).getStart();
        }

        //timing
        int longestPause = logApneaEvents(pauses);

        // Report fields: 0 recording seconds, 1 events, 2 pauses, 3 most events in one group, 4
        // score, 5 fixed score, 6 set to 1 when field 7 exceeds 3600, 7 seconds since calibration
        // ended, 8 longest listed pause in seconds.
        int[] result = new int[9];

        result[0] = sampleIndex / sampleRate;
        result[1] = events.size();
        // pauseCount was filled in by logApneaEvents above, so that call must stay before this
        // line.
        result[2] = pauseCount;
        result[3] = mostEvents;
        int score = ScoreCalculator.calculateScore(events.size(), pauseCount, sampleIndex);
        result[4] = score;
        int fixedScore = ScoreCalculator.getFixedScore(score);
        result[5] = fixedScore;
        if (startIndex > 0) {
            result[7] = (sampleIndex - startIndex) / sampleRate;
        }

        if (result[7] > 3600) result[6] = 1;
        result[8] = longestPause / sampleRate;


        log.append("Last snore:" + events.size() + "，pause:" + pauseCount + "，The number of snoring in three minutes:"
                + mostEvents + "，Three minutes to start:" + groupStart / 60 / sampleRate + "(m)\n");
        log.append("allScore:" + score + "snorePower:" + fixedScore + "\n");
        log.append("enable:" + result[6] + "effective time:" + result[7] + "\n");
        log.append("Longest pause time:" + result[8] + "\n");

        listener.getReportData(result);
        // groupStart is a sample index; doubling it gives a byte offset at two bytes per sample.
        return groupStart * 2;
    }

    public int logApneaEvents(ArrayList<SnoreSegment> snoreSegments) {
        int longestPause = 0;
        ArrayList<HashMap<String, String>> apneaList = new ArrayList<>();
        ArrayList<Long> timestamps = AudioBuffer.getTimestamps();

        // Session start in wall-clock milliseconds, added by AudioRecorder.start; later entries
        // come in pause/resume pairs.
        long offset = timestamps.get(0);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long pauseTime = 0;
        int index = 1;
        // A pause is listed only when the next one starts under four whole minutes after it ends,
        // as the division truncates: a 200 s gap gives 3 and is kept, 240 s gives 4 and is not.
        // The last pause has no successor and is never listed.
        for (int i = 0; i < snoreSegments.size() - 1; i++) {
            int interval = (snoreSegments.get(i + 1).getStart() - snoreSegments.get(i).getEnd()) / sampleRate / 60;
            if (interval <= 3) {
                // Whole seconds into the recorded audio, converted to milliseconds.
                int startMillis = snoreSegments.get(i).getStart() / 11025 * 1000;
                pauseCount++;
                // Recorded audio leaves out paused time, so each pause the event's time has
                // reached adds its length. E.g. start T, paused at T+60 s, resumed at T+100 s: an
                // event at 90 s of audio passes T+60 s, pauseTime becomes 40 s and StartTime is
                // T+130 s. index and pauseTime only grow, so segments must be in time order.
                while (index < timestamps.size() - 1 && startMillis + offset + pauseTime >= timestamps.get(index)) {
                    pauseTime += (timestamps.get(index + 1) - timestamps.get(index));
                    index += 2;
                }
                HashMap<String, String> apnea = new HashMap<>();

                apnea.put("StartTime", dateFormat.format(startMillis + offset + pauseTime));
                apnea.put("StopTime", dateFormat.format(snoreSegments.get(i).getEnd() / 11025 * 1000 + offset + pauseTime));
                // Seconds, as a string.
                apnea.put("DuringTime", snoreSegments.get(i).getLength() / 11025 + "");
                apneaList.add(apnea);
                // Counts only listed pauses, in samples; buildReport turns it into seconds.
                int duration = snoreSegments.get(i).getEnd() - snoreSegments.get(i).getStart();
                if (longestPause < duration)
                    longestPause = duration;
            }
        }
        listener.getApneaData(apneaList);
        return longestPause;

    }

    public void stop() {
        // Only drops the listener; the loop in run ends through AudioBuffer.stop, and any later
        // listener call there throws and is caught.
        listener = null;
    }


    public void notifySoundFormat(int byteOffset) {
        // Sent in this order: rate, channelCount, bitsPerSample and the byte offset from
        // buildReport.
        int[] format = new int[]{sampleRate, channelCount, bitsPerSample, byteOffset};
        listener.getSoundDataFormat(format);
    }


    public void start() {
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        listener.onAnalysisStart();
        try {
            log.append("\n--start--\n" + savePath + "\n");

            // Busy-polls until AudioRecorder.stop clears the flag; buffers still queued at that
            // moment are not read, and a missing queue reads as size 0.
            while (AudioBuffer.isRunning()) {
                if (AudioBuffer.queueSize() > 0) {
                    byte[] bufferItem = AudioBuffer.dequeue();
                    // Two bytes per 16-bit sample.
                    int bufferLength = bufferItem.length / 2;
                    short[] samples = new short[bufferLength];
                    //字节转换为16位样本
                    for (int a = 0; a < bufferLength; a++) {
                        samples[a] = ByteUtils.toShort(bufferItem[a * 2], bufferItem[a * 2 + 1]);
                    }
                    long squareSum = 0;
                    for (int j = 0; j < samples.length; j++) {
                        currentSample = samples[j];
                        // Runs on every sample. baseline stays 0 until the 3-minute mean is set.
                        scoreProcessor.process(this);//计算样本基线
                        int currentAbsolute = Math.abs(samples[j] - baseline);//当前样本与基线的差值
                        if (!calibrating) {//背景噪声校准完成后的处理
                            // The first shortWindow samples after calibration only fill the
                            // moving-average buffer; effectiveStart then marks where steps are
                            // counted from.
                            if (sampleIndex - startIndex <= shortWindow) {
                                recentSum += currentAbsolute;
                                if (recentAbs.size() < shortWindow) recentAbs.add(currentAbsolute);
                                if (sampleIndex - startIndex == shortWindow)
                                    effectiveStart = sampleIndex;
                            } else if ((sampleIndex - effectiveStart) % stepSize == 0) {
                                recentAbs.add(currentAbsolute);
                                recentSum += currentAbsolute;
                                recentSum -= recentAbs.get(0);
                                recentAbs.remove(0);
                                // Mean absolute deviation over the last quarter second, read by
                                // ThresholdProcessor.
                                avgMovingAbs = (int) (recentSum / shortWindow);
                                thresholdProcessor.process(this);//阈值处理
                            } else {
                                recentAbs.add(currentAbsolute);
                                recentSum += currentAbsolute;
                                recentSum -= recentAbs.get(0);
                                recentAbs.remove(0);
                            }
                        } else {
                            // Until nextWindowEnd, deviations are summed for the noise line and
                            // squared for this buffer's decibel value.
                            if (sampleIndex < nextWindowEnd) {
                                noiseSum += currentAbsolute;
                                squareSum += currentAbsolute * currentAbsolute;
                            } else {
                                // Averages the per-buffer decibel values of the ten-minute window.
                                long sumDB = 0;
                                for (int h = 0; h < dbValues.size(); h++) {
                                    sumDB += dbValues.get(h);
                                }
                                avgDb = (int) (sumDB / dbValues.size());
                                log.append("DB:" + avgDb + "\n");
                                // Above 40 the room counts as too loud: quality −1 is reported,
                                // and calibration runs another window with all sums cleared.
                                if (avgDb > dbThreshold) {//去背景噪音时，过滤到噪音很大，库听不清打鼾
                                    listener.getSoundQuality(-1);
                                    nextWindowEnd += windowLength;
                                    noiseSum = 0;
                                    dbValues.clear();
                                    squareSum=0;
                                } else {
                                    // Otherwise quality 1 is reported, avgLine is set and logged,
                                    // and detection starts from this sample.
                                    listener.getSoundQuality(1);
                                    avgLine = (int) (noiseSum / windowLength+avgDb);

                                    if (avgLine < 10) avgLine = 10;
                                    calibrating = false;
                                    startIndex = sampleIndex;

                                    log.append("avgline:" + avgLine + "\n");
                                    noiseSum = 0;
                                    // No longer read, as the per-buffer decibel step below runs
                                    // only while calibrating.
                                    dbValues = null;
                                    recentSum += currentAbsolute;
                                    squareSum=0;
                                }

                            }
                        }
                        sampleIndex++;
                    }
                    if (calibrating) {
                        // Mean square over the buffer's byte count, as in
                        // AudioRecorder.updateDecibels; only calibration collects it.
                        int meanSquare = (int) (squareSum / bufferItem.length);

                        int db = 0;
                        if (meanSquare > 0) db = (int) (10 * Math.log10(meanSquare));

                        dbValues.add(db);
                    }
                }
            }
            // Drops the queue and re-arms the flag for a later session.
            AudioBuffer.reset();


            // Events of 3 s or more are set aside as noise; events within 30 s of a noise span are
            // then removed, and events without five others within 5 minutes are dropped.
            ArrayList<SnoreEvent> noise = splitByTime(noiseWindow);
            log.append("Before filtration:" + events.size() + "\nNoise:" + noise.size() + "\n");
            removeNoise(noise, noiseGap);
            log.append("After filtration:" + events.size() + "\n");
            filterSparseSnores(filterDuration);
            int min = sampleIndex / 60 / sampleRate;
            log.append("Duration:" + min + "(m)\n");
            // The returned byte offset of the busiest three-minute group goes to notifySoundFormat
            // below.
            bestStart = buildReport(analysisWindow, segmentMin, segmentMax, sampleIndex);
            // Sends the shared path as it is now, not savePath.
            listener.getThreeMinutesDataFileName(PathConfig.currentPath);
            notifySoundFormat(bestStart);
            listener.onAnalysisComplete();

        } catch (Exception e) {
            // stop() may have dropped the listener meanwhile.
            if (listener != null) listener.onAnalysisFailed();
            e.printStackTrace();
        }


    }


    /**
     * Called once, by ScoreProcessor after three minutes of samples.
     */
    public void setBaseline(int baseline) {
        this.baseline = baseline;
    }


    /**
     * Called by ThresholdProcessor after each window.
     */
    public void setEvents(ArrayList<SnoreEvent> snoreEvents) {
        events = snoreEvents;
    }


    public ArrayList<SnoreEvent> getEvents() {
        return events;
    }


    public int getSampleIndex() {
        return sampleIndex;
    }


    public int getWindowLength() {
        return windowLength;
    }


    public int getStepSize() {
        return stepSize;
    }


    public int getHalfWindow() {
        return halfWindow;
    }


    public int getMergeGap() {
        return mergeGap;
    }


    public int getAvgMovingAbs() {
        return avgMovingAbs;
    }


    public int getAvgDb() {
        return avgDb;
    }


    public int getCurrentSample() {
        return currentSample;
    }
}
