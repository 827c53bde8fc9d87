/*
 * Wraps one QuestionReportData record in data, next to the inherited status fields. The record
 * keeps every answer, measurement, score and timestamp as a String, and its toString lists all
 * sixteen fields in declaration order.
 */
package com.nortania.nobali.response;

import java.io.Serializable;

public class QuestionReportResponse extends BaseResponse {

    public QuestionReportData data;

    public static class QuestionReportData implements Serializable{
        /**
         * id
         * user_id: 用户id
         * snore tired breath blood neck quality desc 打鼾,疲劳,憋气,血压,颈围,睡眠质量,问诊描述
         * birth height weight 生日,身高,体重, status 状态
         * score 分数
         * created_at updated_at 创建,修改时间
         */

        public String id;
        /**
         * All fields are public Strings with no defaults, so numeric ones such as score, height
         * and weight must be parsed by the reader, and an absent value is null, not 0.
         */
        public String user_id;
        public String snore;
        public String tired;
        public String breath;
        public String blood;
        public String neck;
        public String quality;
        public String desc;
        public String birth;
        public String height;
        public String weight;
        public String score;
        public String status;
        public String created_at;
        public String updated_at;

        /**
         * Each value is wrapped in single quotes and null prints as the text null, so id 7 with
         * user_id unset gives QuestionReportData{id='7', user_id='null', and so on.
         */
        @Override
        public String toString() {
            return "QuestionReportData{" +
                    "id='" + id + '\'' +
                    ", user_id='" + user_id + '\'' +
                    ", snore='" + snore + '\'' +
                    ", tired='" + tired + '\'' +
                    ", breath='" + breath + '\'' +
                    ", blood='" + blood + '\'' +
                    ", neck='" + neck + '\'' +
                    ", quality='" + quality + '\'' +
                    ", desc='" + desc + '\'' +
                    ", birth='" + birth + '\'' +
                    ", height='" + height + '\'' +
                    ", weight='" + weight + '\'' +
                    ", score='" + score + '\'' +
                    ", status='" + status + '\'' +
                    ", created_at='" + created_at + '\'' +
                    ", updated_at='" + updated_at + '\'' +
                    '}';
        }
    }
}
