/*
 * Reads and writes the signed-in user's details as string keys in the file managed by
 * SharedPreferencesManager. Login state is derived, not stored: a user counts as logged in
 * whenever the token key holds a non-empty string. setUserInfo and setCommonInfo each batch their
 * keys into one commit, and clearUserInfo removes a subset of those keys. The two private test
 * helpers only log the current values.
 */
package com.nortania.nobali.manage;

import android.text.TextUtils;

import com.nortania.nobali.response.SharedPreferencesBean;
import com.nortania.nobali.response.UserInfoResponse;
import com.nortania.nobali.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class UserManger {

    public static final String TOKEN = "token";
    public static final String NAME = "name";
    public static final String SEX = "sex";
    public static final String CHANNEL_USAGE = "channelUsage";
    public static final String UID = "uid";
    public static final String SCORE = "score";
    public static final String ALL_SCORE = "all_score";
    public static final String REPORT_TYPE = "report_type";

    public static boolean isLogin() {
        // getValue returns "" for a missing key, so a token that was never written and one removed
        // by clearUserInfo both read as logged out.
        return !TextUtils.isEmpty(UserManger.getValue(TOKEN));
    }

    public static void setUserInfo(UserInfoResponse userInfoResponse) {
        List<SharedPreferencesBean> sharedPreferencesBeanList = new ArrayList<>();
        // With a null response or null data the list stays empty, and setValue(list) then returns
        // early, so nothing stored earlier changes.
        if (userInfoResponse != null && userInfoResponse.data != null) {
            sharedPreferencesBeanList.add(new SharedPreferencesBean(TOKEN, userInfoResponse.data.token));
            sharedPreferencesBeanList.add(new SharedPreferencesBean(NAME, userInfoResponse.data.name));
            LogUtils.d("1111", "register channelUsage: " + userInfoResponse.data.channelUsage);
            // An empty or null channelUsage or id is stored as an empty string, while token and
            // name are passed through as given.
            sharedPreferencesBeanList.add(new SharedPreferencesBean(CHANNEL_USAGE,
                    TextUtils.isEmpty(userInfoResponse.data.channelUsage) ? "" : userInfoResponse.data.channelUsage));
            sharedPreferencesBeanList.add(new SharedPreferencesBean(UID,
                    TextUtils.isEmpty(userInfoResponse.data.id) ? "" : userInfoResponse.data.id));
        }

        SharedPreferencesManager.setValue(sharedPreferencesBeanList);
    }

    /**
     * All six keys go in one commit, overwriting earlier values for these keys, including the UID
     * and channel values that setUserInfo wrote.
     */
    public static void setCommonInfo(String type, String score, String allScore, String sex, String uid, String channelUsage) {
        List<SharedPreferencesBean> sharedPreferencesBeanList = new ArrayList<>();
        sharedPreferencesBeanList.add(new SharedPreferencesBean(REPORT_TYPE, type));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(SCORE, score));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(ALL_SCORE, allScore));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(SEX, sex));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(UID, uid));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(CHANNEL_USAGE, channelUsage));
        SharedPreferencesManager.setValue(sharedPreferencesBeanList);
    }

    /**
     * Logs the stored token and name; the empty values given here are not read.
     */
    private static void testUserInfo() {
        List<SharedPreferencesBean> sharedPreferencesBeanList = new ArrayList<>();
        sharedPreferencesBeanList.add(new SharedPreferencesBean(TOKEN, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(NAME, ""));
        SharedPreferencesManager.readValue(sharedPreferencesBeanList);
    }

    private static void testCommonInfo() {
        List<SharedPreferencesBean> sharedPreferencesBeanList = new ArrayList<>();
        sharedPreferencesBeanList.add(new SharedPreferencesBean(REPORT_TYPE, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(SCORE, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(ALL_SCORE, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(SEX, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(UID, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(CHANNEL_USAGE, ""));
        SharedPreferencesManager.readValue(sharedPreferencesBeanList);
    }

    public static void setUid(String uid) {
        setValue(UID, uid);
    }


    public static String getValue(String name) {
        return SharedPreferencesManager.getValue(name);
    }

    public static void setValue(String name, String value) {
        SharedPreferencesManager.setValue(name, value);
    }


    public static void clearUserInfo() {
        // Only the keys matter here, since remove ignores the empty values. SCORE, ALL_SCORE and
        // CHANNEL_USAGE stay in place, as does the province JSON, which clearProvince removes
        // separately.
        List<SharedPreferencesBean> sharedPreferencesBeanList = new ArrayList<>();
        sharedPreferencesBeanList.add(new SharedPreferencesBean(TOKEN, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(NAME, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(REPORT_TYPE, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(UID, ""));
        sharedPreferencesBeanList.add(new SharedPreferencesBean(SEX, ""));
        SharedPreferencesManager.remove(sharedPreferencesBeanList);
    }

    public static void clearProvince(){
        SharedPreferencesManager.clearProvinceInfo();
    }

}
