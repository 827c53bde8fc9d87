/*
 * Holds fixed version strings; only version can be read, through getVersion.
 */
package com.nortania.bali.analysis;

public class ModuleVersionInfo {
    private String version = "2.5";
    private String releaseVersion = "2.5";
    private String releaseDate = "2018-2-27";

    public String getVersion() {
        return version;
    }
}
