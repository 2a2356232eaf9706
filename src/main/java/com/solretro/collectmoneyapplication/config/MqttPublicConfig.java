/*
 * Static MQTT connection settings: the key pair is fixed, while instance, client, topic and URL
 * start empty and are replaced together by initMqttConf.
 */
package com.solretro.collectmoneyapplication.config;

/**
 * 公共mqtt连接信息, 由服务器下发后initMqttConf设置
 */
public class MqttPublicConfig {
    /**
     * 账号的AccessKey/SecretKey(占位值)
     */
    public static final String ACCESS_KEY = "app_access_key";
    public static final String SECRET_KEY = "app_secret_key";

    public static String INSTANCE_ID = "";
    /**
     * GroupId, 为空时不连接mqtt
     */
    public static String CLIENT_ID = "";
    public static String TOPIC_ID = "";
    public static String URL = "";

    /**
     * Overwrites all four values in one call; nothing here checks for null or empty arguments.
     */
    public static void initMqttConf(String instanceId, String clientId, String topicId, String url) {
        INSTANCE_ID = instanceId;
        CLIENT_ID = clientId;
        TOPIC_ID = topicId;
        URL = url;
    }
}
