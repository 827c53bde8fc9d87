/*
 * Carries a list of config strings, readable only through getConfig; no setter exists.
 */
package com.nortania.nobali.response;

import java.util.List;

public class ConfigInfoBean extends BaseResponse{

    List<String> config;

    public List<String> getConfig() {
        return config;
    }

}
