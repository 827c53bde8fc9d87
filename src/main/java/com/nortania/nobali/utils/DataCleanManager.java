/*
 * Measures and empties the app's internal cache directory and, when external storage is mounted,
 * its external cache directory too. getTotalCacheSize adds the recursive byte counts from
 * getFolderSize and turns the total into text with getFormatSize. clearAllCache removes both trees
 * through the recursive deleteDir. Both public methods repeat the same mounted check, so sizing
 * and clearing cover the same directories.
 */
package com.nortania.nobali.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 缓存大小与清除缓存（内部缓存目录和外部缓存目录）
 */
public class DataCleanManager {

    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getFolderSize counts a null directory as 0 bytes, so a missing external cache adds
            // nothing to the total.
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * Deletes the directory and everything in it; Android makes the cache directory again on the
     * next getCacheDir().
     */
    private static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            // Children are deleted depth first because File.delete only removes an empty
            // directory. The first child that fails stops the walk and returns false, leaving the
            // rest in place. clearAllCache ignores that result.
            String[] children = dir.list();
            for (String child : children) {
                if (!deleteDir(new File(dir, child))) {
                    return false;
                }
            }
        }
        // For a plain file this is the only step; for a directory it runs after all of its
        // children are gone.
        return dir.delete();
    }

    private static long getFolderSize(File file) throws Exception {
        long size = 0;
        if (file == null) {
            return size;
        }
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or a path that cannot be listed, so that path's
        // own length is used as the size.
        if (files == null) {
            return file.length();
        }
        for (File f : files) {
            size += f.isDirectory() ? getFolderSize(f) : f.length();
        }
        return size;
    }

    /**
     * 格式化大小，如 0K、12.50KB、3.20MB
     */
    private static String getFormatSize(double size) {
        // Each unit divides by 1024. For example, 1536 bytes is 1.5 KB and prints "1.50KB", while
        // 1023 bytes is under one KB and prints "0K". Locale.US keeps the decimal point a dot even
        // where the device locale uses a comma.
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return String.format(Locale.US, "%.2fKB", kiloByte);
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return String.format(Locale.US, "%.2fMB", megaByte);
        }
        return String.format(Locale.US, "%.2fGB", gigaByte);
    }
}
