/*
 * Static helpers that read the locale, manifest meta-data, the Wi-Fi MAC address, build fields and
 * a random UUID. The methods are independent and none keeps state. The two that can fail catch
 * their exceptions and return a fallback, null or the fixed MAC text, instead of throwing.
 */
package com.nortania.nobali.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * 系统与设备信息
 */
public class SystemUtils {

    /**
     * 当前语言是否中文
     */
    public static boolean isZh() {
        // Matches any language code that begins with zh, whatever the country or script.
        return Locale.getDefault().getLanguage().startsWith("zh");
    }

    /**
     * 读取 AndroidManifest 里 application 的 meta-data（如 UMENG_CHANNEL），没有时返回 null
     */
    public static String getAppMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // Bundle.getString gives null when the key is absent or its value is not a string,
                // so callers get null in every failure case.
                return info.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * wlan0 的 MAC 地址；读不到时返回 02:00:00:00:00:00，与系统对应用隐藏 MAC 时的值相同
     */
    public static String getMacFromHardware() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is read, compared ignoring case; all other
                // interfaces are skipped.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    // A wlan0 with no hardware address ends the search and returns the fallback,
                    // without checking later interfaces.
                    break;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon; for example, a byte
                    // of 10 gives "0A:". Six bytes therefore make 18 characters before trimming.
                    mac.append(String.format("%02X:", b));
                }
                if (mac.length() > 0) {
                    // Drops the trailing colon; the length check guards against an empty address
                    // array.
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    /**
     * 手机品牌
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 系统版本，如 10
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 每次获取图形验证码用的新编号
     */
    public static String getCodeUUID() {
        // Returns a random UUID in its 36-character hyphenated form, so each call gives a
        // different value.
        return UUID.randomUUID().toString();
    }
}
