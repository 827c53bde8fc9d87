/*
 * Turns the screen on and shows activity_lock_screen above the lock screen; the window flags are
 * added before setContentView.
 */
package com.nortania.nobali.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.nortania.nobali.R;

public class LockScreenActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //点亮屏幕，显示在锁屏界面之上
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_lock_screen);
    }
}
