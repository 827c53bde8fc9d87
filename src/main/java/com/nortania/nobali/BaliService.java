/*
 * Bound service that owns the AudioRecorder and forwards the recording page's start, pause and
 * stop requests to it. A bound client hands itself in through setEngineListener, which creates the
 * recorder. Only after that may startRecord, pauseRecord and stopRecord be called, and release
 * ends the recorder's life.
 */
package com.nortania.nobali;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.nortania.bali.analysis.AudioRecorder;
import com.nortania.bali.listener.OnAnalysisEngineListener;
import com.nortania.bali.listener.OnRecordEngineListener;
import com.nortania.nobali.utils.LogUtils;

/**
 * 录音服务：录音页面绑定后通过它开始、暂停、结束录音
 */
public class BaliService extends Service {
    private static final String TAG = "BaliService";
    /*分析引擎按 11025Hz 计算*/
    private static final int SAMPLE_RATE = 11025;

    /**
     * Handed back from onBind so a client in the same process can reach this service directly.
     */
    private final ServiceBinder mBinder = new ServiceBinder();
    /**
     * Null until setEngineListener runs, and replaced each time it runs again.
     */
    private AudioRecorder mAudioRecorder;

    public class ServiceBinder extends Binder {
        public BaliService getService() {
            return BaliService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d(TAG, "onBind()");
        return mBinder;
    }

    /**
     * Creates the recorder that reports record and analysis events to the listener. Recordings go
     * to <app external files>/com.nortania.bali/.
     */
    public <T extends OnRecordEngineListener & OnAnalysisEngineListener> void setEngineListener(T listener) {
        // The listener must implement both callback interfaces, because it is passed as the record
        // listener and as the analysis listener.
        mAudioRecorder = new AudioRecorder(SAMPLE_RATE, getExternalFilesDir(null).getAbsolutePath(), listener, listener);
    }

    /**
     * 开始录音；暂停之后再调用为继续录音
     */
    public void startRecord() {
        LogUtils.d(TAG, "startRecord()");
        // Throws NullPointerException if setEngineListener has not been called yet.
        mAudioRecorder.start();
    }

    public void pauseRecord() {
        LogUtils.d(TAG, "pauseRecord()");
        mAudioRecorder.pause();
    }

    /**
     * 结束录音，分析线程随后生成报告
     */
    public void stopRecord() {
        LogUtils.d(TAG, "stopRecord()");
        mAudioRecorder.stop();
    }

    public void release() {
        LogUtils.d(TAG, "release()");
        // Unlike the other controls, release does nothing when no recorder was ever made.
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
        }
    }
}
