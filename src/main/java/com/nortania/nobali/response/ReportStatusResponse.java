/*
 * Wraps one ReportStatusData record in data, next to the inherited status fields; the record is
 * ten public Strings with a toString that lists all of them.
 */
package com.nortania.nobali.response;

import java.io.Serializable;

public class ReportStatusResponse extends BaseResponse {

    //分析报告状态
    public ReportStatusData data;

    public static class ReportStatusData implements Serializable{
        /**
         * uid
         * name
         * report_status 报告状态
         * report_type 报告类型
         * score 分数
         * question_score 问诊分数
         * sex 性别
         * channel 渠道
         * userSelectChannel 选择渠道
         * channelUsage 使用渠道
         */


        public String uid;
        public String name;
        public String report_status;
        public String report_type;
        /**
         * score and question_score are separate Strings; neither is derived from the other, and
         * both need parsing before any comparison.
         */
        public String score;
        public String question_score;
        public String sex;
        /**
         * These three channel fields share their names with fields of
         * UserInfoResponse.UserInfoData, but nothing here copies values between the two classes.
         */
        public String channel;
        public String userSelectChannel;
        public String channelUsage;

        /**
         * Produces ReportStatusData{uid='…', and so on, with every field quoted, so a null sex
         * prints as sex='null'.
         */
        @Override
        public String toString() {
            return "ReportStatusData{" +
                    "uid='" + uid + '\'' +
                    ", name='" + name + '\'' +
                    ", report_status='" + report_status + '\'' +
                    ", report_type='" + report_type + '\'' +
                    ", score='" + score + '\'' +
                    ", question_score='" + question_score + '\'' +
                    ", sex='" + sex + '\'' +
                    ", channel='" + channel + '\'' +
                    ", userSelectChannel='" + userSelectChannel + '\'' +
                    ", channelUsage='" + channelUsage + '\'' +
                    '}';
        }
    }
}
