/*
 * Server response that carries a face-verification token and its business id.
 */
package com.nortania.nobali.response;

import java.io.Serializable;

/**
 * 人脸认证token: 服务器给出的认证token和业务id(bizId)
 */
public class FaceVerifyBean extends BaseResponse {

    private FaceVerifyData data;

    public FaceVerifyData getData() {
        return data;
    }

    /**
     * Serializable so it can be put in an Intent or Bundle as an extra.
     */
    public static class FaceVerifyData implements Serializable {
        private String bizId;
        private String token;

        public String getBizId() {
            return bizId;
        }

        public String getToken() {
            return token;
        }
    }
}
