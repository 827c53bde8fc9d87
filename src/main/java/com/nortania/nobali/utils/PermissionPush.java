/*
 * Opens an app permission screen: either the vendor-specific MIUI or Meizu editor, or the standard
 * application details page. Both vendor methods go through startOrSystem, which falls back to
 * goSystemPermission when the vendor intent cannot be started. All three start from the
 * application context, so each intent carries NEW_TASK.
 */
package com.nortania.nobali.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.nortania.nobali.BaseApplication;

/**
 * 按手机品牌打开本应用的权限设置页面
 */
public class PermissionPush {

    /**
     * 小米 / 红米的权限编辑页面，打不开时退回系统设置
     */
    public static void gotoMiuiPermission() {
        Context context = BaseApplication.getBaseApplication();
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        startOrSystem(intent);
    }

    /**
     * 魅族的应用权限页面，打不开时退回系统设置
     */
    public static void gotoMeizuPermission() {
        Context context = BaseApplication.getBaseApplication();
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", context.getPackageName());
        startOrSystem(intent);
    }

    /**
     * 系统的应用详情页面
     */
    public static void goSystemPermission() {
        Context context = BaseApplication.getBaseApplication();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the vendor paths, this start has no try/catch around it, so a failure here
        // reaches the caller.
        context.startActivity(intent);
    }

    private static void startOrSystem(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BaseApplication.getBaseApplication().startActivity(intent);
        } catch (Exception e) {
            goSystemPermission();
        }
    }
}
