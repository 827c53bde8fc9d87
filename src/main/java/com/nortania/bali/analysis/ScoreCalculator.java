/*
 * Converts snore and pause counts over a recording length in samples into a coarse score, plus a
 * fixed secondary score.
 */
package com.nortania.bali.analysis;

/**
 * 分数算法
 */
public class ScoreCalculator {


    /**
     * 计算综合评分，范围：0-100
     *
     * @param count 打鼾次数
     * @param breathHoleNum 暂停次数
     * @param totalNum 样本总数
     * @return 综合评分
     */
    public static int calculateScore(int count, int breathHoleNum, int totalNum) {
        // Integer division gives whole seconds at a fixed 11025 Hz, so below 11025 samples hours
        // is 0 and both rates are 0. E.g. 8 h is 317520000 samples, giving hours 8; 200 snores is
        // 25/h, above 15, and 50 pauses is 6.25/h, which scores 75.
        double seconds = totalNum / 11025;
        float hours = (float) (seconds / 3600);
        float snoresPerHour;
        float pausesPerHour;
        if (hours == 0) {
            snoresPerHour = 0;
            pausesPerHour = 0;
        } else {
            snoresPerHour = count / hours;
            pausesPerHour = breathHoleNum / hours;
        }
        int score = 100;
        // Up to 15 snores per hour returns 100 whatever the pauses.
        if (snoresPerHour <= 15) {
            return 100;
        } else {
            if (pausesPerHour < 5) {
                score = 100;
            } else if (pausesPerHour < 16) {
                score = 75;
            } else if (pausesPerHour < 30) {
                score = 35;
            } else {
                score = 10;
            }
        }
        return score;
    }

    /**
     * 固定辅助分
     *
     * @param score
     * @return 辅助分数：固定为90
     */
    public static int getFixedScore(int score) {
        // Ignores its argument.
        return 90;
    }

}
