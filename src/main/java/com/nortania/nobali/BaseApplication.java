/*
 * Application singleton that starts the battery watch at once and starts push and location only
 * once the user has agreed to the terms. onCreate runs at process start, and it may run a second
 * time by hand after consent. Guards on batteryReceiver and locationService keep that second run
 * from registering twice or building a second LocationService. The class also holds the flag for
 * an open reminder notification and opens the recording page from it.
 */
package com.nortania.nobali;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.nortania.nobali.activity.RecordSleepActivity;
import com.nortania.nobali.manage.BatteryInfo;
import com.nortania.nobali.manage.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

public class BaseApplication extends Application {

    /**
     * Set at the start of onCreate; any static access before that sees null.
     */
    private static BaseApplication sBaseApplication;

    /**
     * 定位服务，整个应用只用这一个实例。同意使用协议之前为 null。
     */
    public LocationService locationService;

    /**
     * 定时提醒的通知是否已弹出，录音页面打开后复位
     */
    private boolean localNotificationIsShown = false;

    /**
     * 电量广播接收者。同意协议后 onCreate 会再调一次，只注册一次。
     */
    private BroadcastReceiver batteryReceiver;

    public static BaseApplication getBaseApplication() {
        return sBaseApplication;
    }

    /**
     * Also called by hand from LaunchActivity once the user agrees, so the SDKs start then. The
     * instance is set first, because SharedPreferencesManager reads it before consent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that code reached from this method can already find the
        // instance.
        sBaseApplication = this;
        // 系统保留最近一次电量广播，注册后立即收到
        if (batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Turns the raw level into a percentage with integer math. For example, level
                    // 3 on scale 5 gives 3*100/5 = 60; a missing level counts as 0 and a missing
                    // scale as 100.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                    // 1 充电中，2 未充电且电量不足一晚，3 未充电但电量够一晚（50% 起）；0 尚不知道电量
                    BatteryInfo.batteryCharged = plugged ? 1 : level >= 50 ? 3 : 2;
                    // The raw battery status is kept next to the level, both as strings, in the
                    // map stored in BatteryInfo.
                    Map<String, String> map = new HashMap<>();
                    map.put("level", String.valueOf(level));
                    map.put("status", String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)));
                    BatteryInfo.setBatteryInfo(map);
                }
            };
            // ACTION_BATTERY_CHANGED can only be received by a receiver registered at runtime, and
            // registration happens once for the process.
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        // 用户同意使用协议之后才初始化推送和定位
        if ("yes".equals(SharedPreferencesManager.getValue(SharedPreferencesManager.AGREE_TO_USE))) {
            JPushInterface.init(this);
            // Keeps the single shared instance when onCreate runs a second time.
            if (locationService == null) {
                locationService = new LocationService(this);
            }
        }
    }

    public boolean isLocalNotificationIsShown() {
        return localNotificationIsShown;
    }

    public void setLocalNotificationIsShown(boolean localNotificationIsShown) {
        this.localNotificationIsShown = localNotificationIsShown;
    }

    /**
     * 点开定时提醒回到应用后，直接打开录音页面
     */
    public void restartRecord() {
        Intent intent = new Intent(this, RecordSleepActivity.class);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
