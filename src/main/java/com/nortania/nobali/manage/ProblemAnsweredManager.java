/*
 * Scores a completed questionnaire answer map. initAnsweredData builds the default answers.
 * setResultMap walks the given question keys: each "1" answer adds to mScore, and other answers
 * add a weight from the ScoreTool table to mAllScore. It scores BMI the same way, then writes
 * score, desc and question_score back into that same map. Both totals are static and reset only by
 * resetScore or clearData, so one of these must run before each new scoring or the totals add on.
 */
package com.nortania.nobali.manage;

import com.nortania.bali.help.ScoreTool;
import com.nortania.nobali.utils.NumFormatUtils;

import java.util.HashMap;
import java.util.Map;

public class ProblemAnsweredManager {

    /*组装过后的数据*/
    public static Map<String, String> mResultMap;
    private static int mScore = 0;
    public static int mAllScore = 0;


    /**
     * 统计问卷答案的得分，并把结果写回结果数据
     */
    public static void setResultMap(Map<String, String> resultMap, String[] questionArray) {
        mResultMap = resultMap;

        /*获取分值表*/
        HashMap<String, Integer> scoreMap = new ScoreTool().getScoreMap();

        // Every key outside the skip list must be present in resultMap, because its value is
        // compared directly. For example, snore "1" adds 1 to mScore, snore "0" adds the Score
        // weight, and sas with a non-"1" answer matches no branch and adds nothing.
        for (String questionKey : questionArray) {
            /*基本信息和多选题不参与计分*/
            if (questionKey.equals("birth") || questionKey.equals("height") || questionKey.equals("weight")
                    || questionKey.equals("user_sex") || questionKey.equals("expect") || questionKey.equals("help")) {

            } else {
                if (mResultMap.get(questionKey).equals("1")) {
                    mScore += 1;
                } else {
                    if (questionKey.equals("snore")) {
                        /*鼾声*/
                        mAllScore = mAllScore + scoreMap.get("Score");
                    } else if (questionKey.equals("tired")) {
                        /*疲劳*/
                        mAllScore = mAllScore + scoreMap.get("Tired");
                    } else if (questionKey.equals("breath")) {
                        /*呼吸暂停*/
                        mAllScore = mAllScore + scoreMap.get("Pause");
                    } else if (questionKey.equals("blood")) {
                        /*血压*/
                        mAllScore = mAllScore + scoreMap.get("Hypertension");
                    } else if (questionKey.equals("neck")) {
                        /*脖子*/
                        mAllScore = mAllScore + scoreMap.get("Neck");
                    }
                }
            }
        }

        double user_bmi = 0;
        // BMI is weight in kg over height in metres squared: 70 and 170 give 70 / 2.89, about
        // 24.2, which reaches 24 and adds 1 to mScore. An unparseable number leaves user_bmi at 0,
        // so the BMI weight is added instead.
        try {
            user_bmi = NumFormatUtils.keepTwoDecimals(
                    Double.parseDouble(mResultMap.get("weight")) /
                            (Math.pow(Double.parseDouble(mResultMap.get("height")) / 100, 2)));
        } catch (NumberFormatException e) {

        }
        if (user_bmi >= 24) {
            mScore += 1;
        } else {
            mAllScore = mAllScore + scoreMap.get("BMI");
        }

        /*答案  */
        mResultMap.put("score", mScore + "");
        // desc is "0" when three or more items scored, otherwise "1".
        mResultMap.put("desc", mScore >= 3 ? 0 + "" : 1 + "");
        mResultMap.put("question_score", mAllScore + "");

    }

    public static Map<String, String> getResultMap() {
        return mResultMap;
    }

    public static void clearData() {
        if (mResultMap != null) {
            mResultMap.clear();
        }
        mScore = 0;
        mAllScore = 0;
    }

    public static void resetScore() {
        mScore = 0;
        mAllScore = 0;
    }

    public static Map<String, String> initAnsweredData() {

        /*数据收集*/
        Map<String, String> map = new HashMap<>();
        /*Q1 Q2 Q3 Q4 Q5*/
        map.put("snore", 0 + "");
        map.put("tired", 0 + "");
        map.put("breath", 0 + "");
        map.put("blood", 0 + "");
        map.put("neck", 0 + "");
        map.put("birth", 0 + "");
        map.put("user_sex", -1 + "");
        map.put("height", 0 + "");
        map.put("weight", 0 + "");
        map.put("sas", 0 + "");
        map.put("expect", "");
        map.put("help", "");
        return map;
    }
}
