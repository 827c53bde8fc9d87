/*
 * Shows short toasts built with the application context, posting each one to the main looper
 * through a new Handler.
 */
package com.nortania.nobali.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.nortania.nobali.BaseApplication;

/**
 * 提示信息。可在任意线程调用，Toast 总在主线程弹出。
 */
public class PromptUtils {

    public static void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseApplication.getBaseApplication(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
