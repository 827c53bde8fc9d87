/*
 * Copies a downloaded response body to a file path, creating missing parent folders first, and
 * returns whether the copy finished.
 */
package com.nortania.nobali.utils.client;

import android.content.Context;

import com.nortania.nobali.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * 把下载的内容写到文件
 */
public class DownLoadManager {

    /**
     * 把body写到path(没有的目录会建好), 成功返回true
     */
    public static boolean writeResponseBodyToDisk(Context context, String path, ResponseBody body) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked. If it fails, the FileOutputStream below throws and
            // the method returns false.
            parent.mkdirs();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Streams in 8 KB chunks, so the body is never held in memory all at once; read
            // returns -1 at end of stream.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            LogUtils.e("DownLoadManager", "write error: " + e.getMessage());
            // A file that was already opened keeps whatever bytes were written before the failure.
            return false;
        } finally {
            // Closing runs on every path. An IOException from close is dropped and does not change
            // the returned value.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
