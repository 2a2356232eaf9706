/*
 * Wraps one private SharedPreferences file named app_data and exposes typed getters and setters
 * for login, device, MQTT, advert, alarm, SIM and widget values. init must run once before
 * getInstance is used, because getInstance returns the shared instance without creating it. Each
 * setter opens its own Editor and routes it through the private apply helper, so each write is a
 * separate edit. Some values are structured: alarms and SIM settings are stored as Gson JSON
 * strings, and the daily start counter is stored as one "day,count" string. clear and clearDevice
 * remove chosen key groups, while clearAll empties the whole file.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.solretro.collectmoneyapplication.bean.AlarmClockBean;
import com.solretro.httplibrary.oss.bean.SimRechargeInfoBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * @功能描述 SharePreference工具
 */
public class SP {
    /**
     * 文件名
     */
    private static final String FILE_NAME = "app_data";


    /**
     * Shared default values that callers can pass to the typed readers; INT_DEFAULT is also the
     * fallback for getDeviceId.
     */
    public static final String STR_DEFAULT = "";
    public static final int INT_DEFAULT = 0;

    //最后的信息版本Id
    public static String OLD_MESSAGE_ID = "OLD_MESSAGE_ID";
    /**
     * 最后检测到的Token
     */
    public static String USER_TOKEN = "USER_TOKEN";

    /**
     * 最后检测到的用户已输入的密码
     */
    public static String USER_PWD = "USER_PWD";
    /**
     * Being The Openid
     */
    public static String OPEN_ID = "OPEN_ID";
    /**
     * 用户Id
     */
    public static String USER_ID = "USER_ID";
    /**
     * 用户账号
     */
    public static String USER_ACCOUNT = "USER_ACCOUNT";
    /**
     * 用户name
     */
    public static String USER_NAME = "USER_NAME";

    /**
     * 用户类型
     */
    public static String USER_TYPE = "USER_TYPE";

    /**
     * 问候语
     */
    public static String WELCOME_MESSAGE = "WELCOME_MESSAGE";

    /**
     * Each key string is also the entry name in the preferences file, so renaming one makes values
     * saved under the old name unreachable to its getter.
     */
    public static String PHONE_OLD_INFO = "PHONE_OLD_INFO";
    public static String PHONE_INFO_ID = "PHONE_INFO_ID";

    public static String DEVICE_SN = "DEVICE_SN";
    public static String DEVICE_ID = "DEVICE_ID";
    public static String DEVICE_BT_MAC = "DEVICE_BT_MAC";
    public static String DEVICE_MAC = "DEVICE_MAC";
    public static String DEVICE_VERSION = "DEVICE_VERSION";
    public static String DEVICE_VERSION_LATEST = "DEVICE_VERSION_LATEST";
    public static String DEVICE_VERSION_LATEST_URL = "DEVICE_VERSION_LATEST_URL";
    public static String DEVICE_POWER = "DEVICE_POWER";
    public static String DEVICE_AD = "DEVICE_AD";
    public static String DEVICE_AD_TIME = "DEVICE_AD_TIME";
    public static String DEVICE_AD_INTERVAL = "DEVICE_AD_INTERVAL";
    public static String DEVICE_ICCID = "DEVICE_ICCID";
    public static String DEVICE_CID = "DEVICE_CID";
    public static String DEVICE_MODEL = "DEVICE_MODEL";
    public static String DEVICE_SSID = "DEVICE_SSID";
    public static String DEVICE_SAVE_ID="DEVICE_SAVE_ID";

    public static String APP_START_IMAGE="APP_START_IMAGE";
    public static String APP_USE_HELP="APP_USE_HELP";
    public static String MERGE_QR_CODE_USE_HELP = "MERGE_QR_CODE_USE_HELP";
    public static String APP_FAQ="APP_FAQ";
    public static String APP_PRIVACY_AGREEMENT="APP_PRIVACY_AGREEMENT";
    public static String APP_SERVICE_AGREEMENT="APP_SERVICE_AGREEMENT";

    public static String TP_AD_DATA = "TP_AD_DATA";
    public static String TP_AD_STATUS = "TP_AD_STATUS";

    public static String MQTT_CONFIG_INSTANCE_ID = "MQTT_CONFIG_INSTANCE_ID";
    public static String MQTT_CONFIG_CLIENT_ID = "MQTT_CONFIG_CLIENT_ID";
    public static String MQTT_CONFIG_TOPIC_ID = "MQTT_CONFIG_TOPIC_ID";
    public static String MQTT_CONFIG_URL = "MQTT_CONFIG_URL";

    /**
     * Holds a JSON array of AlarmClockBean written by setAlarmListInfo, not a plain value.
     */
    public static String ALARM_LIST_INFO = "ALARM_LIST_INFO";

    public static String HISTORY_RECORD_DOWNLOAD_SUCCESS = "HISTORY_RECORD_DOWNLOAD_SUCCESS";

    /**
     * Read and written as an int, so it must not be stored through set with another type under the
     * same key.
     */
    public static String ACCESSIBILITY_VERSION = "ACCESSIBILITY_VERSION";

    public static String ACCESSIBILITY_ERR = "ACCESSIBILITY_ERR";

    public static String SIM_MATURITY_TIME = "SIM_MATURITY_TIME";

    /**
     * Holds a Gson-serialised SimRechargeInfoBean; read it through getSimConfig rather than as a
     * raw string.
     */
    public static String SIM_CONFIG = "SIM_CONFIG";

    public static String NOTIFICATION_PERMANENT_STATUS = "NOTIFICATION_PERMANENT_STATUS";

    public static String APP_WIDGET_DATA = "APP_WIDGET_DATA";
    public static String APP_WIDGET_DATA_MESSAGE = "APP_WIDGET_DATA_MESSAGE";

    /**
     * Holds "day,count" as one string, so it must only be written through setDayStartAppNumber.
     */
    public static String DAY_START_APP_NUMBER = "DAY_START_APP_NUMBER";

    public static String AUTO_START_APP_HINT = "AUTO_START_APP_HINT";

    /**
     * Marked volatile so the double-checked locking in init publishes a fully constructed instance
     * to other threads.
     */
    private static volatile SP instance;

    /**
     * Returns null until init has run, so callers must not use it earlier in process startup.
     */
    public static SP getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls keep the first SharedPreferences and
     * ignore the Context they pass. The lock is taken only while the instance is still null.
     */
    public static void init(Context context) {
        if (SP.instance == null) {
            synchronized (SP.class) {
                if (SP.instance == null) {
                    SP.instance = new SP(context);
                }
            }
        }
    }

    private SharedPreferences sp;

    private SP(Context context) {
        // MODE_PRIVATE limits the file to this app; every accessor below reads and writes this
        // single handle.
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getWelcomeMessage() {
        return sp.getString(WELCOME_MESSAGE, "");
    }

    public void setWelcomeMessage(String welcomeMessage) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(WELCOME_MESSAGE, welcomeMessage);
        apply(editor);
    }

    public String getToken() {
        return sp.getString(USER_TOKEN, "");
    }

    public void setToken(String token) {
        Editor editor = sp.edit();
        editor.putString(USER_TOKEN, token);
        apply(editor);
    }

    public String getPassword() {
        return sp.getString(USER_PWD, "");
    }

    public void setPassword(String password) {
        Editor editor = sp.edit();
        editor.putString(USER_PWD, password);
        apply(editor);
    }

    public String getOpenId() {
        return sp.getString(OPEN_ID, "");
    }

    public void setOpenId(String openid) {
        Editor editor = sp.edit();
        editor.putString(OPEN_ID, openid);
        apply(editor);
    }

    /**
     * Returns 0 when no user id is stored.
     */
    public long getUserId() {
        long uid = 0;
        try {
            // getLong throws ClassCastException if the entry was saved as an int, so the catch
            // block handles that stored type.
            uid = sp.getLong(USER_ID, 0);
        } catch (ClassCastException e) {
            e.printStackTrace();
            // Reads the int form and rewrites it as a long, so later calls take the plain getLong
            // path. For example, a stored int 42 returns 42 and is saved again as 42L.
            uid = sp.getInt(USER_ID, 0);
            setUserId(uid);
        }
        return uid;
    }

    public void setUserId(long uid) {
        Editor editor = sp.edit();
        editor.putLong(USER_ID, uid);
        apply(editor);
    }


    public String getUserAccount() {
        return sp.getString(USER_ACCOUNT, "");
    }

    public void setUserAccount(String phone) {
        Editor editor = sp.edit();
        editor.putString(USER_ACCOUNT, phone);
        apply(editor);
    }

    /**
     * Returns 0 when no type is stored; clear removes this key, so it falls back to 0 after
     * logout.
     */
    public int getUserType() {
        return sp.getInt(USER_TYPE, 0);
    }

    public void setUserType(int type) {
        Editor editor = sp.edit();
        editor.putInt(USER_TYPE, type);
        apply(editor);
    }

    public String getUserName() {
        return sp.getString(USER_NAME, "");
    }

    public void setUserName(String name) {
        Editor editor = sp.edit();
        editor.putString(USER_NAME, name);
        apply(editor);
    }


    public String getMqttConfigInstanceId() {
        return sp.getString(MQTT_CONFIG_INSTANCE_ID, "");
    }

    public void setMqttConfigInstanceId(String instanceId) {
        Editor editor = sp.edit();
        editor.putString(MQTT_CONFIG_INSTANCE_ID, instanceId);
        apply(editor);
    }


    public String getMqttConfigClientId() {
        return sp.getString(MQTT_CONFIG_CLIENT_ID, "");
    }

    public void setMqttConfigClientId(String clientId) {
        Editor editor = sp.edit();
        editor.putString(MQTT_CONFIG_CLIENT_ID, clientId);
        apply(editor);
    }


    public String getMqttConfigTopicId() {
        return sp.getString(MQTT_CONFIG_TOPIC_ID, "");
    }

    public void setMqttConfigTopicId(String topicId) {
        Editor editor = sp.edit();
        editor.putString(MQTT_CONFIG_TOPIC_ID, topicId);
        apply(editor);
    }

    public String getMqttConfigUrl() {
        return sp.getString(MQTT_CONFIG_URL, "");
    }

    public void setMqttConfigUrl(String url) {
        Editor editor = sp.edit();
        editor.putString(MQTT_CONFIG_URL, url);
        apply(editor);
    }

    public String getDeviceVersion() {
        return sp.getString(DEVICE_VERSION, "");
    }

    public void setDeviceVersion(String version) {
        Editor editor = sp.edit();
        editor.putString(DEVICE_VERSION, version);
        apply(editor);
    }

    public String getDeviceVersionLatest() {
        return sp.getString(DEVICE_VERSION_LATEST, "");
    }

    public void setDeviceVersionLatest(String version) {
        Editor editor = sp.edit();
        editor.putString(DEVICE_VERSION_LATEST, version);
        apply(editor);
    }

    public String getDeviceVersionLatestUrl() {
        return sp.getString(DEVICE_VERSION_LATEST_URL, "");
    }

    public void setDeviceVersionLatestUrl(String version) {
        Editor editor = sp.edit();
        editor.putString(DEVICE_VERSION_LATEST_URL, version);
        apply(editor);
    }

    public String getDeviceMac() {
        return sp.getString(DEVICE_MAC, "");
    }

    public void setDeviceMac(String mac) {
        Editor editor = sp.edit();
        editor.putString(DEVICE_MAC, mac);
        apply(editor);
    }

    public String getDeviceSsid() {
        return sp.getString(DEVICE_SSID, "");
    }

    public void setDeviceSsid(String ssid) {
        Editor editor = sp.edit();
        editor.putString(DEVICE_SSID, ssid);
        apply(editor);
    }

    public int getDevicePower() {
        return sp.getInt(DEVICE_POWER, 0);
    }

    public void setDevicePower(int power) {
        Editor editor = sp.edit();
        editor.putInt(DEVICE_POWER, power);
        apply(editor);
    }

    public String getDeviceAd() {
        return sp.getString(DEVICE_AD, "");
    }

    public void setDeviceAd(String ad) {
        Editor editor = sp.edit();
        editor.putString(DEVICE_AD, ad);
        apply(editor);
    }

    public boolean getDeviceAdTime() {
        return sp.getBoolean(DEVICE_AD_TIME, false);
    }

    public void setDeviceAdTime(boolean adTime) {
        Editor editor = sp.edit();
        editor.putBoolean(DEVICE_AD_TIME, adTime);
        apply(editor);
    }

    public boolean getDeviceAdInterval() {
        return sp.getBoolean(DEVICE_AD_INTERVAL, false);
    }

    public void setDeviceAdInterval(boolean adInterval) {
        Editor editor = sp.edit();
        editor.putBoolean(DEVICE_AD_INTERVAL, adInterval);
        apply(editor);
    }

    public String getDeviceSn() {
        return sp.getString(DEVICE_SN, "");
    }

    public void setDeviceSn(String sn) {
        Editor editor = sp.edit();
        editor.putString(DEVICE_SN, sn);
        apply(editor);
    }

    public String getDeviceBtMac() {
        return sp.getString(DEVICE_BT_MAC, "");
    }

    public void setDeviceBtMac(String mac) {
        Editor editor = sp.edit();
        editor.putString(DEVICE_BT_MAC, mac);
        apply(editor);
    }

    public String getDeviceIccid() {
        return sp.getString(DEVICE_ICCID, "");
    }

    public void setDeviceIccid(String iccid) {
        Editor editor = sp.edit();
        editor.putString(DEVICE_ICCID, iccid);
        apply(editor);
    }

    /**
     * Falls back to INT_DEFAULT, which is 0, whereas getDeviceCid and getDeviceModel below fall
     * back to 1.
     */
    public int getDeviceId() {
        return sp.getInt(DEVICE_ID, INT_DEFAULT);
    }

    public void setDeviceId(int deviceId) {
        Editor editor = sp.edit();
        editor.putInt(DEVICE_ID, deviceId);
        apply(editor);
    }

    /**
     * Returns 1 when unset, including after clearDevice removes the key.
     */
    public int getDeviceCid() {
        return sp.getInt(DEVICE_CID, 1);
    }

    public void setDeviceCid(int cid) {
        Editor editor = sp.edit();
        editor.putInt(DEVICE_CID, cid);
        apply(editor);
    }

    /**
     * Returns 1 when unset; clearDevice does not remove this key, so the model survives a device
     * clear.
     */
    public int getDeviceModel() {
        return sp.getInt(DEVICE_MODEL, 1);
    }

    public void setDeviceModel(int model) {
        Editor editor = sp.edit();
        editor.putInt(DEVICE_MODEL, model);
        apply(editor);
    }

    /**
     * Stored as a long; clearDevice removes it, so it then reads as 0.
     */
    public long getDeviceSaveId() {
        return sp.getLong(DEVICE_SAVE_ID, 0L);
    }

    public void setDeviceSaveId(long deviceSaveId) {
        Editor editor = sp.edit();
        editor.putLong(DEVICE_SAVE_ID, deviceSaveId);
        apply(editor);
    }

    /**
     * Creates the id lazily and persists it, so every later call returns the same 32-character hex
     * string until the key is removed. Because clearAll clears the whole file, it also forces a
     * new id. The write here calls Editor.apply directly, without the commit fallback.
     */
    public String getUUID() {
        String uuid = sp.getString("uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            // Strips the four hyphens from the 36-character random UUID, leaving 32 hex
            // characters.
            uuid = UUID.randomUUID().toString().replaceAll("-", "");
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public String getPhoneOldInfo() {
        return sp.getString(PHONE_OLD_INFO, "");
    }

    public void setPhoneOldInfo(String phoneOldMac) {
        Editor editor = sp.edit();
        editor.putString(PHONE_OLD_INFO, phoneOldMac);
        apply(editor);
    }

    public int getPhoneInfoId() {
        return sp.getInt(PHONE_INFO_ID, 0);
    }

    public void setPhoneInfoId(int phoneInfoId) {
        Editor editor = sp.edit();
        editor.putInt(PHONE_INFO_ID, phoneInfoId);
        apply(editor);
    }

    public String getAppStartImage() {
        return sp.getString(APP_START_IMAGE, "");
    }

    public void setAppStartImage(String url) {
        Editor editor = sp.edit();
        editor.putString(APP_START_IMAGE, url);
        apply(editor);
    }

    /**
     * The language argument is not used to choose a stored entry; it is returned as-is when
     * APP_USE_HELP has no value. The same pattern holds for the four URL getters that follow.
     */
    public String getAppUseHelp(String language) {
        return sp.getString(APP_USE_HELP, language);
    }

    public void setAppUseHelp(String url) {
        Editor editor = sp.edit();
        editor.putString(APP_USE_HELP, url);
        apply(editor);
    }

    public String getMergeQrCodeUseHelp(String language) {
        return sp.getString(MERGE_QR_CODE_USE_HELP, language);
    }

    public void setMergeQrCodeUseHelp(String url) {
        Editor editor = sp.edit();
        editor.putString(MERGE_QR_CODE_USE_HELP, url);
        apply(editor);
    }

    public String getAppFaq(String language) {
        return sp.getString(APP_FAQ, language);
    }

    public void setAppFaq(String url) {
        Editor editor = sp.edit();
        editor.putString(APP_FAQ, url);
        apply(editor);
    }

    public String getAppPrivacyAgreement(String language) {
        return sp.getString(APP_PRIVACY_AGREEMENT, language);
    }

    public void setAppPrivacyAgreement(String url) {
        Editor editor = sp.edit();
        editor.putString(APP_PRIVACY_AGREEMENT, url);
        apply(editor);
    }

    public String getAppServiceAgreement(String language) {
        return sp.getString(APP_SERVICE_AGREEMENT, language);
    }

    public void setAppServiceAgreement(String url) {
        Editor editor = sp.edit();
        editor.putString(APP_SERVICE_AGREEMENT, url);
        apply(editor);
    }



    public String getTpAdData() {
        return sp.getString(TP_AD_DATA, "");
    }

    public void setTpAdData(String data) {
        Editor editor = sp.edit();
        editor.putString(TP_AD_DATA, data);
        apply(editor);
    }

    /**
     * Defaults to true, so the status counts as enabled until it is set to false.
     */
    public boolean getTpAdStatus() {
        return sp.getBoolean(TP_AD_STATUS, true);
    }

    public void setTpAdStatus(boolean status) {
        Editor editor = sp.edit();
        editor.putBoolean(TP_AD_STATUS, status);
        apply(editor);
    }

    public long getOldMessageId() {
        return sp.getLong(OLD_MESSAGE_ID, 0L);
    }

    public void setOldMessageId(long id) {
        Editor editor = sp.edit();
        editor.putLong(OLD_MESSAGE_ID, id);
        apply(editor);
    }

    /**
     * Always returns a new mutable list. It is empty when nothing is stored, when the JSON decodes
     * to null, or when parsing throws JsonSyntaxException, so callers never receive null.
     */
    public List<AlarmClockBean> getAlarmListInfo() {
        List<AlarmClockBean> list = new ArrayList<>();
        try {
            String s = sp.getString(ALARM_LIST_INFO, "");
            if (!TextUtils.isEmpty(s)) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // AlarmClockBean objects instead of generic maps.
                List<AlarmClockBean> alarmClockBeans = new Gson().fromJson(s, new TypeToken<List<AlarmClockBean>>() {
                }.getType());
                if (alarmClockBeans != null) {
                    list.addAll(alarmClockBeans);
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * A null list is stored as "[]", so the getter later yields an empty list rather than relying
     * on a missing key.
     */
    public void setAlarmListInfo(List<AlarmClockBean> list) {
        if (list == null) {
            setAlarmListInfo("[]");
        } else {
            setAlarmListInfo(new Gson().toJson(list));
        }
    }

    /**
     * Stores the string unchecked; JSON that does not parse makes getAlarmListInfo return an empty
     * list.
     */
    public void setAlarmListInfo(String json) {
        Editor editor = sp.edit();
        editor.putString(ALARM_LIST_INFO, json);
        apply(editor);
    }

    /**
     * Defaults to false; no clear method here except clearAll resets it.
     */
    public boolean getHistoryRecordDownloadSuccess() {
        return sp.getBoolean(HISTORY_RECORD_DOWNLOAD_SUCCESS, false);
    }

    public void setHistoryRecordDownloadSuccess(boolean status) {
        Editor editor = sp.edit();
        editor.putBoolean(HISTORY_RECORD_DOWNLOAD_SUCCESS, status);
        apply(editor);
    }

    public int getAccessibilityVersion() {
        return sp.getInt(ACCESSIBILITY_VERSION, 0);
    }

    public void setAccessibilityVersion(int version) {
        Editor editor = sp.edit();
        editor.putInt(ACCESSIBILITY_VERSION, version);
        apply(editor);
    }

    public int getAccessibilityErr() {
        return sp.getInt(ACCESSIBILITY_ERR, 0);
    }

    public void setAccessibilityErr(int err) {
        Editor editor = sp.edit();
        editor.putInt(ACCESSIBILITY_ERR, err);
        apply(editor);
    }


    public String getSimMaturityTime() {
        return sp.getString(SIM_MATURITY_TIME, "");
    }

    public void setSimMaturityTime(String time) {
        Editor editor = sp.edit();
        editor.putString(SIM_MATURITY_TIME, time);
        apply(editor);
    }


    /**
     * Gson instance created lazily and shared by getSimConfig and setSimConfig.
     */
    private Gson mGson;

    /**
     * Returns a fresh default SimRechargeInfoBean when the key is empty or the stored JSON throws
     * JsonSyntaxException, instead of propagating the error.
     */
    public SimRechargeInfoBean getSimConfig() {
        try {
            String json = sp.getString(SIM_CONFIG, "");
            if (TextUtils.isEmpty(json)) {
                return new SimRechargeInfoBean();
            }

            if (mGson == null) {
                mGson = new Gson();
            }
            SimRechargeInfoBean infoBean = mGson.fromJson(json, SimRechargeInfoBean.class);
            return infoBean;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return new SimRechargeInfoBean();
        }
    }

    /**
     * Serialises the whole bean and overwrites the previous JSON in a single write.
     */
    public void setSimConfig(SimRechargeInfoBean simRechargeInfoBean) {
        Editor editor = sp.edit();
        if (mGson == null) {
            mGson = new Gson();
        }
        String json = mGson.toJson(simRechargeInfoBean);
        editor.putString(SIM_CONFIG, json);
        apply(editor);
    }

    /**
     * Defaults to true until the user sets it to false.
     */
    public boolean getNotificationPermanentStatus() {
        return sp.getBoolean(NOTIFICATION_PERMANENT_STATUS, true);
    }

    public void setNotificationPermanentStatus(boolean status) {
        Editor editor = sp.edit();
        editor.putBoolean(NOTIFICATION_PERMANENT_STATUS, status);
        apply(editor);
    }

    public String getAppWidgetData() {
        return sp.getString(APP_WIDGET_DATA, "");
    }

    public void setAppWidgetData(String imsi) {
        Editor editor = sp.edit();
        editor.putString(APP_WIDGET_DATA, imsi);
        apply(editor);
    }

    public String getAppWidgetDataMessage() {
        return sp.getString(APP_WIDGET_DATA_MESSAGE, "");
    }

    public void setAppWidgetDataMessage(String imsi) {
        Editor editor = sp.edit();
        editor.putString(APP_WIDGET_DATA_MESSAGE, imsi);
        apply(editor);
    }


    public String getAutoStartAppHint() {
        return sp.getString(AUTO_START_APP_HINT, "");
    }

    public void setAutoStartAppHint(String time) {
        Editor editor = sp.edit();
        editor.putString(AUTO_START_APP_HINT, time);
        apply(editor);
    }

    /**
     * Reads the stored "day,count" pair and returns the count only when its day equals today as
     * given by TimeUtil.getDateDay. A missing value or a value from another day yields 0, so the
     * count resets each new day without anything being written.
     */
    public int getDayStartAppNumber() {
        String currentDay = TimeUtil.getDateDay(System.currentTimeMillis());
        String old = sp.getString(DAY_START_APP_NUMBER, "");
        if (TextUtils.isEmpty(old)) {
            return 0;
        }
        // split[0] is the stored day and split[1] the count; this relies on setDayStartAppNumber
        // being the only writer of this key.
        String[] split = old.split(",");
        String day = split[0];
        int number = Integer.parseInt(split[1]);
        if (day.equalsIgnoreCase(currentDay)) {
            return number;
        } else {
            return 0;
        }
    }

    /**
     * Treats number as an increment within the same day and as a fresh start on a new day. For
     * example, stored "D,3" plus number 1 on day D saves "D,4", while on a later day E it saves
     * "E,1". Any stored value without a comma is overwritten with today's pair.
     */
    public void setDayStartAppNumber(int number) {
        String currentDay = TimeUtil.getDateDay(System.currentTimeMillis());
        String old = sp.getString(DAY_START_APP_NUMBER, "");
        if (old != null && old.contains(",")) {
            String[] split = old.split(",");
            String day = split[0];
            int num = Integer.parseInt(split[1]);
            if (currentDay.equalsIgnoreCase(day)) {//如果是同一天的，就自动增加
                number = number + num;
            }
        }
        String save = currentDay + "," + number;
        Editor editor = sp.edit();
        editor.putString(DAY_START_APP_NUMBER, save);
        apply(editor);
    }

    /**
     * Removes any single key, including the ones wrapped by the typed accessors.
     */
    public void remove(String key) {
        Editor editor = sp.edit();
        editor.remove(key);
        apply(editor);
    }

    /**
     * Logout-style clear: removes user and phone entries plus widget data, while the password,
     * open id, account, MQTT settings, alarms and uuid stay stored.
     */
    public void clear() {
        Editor editor = sp.edit();
        editor.remove(USER_ID);
        editor.remove(USER_TOKEN);
        editor.remove(USER_NAME);
        editor.remove(USER_TYPE);
        editor.remove(PHONE_OLD_INFO);
        editor.remove(PHONE_INFO_ID);
        editor.remove(APP_WIDGET_DATA);
        editor.remove(APP_WIDGET_DATA_MESSAGE);
        // clearDevice opens and applies its own Editor, so the device keys are removed in a
        // separate edit before the removals queued here are applied.
        clearDevice();
        apply(editor);
    }

    /**
     * Removes device identity, version and SIM expiry keys; DEVICE_POWER, DEVICE_AD, DEVICE_MODEL
     * and the ad flags are left in place.
     */
    public synchronized void clearDevice() {
        Editor editor = sp.edit();
        editor.remove(DEVICE_SN);
        editor.remove(DEVICE_ID);
        editor.remove(DEVICE_MAC);
        editor.remove(DEVICE_VERSION);
        editor.remove(DEVICE_VERSION_LATEST);
        editor.remove(DEVICE_VERSION_LATEST_URL);
        editor.remove(DEVICE_ICCID);
        editor.remove(DEVICE_CID);
        editor.remove(DEVICE_BT_MAC);
        editor.remove(DEVICE_SSID);
        editor.remove(DEVICE_SAVE_ID);
        editor.remove(SIM_MATURITY_TIME);
        apply(editor);
    }

    /**
     * Empties the whole file, including the uuid, alarms and MQTT settings.
     */
    public void clearAll() {
        Editor editor = sp.edit();
        editor.clear();
        apply(editor);
    }

    /**
     * Picks the Editor method from the runtime type of value. Any other type is stored by its
     * toString(), so a later get with a non-string default throws ClassCastException for that key.
     * A null value reaches the toString branch, so value must not be null. The return value is
     * always 0.
     */
    public int set(String key, Object value) {
        Editor editor = sp.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        apply(editor);
        return 0;
    }

    /**
     * The type of defValue chooses the typed getter. A null defValue or an unsupported type
     * returns defValue without reading the file. If the stored entry has a different type, the
     * typed getter throws ClassCastException.
     */
    public Object get(String key, Object defValue) {
        if (defValue instanceof String) {
            return sp.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else {
            return defValue;
        }
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    /**
     * Returns the mapping from SharedPreferences.getAll for the whole file.
     */
    public Map<String, ?> getAll() {
        return sp.getAll();
    }

    // Falls back to a synchronous commit if apply fails
    private static void apply(Editor editor) {
        try {
            editor.apply();
        } catch (Exception e) {
            editor.commit();
            e.printStackTrace();
        }
    }

}
