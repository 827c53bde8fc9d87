/*
 * Carries a UserInfoData record, a NewUser holding unionId, two int declaration values and an
 * update string, next to the inherited status fields.
 */
package com.nortania.nobali.response;

import java.io.Serializable;

public class UserInfoResponse extends BaseResponse {

    public UserInfoData data;
    public NewUser newUser;

    /**
     * These start at -1 instead of Java's default 0, so a value never assigned reads -1.
     */
    public int declarationOne = -1;
    public int declarationTwo = -1;
    public String declarationUpDate = "";

    public static class UserInfoData implements Serializable{
        public String id;
        public String uid;
        public String name;
        public String token;
        public String channel;
        public String channelUsage;// 渠道使用限制
        public String userSelectChannel;
    }

    public static class NewUser implements Serializable{
        public String unionId;
    }
}
