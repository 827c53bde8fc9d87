/*
 * One key and value pair from SharedPreferences, held in public fields.
 */
package com.nortania.nobali.response;

/**
 * SharedPreferences里的一个键值对
 */
public class SharedPreferencesBean {

    public String key;
    public String value;

    public SharedPreferencesBean(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
