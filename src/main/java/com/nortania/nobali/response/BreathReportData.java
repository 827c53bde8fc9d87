/*
 * Holds one report record as public Strings plus two booleans, isEdited and hasChecked, which
 * default to false. It does not extend BaseResponse and is carried by BreathReportResponse and
 * HistoryBreathReportResponse.
 */
package com.nortania.nobali.response;

import java.io.Serializable;

public class BreathReportData implements Serializable{
    public String brId;
    public String id;
    public String quality;
    public String desc;
    public String score;
    public String voice;
    public String pause;
    public String time;
    public String status;
    public boolean isEdited;
    public String created_at;
    public String snore_per_hour;
    public String total_points;
    public String three_minutes_data;
    public String expertQRCode;

    public boolean hasChecked;

    /**
     * Lists every field except expertQRCode, with hasChecked and isEdited last and unquoted, so
     * the output ends like hasChecked=false, isEdited=true}; a null String field prints as 'null'.
     */
    @Override
    public String toString() {
        return "BreathReportData{" +
                "brId='" + brId + '\'' +
                ", id='" + id + '\'' +
                ", quality='" + quality + '\'' +
                ", desc='" + desc + '\'' +
                ", score='" + score + '\'' +
                ", voice='" + voice + '\'' +
                ", pause='" + pause + '\'' +
                ", time='" + time + '\'' +
                ", status='" + status + '\'' +
                ", created_at='" + created_at + '\'' +
                ", snore_per_hour='" + snore_per_hour + '\'' +
                ", total_points='" + total_points + '\'' +
                ", three_minutes_data='" + three_minutes_data + '\'' +
                ", hasChecked=" + hasChecked +
                ", isEdited=" + isEdited +
                '}';
    }

}
