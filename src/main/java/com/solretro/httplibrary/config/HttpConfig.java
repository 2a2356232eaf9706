package com.solretro.httplibrary.config;

/**
 * 网络配置
 */
public class HttpConfig {
    /**
     * 服务器地址, 以 "/" 结尾
     */
    public static String HTTP_API;
    /**
     * 超时时间(秒)
     */
    public static int HTTP_TIMEOUT = 15;
    public static int APP_ID;
    public static long APP_VERSION_ID;

    /**
     * @param url       服务器地址; 系统属性 collectmoney.api 有值时以它为准
     * @param appId     appId
     * @param versionId 版本Id
     */
    public static void init(String url, int appId, long versionId) {
        HTTP_API = System.getProperty("collectmoney.api", url);
        APP_ID = appId;
        APP_VERSION_ID = versionId;
    }
}
