/*
 * Callbacks through which the analysis engine reports its start, its results and how it ended.
 * Handlers that touch views must post to the main thread themselves.
 */
package com.nortania.bali.listener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分析引擎回调，均在分析线程中调用
 */
public interface OnAnalysisEngineListener {
    void onAnalysisStart();

    void getSoundQuality(int quality);

    void getApneaData(ArrayList<HashMap<String, String>> apneaData);

    void getReportData(int[] reportData);

    void getThreeMinutesDataFileName(String fileName);

    void getSoundDataFormat(int[] soundDataFormat);

    void onAnalysisComplete();

    /**
     * Ends a run instead of onAnalysisComplete.
     */
    void onAnalysisFailed();
}
