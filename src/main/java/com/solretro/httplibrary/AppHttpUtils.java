/*
 * Builds request parameter maps for the app's account, device, collection-log, SIM, message,
 * update and order endpoints, and submits them through a shared Retrofit service. Each request
 * method other than downloadFile fills a map with fixed server field names and gets the service
 * from APIServiceIm.getInstance().httpPost(), or httpPost(30) for several log queries. It then
 * passes the resulting Call and the expected response bean class to the inherited post, which
 * reports back through the OnResponseListenerBase. downloadFile enqueues its call itself and hands
 * over the raw ResponseBody. getSign computes the integer that postAddOrderFree sends as its sign
 * field.
 */
package com.solretro.httplibrary;

import android.os.Build;
import android.text.TextUtils;

import com.solretro.httplibrary.bean.AccountHttpUpdateBean;
import com.solretro.httplibrary.bean.AccountPhoneInfoBean;
import com.solretro.httplibrary.bean.AccountPhoneInfoListBean;
import com.solretro.httplibrary.bean.BindThirdHttpBean;
import com.solretro.httplibrary.bean.CardInfoHttpBean;
import com.solretro.httplibrary.bean.CollectionLogsHttpBean;
import com.solretro.httplibrary.bean.CollectionLogsOfDayBean;
import com.solretro.httplibrary.bean.CollectionLogsOfMonthBean;
import com.solretro.httplibrary.bean.CollectionLogsOfWeekBean;
import com.solretro.httplibrary.bean.CommodityOrderBean;
import com.solretro.httplibrary.bean.CommodityOrderListBean;
import com.solretro.httplibrary.bean.CommodityOrderListPageBean;
import com.solretro.httplibrary.bean.ConfMqttHttpBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.DeviceLogAddHttpBean;
import com.solretro.httplibrary.bean.DeviceUpdateHttpBean;
import com.solretro.httplibrary.bean.FeedbackHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.bean.MessageInfoHttpBean;
import com.solretro.httplibrary.bean.MovePwdHttpBean;
import com.solretro.httplibrary.bean.SimInfoHttpBean;
import com.solretro.httplibrary.bean.UpdateListHttpBean;
import com.solretro.httplibrary.bean.VerificationCodeHttpBean;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.httplibrary.utils.EncryptUtils;
import com.solretro.httplibrary.utils.HttpLog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class adds no mutable state of its own; apart from TAG, its fields are static constants.
 * Each method builds a fresh map per call, so calls do not depend on one another's order.
 */
public class AppHttpUtils extends HttpBaseUtils {

    private String TAG = AppHttpUtils.class.getName();

    /**
     * Lookup table used only by getSign: each digest character is replaced by its position in this
     * string. Editing or reordering it changes every signature getSign produces.
     */
    private static final String codeInt = "k6amc2fgyd5thleuw6nzos7vxj8pr0b";

    /**
     * secret
     */
    private static final String orderSecret = "ORDER_SECRET_PLACEHOLDER";

    /**
     * Returns the sum of table positions of the characters of an MD5 digest over deviceSN, nonce,
     * iccId and orderSecret, concatenated in that order. If getMD5 yields null, the result is 0.
     */
    public int getSign(String deviceSN, String nonce, String iccId) {
        int sign = 0;
        // Java string concatenation turns a null argument into the text "null", so a null deviceSN
        // or iccId still produces a digest rather than an exception here.
        String signStr = EncryptUtils.getMD5(deviceSN + nonce + iccId + orderSecret);
        // A null digest short-circuits to the initial 0 instead of failing on toLowerCase below.
        if (signStr == null) {
            return sign;
        }
        // Lower-casing first makes an upper-case and a lower-case letter map to the same table
        // position.
        char[] charArray = signStr.toLowerCase().toCharArray();
        for (char c : charArray) {
            // indexOf gives the 0-based position, or -1 for a character absent from codeInt. For
            // example, characters at positions 4 and 9 plus one absent character sum to 4 + 9 - 1
            // = 12.
            int index = codeInt.indexOf(c);
            sign += index;
        }
        return sign;
    }

    /**
     * 激活账号
     *
     * @param onResponseListenerBase 返回
     */
    public void postAccountActive(OnResponseListenerBase onResponseListenerBase) {
        // An empty anonymous map, so the activation request carries no parameters of its own.
        Map<String, Object> map = new HashMap<String, Object>() {
        };
        post(onResponseListenerBase, BaseHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postAccountActive(map));

    }


    /**
     * 服务器连接
     */
    public void postConfMqtt(OnResponseListenerBase onResponseListenerBase) {
        Map<String, Object> map = new HashMap<String, Object>() {
        };
        post(onResponseListenerBase, ConfMqttHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postConfMqtt(map));

    }


    /**
     * 发送验证码
     *
     * @param account                邮箱或手机号
     * @param onResponseListenerBase 返回
     */
    public void sendVerificationCode(String account, int codeType, OnResponseListenerBase onResponseListenerBase) {
        // Passes an empty redisUuid, which the isEmpty check in the four-argument overload then
        // drops, so no redisUUID field is sent.
        sendVerificationCode(account, codeType, "", onResponseListenerBase);
    }

    /**
     * 发送验证码
     *
     * @param account                邮箱或手机号
     * @param onResponseListenerBase 返回
     */
    public void sendVerificationCode(String account, int codeType, String redisUuid,
                                     OnResponseListenerBase onResponseListenerBase) {
        // Double-brace initialisation: the instance initializer fills the map as it is created,
        // reading the method parameters.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("codeGetAddress", account);
                put("codeType", codeType);
                // codeSendType is always 2 in this file, here and in the register and login
                // requests.
                put("codeSendType", 2);
            }
        };
        // TextUtils.isEmpty is true for both null and "", so redisUUID is added only for a
        // non-empty value.
        if (!TextUtils.isEmpty(redisUuid)) {
            map.put("redisUUID", redisUuid);
        }
        post(onResponseListenerBase, VerificationCodeHttpBean.class, APIServiceIm.getInstance().httpPost()
                .sendVerificationCode(map));

    }

    /**
     * 邮箱注册
     *
     * @param account                邮箱或手机号
     * @param verCode                验证码
     * @param onResponseListenerBase 返回
     */
    public void postRegister(String account, String verCode, String mac, String appVersion, OnResponseListenerBase onResponseListenerBase) {
        // Registration by verification code only; unlike postLoginRegister, no password is placed
        // in the map.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("userAccount", account);
                put("codeNo", verCode);
                put("codeSendType", 2);
                put("deviceType", 0);
                // loginDeviceMac and appVersion go into the map as given, even when null.
                put("loginDeviceMac", mac);
                put("appVersion", appVersion);
            }
        };
        post(onResponseListenerBase, LoginHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postRegister(map));

    }

    /**
     * 第三方登录
     *
     * @param openId                 授权返回Id
     * @param onResponseListenerBase 返回
     */
    public void postThirdLogin(String openId, String appVersion, OnResponseListenerBase onResponseListenerBase) {
        // thirdType is fixed at 1, the same value postBindThird sends, so both methods target one
        // kind of third-party account.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("thirdOpenId", openId);
                put("thirdType", 1);
                put("appVersion", appVersion);
            }
        };
        post(onResponseListenerBase, LoginHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postThirdLogin(map));

    }

    /**
     * 绑定第三方
     *
     * @param openId                 授权返回Id
     * @param onResponseListenerBase 返回
     */
    public void postBindThird(String openId, OnResponseListenerBase onResponseListenerBase) {
        // Sends only the third-party openId and type; no user id appears in the map.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("thirdOpenId", openId);
                put("thirdType", 1);
            }
        };
        post(onResponseListenerBase, BindThirdHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postBindThird(map));

    }


    /**
     * 邮箱登录
     *
     * @param account                邮箱
     * @param pwd                    密码
     * @param onResponseListenerBase 返回
     */
    public void postLoginPwd(String account, String pwd, String mac, String appVersion, OnResponseListenerBase onResponseListenerBase) {
        // postLoginPwd, postLoginCode and postLoginRegister all call the same postLogin endpoint.
        // They differ only in whether userPassword, codeNo or both are present.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("userAccount", account);
                // The password is MD5-hashed by EncryptUtils before it enters the map, so the
                // plain text is never placed in the request body.
                put("userPassword", EncryptUtils.getMD5(pwd));
                put("deviceType", 0);
                put("loginDeviceMac", mac);
                put("codeSendType", 2);
                put("appVersion", appVersion);
            }
        };
        post(onResponseListenerBase, LoginHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postLogin(map));

    }

    /**
     * 邮箱登录
     *
     * @param account                邮箱
     * @param verCode                验证码
     * @param onResponseListenerBase 返回
     */
    public void postLoginCode(String account, String verCode, String mac, String appVersion, OnResponseListenerBase onResponseListenerBase) {
        // Code-based login: codeNo replaces userPassword, and the other fields match postLoginPwd.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("userAccount", account);
                put("codeNo", verCode);
                put("codeSendType", 2);
                put("deviceType", 0);
                put("loginDeviceMac", mac);
                put("appVersion", appVersion);
            }
        };
        post(onResponseListenerBase, LoginHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postLogin(map));

    }

    /**
     * 账户注册
     *
     * @param account                邮箱
     * @param pwd                    密码
     * @param verCode                验证码
     * @param onResponseListenerBase 返回
     */
    public void postLoginRegister(String account, String verCode, String pwd, String mac, String appVersion, OnResponseListenerBase onResponseListenerBase) {
        // Carries both codeNo and the hashed userPassword, so the postLogin endpoint receives a
        // code and a password in one request.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("userAccount", account);
                put("codeNo", verCode);
                put("userPassword", EncryptUtils.getMD5(pwd));
                put("codeSendType", 2);
                put("deviceType", 0);
                put("loginDeviceMac", mac);
                put("appVersion", appVersion);
            }
        };
        post(onResponseListenerBase, LoginHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postLogin(map));

    }


    /**
     * 修改密码
     *
     * @param uuId                   请求UUID
     * @param code                   验证码
     * @param pwd                    密码
     * @param onResponseListenerBase 返回
     */
    public void postMovePassword(String uuId, String code, String pwd, OnResponseListenerBase onResponseListenerBase) {
        // Password change identified by requestUUID plus verification code. postFirstSetPassword
        // reaches the same postMovePwd endpoint but identifies the user by id instead.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("requestUUID", uuId);
                put("codeNo", code);
                put("userPassword", EncryptUtils.getMD5(pwd));
            }
        };
        post(onResponseListenerBase, MovePwdHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postMovePwd(map));

    }

    /**
     * 初次设置密码
     *
     * @param userId                 userId
     * @param pwd                    密码
     * @param onResponseListenerBase 返回
     */
    public void postFirstSetPassword(long userId, String pwd, OnResponseListenerBase onResponseListenerBase) {
        // No verification code is sent here; only the user id and the hashed password.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("id", userId);
                put("userPassword", EncryptUtils.getMD5(pwd));
            }
        };
        post(onResponseListenerBase, MovePwdHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postMovePwd(map));

    }

    /**
     * 获取智能机登录记录列表
     *
     * @param appVersion             AppVersion
     * @param phoneSysVersion        phoneSysVersion
     * @param phoneType              phoneType
     * @param phoneImei              phoneImei
     * @param phoneBrand             phoneBrand
     * @param onResponseListenerBase 返回
     */
    public void postAccountPhoneLogs(String appVersion, String phoneSysVersion, String phoneType, String phoneImei,
                                     String phoneBrand, OnResponseListenerBase onResponseListenerBase) {
        // Always requests the first page with 10 rows; the device details are sent alongside as
        // fields of the same map.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("start", 1);
                put("pageSize", 10);
                put("appVersion", appVersion);
                put("systemVersion", phoneSysVersion);
                put("phoneType", phoneType);
                put("phoneSn", phoneImei);
                put("phoneBrand", phoneBrand);
            }
        };

        // The response is parsed as AccountPhoneInfoListBean, whereas postAddAccountPhone expects
        // a single AccountPhoneInfoBean.
        post(onResponseListenerBase, AccountPhoneInfoListBean.class, APIServiceIm.getInstance().httpPost()
                .postAccountPhoneLogs(map));

    }

    /**
     * 上传App登录信息
     *
     * @param appVersion             AppVersion
     * @param sdkVersion             sdkVersion
     * @param phoneSysVersion        phoneSysVersion
     * @param phoneType              phoneType
     * @param phoneImei              phoneImei
     * @param phoneBrand             phoneBrand
     * @param onResponseListenerBase 返回
     */
    public void postAddAccountPhone(String appVersion, String sdkVersion, String phoneSysVersion, String phoneType, String phoneImei,
                                    String phoneBrand, OnResponseListenerBase onResponseListenerBase) {
        // Same phone fields as postAccountPhoneLogs plus sdkVersion, without paging fields.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("appVersion", appVersion);
                put("sdkVersion", sdkVersion);
                put("systemVersion", phoneSysVersion);
                put("phoneType", phoneType);
                put("phoneSn", phoneImei);
                put("phoneBrand", phoneBrand);
            }
        };

        post(onResponseListenerBase, AccountPhoneInfoBean.class, APIServiceIm.getInstance().httpPost()
                .postAddAccountPhone(map));

    }

    /**
     * 获取设备列表
     *
     * @param onResponseListenerBase 返回
     */
    public void postDeviceList(long userId, OnResponseListenerBase onResponseListenerBase) {
        // Three postDeviceList overloads share one endpoint. This one filters by createUserId, the
        // no-id one drops that filter, and the String one filters by deviceSN. All three send
        // delStatus 0 and sort by "id desc".
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("start", 1);
                put("createUserId", userId);
                put("pageSize", 10);
                put("delStatus", 0);
                put("sortColumns", "id desc");
            }
        };
        post(onResponseListenerBase, DeviceListHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postDeviceList(map));

    }

    /**
     * 获取所有设备列表
     *
     * @param onResponseListenerBase 返回
     */
    public void postDeviceList(OnResponseListenerBase onResponseListenerBase) {
        // Unfiltered by user: only paging, delStatus 0 and the sort order are sent, first page of
        // 10.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("start", 1);
                put("pageSize", 10);
                put("delStatus", 0);
                put("sortColumns", "id desc");
            }
        };
        post(onResponseListenerBase, DeviceListHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postDeviceList(map));

    }

    /**
     * 获取设备列表By设备Sn号
     *
     * @param deviceSn               设备 sn
     * @param onResponseListenerBase 返回
     */
    public void postDeviceList(String deviceSn, OnResponseListenerBase onResponseListenerBase) {
        // Filters by deviceSN and asks for a single row. With "id desc" ordering, that row is the
        // highest-id match the server returns.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("start", 1);
                put("deviceSN", deviceSn);
                put("pageSize", 1);
                put("delStatus", 0);
                put("sortColumns", "id desc");
            }
        };
        post(onResponseListenerBase, DeviceListHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postDeviceList(map));

    }

    /**
     * 删除设备
     *
     * @param deviceId               设备Id
     * @param onResponseListenerBase 返回
     */
    public void postDeleteDevice(long deviceId, OnResponseListenerBase onResponseListenerBase) {
        // Deletion is sent as an update setting delStatus to 1, the flag value the device list
        // queries exclude by asking for 0.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("id", deviceId);
                put("delStatus", 1);
            }
        };
        post(onResponseListenerBase, DeviceUpdateHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postDeleteDevice(map));

    }


    /**
     * 添加设备
     *
     * @param userId                 用户Id
     * @param firmware               固件版本号
     * @param ssid                   欢迎词
     * @param identifier             deviceSn
     * @param iccid                  iccid
     * @param onResponseListenerBase 返回
     */
    public void postAddDevice(long userId, String firmware, String ssid, String identifier, String iccid,
                              OnResponseListenerBase onResponseListenerBase) {
        // Empty anonymous map filled with plain put calls below. The effect is the same as the
        // double-brace form used elsewhere.
        Map<String, Object> map = new HashMap<String, Object>() {

        };
        map.put("createUserId", userId);
        map.put("deviceFirmware", firmware);
        // The ssid parameter is sent under the welcomeWord field.
        map.put("welcomeWord", ssid);
        map.put("deviceSN", identifier);
        map.put("deviceICCID", iccid);
        map.put("deviceIMEI", iccid);
        map.put("deviceIMSI", iccid);
        post(onResponseListenerBase, DeviceUpdateHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postAddDevice(map));

    }

    /**
     * 更新设备信息
     *
     * @param deviceId               设备Id
     * @param userId                 用户Id
     * @param ssid                   欢迎词
     * @param identifier             deviceSn
     * @param iccid                  iccid
     * @param sysVersion             系统版本号
     * @param onResponseListenerBase 返回
     */
    public void postBindDevice(long deviceId, long userId, String ssid, String identifier, String iccid, String sysVersion,
                               OnResponseListenerBase onResponseListenerBase) {
        // Goes to the postUpdateDevice endpoint, not postAddDevice. The existing device is
        // identified by id, and ownership is set through createUserId.
        Map<String, Object> map = new HashMap<String, Object>() {

        };
        map.put("id", deviceId);
        map.put("createUserId", userId);
        map.put("welcomeWord", ssid);
        map.put("deviceSN", identifier);
        // deviceICCID is sent only when iccid is non-empty, but remark below is sent
        // unconditionally, even as null.
        if (!TextUtils.isEmpty(iccid)) {
            map.put("deviceICCID", iccid);
        }
        map.put("remark", sysVersion);
        post(onResponseListenerBase, DeviceUpdateHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postUpdateDevice(map));

    }

    /**
     * 更新设备欢迎词
     *
     * @param deviceId               设备Id
     * @param ssid                   欢迎词
     * @param onResponseListenerBase 返回
     */
    public void postUpdateDeviceWelcome(long deviceId, String ssid, OnResponseListenerBase onResponseListenerBase) {
        // Only ssid is non-empty, so postUpdateDevice sends just id and welcomeWord.
        postUpdateDevice(deviceId, ssid, "", "", "", "", "", onResponseListenerBase);
    }

    /**
     * 更新设备信息
     *
     * @param deviceId               设备Id
     * @param ssid                   写入备注的ssid名称
     * @param onResponseListenerBase 返回
     */
    public void postUpdateDeviceSsid(long deviceId, String ssid, OnResponseListenerBase onResponseListenerBase) {
        // ssid is passed in the sysVersion position, so it travels as remark rather than
        // welcomeWord. For example, ("Home") produces {id, remark: "Home"}.
        postUpdateDevice(deviceId, "", "", "", "", "", ssid, onResponseListenerBase);
    }

    /**
     * 更新设备信息
     *
     * @param deviceId               设备Id
     * @param ssid                   欢迎词
     * @param model                  型号
     * @param name                   名称
     * @param firmware               固件版本号
     * @param hardware               硬件版本号
     * @param sysVersion             系统版本号
     * @param onResponseListenerBase 返回
     */
    public void postUpdateDevice(long deviceId, String ssid, String model, String name, String firmware, String hardware, String sysVersion,
                                 OnResponseListenerBase onResponseListenerBase) {
        // id is always present. Every other field is optional and added only when non-empty.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("id", deviceId);
            }
        };
        // Because empty strings are skipped, a caller cannot clear a field on the server by
        // passing "". An omitted key and an empty value look the same here.
        if (!TextUtils.isEmpty(ssid)) {
            map.put("welcomeWord", ssid);
        }
        if (!TextUtils.isEmpty(model)) {
            map.put("deviceModel", model);
        }
        if (!TextUtils.isEmpty(name)) {
            map.put("deviceName", name);
        }
        if (!TextUtils.isEmpty(firmware)) {
            map.put("deviceFirmware", firmware);
        }
        if (!TextUtils.isEmpty(hardware)) {
            map.put("deviceHardware", hardware);
        }
        if (!TextUtils.isEmpty(sysVersion)) {
            map.put("remark", sysVersion);
        }
        post(onResponseListenerBase, DeviceUpdateHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postUpdateDevice(map));

    }

    /**
     * 添加采集日志信息
     *
     * @param deviceId                设备Id
     * @param measureTimestamp        采集数量
     * @param measureNetworkWay       采集方式
     * @param accountHealthPhoneBrand 手机型号
     * @param accountHealthPhoneType  手机系统
     * @param accountHealthPhoneId    手机Id
     * @param localTime               本地时间
     * @param onResponseListenerBase  返回
     */
    public void postAddCollectionLog(long deviceId, long measureTimestamp, int measureNetworkWay, String accountHealthPhoneBrand,
                                     String accountHealthPhoneType,
                                     int accountHealthPhoneId, long localTime, OnResponseListenerBase onResponseListenerBase) {
        // Parameters are renamed to server fields, and typeNo is fixed at 1.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("deviceId", deviceId);
                put("typeNo", 1);
                // measureTimestamp is sent as amountNum and localTime as remark. measureNetworkWay
                // becomes sourceType, and the phone brand and type become phoneType and
                // phoneSystem.
                put("amountNum", measureTimestamp);
                put("sourceType", measureNetworkWay);
                put("phoneType", accountHealthPhoneBrand);
                put("phoneSystem", accountHealthPhoneType);
                put("accountPhoneId", accountHealthPhoneId);
                put("remark", localTime);
            }
        };
        post(onResponseListenerBase, DeviceLogAddHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postAddCollectionLog(map));

    }

    /**
     * 获取采集日志列表
     *
     * @param userId                 用户Id
     * @param maxId                  最大Id
     * @param onResponseListenerBase 返回
     */
    public void postCollectionLogList(long userId, long maxId, OnResponseListenerBase onResponseListenerBase) {
        // A userId of 0 or below omits createUserId, so the query runs without a user filter.
        Map<String, Object> map = new HashMap<>();
        if (userId > 0) {
            map.put("createUserId", userId);
        }
        map.put("start", 1);
        // maxId is always sent as given. start is pinned to 1 with 20 rows sorted "id desc".
        map.put("maxId", maxId);
        map.put("pageSize", 20);
        map.put("sortColumns", "id desc");
        // This overload and the maxId-with-date-range one use httpPost(30); the page-based
        // overload uses httpPost().
        post(onResponseListenerBase, CollectionLogsHttpBean.class, APIServiceIm.getInstance().httpPost(30)
                .postCollectionLogList(map));

    }

    /**
     * 获取采集日志列表
     *
     * @param userId                 用户Id
     * @param maxId                  最大Id
     * @param pageSize               每页数量
     * @param searchStartTime        搜索开始时间
     * @param searchEndTime          搜索结束时间
     * @param onResponseListenerBase 返回
     */
    public void postCollectionLogList(long userId, long maxId, int pageSize, String searchStartTime, String searchEndTime, OnResponseListenerBase onResponseListenerBase) {
        // Unlike the two-argument form, no sortColumns is sent, and the search times are included
        // only when non-empty.
        Map<String, Object> map = new HashMap<>();
        if (userId > 0) {
            map.put("createUserId", userId);
        }
        map.put("start", 1);
        map.put("maxId", maxId);
        map.put("pageSize", pageSize);
        if (!TextUtils.isEmpty(searchStartTime)) {
            map.put("searchStartTime", searchStartTime);
        }
        if (!TextUtils.isEmpty(searchEndTime)) {
            map.put("searchEndTime", searchEndTime);
        }
        post(onResponseListenerBase, CollectionLogsHttpBean.class, APIServiceIm.getInstance().httpPost(30)
                .postCollectionLogList(map));
    }

    /**
     * 获取采集日志列表
     *
     * @param userId                 用户Id
     * @param start                  起始页面
     * @param pageSize               每页数量
     * @param searchStartTime        搜索开始时间
     * @param searchEndTime          搜索结束时间
     * @param onResponseListenerBase 返回
     */
    public void postCollectionLogList(long userId, int start, int pageSize, String searchStartTime, String searchEndTime, OnResponseListenerBase onResponseListenerBase) {
        // Overload choice follows the static type of the second argument. An int such as 2 selects
        // this page-based overload, being more specific than long, while a long value selects the
        // maxId overload.
        Map<String, Object> map = new HashMap<>();
        if (userId > 0) {
            map.put("createUserId", userId);
        }
        map.put("start", start);
        map.put("pageSize", pageSize);
        // Here the search times are put even when null or empty, unlike the maxId overload, which
        // skips them.
        map.put("searchStartTime", searchStartTime);
        map.put("searchEndTime", searchEndTime);
        map.put("sortColumns", "id desc");
        post(onResponseListenerBase, CollectionLogsHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postCollectionLogList(map));
    }

    /**
     * 更新用户信息
     *
     * @param userId                 用户Id
     * @param name                   用户名
     * @param crowd                  healthStatus
     * @param onResponseListenerBase 返回
     */
    public void postUpdateAccountInfo(int userId, String name, int crowd, OnResponseListenerBase onResponseListenerBase) {
        // crowd is sent as healthStatus; userId is an int here, while most other methods take long
        // ids.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("id", userId);
                put("userName", name);
                put("healthStatus", crowd);
            }
        };
        post(onResponseListenerBase, AccountHttpUpdateBean.class, APIServiceIm.getInstance().httpPost()
                .postUpdateAccountInfo(map));

    }

    /**
     * 删除用户
     *
     * @param userId                 用户Id
     * @param onResponseListenerBase 返回
     */
    public void postDeleteAccountInfo(int userId, OnResponseListenerBase onResponseListenerBase) {
        // Deleting an account reuses the account update endpoint, sending only id and delStatus 1.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("id", userId);
                put("delStatus", 1);
            }
        };
        post(onResponseListenerBase, AccountHttpUpdateBean.class, APIServiceIm.getInstance().httpPost()
                .postUpdateAccountInfo(map));

    }

    /**
     * 意见反馈
     *
     * @param userId                 用户Id
     * @param email                  联系方式
     * @param feedbackType           反馈类型
     * @param feedbackContext        反馈内容
     * @param sysVersion             App版本号
     * @param sdkVersion             sdk版本号
     * @param uuId                   日志路径
     * @param onResponseListenerBase 返回
     */
    public void postFeedback(long userId, String email, int feedbackType, String feedbackContext, String sysVersion,
                             String sdkVersion, String uuId, OnResponseListenerBase onResponseListenerBase) {
        // Several parameters are renamed on the way: email becomes telPhone, sysVersion becomes
        // appVersion, and uuId becomes logPath.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("createUserId", userId);
                put("telPhone", email);
                put("feedType", feedbackType);
                put("feedContent", feedbackContext);
                put("appVersion", sysVersion);
                put("sdkVersion", sdkVersion);
                // Device fields come from android.os.Build rather than from parameters. The OS
                // release is prefixed with "android ", and manufacturer and model are joined by
                // one space.
                put("systemVersion", "android " + Build.VERSION.RELEASE);
                put("phoneType", Build.MANUFACTURER + " " + Build.MODEL);
                put("logPath", uuId);
                // localTime is read once, when the map is built, not when the request is sent.
                put("localTime", System.currentTimeMillis());
                // annexUrl is always sent as an empty string.
                put("annexUrl", "");
            }
        };
        post(onResponseListenerBase, FeedbackHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postFeedback(map));

    }


    /**
     * 获取最新系统APP版本号
     *
     * @param version                版本号
     * @param onResponseListenerBase 返回
     */
    public void postLastSysAppVersion(String version, OnResponseListenerBase onResponseListenerBase) {
        // With an empty or null version the map stays empty, and the request is sent with no
        // parameters.
        Map<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(version)) {
            map.put("version", version);
        }
        post(onResponseListenerBase, UpdateListHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postLastSysAppVersion(map));

    }


    /**
     * 获取最新固件更新
     *
     * @param type                   版本号
     * @param onResponseListenerBase 返回
     */
    public void postFirmwareChildList(String type, OnResponseListenerBase onResponseListenerBase) {
        // The type argument is sent under the version key, with versionType fixed at 2. Both this
        // method and postLastSysAppVersion parse into UpdateListHttpBean.
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("version", type);
                put("versionType", 2);
            }
        };
        post(onResponseListenerBase, UpdateListHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postFirmwareChildList(map));

    }

    /**
     * 下载文件
     *
     * @param path                   地址
     * @param onResponseListenerBase 返回
     */
    public void downloadFile(String path, OnResponseListenerBase onResponseListenerBase) {
        // Retrofit's enqueue runs the download asynchronously, so this method returns before
        // either callback fires.
        APIServiceIm.getInstance().httpPost().downloadOtaFile(path).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // With a null listener, the response is dropped without logging, even on an HTTP
                // error status.
                if (onResponseListenerBase != null) {
                    if (response.isSuccessful()) {
                        // The raw ResponseBody is handed over unread; per OkHttp, the receiver
                        // must consume or close it to release the connection.
                        onResponseListenerBase.onSuccess(response.body());
                    } else {
                        HttpLog.e("异常:" + response.toString());
                        // Non-2xx responses reach the listener as onFail(null), so the status
                        // details exist only in the log line above.
                        onResponseListenerBase.onFail(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // Transport failures are logged before the listener null check, so they are
                // recorded even when no listener is attached.
                HttpLog.e("异常:" + throwable.toString());
                if (onResponseListenerBase != null) {
                    onResponseListenerBase.onFail(null);
                }
            }
        });
    }


    /**
     * 获取日志每天数据
     *
     * @param startTime              开始时间
     * @param endTime                结束时间
     * @param onResponseListenerBase 返回
     */
    public void postSysCollectionLogsOfDay(String startTime, String endTime, OnResponseListenerBase onResponseListenerBase) {
        // Only the time range is sent; there is no user filter or paging, unlike the weekly query.
        Map<String, Object> map = new HashMap<>();
        map.put("searchStartTime", startTime);
        map.put("searchEndTime", endTime);

        post(onResponseListenerBase, CollectionLogsOfDayBean.class, APIServiceIm.getInstance().httpPost(30)
                .postSysCollectionLogsOfDay(map));

    }

    /**
     * 获取日志每周数据
     *
     * @param userId                 用户Id
     * @param start                  起始页面
     * @param pageSize               每页数量
     * @param searchStartTime        搜索开始时间
     * @param searchEndTime          搜索结束时间
     * @param onResponseListenerBase 返回
     */
    public void postSysCollectionLogsOfWeek(long userId, int start, int pageSize, String searchStartTime, String searchEndTime, OnResponseListenerBase onResponseListenerBase) {
        Map<String, Object> map = new HashMap<>();
        if (userId > 0) {
            map.put("createUserId", userId);
        }
        map.put("start", start);
        map.put("pageSize", pageSize);
        map.put("searchStartTime", searchStartTime);
        map.put("searchEndTime", searchEndTime);
        // The weekly query sorts by createTime rather than id, and sends the search times even
        // when null.
        map.put("sortColumns", "createTime desc");
        post(onResponseListenerBase, CollectionLogsOfWeekBean.class, APIServiceIm.getInstance().httpPost(30)
                .postSysCollectionLogsOfWeek(map));
    }

    /**
     * 获取日志每月数据
     *
     * @param startTime              开始时间
     * @param endTime                结束时间
     * @param onResponseListenerBase 返回
     */
    public void postSysCollectionLogsOfMonth(String startTime, String endTime, OnResponseListenerBase onResponseListenerBase) {
        // Same two fields as the daily query, parsed into CollectionLogsOfMonthBean.
        Map<String, Object> map = new HashMap<>();
        map.put("searchStartTime", startTime);
        map.put("searchEndTime", endTime);
        post(onResponseListenerBase, CollectionLogsOfMonthBean.class, APIServiceIm.getInstance().httpPost(30)
                .postSysCollectionLogsOfMonth(map));
    }

    /**
     * 根据deviceSn获取sim卡信息
     *
     * @param deviceSn               设备Sn
     * @param onResponseListenerBase 返回
     */
    public void postCardInfo(String deviceSn, OnResponseListenerBase onResponseListenerBase) {
        // Looks up card data by device serial; postSimInfo looks up by iccid against a different
        // endpoint.
        Map<String, Object> map = new HashMap<>();
        map.put("deviceSN", deviceSn);
        post(onResponseListenerBase, CardInfoHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postCardInfo(map));
    }

    /**
     * 根据iccid获取sim卡信息
     *
     * @param iccid                  sim编号
     * @param onResponseListenerBase 返回
     */
    public void postSimInfo(String iccid, OnResponseListenerBase onResponseListenerBase) {
        // This map is typed String to String, unlike the Object-valued maps elsewhere, so only
        // string values can be added.
        Map<String, String> map = new HashMap<>();
        map.put("iccid", iccid);
        post(onResponseListenerBase, SimInfoHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postSimInfo(map));
    }

    /**
     * 根据iccid获取sim卡信息
     *
     * @param endDatePredict         结束时间预测
     * @param iccid                  Sim卡编号
     * @param onResponseListenerBase 返回
     */
    public void postSimInfo(String iccid, String endDatePredict, OnResponseListenerBase onResponseListenerBase) {
        // endDatePredict is put even when null; there is no emptiness check here.
        Map<String, String> map = new HashMap<>();
        map.put("iccid", iccid);
        map.put("endDatePredict", endDatePredict);
        post(onResponseListenerBase, SimInfoHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postSimInfo(map));
    }

    /**
     * 获取消息体列表
     *
     * @param onResponseListenerBase 返回
     */
    public void postSysMessagePage(int start, int pageSize, OnResponseListenerBase onResponseListenerBase) {
        // Paging is chosen by the caller, and the sort is fixed at "id desc".
        Map<String, Object> map = new HashMap<>();
        map.put("start", start);
        map.put("pageSize", pageSize);
        map.put("sortColumns", "id desc");
        post(onResponseListenerBase, MessageInfoHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postSysMessagePage(map));
    }

    /**
     * 删除消息
     *
     * @param infoId                 消息Id
     * @param onResponseListenerBase 返回
     */
    public void postDeleteMessage(long infoId, OnResponseListenerBase onResponseListenerBase) {
        // Message deletion is expressed as delStatus 1 on the message id.
        Map<String, Object> map = new HashMap<>();
        map.put("id", infoId);
        map.put("delStatus", 1);
        post(onResponseListenerBase, BaseHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postDeleteMessage(map));
    }


    /**
     * 查询所有商品订单
     *
     * @param userId                 用户Id
     * @param onResponseListenerBase 返回
     */
    public void postOrderListAll(long userId, OnResponseListenerBase onResponseListenerBase) {
        // Restricted to payStatus 1 for the given user, with no paging fields.
        Map<String, Object> map = new HashMap<>();
        map.put("payStatus", 1);
        map.put("createUserId", userId);
        post(onResponseListenerBase, CommodityOrderListBean.class, APIServiceIm.getInstance().httpPost()
                .postOrderListAll(map));
    }

    /**
     * 查询所有商品订阅
     *
     * @param userId                 用户Id
     * @param onResponseListenerBase 返回
     */
    public void postOrderListPage(long userId, OnResponseListenerBase onResponseListenerBase) {
        // Asks for the first page with a page size of 1000, newest id first, filtered like
        // postOrderListAll.
        Map<String, Object> map = new HashMap<>();
        map.put("payStatus", 1);
        map.put("createUserId", userId);
        map.put("start", 1);
        map.put("pageSize", 1000);
        map.put("sortColumns", "id desc");
        post(onResponseListenerBase, CommodityOrderListPageBean.class, APIServiceIm.getInstance().httpPost()
                .postOrderListPage(map));
    }

    /**
     * 查询商品订阅状态
     *
     * @param deviceId               Id
     * @param onResponseListenerBase 返回
     */
    public void postOrderStatus(long deviceId, OnResponseListenerBase onResponseListenerBase) {
        // Hits the same postOrderListAll endpoint, but filters by the deviceId sent as id instead
        // of by createUserId.
        Map<String, Object> map = new HashMap<>();
        map.put("id", deviceId);
        map.put("payStatus", 1);
        post(onResponseListenerBase, CommodityOrderListBean.class, APIServiceIm.getInstance().httpPost()
                .postOrderListAll(map));
    }

    /**
     * 添加订单
     *
     * @param deviceSn               DeviceSn
     * @param orderDetails           订单详情
     * @param onResponseListenerBase 返回
     */
    public void postAddOrder(String deviceSn, String orderDetails, OnResponseListenerBase onResponseListenerBase) {
        // postAddOrder, postAddOrderFree, postMoveOrder and postDeleteOrder all call the
        // postAddOrder endpoint with productType 0x20 and collectionSource 1. They differ in which
        // of deviceSn, id, nonceStr/sign and delStatus they include.
        Map<String, Object> map = new HashMap<>();
        map.put("deviceSn", deviceSn);
        // 商品模板
        map.put("productType", 0x20);
        // 商品来源
        map.put("collectionSource", 1);
        // 订单详情
        map.put("orderDetails", orderDetails);
        post(onResponseListenerBase, CommodityOrderBean.class, APIServiceIm.getInstance().httpPost()
                .postAddOrder(map));
    }

    /**
     * 添加商品
     *
     * @param sign                   签名
     * @param nonce                  随机串
     * @param deviceSn               DeviceSn
     * @param orderDetails           订单详情
     * @param onResponseListenerBase 返回
     */
    public void postAddOrderFree(int sign, String nonce, String deviceSn, String orderDetails, OnResponseListenerBase onResponseListenerBase) {
        // The sign argument is the int that getSign returns. nonce goes out as nonceStr next to
        // it, while the iccId used in getSign is not sent.
        Map<String, Object> map = new HashMap<>();
        map.put("deviceSn", deviceSn);
        // 商品模板
        map.put("productType", 0x20);
        // 商品来源
        map.put("collectionSource", 1);
        // 随机串
        map.put("nonceStr", nonce);
        // 签名
        map.put("sign", sign);
        // 订单详情
        map.put("orderDetails", orderDetails);
        post(onResponseListenerBase, CommodityOrderBean.class, APIServiceIm.getInstance().httpPost()
                .postAddOrder(map));
    }

    /**
     * 设备订阅切换
     *
     * @param id                     订阅Id
     * @param orderDetails           订单详情
     * @param onResponseListenerBase 返回
     */
    public void postMoveOrder(long id, String orderDetails, OnResponseListenerBase onResponseListenerBase) {
        // Identifies the existing subscription by id and sends new orderDetails. Unlike adding an
        // order, no deviceSn is included.
        Map<String, Object> map = new HashMap<>();
        // 商品模板
        map.put("productType", 0x20);
        // 商品来源
        map.put("collectionSource", 1);
        // 订单详情
        map.put("orderDetails", orderDetails);
        map.put("id", id);
        post(onResponseListenerBase, CommodityOrderBean.class, APIServiceIm.getInstance().httpPost()
                .postAddOrder(map));
    }

    /**
     * 取消订阅
     *
     * @param id                     订阅Id
     * @param deviceSn               DeviceSn
     * @param onResponseListenerBase 返回
     */
    public void postDeleteOrder(long id, String deviceSn, OnResponseListenerBase onResponseListenerBase) {
        // Cancellation sends delStatus 1 with the subscription id and deviceSn. No orderDetails
        // are included.
        Map<String, Object> map = new HashMap<>();
        // deviceSn
        map.put("deviceSn", deviceSn);
        // 商品模板
        map.put("productType", 0x20);
        // 商品来源
        map.put("collectionSource", 1);
        // 删除标记
        map.put("delStatus", 1);
        map.put("id", id);
        post(onResponseListenerBase, CommodityOrderBean.class, APIServiceIm.getInstance().httpPost()
                .postAddOrder(map));
    }

    /**
     * 合并收款二维码
     *
     * @param id                     订单Id
     * @param userName               收款人名称
     * @param wechatImg              微信收款地址
     * @param alipayImg              支付宝收款地址
     * @param onResponseListenerBase 返回
     */
    public void postMergerQrCode(long id, String userName, String wechatImg, String alipayImg, OnResponseListenerBase onResponseListenerBase) {
        // Parameters are renamed to the server's seller fields, and the id is sent as orderId; the
        // result is parsed as BaseStringHttpBean.
        Map<String, Object> map = new HashMap<>();
        // userName
        map.put("sallerName", userName);
        // wechatImg
        map.put("sallerWechatPayUrl", wechatImg);
        // alipayImg
        map.put("sallerAliPayUrl", alipayImg);
        map.put("orderId", id);
        post(onResponseListenerBase, BaseStringHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postMergerQrCode(map));
    }

    /**
     * The image content travels inline as a base64 string in the same map as the path, so the
     * request body grows with the image size.
     */
    public void postUploadImg(String path, String base64, OnResponseListenerBase onResponseListenerBase) {
        Map<String, Object> map = new HashMap<>();
        // base64文件
        map.put("imgBase64", base64);
        map.put("imgPath", path);
        post(onResponseListenerBase, BaseStringHttpBean.class, APIServiceIm.getInstance().httpPost()
                .postUploadImg(map));
    }


}
