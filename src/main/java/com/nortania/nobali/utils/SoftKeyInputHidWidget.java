/*
 * Reads the status bar height in pixels from the platform's own dimension resource.
 */
package com.nortania.nobali.utils;

import android.app.Activity;

/**
 * 软键盘弹出时页面滚动用到的尺寸
 */
public class SoftKeyInputHidWidget {

    /**
     * 状态栏高度（像素）
     */
    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, so the height falls back to 0.
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
