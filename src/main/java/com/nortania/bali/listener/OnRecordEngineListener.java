/*
 * Callbacks for the recorder's state changes and for the decibel levels it measures.
 */
package com.nortania.bali.listener;

import java.util.List;

/**
 * 录音引擎回调
 */
public interface OnRecordEngineListener {
    void onRecordStart();

    void onRecordPause();

    void onRecordComplete();

    void onRecordFailed();

    /**
     * Receives a batch of decibel readings.
     */
    void getdbData(List<Integer> dbData);
}
