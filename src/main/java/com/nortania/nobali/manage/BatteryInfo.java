package com.nortania.nobali.manage;

import java.util.Map;

public class BatteryInfo {

    /*电量信息*/
    public static int batteryCharged;

    public static Map<String, String> sMap;

    /**
     * Keeps the caller's map reference as given, null included.
     */
    public static void setBatterInfo(Map<String, String> map) {
        sMap = map;
    }

}
