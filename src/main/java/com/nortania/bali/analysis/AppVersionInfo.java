/*
 * Holds fixed version strings; only version can be read, through getVersion.
 */
package com.nortania.bali.analysis;

public class AppVersionInfo {
    private String version = "2.8";
    private String releaseVersion = "2.8";
    private String releaseDate = "2018-11-26";

    public String getVersion() {
        return version;
    }
}
