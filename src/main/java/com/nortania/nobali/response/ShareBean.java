/*
 * Share payload that only sets its fields through the constructor and has no getters, so it is
 * read only by serializing it. The JSON keys then follow the field names, so renaming a field
 * changes the shared link's data.
 */
package com.nortania.nobali.response;

/**
 * 分享数据: 转成json后Base64编码, 作为分享链接的medicalParm参数
 */
public class ShareBean {

    private String medicalNo;
    private String phoneNumber;
    private String riskLevel;
    private String AHI;
    private String hour;
    private String minute;
    private String second;
    private String totalPause;
    private String snorePerHour;

    /**
     * Every value, counts and times included, is passed and stored as text.
     */
    public ShareBean(String medicalNo, String phoneNumber, String riskLevel, String AHI, String hour,
                     String minute, String second, String totalPause, String snorePerHour) {
        this.medicalNo = medicalNo;
        this.phoneNumber = phoneNumber;
        this.riskLevel = riskLevel;
        this.AHI = AHI;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.totalPause = totalPause;
        this.snorePerHour = snorePerHour;
    }
}
