/*
 * Wraps one UploadFileData, holding a single fileurl String, next to the inherited status fields.
 */
package com.nortania.nobali.response;

import java.io.Serializable;

public class UploadFileResponse extends BaseResponse {

    public UploadFileData data;

    public static class UploadFileData implements Serializable{
        public String fileurl;
    }
}
