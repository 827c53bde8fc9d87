/*
 * Activity with no layout of its own that registers itself with ActivityManager as soon as it is
 * created.
 */
package com.nortania.nobali.activity;

import android.os.Bundle;

import com.nortania.nobali.manage.ActivityManager;

/**
 * 没有界面的后台页面, 交给 ActivityManager 管理, 退出应用时由它关闭
 */
public class BackgroundActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, so the manager only ever gets a created activity.
        ActivityManager.getInstance().addBackgroundActivity(this);
    }
}
