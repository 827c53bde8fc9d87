/*
 * Sends analytics click events through MobclickAgent, each tagged with the same four string
 * attributes read from a UmengEventBean. Every public method follows one pattern. It returns
 * quietly on a null bean, builds a fresh map under the keys userId, ahi, riskLevel and score with
 * "" in place of null or empty values, and then fires the event. The methods differ only in the
 * event id they pass. No state is shared between calls apart from the constant attribute keys.
 */
package com.nortania.nobali.umeng_event;

import android.content.Context;
import android.text.TextUtils;

import com.nortania.nobali.response.UmengEventBean;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UmengEventUtils {

    //用户id
    private static final String USERID = "userId";
    //呼吸暂停指标
    private static final String AHI = "ahi";
    //风险等级
    private static final String RISKLEVEL = "riskLevel";
    //展示分数
    private static final String SCORE = "score";


    /**
     * 再次评估按钮点击埋点
     */
    public static void toRestartClick(Context context, UmengEventBean umengEventBean) {
        // A null bean sends no event at all, rather than an event with four empty attributes.
        if (umengEventBean == null) {
            return;
        } else {
            // A new map is built on each call, so no attribute values carry over from one event to
            // the next.
            Map<String, String> map = new HashMap<>();
            // TextUtils.isEmpty treats null and "" alike, so a null getter result is stored as ""
            // and every value in the map is a non-null string; for example, getUserId() returning
            // null gives userId="".
            map.put(USERID, TextUtils.isEmpty(umengEventBean.getUserId()) ? "" : umengEventBean.getUserId());
            map.put(AHI, TextUtils.isEmpty(umengEventBean.getAhi()) ? "" : umengEventBean.getAhi());
            map.put(RISKLEVEL, TextUtils.isEmpty(umengEventBean.getRiskLevel()) ? "" : umengEventBean.getRiskLevel());
            map.put(SCORE, TextUtils.isEmpty(umengEventBean.getScore()) ? "" : umengEventBean.getScore());
            // Event id "restart"; the attribute map built above is passed along unchanged.
            MobclickAgent.onEvent(context, "restart", map);
        }
    }

    /**
     * 了解更多关于OSA按钮点击事件
     */
    public static void toMoreOSAClick(Context context, UmengEventBean umengEventBean) {
        // Same null rule as the other methods: no bean means nothing is recorded.
        if (umengEventBean == null) {
            return;
        } else {
            Map<String, String> map = new HashMap<>();
            map.put(USERID, TextUtils.isEmpty(umengEventBean.getUserId()) ? "" : umengEventBean.getUserId());
            map.put(AHI, TextUtils.isEmpty(umengEventBean.getAhi()) ? "" : umengEventBean.getAhi());
            map.put(RISKLEVEL, TextUtils.isEmpty(umengEventBean.getRiskLevel()) ? "" : umengEventBean.getRiskLevel());
            map.put(SCORE, TextUtils.isEmpty(umengEventBean.getScore()) ? "" : umengEventBean.getScore());
            // Event id "more_osa_knowledge", with the same four attributes as the other buttons.
            MobclickAgent.onEvent(context, "more_osa_knowledge", map);
        }
    }

    /**
     * 申请设备 升级套餐按钮
     */
    public static void toSqsbscClick(Context context, UmengEventBean umengEventBean) {
        if (umengEventBean == null) {
            return;
        } else {
            Map<String, String> map = new HashMap<>();
            map.put(USERID, TextUtils.isEmpty(umengEventBean.getUserId()) ? "" : umengEventBean.getUserId());
            map.put(AHI, TextUtils.isEmpty(umengEventBean.getAhi()) ? "" : umengEventBean.getAhi());
            map.put(RISKLEVEL, TextUtils.isEmpty(umengEventBean.getRiskLevel()) ? "" : umengEventBean.getRiskLevel());
            map.put(SCORE, TextUtils.isEmpty(umengEventBean.getScore()) ? "" : umengEventBean.getScore());
            // Event id "sqsbsc", sent with the shared four-attribute map.
            MobclickAgent.onEvent(context, "sqsbsc", map);
        }
    }

    /**
     * 升级设置按钮点击事件
     */
    public static void toSqsjClick(Context context, UmengEventBean umengEventBean) {
        if (umengEventBean == null) {
            return;
        } else {
            Map<String, String> map = new HashMap<>();
            map.put(USERID, TextUtils.isEmpty(umengEventBean.getUserId()) ? "" : umengEventBean.getUserId());
            map.put(AHI, TextUtils.isEmpty(umengEventBean.getAhi()) ? "" : umengEventBean.getAhi());
            map.put(RISKLEVEL, TextUtils.isEmpty(umengEventBean.getRiskLevel()) ? "" : umengEventBean.getRiskLevel());
            map.put(SCORE, TextUtils.isEmpty(umengEventBean.getScore()) ? "" : umengEventBean.getScore());
            // Event id "sqsj", sent with the shared four-attribute map.
            MobclickAgent.onEvent(context, "sqsj", map);
        }
    }

    /**
     * 专家申请按钮点击事件
     */
    public static void toZjsClick(Context context, UmengEventBean umengEventBean) {
        if (umengEventBean == null) {
            return;
        } else {
            Map<String, String> map = new HashMap<>();
            map.put(USERID, TextUtils.isEmpty(umengEventBean.getUserId()) ? "" : umengEventBean.getUserId());
            map.put(AHI, TextUtils.isEmpty(umengEventBean.getAhi()) ? "" : umengEventBean.getAhi());
            map.put(RISKLEVEL, TextUtils.isEmpty(umengEventBean.getRiskLevel()) ? "" : umengEventBean.getRiskLevel());
            map.put(SCORE, TextUtils.isEmpty(umengEventBean.getScore()) ? "" : umengEventBean.getScore());
            // Event id "zjs", sent with the shared four-attribute map.
            MobclickAgent.onEvent(context, "zjs", map);
        }
    }

    /**
     * 订金申请按钮点击事件
     */
    public static void toDjsqClick(Context context, UmengEventBean umengEventBean) {
        if (umengEventBean == null) {
            return;
        } else {
            Map<String, String> map = new HashMap<>();
            map.put(USERID, TextUtils.isEmpty(umengEventBean.getUserId()) ? "" : umengEventBean.getUserId());
            map.put(AHI, TextUtils.isEmpty(umengEventBean.getAhi()) ? "" : umengEventBean.getAhi());
            map.put(RISKLEVEL, TextUtils.isEmpty(umengEventBean.getRiskLevel()) ? "" : umengEventBean.getRiskLevel());
            map.put(SCORE, TextUtils.isEmpty(umengEventBean.getScore()) ? "" : umengEventBean.getScore());
            // Event id "djsq", sent with the shared four-attribute map.
            MobclickAgent.onEvent(context, "djsq", map);
        }
    }

}
