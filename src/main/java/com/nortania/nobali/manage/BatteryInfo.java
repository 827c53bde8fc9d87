/*
 * Keeps battery details in public static fields; setBatteryInfo stores the given map itself.
 */
package com.nortania.nobali.manage;

import java.util.Map;

public class BatteryInfo {

    /*电量信息*/
    public static int batteryCharged;

    public static Map<String, String> sLevelAndStatus;

    public static void setBatteryInfo(Map<String, String> map) {
        sLevelAndStatus = map;
    }

}
