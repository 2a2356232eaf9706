/*
 * Controls a BLE peripheral that joins WiFi networks and announces payment amounts. Each command
 * method puts a one-byte opcode and an optional payload into a SendMcuBean tagged with the class's
 * command id, then passes it to one of the inherited send methods. Replies arrive in onNotifyData,
 * and dataCheck dispatches them on their first byte. Each reply is decoded as JSON (WiFi list and
 * status), as UTF-8 text (version and id) or as raw bytes, then handed to the registered listeners
 * on the main thread. A firmware update runs stop-and-wait: each packet arms a two-second timeout,
 * and each 0x0d reply clears it and sends the next packet or the one the device asks for again.
 * getInstance hands out one static instance tied to the last BleDevice.
 */
package com.solretro.collectmoneyapplication.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solretro.blelibrary.device.BaseBleDeviceData;
import com.solretro.blelibrary.device.BleDevice;
import com.solretro.blelibrary.device.SendMcuBean;
import com.solretro.blelibrary.listener.OnBleOTAListener;
import com.solretro.blelibrary.utils.BleLog;
import com.solretro.blelibrary.utils.BleStrUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiBleDevice extends BaseBleDeviceData {
    private String TAG = WifiBleDevice.class.getName();
    /**
     * Command id stamped on every frame built in this class; static, so it is resolved here and
     * not per subclass.
     */
    protected static int mCid = 0x2a;
    protected static WifiBleDevice sWifiBleDevice;
    /**
     * Last device given to any constructor, including a subclass's; getInstance compares against
     * it to decide whether to reuse the cached instance.
     */
    protected static BleDevice mBleDevice;

    /**
     * A null device leaves mMac null and keeps the previous static device.
     */
    protected WifiBleDevice(BleDevice bleDevice) {
        super(bleDevice);
        L.i(TAG, "");
        mGson = new Gson();
        if (bleDevice != null) {
            mMac = bleDevice.getMac();
            mBleDevice = bleDevice;
            bleDevice.setA7Encryption(false);
        }
    }

    /**
     * Same device as before reuses the cached instance and creates it only if it was cleared; a
     * different device always builds a fresh one; null drops the cached instance and returns null.
     * Locking on BleDevice.class makes the check and the assignment one step across threads.
     */
    public static WifiBleDevice getInstance(BleDevice bleDevice) {
        synchronized (BleDevice.class) {
            if (bleDevice != null) {
                if (mBleDevice == bleDevice) {
                    if (sWifiBleDevice == null) {
                        sWifiBleDevice = new WifiBleDevice(bleDevice);
                    }
                } else {
                    sWifiBleDevice = new WifiBleDevice(bleDevice);
                }
            } else {
                sWifiBleDevice = null;
            }
        }
        return sWifiBleDevice;
    }

    /**
     * Only the raw-notify listener is dropped; the other listeners stay on this object.
     */
    public void clear() {
        if (sWifiBleDevice != null) {
            mOnNotifyData = null;
            sWifiBleDevice = null;
        }
    }

    public void disconnect() {
        if (mBleDevice != null) {
            mBleDevice.disconnect();
        }
    }

    /**
     * 获取周围Wifi列表
     */
    public void startWifiList() {
        SendMcuBean bean = new SendMcuBean();
        byte[] bytes = {0x01, 0x01};
        bean.setHex(mCid, bytes);
        sendData(bean);
    }

    /**
     * 获取周围Wifi列表
     */
    public void getWifiList() {
        SendMcuBean bean = new SendMcuBean();
        byte[] bytes = {WifiBleConfig.WIFI_LIST};
        bean.setHex(mCid, bytes);
        sendData(bean);
    }

    /**
     * 获取wifi连接状态
     */
    public void getWifiStatus() {
        SendMcuBean bean = new SendMcuBean();
        byte[] bytes = {WifiBleConfig.WIFI_STATUS};
        bean.setHex(mCid, bytes);
        sendData(bean);
    }

    /**
     * 发送wifi名称和密码
     */
    public void setWifiConnectInfo(String wifiName, String wifiPwd) {
        // The name and password go as two frames, 0x05 then 0x06, each followed by the raw UTF-8
        // bytes with no length field, so "ab" becomes {0x05, 0x61, 0x62}. An empty string still
        // sends the lone opcode, and a null argument throws before anything is sent.
        byte[] nameBytes = wifiName.getBytes(StandardCharsets.UTF_8);
        byte[] nameBytesAll = new byte[nameBytes.length + 1];
        nameBytesAll[0] = 0x05;
        System.arraycopy(nameBytes, 0, nameBytesAll, 1, nameBytes.length);
        SendMcuBean beanName = new SendMcuBean();
        beanName.setHex(mCid, nameBytesAll);
        sendData(beanName);

        byte[] pwdBytes = wifiPwd.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytesAll = new byte[pwdBytes.length + 1];
        pwdBytesAll[0] = 0x06;
        System.arraycopy(pwdBytes, 0, pwdBytesAll, 1, pwdBytes.length);
        SendMcuBean beanPwd = new SendMcuBean();
        beanPwd.setHex(mCid, pwdBytesAll);
        sendData(beanPwd);
    }

    /**
     * 开始连接wifi
     */
    public void startConnectWifi() {
        SendMcuBean bean = new SendMcuBean();
        byte[] bytes = {WifiBleConfig.WIFI_CONNECT_START};
        bean.setHex(mCid, bytes);
        sendData(bean);
    }

    /**
     * 断开wifi连接
     */
    public void disconnectWifiConnect() {
        SendMcuBean bean = new SendMcuBean();
        byte[] bytes = {WifiBleConfig.WIFI_CONNECT_DISCONNECTED};
        bean.setHex(mCid, bytes);
        sendData(bean);
    }

    /**
     * sum is in hundredths. Whole amounts go as integer text, others as double text: 1200 gives
     * "12", 1250 gives "12.5" and 5 gives "0.05". The frame is 0x09, then count cut to its low 8
     * bits, then that text.
     */
    @Override
    public void sendTTSMessage(long sum, int count) {
        String s2;
        if (sum % 100 == 0) {
            s2 = String.valueOf(sum / 100);
        } else {
            s2 = String.valueOf(sum / 100.00);
        }
        byte[] s2Bytes = s2.getBytes(StandardCharsets.UTF_8);
        byte[] s2BytesAll = new byte[s2Bytes.length + 2];
        s2BytesAll[0] = 0x09;
        s2BytesAll[1] = (byte) count;
        System.arraycopy(s2Bytes, 0, s2BytesAll, 2, s2Bytes.length);
        SendMcuBean bean = new SendMcuBean();
        bean.setHex(mCid, s2BytesAll);
        sendDataNow(bean);
    }

    @Override
    public void sendVolumeMessage(int count) {
        // Opcode 0x0a followed by count truncated to one byte, so 256 goes out as 0.
        byte[] s2BytesAll = new byte[]{0x0a, (byte) count};
        SendMcuBean bean = new SendMcuBean();
        bean.setHex(mCid, s2BytesAll);
        sendDataNow(bean);
    }

    @Override
    public void getVersion() {
        SendMcuBean bean = new SendMcuBean();
        byte[] bytes = {WifiBleConfig.DEVICE_VERSION};
        bean.setHex(mCid, bytes);
        sendData(bean);
    }

    /**
     * 获取设备ID
     */
    public void getBleDeviceId() {
        SendMcuBean bean = new SendMcuBean();
        byte[] bytes = {WifiBleConfig.DEVICE_ID};
        bean.setHex(mCid, bytes);
        sendData(bean);
    }

    /**
     * Each call replaces any earlier OtaManager, so a new file restarts the update at packet 0.
     */
    public void setBleOta(byte[] file) {
        mOtaManager = new OtaManager();
        mOtaManager.initOtaManager(file);
        BleOtaBean bean = mOtaManager.getBleScooterOtaBeanOld(0);
        setBleOta(bean);
    }

    /**
     * Every packet is prefixed with 0x0d and arms the timeout. If no reply clears it within
     * OTA_TIMEOUT_TIME, mHandler reports failure.
     */
    private void setBleOta(BleOtaBean bean) {
        byte[] bytes = bean.getDataAll();
        byte[] bytesAll = new byte[bytes.length + 1];
        bytesAll[0] = 0x0d;
        System.arraycopy(bytes, 0, bytesAll, 1, bytes.length);
        SendMcuBean beanName = new SendMcuBean();
        beanName.setHex(mCid, bytesAll);
        sendDataOta(beanName);
        mHandler.sendEmptyMessageDelayed(OTA_TIMEOUT, OTA_TIMEOUT_TIME);
    }

    @Override
    public void onNotifyData(byte[] bytes, int mcuId) {
        if (bytes == null) {
            BleLog.i(TAG, "接收到的数据:" + "null");
            return;
        }
        String s = BleStrUtils.byte2HexStr(bytes);
        BleLog.i(TAG, "接收到的数据:" + s);
        dataCheck(bytes);
    }

    //0x02 ：获取周边wifi
    //0x03 ：获取wifi列表结束
    //0x04 ：连接wifi状态
    private void dataCheck(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        // 0x07 replies are accepted and ignored. 0x09 and 0x0f both count as TTS replies. Any
        // unlisted opcode is handed whole to onData.
        switch (bytes[0]) {
            case 0x02:
                dataWifiList(bytes);
                break;
            case 0x03:
                dataWifiListEnd(bytes);
                break;
            case 0x04:
                dataWifiStatus(bytes);
                break;
            case 0x07:
                break;
            case 0x0a:
                dataVolumeMessage(bytes);
                break;
            case 0x0b:
                dataVersion(bytes);
                break;
            case 0x0c:
                dataDeviceId(bytes);
                break;
            case 0x0d:
                dataOta(bytes);
                break;
            case 0x09:
            case 0x0f:
                dataTTSMessage(bytes);
                break;
            default:
                runOnMainThread(() -> {
                    if (mOnNotifyData != null) {
                        mOnNotifyData.onData(bytes);
                    }
                });
        }
    }

    private void dataOta(byte[] bytes) {
        // Replies that arrive before setBleOta(byte[]) has created a manager, or that are too
        // short, are dropped without clearing the timeout, so it can still fire.
        if (bytes.length < 2 || mOtaManager == null) {
            return;
        }
        boolean sendNext = (bytes[1] & 0xff) == 1;
        if (!sendNext && bytes.length < 4) {
            return;
        }
        mHandler.removeMessages(OTA_TIMEOUT);
        //01：发送下一包，否则按返回的2byte包序号重发
        if (sendNext) {
            BleOtaBean bean = mOtaManager.nextBleScooterOtaBean();
            // No packet left means the whole file was accepted. The method returns here, so no
            // progress callback follows the success one.
            if (bean == null) {
                if (mOnBleOTAListener != null) {
                    mOnBleOTAListener.onOtaSuccess();
                }
                return;
            }
            setBleOta(bean);
        } else {
            // Big-endian packet number: {0x0d, 0x00, 0x01, 0x02} asks again for packet 0x0102 =
            // 258.
            int num = ((bytes[2] & 0xff) << 8) | ((bytes[3]) & 0xff);
            BleOtaBean bean = mOtaManager.getBleScooterOtaBeanOld(num);
            if (bean == null) {
                if (mOnBleOTAListener != null) {
                    mOnBleOTAListener.onOtaFailure(-1, "");
                }
                return;
            }
            setBleOta(bean);
        }
        // Progress is reported after each packet is sent. Unlike the other listeners it runs on
        // the notifying thread, not on the main thread.
        if (mOnBleOTAListener != null) {
            mOnBleOTAListener.onOtaProgress(mOtaManager.getProgress());
        }
    }

    @Override
    public void onDisConnected() {
        super.onDisConnected();
        // Only a disconnect while a packet waits for its answer breaks an OTA. Before an OTA, and
        // after its success, no timeout is pending.
        boolean otaRunning = mHandler.hasMessages(OTA_TIMEOUT);
        mHandler.removeMessages(OTA_TIMEOUT);
        if (otaRunning && mOnBleOTAListener != null) {
            mOnBleOTAListener.onOtaFailure(-1, "");
        }
    }

    private void dataDeviceId(byte[] bytes) {
        //0c + 设备ID字符串
        try {
            // The payload must be decimal text: "0c 31 32 33" yields 123. A bare 0x0c sets 0.
            // Non-numeric text keeps the old id and calls no listener.
            if (bytes.length >= 2) {
                byte[] sByte = new byte[bytes.length - 1];
                System.arraycopy(bytes, 1, sByte, 0, sByte.length);
                String wifiReturn = new String(sByte, StandardCharsets.UTF_8);
                mDeviceId = Long.parseLong(wifiReturn);
            } else {
                mDeviceId = 0;
            }
            runOnMainThread(() -> {
                if (mOnDeviceIdListener != null) {
                    mOnDeviceIdListener.onDeviceId(mDeviceId);
                }
            });
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void dataWifiList(byte[] bytes) {
        // At least two payload bytes are parsed as one WifiInfoBean. A shorter frame reaches the
        // listener as null, the same value used for the end-of-list signal. A parse error calls no
        // listener.
        if (bytes.length > 2) {
            byte[] sByte = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, sByte, 0, sByte.length);
            String wifiReturn = new String(sByte, StandardCharsets.UTF_8);
            try {
                WifiInfoBean wifiInfoBean = mGson.fromJson(wifiReturn, WifiInfoBean.class);
                runOnMainThread(() -> {
                    if (mOnWifiListListener != null) {
                        mOnWifiListListener.onWifiInfo(wifiInfoBean);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                BleLog.iw("");
            }


        } else {
            runOnMainThread(() -> {
                if (mOnWifiListListener != null) {
                    mOnWifiListListener.onWifiInfo(null);
                }
            });
        }
    }


    private void dataWifiListEnd(byte[] bytes) {
        // The end of the scan is signalled to the same listener with null.
        if (bytes.length > 1) {
            int version = bytes[1];
            runOnMainThread(() -> {
                if (mOnWifiListListener != null) {
                    mOnWifiListListener.onWifiInfo(null);
                }
            });
        }
    }

    private void dataTTSMessage(byte[] bytes) {
        if (bytes.length > 1) {
            // Read unsigned, so the listener receives 0..255.
            int version = bytes[1] & 0xff;
            L.i("" + (version == 1 ? "" : ""));
            runOnMainThread(() -> {
                if (mOnTTSMessageListener != null) {
                    mOnTTSMessageListener.onTTSMessage(version);
                }
            });
        }
    }

    private void dataWifiStatus(byte[] bytes) {
        try {
            // Only JsonSyntaxException is caught here, and a null parse result is not delivered.
            if (bytes.length > 2) {
                byte[] sByte = new byte[bytes.length - 1];
                System.arraycopy(bytes, 1, sByte, 0, sByte.length);
                String wifiReturn = new String(sByte, StandardCharsets.UTF_8);
                WifiStatusBean wifiInfoBean = mGson.fromJson(wifiReturn, WifiStatusBean.class);
                runOnMainThread(() -> {
                    if (mOnWifiStatusListeners != null && wifiInfoBean != null) {
                        // Listeners are called on a copy of the list, so a listener may add or
                        // remove itself during onWifiStatus without disturbing the loop. Each
                        // listener also receives this device's MAC to tell devices apart.
                        List<onWifiStatusListener> list = new ArrayList<onWifiStatusListener>() {
                            {
                                addAll(mOnWifiStatusListeners);
                            }
                        };
                        Iterator<onWifiStatusListener> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().onWifiStatus(mMac, wifiInfoBean);
                        }
                    }
                });
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    private void dataVolumeMessage(byte[] bytes) {
        if (bytes.length > 1) {
            int volume = (bytes[1] & 0xff);
            L.iw("" + (volume == 1 ? "" : ""));
            runOnMainThread(() -> {
                if (mOnNotifyData != null) {
                    mOnNotifyData.onVolumeMessage(volume);
                }
            });
        }
    }

    private void dataVersion(byte[] bytes) {
        // Frames with fewer than two payload bytes are dropped without a callback.
        if (bytes.length > 2) {
            byte[] sByte = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, sByte, 0, sByte.length);
            String version = new String(sByte, StandardCharsets.UTF_8);
            runOnMainThread(() -> {
                if (mOnDeviceVersionListener != null) {
                    mOnDeviceVersionListener.onDeviceVersion(version);
                }
            });
        }
    }


    /**
     * Single-slot listeners: each setter replaces the previous one and null unregisters it.
     */
    private onWifiListListener mOnWifiListListener;
    private onDeviceVersionListener mOnDeviceVersionListener;
    private onTTSMessageListener mOnTTSMessageListener;

    public void setOnTTSMessageListener(onTTSMessageListener listener) {
        mOnTTSMessageListener = listener;
    }

    public void setOnWifiListListener(onWifiListListener listener) {
        mOnWifiListListener = listener;
    }

    public void setOnDeviceVersionListener(onDeviceVersionListener listener) {
        mOnDeviceVersionListener = listener;
    }

    public void setOnBleOTAListener(OnBleOTAListener listener) {
        mOnBleOTAListener = listener;
    }

    private List<onWifiStatusListener> mOnWifiStatusListeners = new ArrayList<>();

    /**
     * Duplicates are rejected using equals, so registering the same listener twice delivers each
     * status once.
     */
    public void addOnWifiStatusListener(onWifiStatusListener listener) {
        if (mOnWifiStatusListeners != null && !mOnWifiStatusListeners.contains(listener)) {
            mOnWifiStatusListeners.add(listener);
        }
    }

    public void removeOnWifiStatusListener(onWifiStatusListener listener) {
        if (mOnWifiStatusListeners != null) {
            mOnWifiStatusListeners.remove(listener);
        }
    }

    private Gson mGson;
    private String mMac;
    private onDeviceIdListener mOnDeviceIdListener;
    private onNotifyData mOnNotifyData;
    /**
     * -1 until an id reply is parsed; 0 after an id reply with an empty payload.
     */
    private long mDeviceId = -1;

    public void setOnDeviceIdListener(onDeviceIdListener listener) {
        mOnDeviceIdListener = listener;
    }

    public void setOnNotifyData(onNotifyData listener) {
        mOnNotifyData = listener;
    }

    private Handler threadHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs inline when already on the main looper and posts otherwise, so callbacks may happen
     * before or after the caller returns depending on the calling thread.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            threadHandler.post(runnable);
        }
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(long deviceId) {
        mDeviceId = deviceId;
    }

    public interface onWifiListListener {
        void onWifiInfo(WifiInfoBean wifiInfoBean);
    }

    public interface onDeviceIdListener {
        void onDeviceId(long deviceId);
    }

    /**
     * Both callbacks default to no-ops, so implementers override only the ones they need.
     */
    public interface onNotifyData {
        default void onData(byte[] bytes) {
        }

        default void onVolumeMessage(int volume) {
        }
    }

    private OtaManager mOtaManager;
    private OnBleOTAListener mOnBleOTAListener;
    private final int OTA_TIMEOUT = 2;
    /**
     * Milliseconds the device has to answer each OTA packet.
     */
    private final long OTA_TIMEOUT_TIME = 2000;


    /**
     * Bound to the main looper and handles only OTA_TIMEOUT, which it turns into a failure
     * callback with code -1.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == OTA_TIMEOUT) {
                if (mOnBleOTAListener != null) {
                    mOnBleOTAListener.onOtaFailure(-1, "");
                }
            }
        }
    };

    public interface onWifiStatusListener {
        default void onWifiStatus(String mac, WifiStatusBean wifiInfoBean) {

        }
    }

}
