/*
 * Formats dates for display and converts second counts into duration text. Date strings are parsed
 * with the pattern yyyy-MM-dd, and month and weekday names come from string resources in the given
 * Context. Parse failures are printed and swallowed, so callers get "" or values for today instead
 * of an exception. getTimeFormatedText combines the per-field helpers into one label, and
 * secToTime returns its parts in a map keyed hour, minute, second and timeStr.
 */
package com.nortania.nobali.utils;

import android.content.Context;

import com.nortania.nobali.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class DateUtil {
    public static String getMonth(Context ctx) {
        // Calendar.MONTH counts from 0, so 1 is added. January is MONTH 0, which becomes 1 and
        // selects R.string.january.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        String monthStr = "";
        switch (month) {
            case 1:
                monthStr = ctx.getString(R.string.january);
                break;
            case 2:
                monthStr = ctx.getString(R.string.february);
                break;
            case 3:
                monthStr = ctx.getString(R.string.march);
                break;
            case 4:
                monthStr = ctx.getString(R.string.april);
                break;
            case 5:
                monthStr = ctx.getString(R.string.may);
                break;
            case 6:
                monthStr = ctx.getString(R.string.june);
                break;
            case 7:
                monthStr = ctx.getString(R.string.july);
                break;
            case 8:
                monthStr = ctx.getString(R.string.august);
                break;
            case 9:
                monthStr = ctx.getString(R.string.september);
                break;
            case 10:
                monthStr = ctx.getString(R.string.october);
                break;
            case 11:
                monthStr = ctx.getString(R.string.november);
                break;
            case 12:
                monthStr = ctx.getString(R.string.december);
                break;
        }

        return monthStr;
    }

    /**
     * 获得月份名称
     *
     */
    public static final String getMonth(Context ctx, String time) {
        // A new formatter is made on each call. If parsing fails, the exception skips the switch
        // and "" is returned.
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        int month = 0;
        String monthStr = "";
        try {
            date.setTime(dft.parse(time));
            month = date.get(Calendar.MONTH) + 1;
            switch (month) {
                case 1:
                    monthStr = ctx.getString(R.string.january);
                    break;
                case 2:
                    monthStr = ctx.getString(R.string.february);
                    break;
                case 3:
                    monthStr = ctx.getString(R.string.march);
                    break;
                case 4:
                    monthStr = ctx.getString(R.string.april);
                    break;
                case 5:
                    monthStr = ctx.getString(R.string.may);
                    break;
                case 6:
                    monthStr = ctx.getString(R.string.june);
                    break;
                case 7:
                    monthStr = ctx.getString(R.string.july);
                    break;
                case 8:
                    monthStr = ctx.getString(R.string.august);
                    break;
                case 9:
                    monthStr = ctx.getString(R.string.september);
                    break;
                case 10:
                    monthStr = ctx.getString(R.string.october);
                    break;
                case 11:
                    monthStr = ctx.getString(R.string.november);
                    break;
                case 12:
                    monthStr = ctx.getString(R.string.december);
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return monthStr;

    }

    /**
     * The day with its English suffix: 1st, 2nd, 3rd, 11th, 21st.
     */
    private static String withSuffix(int day) {
        // The teen checks keep 11, 12 and 13 on "th": 12 gives "12th", while 22 gives "22nd" and
        // 23 gives "23rd".
        return day + (day % 10 == 1 && day != 11 ? "st" : day % 10 == 2 && day != 12 ? "nd" : day % 10 == 3 && day != 13 ? "rd" : "th");
    }

    /**
     * 返回日
     *
     */
    public static String getDayOfMonth() {
        // Unpadded day plus its English suffix, e.g. 7 gives "7th", 1 and 21 give "1st" and "21st".
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        return withSuffix(day);

    }

    /**
     * 返回日
     *
     */
    public static String getDayOfMonth(String time) {
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        // If parsing fails, date still holds the current time, so today's day is returned instead
        // of an error.
        try {
            date.setTime(dft.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int day = date.get(Calendar.DAY_OF_MONTH);
        return withSuffix(day);

    }

    /**
     * 返回日
     *
     */
    public static String getDayOfMonthCh(String time) {
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        try {
            date.setTime(dft.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int day = date.get(Calendar.DAY_OF_MONTH);
        // The day is not zero-padded: day 5 gives "5日".
        return day + "日";

    }

    /**
     * 今日星期数
     */
    public static String getWeek(Context ctx) {

        String weekStr = "";
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so case 1 maps to sunday and cases 2
        // to 7 to Monday through Saturday.
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (week) {
            case 2:
                weekStr = ctx.getString(R.string.monday);
                break;
            case 3:
                weekStr = ctx.getString(R.string.tuesday);
                break;
            case 4:
                weekStr = ctx.getString(R.string.wednesday);
                break;
            case 5:
                weekStr = ctx.getString(R.string.thursday);
                break;
            case 6:
                weekStr = ctx.getString(R.string.friday);
                break;
            case 7:
                weekStr = ctx.getString(R.string.saturday);
                break;
            case 1:
                weekStr = ctx.getString(R.string.sunday);
                break;
        }
        return weekStr;
    }

    public static String getWeek(Context ctx, String time) {

        String weekStr = "";
        // Unlike getDayOfMonth(String), a parse failure here skips the switch and returns ""
        // instead of today's weekday.
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        try {
            date.setTime(dft.parse(time));
            int week = date.get(Calendar.DAY_OF_WEEK);
            switch (week) {
                case 2:
                    weekStr = ctx.getString(R.string.monday);
                    break;
                case 3:
                    weekStr = ctx.getString(R.string.tuesday);
                    break;
                case 4:
                    weekStr = ctx.getString(R.string.wednesday);
                    break;
                case 5:
                    weekStr = ctx.getString(R.string.thursday);
                    break;
                case 6:
                    weekStr = ctx.getString(R.string.friday);
                    break;
                case 7:
                    weekStr = ctx.getString(R.string.saturday);
                    break;
                case 1:
                    weekStr = ctx.getString(R.string.sunday);
                    break;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return weekStr;
    }

    /**
     * 获取要显示的时间格式
     *
     */
    public static String getTimeFormatedText(Context ctx, String time, int signal) {

        // Signal 0 gives month, day with 日, then weekday; any other value gives weekday, day with
        // its English suffix ("st", "nd", "rd" or "th"), then month. Unparseable text yields empty
        // month and weekday but today's day.
        if (signal == 0) {
            // The separator is a full-width comma. Each helper parses time again, so one bad
            // string is reported up to three times.
            return getMonth(ctx, time) + getDayOfMonthCh(time) + "，" + getWeek(ctx, time);
        } else {
            return getWeek(ctx, time) + "，" + getDayOfMonth(time) + " " + getMonth(ctx, time);
        }

    }

    /**
     * 秒数转换成时间
     *
     */
    public static HashMap<String, String> secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        HashMap<String, String> map = new HashMap<>();
        // Zero or a negative count returns "0" for every part, with timeStr "0秒" or "0secs"
        // depending on SystemUtils.isZh().
        if (time <= 0) {
            map.put("hour", "0");
            map.put("minute", "0");
            map.put("second", "0");
            map.put("timeStr", SystemUtils.isZh() ? "0秒" : "0secs");
            return map;
        } else {
            minute = time / 60;
            // Under an hour, seconds are kept. Under a minute, only seconds appear in the text, so
            // 45 gives "45秒" or "45secs".
            if (minute < 60) {
                second = time % 60;
                if (minute <= 0) {
                    timeStr = SystemUtils.isZh() ? unitFormat(second) + "秒" : unitFormat(second) + "secs";
                    map.put("hour", "0");
                    map.put("minute", "0");
                    map.put("second", unitFormat(second));
                } else {
                    // 125 seconds gives minute 2 and second 5, shown as "02分05秒" or
                    // "02mins05secs". At 60 seconds, second is 0 and stays unpadded, giving
                    // "01分0秒".
                    timeStr = SystemUtils.isZh() ? unitFormat(minute) + "分" + unitFormat(second) + "秒" : unitFormat(minute) + "mins" + unitFormat(second) + "secs";
                    map.put("hour", "0");
                    map.put("minute", unitFormat(minute));
                    map.put("second", unitFormat(second));

                }

            } else {
                // An hour or more drops the seconds. 3725 seconds gives 62 minutes, which becomes
                // hour 1 and minute 2, shown as "01时02分" or "01hours02mins", with second stored as
                // "0".
                hour = minute / 60;
                minute = minute % 60;
                second = 0;
                timeStr = SystemUtils.isZh() ? unitFormat(hour) + "时" + unitFormat(minute) + "分" : unitFormat(hour) + "hours" + unitFormat(minute) + "mins";
                map.put("hour", unitFormat(hour));
                map.put("minute", unitFormat(minute));
                map.put("second", "0");
            }
            map.put("timeStr", timeStr);
            return map;
        }
    }

    /**
     * Only 1 to 9 get a leading zero. Zero stays "0", and values of 10 or more or below zero are
     * printed as they are.
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i > 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }
}
