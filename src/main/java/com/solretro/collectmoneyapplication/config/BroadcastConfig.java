/*
 * Constants that name broadcast actions and the extras that go with them. Some action values are
 * also reused as extra keys. Only the two widget actions carry the package prefix; the rest are
 * bare names, so sender and receiver must use exactly these strings.
 */
package com.solretro.collectmoneyapplication.config;

/**
 * 广播的action与extra的key(同名的action也用作key)
 */
public class BroadcastConfig {
    /**
     * 发送给服务的设备指令(本地广播), 及其extra
     */
    public static final String NOTIFICATION = "NOTIFICATION";
    /**
     * Extra keys that travel with the NOTIFICATION action to the service.
     */
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String NOTIFICATION_MESSAGE_CMD = "NOTIFICATION_MESSAGE_CMD";
    public static final String NOTIFICATION_MESSAGE_DEVICE_ID = "NOTIFICATION_MESSAGE_DEVICE_ID";
    /**
     * 程序前后台切换
     */
    public static final String APP_FRONT_DESK = "APP_FRONT_DESK";
    /**
     * Extra key that goes with APP_FRONT_DESK.
     */
    public static final String APP_FRONT_DESK_DATA = "APP_FRONT_DESK_DATA";
    /**
     * 刷新桌面小部件(清单中注册)
     */
    public static final String UPDATE_APP_WIDGET = "com.solretro.collectmoneyapplication.UPDATE_APP_WIDGET";
    /**
     * 桌面小部件点击(全局广播)
     */
    public static final String APP_WIDGET_MESSAGE = "com.solretro.collectmoneyapplication.APP_WIDGET_MESSAGE";
    /**
     * Extra key for the widget broadcasts; unlike the two actions above, it has no package prefix.
     */
    public static final String UPDATE_APP_WIDGET_DATA = "UPDATE_APP_WIDGET_DATA";
    /**
     * 登录/退出登录
     */
    public static final String APP_LOGIN = "APP_LOGIN";
    public static final String APP_LOGIN_OUT = "APP_LOGIN_OUT";
    /**
     * 刷新设备状态
     */
    public static final String APP_REFRESH_DEVICE = "APP_REFRESH_DEVICE";
    public static final String DEVICE_HEARTBEAT_DATA_KEY = "DEVICE_HEARTBEAT_DATA_KEY";
    /**
     * 设备返回的数据
     */
    public static final String DEVICE_RETURN_BROADCAST = "DEVICE_RETURN_BROADCAST";
    public static final String DEVICE_RETURN_DATA = "DEVICE_RETURN_DATA";
    /**
     * Extra that tells where returned data came from; the value DEVICE_RETURN_TOPIC_BLE marks
     * Bluetooth data.
     */
    public static final String DEVICE_RETURN_TOPIC = "DEVICE_RETURN_TOPIC";
    /**
     * 数据来自蓝牙设备时的topic
     */
    public static final String DEVICE_RETURN_TOPIC_BLE = "BLE";
    /**
     * A separate action for Bluetooth device data, alongside DEVICE_RETURN_BROADCAST.
     */
    public static final String BLE_DEVICE_RETURN_BROADCAST = "BLE_DEVICE_RETURN_BROADCAST";
    /**
     * 推送消息, 与AlipushReceiver中的值一致
     */
    public static final String AILI_PUSH_APP_MESSAGE = "AILI_PUSH_APP_MESSAGE";
    /**
     * Grouped under the push comment, next to AILI_PUSH_APP_MESSAGE.
     */
    public static final String DEVICE_UNBIND = "DEVICE_UNBIND";
    /**
     * 停止手机语音播报
     */
    public static final String STOP_TTS_SERVICE = "STOP_TTS_SERVICE";
    /**
     * 刷新常驻通知栏
     */
    public static final String REFRESH_NOTIFICATION = "REFRESH_NOTIFICATION";
    /**
     * 服务回调给界面的提示类型
     */
    public static final String RESET_NOTIFICATION_SERVICE = "RESET_NOTIFICATION_SERVICE";
    public static final String OPEN_WECHAT_MESSAGE_INFO = "OPEN_WECHAT_MESSAGE_INFO";
    public static final String OPEN_APP_BACKSTAGE_NETWORK = "OPEN_APP_BACKSTAGE_NETWORK";
}
