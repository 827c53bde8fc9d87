/*
 * Wraps one private SharedPreferences file named USER_INFO with static helpers that read, write
 * and remove string values, including Gson storage of a province list. The file is opened in a
 * static initializer through BaseApplication, so the application object must exist before this
 * class is first touched. Every write builds an editor and ends with commit, which writes
 * synchronously; its returned boolean is not checked. All callers share this single file, so
 * clearValues wipes user keys, version info and the province JSON together.
 */
package com.nortania.nobali.manage;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortania.nobali.BaseApplication;
import com.nortania.nobali.response.ProvinceDataBean;
import com.nortania.nobali.response.SharedPreferencesBean;
import com.nortania.nobali.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class SharedPreferencesManager {
    public static final String sSharedName = "USER_INFO";

    /**
     * Runs once at class load; an exception thrown here makes class initialization fail, and later
     * uses of the class fail too.
     */
    static SharedPreferences sharedPreferences = BaseApplication.getBaseApplication().
            getSharedPreferences(sSharedName, Context.MODE_PRIVATE);

    public static final String APP_VERSIONCODE = "app_versionCode";
    public static final String APP_VERSIONNAME = "app_versionName";
    public static final String APP_DETAILURL = "app_detailUrl";

    /*是否同意过某个协议*/
    public static final String AGREE_TO_USE = "agree_to_use";

    /*看看省份的信息有没有*/
    public static final String APP_PROVINCE_JSON = "app_province_json";

    public static String getValue(String key) {
        // A missing key comes back as an empty string, never null, so callers can't tell an unset
        // key from one stored as empty.
        String value = sharedPreferences.getString(key, "");
        return value;
    }

    /*设置单个值*/
    public static void setValue(String name, String value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(name, value);
        edit.commit();
    }

    /*读取并打印列表中各个key的值*/
    public static void readValue(List<SharedPreferencesBean> sharedPreferencesBeanList) {
        // Only logs each key with its stored value; nothing is returned or changed.
        if (sharedPreferencesBeanList == null || sharedPreferencesBeanList.size() == 0) {
            return;
        }
        for (SharedPreferencesBean bean : sharedPreferencesBeanList) {

            String value = sharedPreferences.getString(bean.key, "");
            LogUtils.e("1111", "key: " + bean.key + " value: " + value);
        }
    }

    /**
     * Writes the whole list under one commit, and a null or empty list returns without touching
     * the file. If a key appears twice, the later value wins.
     */
    public static void setValue(List<SharedPreferencesBean> sharedPreferencesBeanList) {
        if (sharedPreferencesBeanList == null || sharedPreferencesBeanList.size() == 0) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (SharedPreferencesBean bean : sharedPreferencesBeanList) {
            edit.putString(bean.key, bean.value);
        }
        edit.commit();
    }

    /**
     * Removes every key in the file, not only the ones defined in this class.
     */
    public static void clearValues() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.commit();
    }

    public static void remove(List<SharedPreferencesBean> sharedPreferencesBeanList) {
        if (sharedPreferencesBeanList == null || sharedPreferencesBeanList.size() == 0) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (SharedPreferencesBean bean : sharedPreferencesBeanList) {
            edit.remove(bean.key);
        }
        edit.commit();
    }

    public static void remove(String key) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(key);
        edit.commit();
    }

    /*记录版本号信息*/
    public static void setAppVersion(String versionCode, String versionName, String detailUrl) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(APP_VERSIONCODE, versionCode);
        edit.putString(APP_VERSIONNAME, versionName);
        edit.putString(APP_DETAILURL, detailUrl);
        edit.commit();
    }

    /**
     * 把省份列表转成json存入SharedPreferences
     *
     * @param context
     * @param provinceList
     */
    public static void putProvinceBean(Context context, List<ProvinceDataBean.ProvinceBean> provinceList) {
        long startTime = System.currentTimeMillis();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        Gson gson = new Gson();
        // The whole list becomes one JSON string under APP_PROVINCE_JSON, replacing any earlier
        // one; the elapsed time is logged.
        String json = gson.toJson(provinceList);
        edit.putString(APP_PROVINCE_JSON, json);
        edit.commit();
        LogUtils.d("1111", "保存耗时：" + (System.currentTimeMillis() - startTime) + " 毫秒");
    }

    /**
     * 从SharedPreferences取出省份列表，没有存过时返回null
     *
     * @param context
     * @return
     */
    public static List<ProvinceDataBean.ProvinceBean> getProvinceBean(Context context) {
        long startTime = System.currentTimeMillis();
        List<ProvinceDataBean.ProvinceBean> provinces;
        Gson gson = new Gson();
        //拿到SharedPreferences存储的json的String
        String json = sharedPreferences.getString(APP_PROVINCE_JSON, null);
        if (json == null) {
            return null;
        }
        // An anonymous TypeToken subclass keeps the generic element type that erasure would lose,
        // so Gson builds ProvinceBean objects rather than generic maps.
        Type type = new TypeToken<List<ProvinceDataBean.ProvinceBean>>() {
        }.getType();
        provinces = gson.fromJson(json, type);
        LogUtils.d("1111", "读取耗时：" + (System.currentTimeMillis() - startTime) + " 毫秒");
        return provinces;
    }


    public static void clearProvinceInfo() {
        remove(APP_PROVINCE_JSON);
    }
}
