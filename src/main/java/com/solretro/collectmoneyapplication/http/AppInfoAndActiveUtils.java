/*
 * Keeps app, phone, device and SIM information in SP in step with the server through one lazily
 * created singleton. updateDayActive reports activity at most once per day, then calls
 * refreshSIMTime. updatePhoneInfo looks up or registers this phone only when its details differ
 * from the saved text. refreshDeviceInfo checks the user's bound device, broadcasts unbind or
 * logout events and copies the device fields into SP. getDeviceIccidOrDeviceSn and refreshSIMTime
 * call each other. The first calls back only after it receives a non-empty ICCID, and the second
 * stores the SIM stop date. All methods share mAppHttpUtils and the SP store, and their requests
 * are asynchronous.
 */
package com.solretro.collectmoneyapplication.http;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.utils.AppPhoneInfoUtils;
import com.solretro.collectmoneyapplication.utils.CollectionLogUtils;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.AccountPhoneInfoBean;
import com.solretro.httplibrary.bean.AccountPhoneInfoListBean;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.PhoneInfoBean;
import com.solretro.httplibrary.bean.SimInfoBean;
import com.solretro.httplibrary.bean.SimInfoHttpBean;

import java.util.List;

/**
 * 更新App的使用信息,用户激活app等工具类
 */
public class AppInfoAndActiveUtils {
    /**
     * volatile so that the double-checked locking in getInstance never returns a partly built
     * object.
     */
    private static volatile AppInfoAndActiveUtils sAppActiveUtils = null;
    /**
     * Day string of the last updateDayActive call in this process; null until the first call.
     */
    private String mDayTime = null;
    /**
     * Created on first use by any method and shared afterwards; only the synchronized methods
     * create it under a lock.
     */
    private AppHttpUtils mAppHttpUtils;

    private AppInfoAndActiveUtils() {
    }


    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * check is repeated inside it.
     */
    public static AppInfoAndActiveUtils getInstance() {
        if (sAppActiveUtils == null) {
            synchronized (CollectionLogUtils.class) {
                if (sAppActiveUtils == null) {
                    sAppActiveUtils = new AppInfoAndActiveUtils();
                }
            }
        }
        return sAppActiveUtils;
    }

    /**
     * 每日调用App激活接口
     */
    public synchronized void updateDayActive() {
        String currentDay = TimeUtil.getDateDay(System.currentTimeMillis());
        // Fast path: a second call on the same day in this process returns without reading SP or
        // calling refreshSIMTime.
        if (mDayTime != null) {
            if (mDayTime.equals(currentDay)) {
                return;
            }
        }
        //更新当前天数
        mDayTime = currentDay;
        //如果当前日期和保存的日期不同，更新app活跃接口
        String oldActiveTime = (String) SP.getInstance().get("ACCOUNT_ACTIVE_TIME", "");
        if (!mDayTime.equalsIgnoreCase(oldActiveTime)) {
            if (mAppHttpUtils == null) {
                mAppHttpUtils = new AppHttpUtils();
            }
            mAppHttpUtils.postAccountActive(new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T bean) {
                    super.onSuccess(bean);
                    L.iw("调用活跃接口用户id:" + SP.getInstance().getUserId() + " ||mDayTime:" + mDayTime);
                    // Reads the mDayTime field when the response arrives, not the value captured
                    // when the request was sent.
                    SP.getInstance().set("ACCOUNT_ACTIVE_TIME", mDayTime);
                }

                // Failures are swallowed; the saved day stays unchanged.
                @Override
                public <T> void onFail(T bean) {
                }
            });
        }
        //同时做对SIM卡时间的刷新
        refreshSIMTime();
    }

    /**
     * 手机信息录入
     */
    public void updatePhoneInfo(Context context) {
        String appVersionName = AppPhoneInfoUtils.getVersionName(context);
        String phoneModel = AppPhoneInfoUtils.getPhoneModel();
        String phoneBrand = AppPhoneInfoUtils.getPhoneBrand();
        String phoneVersion = AppPhoneInfoUtils.getPhoneVersion();
        String imei = AppPhoneInfoUtils.getIMEI(context);
        PhoneInfoBean phoneInfoBean1 = new PhoneInfoBean(appVersionName, phoneVersion, phoneModel, imei, phoneBrand);
        String phoneOldInfo = SP.getInstance().getPhoneOldInfo();
        L.i("phoneInfoBean:" + phoneInfoBean1.toString());
        // The comparison trims both sides and ignores case. A match means this phone's details
        // were already confirmed or registered, so no request is sent.
        if (phoneInfoBean1.toString().trim().equalsIgnoreCase(phoneOldInfo.trim())) {
            L.i("手机信息一致,无需查询更新");
            return;
        }
        if (mAppHttpUtils == null) {
            mAppHttpUtils = new AppHttpUtils();
        }
        // First asks the server for a record matching these details; registration happens only
        // when none is found.
        mAppHttpUtils.postAccountPhoneLogs(appVersionName, phoneVersion, phoneModel, imei, phoneBrand, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                if (bean instanceof AccountPhoneInfoListBean) {
                    AccountPhoneInfoListBean.DataEntity dataEntity = ((AccountPhoneInfoListBean) bean).getData();
                    if (dataEntity.getList().isEmpty()) {
                        // An empty result list leads to registering the phone. The text and id
                        // saved are those of the record the server returns, not of the locally
                        // built bean.
                        mAppHttpUtils.postAddAccountPhone(appVersionName, appVersionName, phoneVersion, phoneModel, imei, phoneBrand, new OnResponseListenerIm() {
                            @Override
                            public <T> void onSuccess(T bean) {
                                super.onSuccess(bean);
                                if (bean instanceof AccountPhoneInfoBean) {
                                    PhoneInfoBean dataEntity1 = ((AccountPhoneInfoBean) bean).getData();
                                    // The next updatePhoneInfo call compares the locally built
                                    // PhoneInfoBean's toString against this saved text.
                                    SP.getInstance().setPhoneOldInfo(dataEntity1.toString().trim());
                                    SP.getInstance().setPhoneInfoId(dataEntity1.getId());
                                    L.i("新添加的手机信息:" + dataEntity1.toString());
                                }
                            }


                        });
                    } else {
                        // The first server record is taken as this phone's, and its text and id
                        // replace the saved ones.
                        PhoneInfoBean phoneInfoBean = dataEntity.getList().get(0);
                        SP.getInstance().setPhoneOldInfo(phoneInfoBean.toString().trim());
                        SP.getInstance().setPhoneInfoId(phoneInfoBean.getId());
                        L.i("该手机信息在服务器已登记");
                    }
                }
            }

        });

    }

    public void refreshDeviceInfo(Context context) {
        long userId = SP.getInstance().getUserId();
        long localDeviceId = SP.getInstance().getDeviceId();
        // Zero means not logged in or no device bound, so no request is made.
        if (userId == 0 || localDeviceId == 0) {
            return;
        }
        if (mAppHttpUtils == null) {
            mAppHttpUtils = new AppHttpUtils();
        }
        mAppHttpUtils.postDeviceList(userId, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                if (bean instanceof DeviceListHttpBean) {
                    DeviceListHttpBean.DataEntity data = ((DeviceListHttpBean) bean).getData();
                    if (data == null) {
                        return;
                    }
                    List<DeviceBean> deviceList = data.getList();
                    // An empty list means the server has no device for this user. The unbind
                    // broadcast carries the local id as a String extra, and the method returns
                    // before any SP write.
                    if (deviceList == null || deviceList.isEmpty()) {
                        if (context != null) {
                            Intent intent = new Intent(BroadcastConfig.DEVICE_UNBIND);
                            intent.putExtra(BroadcastConfig.DEVICE_UNBIND, String.valueOf(localDeviceId));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                        return;
                    }
                    DeviceBean deviceBean = deviceList.get(0);
                    int id = deviceBean.getId();
                    // A different server id triggers a logout broadcast whose extra is the local
                    // id as a long, unlike the String in the unbind case. Processing then
                    // continues and overwrites the local device fields, id included, with the
                    // server's first device.
                    if (localDeviceId != id) {
                        if (context != null) {
                            Intent logout = new Intent(BroadcastConfig.APP_LOGIN_OUT);
                            logout.putExtra(BroadcastConfig.APP_LOGIN_OUT, localDeviceId);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(logout);
                        }
                    }
                    String deviceSN = deviceBean.getDeviceSN();
                    String deviceICCID = deviceBean.getDeviceICCID();
                    String deviceFirmware = deviceBean.getDeviceFirmware();
                    String remark = deviceBean.getRemark();
                    // The MAC and cid are both derived from the serial number by
                    // DeviceTypeInfoUtils.
                    String oriName = DeviceTypeInfoUtils.getDeviceMac(deviceSN);
                    int cid = DeviceTypeInfoUtils.getDeviceCid(deviceSN);
                    // Clamps the cid to at least 1, e.g. 0 or -3 becomes 1.
                    if (cid <= 1) {
                        cid = 1;
                    }
                    SP.getInstance().setDeviceCid(cid);
                    SP.getInstance().setDeviceId(id);
                    SP.getInstance().setDeviceVersion(deviceFirmware);
                    SP.getInstance().setDeviceSn(deviceSN);
                    SP.getInstance().setDeviceIccid(deviceICCID);
                    SP.getInstance().setDeviceMac(oriName);
                    SP.getInstance().setDeviceSsid(remark);
                }
            }

        });
    }


    /**
     * Looks up the device by the saved serial number, not by user id, to refresh its firmware,
     * remark and ICCID.
     */
    public void getDeviceIccidOrDeviceSn() {
        //本地保存的设备的SN序列号
        String deviceSn = SP.getInstance().getDeviceSn();
        if (TextUtils.isEmpty(deviceSn)) {
            //日志
            L.iw("请求获取设备ICCID:null");
            return;
        }

        //日志
        L.iw("请求获取设备ICCID:" + deviceSn);
        if (mAppHttpUtils == null) {
            mAppHttpUtils = new AppHttpUtils();
        }
        // Calls the String overload of postDeviceList; refreshDeviceInfo uses the long user-id
        // overload.
        mAppHttpUtils.postDeviceList(deviceSn, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                if (bean instanceof DeviceListHttpBean) {
                    DeviceListHttpBean.DataEntity data = ((DeviceListHttpBean) bean).getData();
                    if (data == null) {
                        return;
                    }
                    //根据返回的参数给设备SP存储赋值
                    List<DeviceBean> deviceList = data.getList();
                    if (deviceList != null && deviceList.size() > 0) {
                        //认为只有一个设备，就取第一个数据
                        DeviceBean deviceBean = deviceList.get(0);
                        L.iwJson(deviceBean, DeviceBean.class);
                        String deviceFirmware = deviceBean.getDeviceFirmware();
                        String deviceICCID = deviceBean.getDeviceICCID();
                        String remark = deviceBean.getRemark();
                        // Only the firmware is turned from null into ""; the remark and ICCID are
                        // saved as returned, possibly null.
                        if (deviceFirmware == null) {
                            deviceFirmware = "";
                        }
                        SP.getInstance().setDeviceVersion(deviceFirmware);
                        SP.getInstance().setDeviceSsid(remark);
                        SP.getInstance().setDeviceIccid(deviceICCID);
                        // Calling back into refreshSIMTime only when the ICCID is non-empty keeps
                        // the two methods from calling each other repeatedly when the server has
                        // no ICCID.
                        if (!TextUtils.isEmpty(deviceICCID)) {
                            refreshSIMTime();
                        }
                    } else {
                        //设备不存在,可能是未注册
                        L.iw("设备不存在,可能是未注册");
                    }
                }
            }

            // Failures are ignored, leaving SP untouched.
            @Override
            public <T> void onFail(T bean) {
            }
        });
    }

    /**
     * 刷新设备SIM卡到期服务停止时间
     * 这里添加一个同步锁
     */
    public synchronized void refreshSIMTime() {
        //有设备mac时,根据设备类型判断是否需要查询
        try {
            // The cid checks apply only when a MAC is saved; without a MAC, control goes straight
            // to the ICCID checks.
            int deviceCid = SP.getInstance().getDeviceCid();
            if (!TextUtils.isEmpty(SP.getInstance().getDeviceMac())) {
                // Each of the cids 42, 49 and 71 returns before any request, as the log lines
                // state; any other cid continues.
                if (deviceCid == 42) {
                    L.iw("WIFI+BLE设备,不用查询到期时间");
                    return;
                } else if (deviceCid == 49) {
                    L.iw("BT+BLE设备,不用查询到期时间");
                    return;
                } else if (deviceCid == 71) {
                    L.iw("WIFI+BLE+TTS设备,不用查询到期时间");
                    return;
                }
                L.iw("4G设备,需要查询到期时间");
                // When AppConfig.isStopPay() is true, no expiry query is made for these devices.
                if (AppConfig.isStopPay()) {
                    L.iw("已关闭充值中心");
                    return;
                }
            }
            //如果设备的iccid为空,则表示还没有请求到,这里在请求一次
            String iccid = SP.getInstance().getDeviceIccid();
            // An empty ICCID sends no SIM query. If a device id above 0 is saved,
            // getDeviceIccidOrDeviceSn is asked to fetch the ICCID, and it re-enters this method
            // once it has one.
            if (TextUtils.isEmpty(iccid)) {
                L.iw("不用查询到期时间:没有设备Iccid码");
                boolean bindDevice = SP.getInstance().getDeviceId() > 0;
                if (bindDevice) {
                    L.iw("没有设备Iccid码,绑定了设备,去查询ICCID");
                    getDeviceIccidOrDeviceSn();
                }
                return;
            } else if (iccid.length() < 20) {
                L.iw("不用查询到期时间:Iccid码异常:" + iccid);
                return;
            }
            if (mAppHttpUtils == null) {
                mAppHttpUtils = new AppHttpUtils();
            }
            mAppHttpUtils.postSimInfo(iccid, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T bean) {
                    super.onSuccess(bean);
                    if (bean instanceof SimInfoHttpBean) {
                        try {
                            SimInfoBean data = ((SimInfoHttpBean) bean).getData();
                            if (data == null) {
                                // A response with no data clears the saved stop time instead of
                                // keeping an old one.
                                SP.getInstance().setSimMaturityTime("");
                                return;
                            }
                            L.iw("查询到的卡信息:" + data.toString());
                            String endDate = data.getEndDate();
                            String endDatePredict = data.getEndDatePredict();
                            // Removing the hyphens lets two date strings of the same layout be
                            // compared as numbers. The later of the end date and the predicted end
                            // date becomes endDate.
                            if (!TextUtils.isEmpty(endDatePredict)) {
                                long endDateLong = Long.parseLong(endDate.replaceAll("-", ""));
                                long endDatePredictLong = Long.parseLong(endDatePredict.replaceAll("-", ""));
                                if (endDateLong < endDatePredictLong) {
                                    endDate = endDatePredict;
                                }
                            }

                            String newMaturityTime;
                            // Keeps everything before the last hyphen and replaces the last
                            // segment with AppConfig.ADVANCE_DAY as two digits, e.g. 5 gives "-05"
                            // and 15 gives "-15".
                            if (AppConfig.ADVANCE_DAY < 10) {
                                newMaturityTime = endDate.substring(0, endDate.lastIndexOf("-")) +
                                        "-0" + AppConfig.ADVANCE_DAY;
                            } else {
                                newMaturityTime = endDate.substring(0, endDate.lastIndexOf("-")) +
                                        "-" + AppConfig.ADVANCE_DAY;
                            }
                            SP.getInstance().setSimMaturityTime(newMaturityTime);
                            L.iw("保存新的停止时间:" + newMaturityTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public <T> void onFail(T bean) {
                }
            });

        } catch (Exception e) {
            // Catches errors raised while checking SP or sending the request; the method then
            // simply ends.
            e.printStackTrace();
        }
    }

}
