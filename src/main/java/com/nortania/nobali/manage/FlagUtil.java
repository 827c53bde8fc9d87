/*
 * Holds a shared string key used to mark the first screen.
 */
package com.nortania.nobali.manage;

public class FlagUtil {
    /*第一个界面*/
    public static final String FIRST_ACTIVITY = "first_activity";
}
