/*
 * Reads the installed app's version code and name from the package manager. Both getters return a
 * default when the package info cannot be read: 0 for the code and an empty string for the name.
 */
package com.nortania.nobali.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nortania.nobali.BaseApplication;

/**
 * 当前安装的应用版本
 */
public class AppInfoUtils {

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // versionCode is the int field; it carries only the lower half of the newer long version
        // code.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        // Needs BaseApplication.onCreate to have run; before then app is null and this throws.
        BaseApplication app = BaseApplication.getBaseApplication();
        try {
            // Flag 0 asks for basic package data only.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
