/*
 * Carries a ShareRawData through getData and setData, next to the inherited status fields.
 * ShareRawData holds the counters total, pageSize and page, a rows list of RawData, and realCer
 * and descArray, which have getters but no setters. RawData is a flat set of thirteen String
 * fields, each with a getter and a setter. No method converts, checks or links any of these
 * values.
 */
package com.nortania.nobali.response;

import java.io.Serializable;
import java.util.ArrayList;

public class MyShareSuccessResponse extends BaseResponse {

    /**
     * Private with a getter and setter, unlike the public data fields of the other responses here;
     * it stays null until setData is called or reflection sets it.
     */
    private ShareRawData data;


    public ShareRawData getData() {
        return data;
    }

    public void setData(ShareRawData data) {
        this.data = data;
    }

    public static class ShareRawData implements Serializable {

        /**
         * Ints, so an unset counter reads 0 rather than null; nothing checks that rows.size()
         * agrees with pageSize or total.
         */
        private int total;
        private int pageSize;
        private int page;
        /**
         * Declared as ArrayList rather than List, so setRows accepts only an ArrayList.
         */
        private ArrayList<RawData> rows;
        /**
         * realCer and descArray have no setters, so outside this class they can only be read.
         */
        private String realCer;
        private ArrayList<String> descArray;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        /**
         * Returns the stored list itself, so adding or removing entries through the result changes
         * this object's rows.
         */
        public ArrayList<RawData> getRows() {
            return rows;
        }

        public void setRows(ArrayList<RawData> rows) {
            this.rows = rows;
        }

        public String getRealCer() {
            return realCer;
        }

        public ArrayList<String> getDescArray() {
            return descArray;
        }
    }

    /**
     * Every field is a String, award and awardTime included, so sorting or summing them needs
     * explicit parsing by the caller.
     */
    public static class RawData implements Serializable {

        private String id;
        private String promoteActivityId;
        private String promoteActivityTitle;
        private String promoteUserId;
        private String registerUserId;
        private String phone;
        private String award;
        private String awardTime;
        private String awardType;
        /**
         * phone, inviteUserPhone, beInviteUserPhone and newUserPhone are four independent fields,
         * and setting one never fills another.
         */
        private String inviteUserPhone;
        private String beInviteUserPhone;
        private String jdeNo;
        private String newUserPhone;

        /**
         * These accessors are plain reads and writes like the rest: no checks, and null is
         * accepted.
         */
        public String getNewUserPhone() {
            return newUserPhone;
        }

        public void setNewUserPhone(String newUserPhone) {
            this.newUserPhone = newUserPhone;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPromoteActivityId() {
            return promoteActivityId;
        }

        public void setPromoteActivityId(String promoteActivityId) {
            this.promoteActivityId = promoteActivityId;
        }

        public String getPromoteActivityTitle() {
            return promoteActivityTitle;
        }

        public void setPromoteActivityTitle(String promoteActivityTitle) {
            this.promoteActivityTitle = promoteActivityTitle;
        }

        public String getPromoteUserId() {
            return promoteUserId;
        }

        public void setPromoteUserId(String promoteUserId) {
            this.promoteUserId = promoteUserId;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getRegisterUserId() {
            return registerUserId;
        }

        public void setRegisterUserId(String registerUserId) {
            this.registerUserId = registerUserId;
        }

        public String getAward() {
            return award;
        }

        public void setAward(String award) {
            this.award = award;
        }

        public String getAwardTime() {
            return awardTime;
        }

        public void setAwardTime(String awardTime) {
            this.awardTime = awardTime;
        }

        public String getAwardType() {
            return awardType;
        }

        public void setAwardType(String awardType) {
            this.awardType = awardType;
        }

        public String getInviteUserPhone() {
            return inviteUserPhone;
        }

        public void setInviteUserPhone(String inviteUserPhone) {
            this.inviteUserPhone = inviteUserPhone;
        }

        public String getBeInviteUserPhone() {
            return beInviteUserPhone;
        }

        public void setBeInviteUserPhone(String beInviteUserPhone) {
            this.beInviteUserPhone = beInviteUserPhone;
        }

        public String getJdeNo() {
            return jdeNo;
        }

        public void setJdeNo(String jdeNo) {
            this.jdeNo = jdeNo;
        }
    }
}
