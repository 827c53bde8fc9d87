/*
 * Receives the reminder alarm and posts a notification that reopens the app. The notification's
 * id, ticker and sound or vibration come from the alarm's extras. After posting, the receiver sets
 * the application's notification-shown flag.
 */
package com.nortania.nobali.local_notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.nortania.nobali.BaseApplication;
import com.nortania.nobali.R;
import com.nortania.nobali.activity.LaunchActivity;

/**
 * 定时提醒到点：弹出提醒录制睡眠的通知。点开通知回到应用，AgreeClauseActivity.onResume 看到
 * isLocalNotificationIsShown() 后打开录音页面。
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Notification channel id used on Android 8 and later.
     */
    private static final String CHANNEL_ID = "local_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0; a missing sound setting falls through to sound and vibration
        // together.
        int id = intent.getIntExtra(AlarmManagerUtil.EXTRA_ID, 0);
        String tips = intent.getStringExtra(AlarmManagerUtil.EXTRA_TIPS);
        int soundOrVibrator = intent.getIntExtra(AlarmManagerUtil.EXTRA_SOUND_OR_VIBRATOR, 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; creating one that already exists leaves it in place,
        // so repeating this on every alarm is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Same intent as the launcher's, so an open task is brought to the front rather than started
        // again.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, LaunchActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Using the alarm id as the request code keeps reminders with different ids on separate
        // pending intents.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For example, 1 gives sound only, 2 vibration only, and 0 or 3 both.
        int defaults;
        if (soundOrVibrator == 1) {
            defaults = Notification.DEFAULT_SOUND;
        } else if (soundOrVibrator == 2) {
            defaults = Notification.DEFAULT_VIBRATE;
        } else {
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.recording_sleep))
                .setTicker(tips)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        // Posting with the alarm id replaces a still-visible notification from the same reminder.
        notificationManager.notify(id, notification);
        // This throws if the application instance has not been set yet.
        BaseApplication.getBaseApplication().setLocalNotificationIsShown(true);
    }
}
