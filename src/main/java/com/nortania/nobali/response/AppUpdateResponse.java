/*
 * Wraps one AppInfo record in data, next to the inherited code, msg and message; AppInfo is six
 * public Strings and a toString.
 */
package com.nortania.nobali.response;

import java.io.Serializable;

public class AppUpdateResponse extends BaseResponse{
    public AppInfo data;

    public static class AppInfo implements Serializable{
        public String appName;
        public String description;
        public String type;
        public String url;
        public String versionCode;
        public String versionName;

        /**
         * Each field is quoted in declaration order, and a null field appears as the text null, so
         * an unset appName prints appName='null'.
         */
        @Override
        public String toString() {
            return "AppInfo{" +
                    "appName='" + appName + '\'' +
                    ", description='" + description + '\'' +
                    ", type='" + type + '\'' +
                    ", url='" + url + '\'' +
                    ", versionCode='" + versionCode + '\'' +
                    ", versionName='" + versionName + '\'' +
                    '}';
        }
    }
}
