/*
 * Sends Android log output only while a static switch is on, and can also append messages to a
 * fixed file on external storage. Each level method (v, d, i, w, e) prefixes the message with
 * PREFIX and logs only when mLogEnable is set. The three-argument forms also pass a separate
 * message to writeLog, which appends it only when mIsWriteDisk is set. Both switches are static,
 * are shared by all callers and start off, so nothing appears until setIsLogEnable or
 * setIsWriteDisk turns them on.
 */
package com.nortania.nobali.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

    private final static String PREFIX = "Bali_log:";

    /**
     * Read by every level method; false until setIsLogEnable(true) is called.
     */
    private static boolean mLogEnable = false;

    /**
     * 设置日志开关
     * @param on
     */
    public static void setIsLogEnable(boolean on) {
        mLogEnable = on;
    }

    public static boolean enable() {
        return mLogEnable;
    }

    /**
     * 打印日志
     * 
     * @param tag
     * @param msg
     */
    public static void v(String tag, String msg) {
        if (mLogEnable) {
            Log.v(tag, PREFIX + msg);
        }
    }

    /**
     * 打印日志并将日志写入文件
     * 
     * @param tag
     * @param msg
     */
    public static void v(String tag, String msg, String writeLogMsg) {
        // writeLog runs whatever mLogEnable holds, so the file entry depends only on mIsWriteDisk.
        v(tag, msg);
        writeLog(writeLogMsg);
    }

    /**
     * 打印日志
     * 
     * @param tag
     * @param msg
     */
    public static void d(String tag, String msg) {
        if (mLogEnable) {
            Log.d(tag, PREFIX + msg);
        }
    }

    /**
     * 打印日志并将日志写入文件
     * 
     * @param tag
     * @param msg
     */
    public static void d(String tag, String msg, String writeLogMsg) {
        d(tag, msg);
        writeLog(writeLogMsg);
    }

    /**
     * 打印日志
     * 
     * @param tag
     * @param msg
     */
    public static void i(String tag, String msg) {
        if (mLogEnable) {
            Log.i(tag, PREFIX + msg);
        }
    }

    /**
     * 打印日志并将日志写入文件
     * 
     * @param tag
     * @param msg
     */
    public static void i(String tag, String msg, String writeLogMsg) {
        i(tag, msg);
        writeLog(writeLogMsg);
    }

    /**
     * 打印日志
     * 
     * @param tag
     * @param msg
     */
    public static void w(String tag, String msg) {
        if (mLogEnable) {
            Log.w(tag, PREFIX + msg);
        }
    }

    /**
     * 打印日志并将日志写入文件
     * 
     * @param tag
     * @param msg
     */
    public static void w(String tag, String msg, String writeLogMsg) {
        w(tag, msg);
        writeLog(writeLogMsg);
    }

    /**
     * 打印日志
     * 
     * @param tag
     * @param msg
     */
    public static void e(String tag, String msg) {
        if (mLogEnable) {
            Log.e(tag, PREFIX + msg);
        }
    }

    /**
     * 打印日志并将日志写入文件
     * 
     * @param tag
     * @param msg
     */
    public static void e(String tag, String msg, String writeLogMsg) {
        e(tag, msg);
        writeLog(writeLogMsg);
    }

    /**
     * Checked only in writeLog; Logcat output is not affected by it.
     */
    private static boolean mIsWriteDisk = false;

    /**
     * 设置是否将日志写到文件中
     * 
     * @param on
     */
    public static void setIsWriteDisk(boolean on) {
        mIsWriteDisk = on;
    }

    // 写入手机文件，定位标识
    public static final String REPORT_ABSOLUTE_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + File.separator
            + "Bali_log"
            + File.separator
            + "bali_log.txt";

    /**
     * 追加写到手机文件
     * 
     * @param logMsg
     */
    public static void writeLog(String logMsg) {
        // 判断文件是否存在，不存在则新建
        try {
            // The file and its Bali_log directory are created on every call, even when
            // mIsWriteDisk is false; a failure here is only printed, and the write below still
            // tries to open the file.
            FileUtils.createFile(REPORT_ABSOLUTE_PATH);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (mIsWriteDisk) {
            FileWriter out = null;
            try {
                // The second argument opens the file in append mode, so each entry goes after the
                // earlier ones.
                out = new FileWriter(REPORT_ABSOLUTE_PATH, true);
                out.write("\n===============  start  ================\n");
                // Each entry is framed by start and end marker lines and stamped with the device's
                // local time, for example "2000-01-31 09:05:07:".
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                out.write(sdf.format(new Date()));
                out.write(":\n");
                out.write(logMsg);
                out.write("\n===============  end  ================\n");
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        // Closing in finally releases the file handle even when a write above
                        // threw.
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
