/*
 * Builds the signed parameter map that every ApiService call sends. The caller's parameters plus a
 * timestamp are sorted by key and joined into a string. The shared key is appended, and the md5 of
 * that text is added as sign.
 */
package com.nortania.nobali.utils.client;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求参数签名
 */
public class HttpParamsUtil {

    /**
     * 返回签好名的参数副本, 传入的map不变(同一个map会被签名两次)。
     * 值为null的参数不发送; 加上 timestamp(秒), sign = md5(按key排序的 k=v&... + "key=" + SIGN_KEY)
     */
    public static Map<String, String> getSignParams(Map<String, String> params) {
        TreeMap<String, String> sorted = new TreeMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null key or value are skipped, so they are neither sent nor
                // signed.
                if (entry.getKey() != null && entry.getValue() != null) {
                    sorted.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Set after the copy, so it replaces any timestamp the caller passed; the value is whole
        // seconds.
        sorted.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            // With {b=2, a=1} and timestamp T, the signed text is a=1&b=2&timestamp=T&key=
            // followed by SIGN_KEY. Values are not URL-encoded at this step.
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        builder.append("key=").append(IConstants.SIGN_KEY);
        // The returned HashMap has no fixed order; only the signed text depends on the TreeMap's
        // key order.
        Map<String, String> signParams = new HashMap<>(sorted);
        signParams.put("sign", md5(builder.toString()));
        return signParams;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking turns each byte into 0 to 255, which prints as two lowercase hex digits,
                // so the 16-byte digest yields 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
