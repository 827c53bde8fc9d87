package com.nortania.nobali.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪出pcm文件长度的三分钟
 *
 */
public class PcmCutUtil {
    /**
     * mSoundDataFormat as read here holds [0] the sample rate, [1] the channel setting, [2] the encoding for
     * the buffer-size query, and [3] the byte offset where the cut starts.
     */
    String mFilePath;
    String mTargetPath;
    int[] mSoundDataFormat;

    private AudioTrack audioTrack;
    // 音频流缓冲区的总大小
    private int audioBufSize;

    public PcmCutUtil(String filePath, String targetPath, int[] soundDataFormat) {
        mFilePath = filePath;
        mTargetPath = targetPath;
        mSoundDataFormat = soundDataFormat;

        // 获得AudioTrack支持的最小音频缓冲区大小。
        audioBufSize = AudioTrack.getMinBufferSize(mSoundDataFormat[0],
                AudioFormat.CHANNEL_OUT_STEREO,//声道设置
                mSoundDataFormat[2]);
        // 创建一个AudioTrack对象
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,//IO流
                mSoundDataFormat[0],//采样率
                AudioFormat.CHANNEL_OUT_STEREO,//声道设置
                AudioFormat.ENCODING_PCM_16BIT,// 音频格式
                audioBufSize,
                AudioTrack.MODE_STREAM);// STREAM的意思是由用户在应用程序通过write方式把数据一次一次得写到audiotrack中

    }

    /**
     * 开始裁剪
     * @param handler
     */
    public void cutPcm(final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int rate = mSoundDataFormat[0];
                // 声道配置为2时按单声道计算，否则按双声道
                int channel = mSoundDataFormat[1] != 2 ? 2 : 1;
                int bytesPerSample = 2;
                int sec = 3 * 60;
                // The end offset is rate * channels * 2 bytes * 180 s + start. For example, 44100
                // Hz stereo from offset 0 gives 44100*2*2*180 = 31,752,000 bytes.
                int audioSize = rate * channel * bytesPerSample * sec + mSoundDataFormat[3];//结束位置
                byte[] buffer = new byte[1024];
                int writeLength = 0;
                int start =  mSoundDataFormat[3];//开始位置
                try (FileInputStream inputStream = new FileInputStream(mFilePath);
                     FileOutputStream outputStream = new FileOutputStream(mTargetPath)) {
                    //定位到开始位置
                    inputStream.skip(mSoundDataFormat[3]);
                    //循环截取数组
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        //累计已读取的位置
                        start += read;
                        // overrun is how far the block just read runs past the end, so writing read -
                        // overrun bytes stops exactly at audioSize. For example, an end of 3000 with
                        // start reaching 3072 after 1024 bytes gives overrun = 72, and 952 bytes are written.
                        int overrun = start - audioSize;
                        if (overrun >= 0) {//判断是否到达结束位置
                            //计算不超过结束位置的数组长度
                            writeLength = read - overrun;
                            //写入数组指定数据长度，避免超过结束位置
                            outputStream.write(buffer, 0, writeLength);
                            break;
                        }else {
                            //未到结束位置，写入读到的部分
                            outputStream.write(buffer, 0, read);
                        }

                    }
                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    Log.e("PcmPlayer","filePath:" + mFilePath + "\ntargetPath:" + mTargetPath);
                    // The handler gets 101 after the cut file is written and 102 on an
                    // IOException. Each cutPcm call runs on a new thread.
                    handler.sendEmptyMessage(101);
                } catch (IOException e) {
                    Log.e("error", e.toString());
                    handler.sendEmptyMessage(102);
                }
                // The track made in the constructor is not used for the cut.
                audioTrack.release();
            }
        }).start();
    }
}
