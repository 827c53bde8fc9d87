/*
 * Holds audio processing settings in public static fields shared across the app; each setter just
 * assigns, so the arrays passed in are stored by reference, not copied.
 */
package com.nortania.nobali.manage;

public class AudioDataManager {
    //PCM文件绝对路径
    public static String sOriginPath;
    //量化品质
    public static int sSoundQuality;

    public static int[] sReportData;

    public static void setOriginPath(String originPath) {
        sOriginPath = originPath;
    }

    public static void setSoundDataFormat(int[] soundDataFormat) {
        sSoundDataFormat = soundDataFormat;
    }

    public static int[] sSoundDataFormat;


    public static void setSoundQuality(int soundQuality) {
        sSoundQuality = soundQuality;
    }

    public static void setReportData(int[] reportData) {
        sReportData = reportData;
    }
}
