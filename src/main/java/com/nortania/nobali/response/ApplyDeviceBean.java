/*
 * Holds a public list of ApplyInfo records next to the inherited code, msg and message. Each
 * ApplyInfo keeps thirty private String fields behind read-only getters. Nothing here validates,
 * converts or derives any of the values.
 */
package com.nortania.nobali.response;

import java.util.List;

public class ApplyDeviceBean extends BaseResponse {

    /**
     * Public and uninitialized, so it is null until assigned; check for null before iterating it.
     */
    public List<ApplyInfo> list;

    /**
     * There is no setter and no constructor that takes values, so the private fields can be filled
     * only by reflection, and an instance made with new returns null from every getter.
     */
    public static class ApplyInfo {

        private String id;
        private String breathReportId;
        private String applyUserId;
        private String applyUserName;
        private String applyReason;
        private String receiverName;
        private String receiverMobile;
        private String receiverProvice;
        private String receiverCity;
        private String receiverArea;
        private String receiverAddress;
        /**
         * address is stored beside the receiver province, city, area and address fields, and none
         * of them is built from the others.
         */
        private String address;
        private String authentication;
        private String authenticationRecord;
        /**
         * applyStatus and applyStatusTxt are separate values; neither is computed from the other,
         * so a change to one does not update the other.
         */
        private String applyStatus;
        private String agentName;
        private String expressCompany;
        private String expressNumber;
        /**
         * createTime and createTimeTxt, like updateTime and updateTimeTxt, are independent Strings
         * with no conversion between them.
         */
        private String createTime;
        private String createTimeTxt;
        private String updateTime;
        private String updateTimeTxt;
        /**
         * birth, height and weight are Strings, so any arithmetic or comparison needs explicit
         * parsing, and a missing value is null, not 0.
         */
        private String birth;
        private String height;
        private String weight;
        private String mobile;
        private String riskLevel;
        private String applyStatusTxt;
        private String reportPathApi;//报告url
        private String reportPath;//报告url

        public String getId() {
            return id;
        }

        public String getBreathReportId() {
            return breathReportId;
        }

        public String getApplyUserId() {
            return applyUserId;
        }

        public String getApplyUserName() {
            return applyUserName;
        }

        public String getApplyReason() {
            return applyReason;
        }

        public String getReceiverName() {
            return receiverName;
        }

        public String getReceiverMobile() {
            return receiverMobile;
        }

        public String getReceiverProvice() {
            return receiverProvice;
        }

        public String getReceiverCity() {
            return receiverCity;
        }

        public String getReceiverArea() {
            return receiverArea;
        }

        public String getReceiverAddress() {
            return receiverAddress;
        }

        public String getAddress() {
            return address;
        }

        public String getAuthentication() {
            return authentication;
        }

        public String getAuthenticationRecord() {
            return authenticationRecord;
        }

        public String getApplyStatus() {
            return applyStatus;
        }

        public String getAgentName() {
            return agentName;
        }

        public String getExpressCompany() {
            return expressCompany;
        }

        public String getExpressNumber() {
            return expressNumber;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getCreateTimeTxt() {
            return createTimeTxt;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public String getUpdateTimeTxt() {
            return updateTimeTxt;
        }

        public String getBirth() {
            return birth;
        }

        public String getHeight() {
            return height;
        }

        public String getWeight() {
            return weight;
        }

        public String getMobile() {
            return mobile;
        }

        public String getRiskLevel() {
            return riskLevel;
        }

        public String getApplyStatusTxt() {
            return applyStatusTxt;
        }

        public String getReportPathApi() {
            return reportPathApi;
        }

        public String getReportPath() {
            return reportPath;
        }
    }
}
