/*
 * Converts dp to pixels and reads the screen width from the application's DisplayMetrics, so no
 * Activity is needed.
 */
package com.nortania.nobali.utils;

import android.util.DisplayMetrics;

import com.nortania.nobali.BaseApplication;

/**
 * 屏幕尺寸与 dp 换算，使用应用的显示参数
 */
public class DisplayUtils {

    public static int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 is
        // 27.5, which gives 28.
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    public static int getDisplayWidth() {
        return getDisplayMetrics().widthPixels;
    }

    private static DisplayMetrics getDisplayMetrics() {
        return BaseApplication.getBaseApplication().getResources().getDisplayMetrics();
    }
}
