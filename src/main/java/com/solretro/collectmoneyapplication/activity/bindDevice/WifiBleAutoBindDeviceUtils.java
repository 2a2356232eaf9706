/*
 * Binds a device to the current user with two chained network calls. getDeviceId looks the device
 * up by its identifier and, when it finds an unclaimed match, calls bindDevice. On success
 * bindDevice stores the server's copy of the device in SP and announces it with a local APP_LOGIN
 * broadcast. Results reach the listener as onBindDeviceStatus codes: 0 on success, 1 on a request
 * failure or unexpected response, 2 if another user already owns the device, and 3 if no device
 * matches.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.DeviceUpdateHttpBean;

import java.util.List;

public class WifiBleAutoBindDeviceUtils  extends WifiAutoBindDevice{

    public WifiBleAutoBindDeviceUtils(AppHttpUtils mAppHttpUtils, Context mContext) {
        super(mAppHttpUtils,mContext);
    }


    public WifiBleAutoBindDeviceUtils(Context mContext) {
        super(mContext);
    }



    /**
     * 根据IMEI获取设备id
     */
    @Override
    public synchronized void getDeviceId(String deviceIMEIMAC, final String ssid,  final WifiAutoBindDevice.OnWifiAutoBindDeviceListener listener) {
        //第一步：根据IMEI获取设备id
        L.iw("服务:第一步,通过IMEI查询ID");
        // The lookup key is sent without colons, so a MAC-style value such as AA:BB:CC:DD:EE:FF is
        // queried as AABBCCDDEEFF. replaceAll treats the colon as a literal because it has no
        // regex meaning.
        if(deviceIMEIMAC.contains(":")) {
            deviceIMEIMAC = deviceIMEIMAC.replaceAll(":", "");
        }
        // Results arrive in these callbacks, not as a return value, and the listener is notified
        // only from inside them.
        mAppHttpUtils.postDeviceList(deviceIMEIMAC, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T object) {
                super.onSuccess(object);
                if (object instanceof DeviceListHttpBean) {
                    DeviceListHttpBean deviceListHttpBean = (DeviceListHttpBean) object;
                    DeviceListHttpBean.DataEntity data = deviceListHttpBean.getData();
                    if (data != null) {
                        List<DeviceBean> gatewayList = data.getList();
                        // A missing or empty list means the server knows no device for this key
                        // and is reported as status 3. When several devices match, only the first
                        // entry is used.
                        if (gatewayList != null && gatewayList.size() > 0) {
                            L.iw("服务:设备存在,校验设备是否在线");
                            //第二步：获取设备详情
                            DeviceBean deviceBean = gatewayList.get(0);
                            // A createUserId of zero is treated as unclaimed and moves on to
                            // binding. Any other value reports status 2 without making the bind
                            // request.
                            if (deviceBean.getCreateUserId() == 0) {
                                long deviceId = deviceBean.getId();
                                String deviceVersion = deviceBean.getDeviceFirmware();
                                String deviceSn = deviceBean.getDeviceSN();
                                String deviceIccid = deviceBean.getDeviceICCID();
                                // A missing firmware string is stored as empty, so this path never
                                // hands null to setDeviceVersion.
                                if (deviceVersion == null) {
                                    deviceVersion = "";
                                }
                                SP.getInstance().setDeviceVersion(deviceVersion);
                                // The SSID saved here is provisional, because a successful bind
                                // overwrites it with the server's remark field.
                                SP.getInstance().setDeviceSsid(ssid);
                                bindDevice(deviceId, deviceSn, deviceIccid, ssid, listener);
                                L.iw("扫描查询到的设备ID:" + deviceId);
                            } else {
                                L.iw("设备被其他用户绑定");
                                if(listener!=null){
                                    listener.onBindDeviceStatus(2);
                                }
                            }
                        } else {
                            L.iw("设备不存在,可能给绑定了,也可能未注册");
                            if(listener!=null){
                                listener.onBindDeviceStatus(3);
                            }
                        }
                    } else {
                        // A response without a data section is handled like a response of the
                        // wrong type, as status 1.
                        L.iw("绑定设备,网络返回的对象异常");
                        if(listener!=null){
                            listener.onBindDeviceStatus(1);
                        }
                    }
                }else{
                    L.iw("绑定设备,网络返回的对象异常");
                    if(listener!=null){
                        listener.onBindDeviceStatus(1);
                    }
                }
            }

            @Override
            public <T> void onFail(T object) {
                // Request failures map to status 1, the same code as a malformed response, so the
                // two cannot be told apart by code alone.
                super.onFail(object);
                if(listener!=null){
                    listener.onBindDeviceStatus(1);
                }
            }
        });
    }

    /**
     * 绑定设备
     */
    @Override
    public void bindDevice(final long deviceId, String deviceSn,
                                     String iccid, String ssid, final WifiAutoBindDevice.OnWifiAutoBindDeviceListener listener) {
        L.iw("第三步,绑定设备:" + deviceId);
        // The serial number gets the same colon stripping as the lookup key before it goes into
        // the bind request.
        if(deviceSn.contains(":")){
            deviceSn = deviceSn.replaceAll(":", "");
        }
        // User id and welcome message are read from SP at call time, so they must already be
        // stored before binding starts.
        long userId = SP.getInstance().getUserId();
        String welcomeMessage = SP.getInstance().getWelcomeMessage();
        mAppHttpUtils.postBindDevice(deviceId, userId,
                welcomeMessage, deviceSn, iccid, ssid, new OnResponseListenerIm() {
                    @Override
                    public <T> void onSuccess(T object) {
                        super.onSuccess(object);
                        if (object instanceof DeviceUpdateHttpBean) {
                            DeviceUpdateHttpBean deviceUpdateHttpBean = (DeviceUpdateHttpBean) object;
                            DeviceBean deviceBean = deviceUpdateHttpBean.getData();
                            // The server's copy of the device is what gets persisted, not the
                            // arguments passed in, so SP reflects what the bind actually recorded.
                            int deviceKeyId = deviceBean.getId();
                            SP.getInstance().setDeviceId(deviceKeyId);
                            String iccid = deviceBean.getDeviceICCID();
                            SP.getInstance().setDeviceIccid(iccid);
                            String deviceSN = deviceBean.getDeviceSN();
                            SP.getInstance().setDeviceSn(deviceSN);
                            // The MAC is derived from the returned serial by DeviceTypeInfoUtils
                            // rather than taken from the lookup key.
                            String deviceMac = DeviceTypeInfoUtils.getDeviceMac(deviceSN);
                            SP.getInstance().setDeviceMac(deviceMac);
                            //设置当前连接的网络
                            SP.getInstance().setDeviceSsid(deviceBean.getRemark());
                            // SP is fully updated before this broadcast is sent, so a receiver
                            // that reads SP when it arrives sees the new device. The device id
                            // also travels as an extra under the same APP_LOGIN key.
                            // LocalBroadcastManager keeps the intent inside this app's process.
                            Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
                            intent.putExtra(BroadcastConfig.APP_LOGIN, deviceKeyId);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            if(listener!=null){
                                // Status 0 is reported last, after storage and the broadcast.
                                listener.onBindDeviceStatus(0);
                            }
                        }
                    }

                    @Override
                    public <T> void onFail(T object) {
                        super.onFail(object);
                        if(listener!=null){
                            listener.onBindDeviceStatus(1);
                        }
                    }
                });
    }

    public interface OnWifiAutoBindDeviceListener{
        /**
         * @param type 0绑定成功 1连接错误 2被其他用户绑定 3未注册设备
         */
        void onBindDeviceStatus(int type);
    }
}
