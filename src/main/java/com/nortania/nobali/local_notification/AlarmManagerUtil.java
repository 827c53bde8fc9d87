/*
 * Schedules a daily reminder through AlarmManager. The alarm broadcast carries the id, the tips
 * text and the sound setting to AlarmReceiver, which builds the notification.
 */
package com.nortania.nobali.local_notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * 本地定时提醒：到点由 AlarmReceiver 弹出通知
 */
public class AlarmManagerUtil {
    /**
     * Extra keys shared with AlarmReceiver; changing one here without changing it there breaks the
     * reminder.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TIPS = "tips";
    public static final String EXTRA_SOUND_OR_VIBRATOR = "soundOrVibrator";

    /**
     * 设置每天 hour:minute 的提醒；同一个 id 再次设置会替换之前的提醒
     *
     * @param flag            0 每天重复（目前只用到 0）
     * @param hour            时
     * @param minute          分
     * @param id              提醒的编号，也是通知的编号
     * @param week            0 不限星期（目前只用到 0）
     * @param tips            提醒的标记文字
     * @param soundOrVibrator 1 声音，2 震动，其它 声音和震动
     */
    public static void setAlarm(Context context, int flag, int hour, int minute, int id, int week, String tips, int soundOrVibrator) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the alarm fires right on the minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 今天的时间已过，从明天开始
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // For example, asking for 07:30 at 08:00 schedules the first alarm for 07:30 the next
            // day, and at 07:00 the same request fires today.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TIPS, tips);
        intent.putExtra(EXTRA_SOUND_OR_VIBRATOR, soundOrVibrator);
        // The request code is the id, so a second alarm with the same id reuses this PendingIntent
        // and FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP wakes the device at that wall-clock time, and the alarm repeats each day
        // after that.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    }
}
