/*
 * Binds a device to the current user in the same two steps as the plain Wi-Fi/BLE binder, but with
 * extra preparation. It first rewrites the device key and serial into a hex-prefixed form. For a
 * stored cid of 0x47 it also strips the stored welcome text, ad text and alarm remarks through
 * getRegularData and saves them back to SP. getDeviceId looks the device up and bindDevice claims
 * it. On success, the cleaned alarm list and ad text are passed to SendMessageUtils before the
 * APP_LOGIN broadcast and status 0, with status codes following the same 0 to 3 scheme.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.bean.AlarmClockBean;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.RegularUtils;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.DeviceUpdateHttpBean;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiBleTtsAutoBindDeviceUtils extends WifiAutoBindDevice {

    public WifiBleTtsAutoBindDeviceUtils(AppHttpUtils mAppHttpUtils, Context mContext) {
        super(mAppHttpUtils, mContext);
    }


    public WifiBleTtsAutoBindDeviceUtils(Context mContext) {
        super(mContext);
    }


    /**
     * 根据IMEI获取设备id
     */
    @Override
    public synchronized void getDeviceId(String deviceIMEIMAC, final String ssid, final OnWifiAutoBindDeviceListener listener) {
        //第一步：根据IMEI获取设备id
        L.iw("服务:第一步,通过IMEI查询ID:" + deviceIMEIMAC);
        // Colons are removed first, so AA:BB:CC becomes AABBCC before any prefix is added.
        if (deviceIMEIMAC.contains(":")) {
            deviceIMEIMAC = deviceIMEIMAC.replaceAll(":", "");
        }
        // A key that already contains '=' is left as it is, so the prefix is never added twice.
        // Otherwise 71 becomes hex "47", is left-padded to four characters as "0047", and the key
        // is sent as "0047=" plus the original, e.g. AABBCC becomes 0047=AABBCC.
        if (!deviceIMEIMAC.contains("=")) {
            StringBuilder sb = new StringBuilder(Integer.toHexString(71));
            while (sb.length() < 4) {
                sb.insert(0, "0");// 左补0
            }
            deviceIMEIMAC = sb + "=" + deviceIMEIMAC;
        }
        SP sp = SP.getInstance();
        int deviceCid = sp.getDeviceCid();
        String welcomeMessage = sp.getWelcomeMessage();

        // 0x47 is the same value, 71, used for the prefix. Only for this cid are the stored texts
        // rewritten, and the cleaned values are saved back to SP so later reads, including
        // bindDevice's, start from the filtered text.
        if (deviceCid == 0x47) {
            welcomeMessage = getRegularData(welcomeMessage);
            SP.getInstance().setWelcomeMessage(welcomeMessage);
            String adMessage = SP.getInstance().getDeviceAd();
            if (!TextUtils.isEmpty(adMessage)) {
                // The ad text's first character is kept untouched and only the rest is filtered.
                // For example, a stored value with first character c and tail t is saved as c
                // followed by getRegularData(t).
                char anInt = adMessage.charAt(0);
                adMessage = adMessage.substring(1);
                adMessage = getRegularData(adMessage);
                adMessage = anInt + adMessage;
            } else {
                // An empty ad string goes through the filter whole, since it has no first
                // character to keep.
                adMessage = getRegularData(adMessage);
            }
            SP.getInstance().setDeviceAd(adMessage);
            // Each alarm's remark is filtered in place and the whole list is written back, so the
            // list returned by SP must be non-null here.
            List<AlarmClockBean> alarmClockBeans = SP.getInstance().getAlarmListInfo();
            for (AlarmClockBean alarmClockBean : alarmClockBeans) {
                String remarks = alarmClockBean.getRemarks();
                remarks = getRegularData(remarks);
                alarmClockBean.setRemarks(remarks);
            }
            SP.getInstance().setAlarmListInfo(alarmClockBeans);
        }
        String finalDeviceIMEIMAC = deviceIMEIMAC;
        mAppHttpUtils.postDeviceList(finalDeviceIMEIMAC, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T object) {
                super.onSuccess(object);
                if (object instanceof DeviceListHttpBean) {
                    DeviceListHttpBean deviceListHttpBean = (DeviceListHttpBean) object;
                    DeviceListHttpBean.DataEntity data = deviceListHttpBean.getData();
                    if (data != null) {
                        List<DeviceBean> gatewayList = data.getList();
                        // A missing or empty list is reported as status 3, and only the first
                        // match is used when several come back.
                        if (gatewayList != null && gatewayList.size() > 0) {
                            L.iw("服务:设备存在,校验设备是否在线");
                            //第二步：获取设备详情
                            DeviceBean deviceBean = gatewayList.get(0);
                            // Zero means unclaimed and leads to binding. Any other owner id
                            // reports status 2 without a bind request.
                            if (deviceBean.getCreateUserId() == 0) {
                                long deviceId = deviceBean.getId();
                                String deviceVersion = deviceBean.getDeviceFirmware();
                                String deviceSn = deviceBean.getDeviceSN();
                                String deviceIccid = deviceBean.getDeviceICCID();
                                if (deviceVersion == null) {
                                    deviceVersion = "";
                                }
                                SP.getInstance().setDeviceVersion(deviceVersion);
                                // The SSID is provisional here; a successful bind replaces it with
                                // the server's remark field.
                                SP.getInstance().setDeviceSsid(ssid);
                                bindDevice(deviceId, deviceSn, deviceIccid, ssid, listener);
                                L.iw("扫描查询到的设备ID:" + deviceId);
                            } else {
                                L.iw("设备被其他用户绑定");
                                if (listener != null) {
                                    listener.onBindDeviceStatus(2);
                                }
                            }
                        } else {
                            L.iw("设备不存在,可能给绑定了,也可能未注册");
                            if (listener != null) {
                                listener.onBindDeviceStatus(3);
                            }
                        }
                    } else {
                        L.iw("绑定设备,网络返回的对象异常");
                        if (listener != null) {
                            listener.onBindDeviceStatus(1);
                        }
                    }
                } else {
                    L.iw("绑定设备,网络返回的对象异常");
                    if (listener != null) {
                        listener.onBindDeviceStatus(1);
                    }
                }
            }

            @Override
            public <T> void onFail(T object) {
                super.onFail(object);
                // Any request failure is reported as status 1, the same code as a malformed
                // response.
                if (listener != null) {
                    listener.onBindDeviceStatus(1);
                }
            }
        });
    }

    /**
     * Compiles the pattern from RegularUtils.getLetter() on each call, deletes every match from
     * the trimmed input and trims again. This drops whitespace left exposed at either end by a
     * removed match. The input must not be null.
     */
    public static String getRegularData(String remarks) {
        Pattern p = Pattern.compile(RegularUtils.getLetter());
        Matcher m = p.matcher(remarks.trim());
        remarks = m.replaceAll("").trim();
        return remarks;
    }

    /**
     * 绑定设备
     */
    @Override
    public void bindDevice(final long deviceId, String deviceSn, String iccid, String ssid, final OnWifiAutoBindDeviceListener listener) {
        L.iw("第三步,绑定设备:" + "deviceId=" + deviceId + "  deviceSn=" + deviceSn);
        // The serial gets the same colon stripping as the lookup key.
        if (deviceSn.contains(":")) {
            deviceSn = deviceSn.replaceAll(":", "");
        }
        // The serial gets the same "0047=" prefixing as the lookup key, so a serial the lookup
        // returned bare is sent in prefixed form. A serial already holding '=' is kept as is.
        if (!deviceSn.contains("=")) {
            StringBuilder sb = new StringBuilder(Integer.toHexString(71));
            while (sb.length() < 4) {
                sb.insert(0, "0");// 左补0
            }
            deviceSn = sb + "=" + deviceSn;
        }
        long userId = SP.getInstance().getUserId();
        int deviceCid = SP.getInstance().getDeviceCid();
        String welcomeMessage = SP.getInstance().getWelcomeMessage();
        // The cid 0x47 filtering runs again here, so a direct call to bindDevice also works from
        // filtered text. The filtered welcome message, not the raw SP value, goes into
        // postBindDevice.
        if (deviceCid == 0x47) {
            welcomeMessage = getRegularData(welcomeMessage);
            SP.getInstance().setWelcomeMessage(welcomeMessage);
            String adMessage = SP.getInstance().getDeviceAd();
            if (!TextUtils.isEmpty(adMessage)) {
                char anInt = adMessage.charAt(0);
                adMessage = adMessage.substring(1);
                adMessage = getRegularData(adMessage);
                adMessage = anInt + adMessage;
            } else {
                adMessage = getRegularData(adMessage);
            }
            SP.getInstance().setDeviceAd(adMessage);
            List<AlarmClockBean> alarmClockBeans = SP.getInstance().getAlarmListInfo();
            for (AlarmClockBean alarmClockBean : alarmClockBeans) {
                String remarks = alarmClockBean.getRemarks();
                remarks = getRegularData(remarks);
                alarmClockBean.setRemarks(remarks);
            }
            SP.getInstance().setAlarmListInfo(alarmClockBeans);
        }
        mAppHttpUtils.postBindDevice(deviceId, userId,
                welcomeMessage, deviceSn, iccid, ssid, new OnResponseListenerIm() {
                    @Override
                    public <T> void onSuccess(T object) {
                        super.onSuccess(object);
                        if (object instanceof DeviceUpdateHttpBean) {
                            DeviceUpdateHttpBean deviceUpdateHttpBean = (DeviceUpdateHttpBean) object;
                            DeviceBean deviceBean = deviceUpdateHttpBean.getData();
                            // The server's returned device, not the arguments, is what gets
                            // persisted.
                            int deviceKeyId = deviceBean.getId();
                            SP.getInstance().setDeviceId(deviceKeyId);
                            String iccid = deviceBean.getDeviceICCID();
                            SP.getInstance().setDeviceIccid(iccid);
                            String deviceSN = deviceBean.getDeviceSN();
                            SP.getInstance().setDeviceSn(deviceSN);
                            // The MAC is derived from the returned serial, not from the lookup
                            // key.
                            String deviceMac = DeviceTypeInfoUtils.getDeviceMac(deviceSN);
                            SP.getInstance().setDeviceMac(deviceMac);

                            //设置当前连接的网络
                            SP.getInstance().setDeviceSsid(deviceBean.getRemark());
                            // The alarm list and ad text are reread from SP here, so they carry
                            // the filtering done before the request. They go out before the
                            // APP_LOGIN broadcast and before status 0.
                            SendMessageUtils sendMessageUtils = new SendMessageUtils();
                            sendMessageUtils.sendAlarmClock(mContext, SP.getInstance().getAlarmListInfo());
                            sendMessageUtils.sendAdMessage(mContext, SP.getInstance().getDeviceAd());
                            // SP is updated before this local broadcast, so a receiver that reads
                            // SP on it sees the new device id, serial and MAC.
                            Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
                            intent.putExtra(BroadcastConfig.APP_LOGIN, deviceKeyId);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            if (listener != null) {
                                listener.onBindDeviceStatus(0);
                            }
                        }
                    }

                    @Override
                    public <T> void onFail(T object) {
                        super.onFail(object);
                        if (listener != null) {
                            listener.onBindDeviceStatus(1);
                        }
                    }
                });
    }
}
