/*
 * Groups report entries by a date string: data is a list of groups, each holding its own reports
 * list.
 */
package com.nortania.nobali.response;

import java.io.Serializable;
import java.util.List;

public class HistoryBreathReportResponse extends BaseResponse {

    public List<HistoryBreathReportData> data;

    public static class HistoryBreathReportData implements Serializable{
        public String date;
        public List<BreathReportData> reports;
    }

}
