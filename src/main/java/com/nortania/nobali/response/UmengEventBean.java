/*
 * Parameters of an analytics event, all kept as strings and null until set.
 */
package com.nortania.nobali.response;

/**
 * 友盟埋点事件的参数
 */
public class UmengEventBean {

    private String userId;
    private String ahi;
    private String riskLevel;
    private String score;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAhi() {
        return ahi;
    }

    public void setAhi(String ahi) {
        this.ahi = ahi;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    @Override
    public String toString() {
        // For example, userId 7 and an unset ahi print as UmengEventBean{userId='7', ahi='null',
        // ...}.
        return "UmengEventBean{" +
                "userId='" + userId + '\'' +
                ", ahi='" + ahi + '\'' +
                ", riskLevel='" + riskLevel + '\'' +
                ", score='" + score + '\'' +
                '}';
    }
}
