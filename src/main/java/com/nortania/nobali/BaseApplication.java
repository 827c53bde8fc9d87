package com.nortania.nobali;

import android.app.Application;
import android.content.Intent;

import com.nortania.nobali.activity.RecordSleepActivity;
import com.nortania.nobali.manage.SharedPreferencesManager;

import cn.jpush.android.api.JPushInterface;

public class BaseApplication extends Application {

    private static BaseApplication sBaseApplication;

    /**
     * 定位服务，整个应用只用这一个实例。同意使用协议之前为 null。
     */
    public LocationService locationService;

    /**
     * 定时提醒的通知是否已弹出，录音页面打开后复位
     */
    private boolean localNotificationIsShown = false;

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
        sBaseApplication = this;
        // 用户同意使用协议之后才初始化推送和定位
        if ("yes".equals(SharedPreferencesManager.getValue(SharedPreferencesManager.AGREE_TO_USE))) {
            JPushInterface.init(this);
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
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
