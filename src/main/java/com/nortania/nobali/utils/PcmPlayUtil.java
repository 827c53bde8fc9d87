package com.nortania.nobali.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * pcm工具类
 *
 */
public class PcmPlayUtil {

    // 播放线程
    private Thread thread;

    /**
     * Receives message 0 when playback reaches the end of the file.
     */
    private Handler mHandler;

    // 音频流缓冲区的总大小
    private int audioBufSize;

    /**
     * The track of the current playback. Its playback thread releases it once this field no
     * longer names it (after stop() or a later play()) or the file has ended.
     */
    private volatile AudioTrack audioTrack;
    private volatile boolean mIsWorking = true;

    /**
     * Set by stop() so the playback thread stops writing to its track.
     */
    private volatile boolean audioTrackStop = false;

    public PcmPlayUtil(Handler handler) {
        mHandler = handler;
    }

    /**
     * The format is fixed at 11025 Hz, mono, 16-bit PCM. The file must use the same format to play
     * at the right speed and pitch.
     */
    public void initAudioTrack() {
        // 获得AudioTrack支持的最小音频缓冲区大小。
        audioBufSize = AudioTrack.getMinBufferSize(11025,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,//声道设置
                AudioFormat.ENCODING_PCM_16BIT);
        // 创建一个AudioTrack对象
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,//IO流
                11025,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,//声道设置
                AudioFormat.ENCODING_PCM_16BIT,// 音频格式
                audioBufSize,
                AudioTrack.MODE_STREAM);// STREAM的意思是由用户在应用程序通过write方式把数据一次一次得写到audiotrack中
        audioTrack.play();// 开始播放
    }

    /**
     * 播放
     *
     * @param targetPath
     */
    public synchronized void play(String targetPath) {
        // A new AudioTrack is created and started on every call. The thread of an earlier
        // playback still running sees the field change, then stops and releases its own track.
        initAudioTrack();
        audioTrackStop = false;
        mIsWorking = true;
        startPlay(targetPath);
    }

    /**
     * 开始
     *
     * @param targetPath
     */
    private void startPlay(final String targetPath) {
        final AudioTrack track = audioTrack;
        // 启动播放线程
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // 从音频文件中读取声音
                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(new BufferedInputStream(
                            new FileInputStream(targetPath)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                int filled = 0;
                // 存放音频内容是数组
                byte[] buffer = new byte[audioBufSize];
                // 循环读取音频内容
                while (mIsWorking && audioTrack == track) {
                    try {
                        filled = 0;
                        // Fills the buffer one byte at a time until it is full or no more bytes
                        // are available. A short fill marks the end of the file; a file that
                        // could not be opened gives an empty fill.
                        while (dis != null && dis.available() > 0 && filled < buffer.length) {
                            buffer[filled] = dis.readByte();
                            filled++;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (audioTrack == track && !audioTrackStop) {
                        track.write(buffer, 0, filled);
                    }
                    // A fill shorter than a full buffer ends playback. The handler gets 0 unless
                    // stop() or a later play() came first, and the track is stopped and released
                    // on this thread below.
                    if (filled != audioBufSize) {
                        synchronized (PcmPlayUtil.this) {
                            if (audioTrack == track) {
                                mHandler.sendEmptyMessage(0);
                                audioTrackStop = true;
                                mIsWorking = false;
                                audioTrack = null;
                            }
                        }
                        break;
                    }
                }
                track.stop();
                track.release();
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * 结束播放
     */
    public synchronized void stop() {
        // Does nothing once playback has ended, because the track is then null. Stopping ends a
        // write in progress; the playback thread then releases the track.
        if (audioTrack != null) {
            audioTrackStop = true;
            mIsWorking = false;
            audioTrack.stop();
            audioTrack = null;
        }

    }


}
