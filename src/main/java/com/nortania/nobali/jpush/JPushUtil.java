/*
 * Sets the JPush alias for this device, giving each request its own sequence number.
 */
package com.nortania.nobali.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送工具
 */
public class JPushUtil {
    /*每次设置别名的请求序号*/
    private static int sSequence = 0;

    /**
     * 设置别名（手机号），以便服务器推送使用
     */
    public static void setAlias(Context context, String alias) {
        // The number goes up before use, so the first request is sent with 1.
        sSequence++;
        JPushInterface.setAlias(context, sSequence, alias);
    }
}
