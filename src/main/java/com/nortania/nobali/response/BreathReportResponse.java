/*
 * Wraps one BreathReportData in data, next to the inherited status fields.
 */
package com.nortania.nobali.response;

public class BreathReportResponse extends BaseResponse {
    public BreathReportData data;


}
