/*
 * Builds a recording file name from the current time, down to the millisecond. If a call lands in
 * the same millisecond as the previous one, System.nanoTime() is appended so the two names differ.
 */
package com.nortania.bali.analysis;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录音文件名生成
 */
public class FileNameGenerator {
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
    /**
     * The last name handed out. It is only read and written inside the synchronized method, which
     * also guards the shared SimpleDateFormat.
     */
    private static String lastName = "";

    public static synchronized String createFileName() {
        String name = FORMAT.format(new Date());
        if (name.equals(lastName)) {
            name = name + "_" + System.nanoTime();
        }
        lastName = name;
        return name;
    }
}
