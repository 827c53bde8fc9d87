package com.nortania.nobali.utils.client;

/**
 * 服务器相关的常量
 */
public class IConstants {

    /**
     * 服务器地址(以/结尾)。默认是本机上的服务器替身(stubs/server), 可用系统属性 server.base.url 改,
     * 测试里也可以直接给这个字段赋值。
     */
    public static String BASE_URL = System.getProperty("server.base.url", "http://127.0.0.1:8787/");

    /**
     * 代码里写死的网页和文件的主机名(条款、隐私政策、知识库页面), 由 BASE_URL 所指的服务器提供
     */
    public static final String APP_HOST = "app.example";

    /**
     * 签名用的密钥, 服务器持有同一个
     */
    public static final String SIGN_KEY = "nobali-sign-key";

    /**
     * 分享页面, %s 为Base64编码的分享数据
     */
    public static final String SHARE_URL_NEW = BASE_URL + "hxj2/Html/Share/index?medicalParm=%s";

    public static String getBaseUrl() {
        return BASE_URL;
    }
}
