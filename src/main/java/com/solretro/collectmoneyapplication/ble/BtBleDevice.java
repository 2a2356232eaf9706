/*
 * Encodes commands for a BLE speaker and decodes its notifications into listener callbacks. Each
 * command is a short byte array that starts with a BtBleConfig command code. It is wrapped in a
 * SendMcuBean with the fixed CID and passed to the base class send methods. Replies arrive in
 * onNotifyData, which logs them; dataCheck then picks a parser from the first byte. Most parsers
 * deliver results on the main thread through runOnMainThread, but the battery parser calls its
 * listener on the receiving thread. getInstance keeps one shared wrapper per BleDevice, and a
 * failed handshake disconnects the device and drops that wrapper.
 */
package com.solretro.collectmoneyapplication.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solretro.blelibrary.device.BaseBleDeviceData;
import com.solretro.blelibrary.device.BleDevice;
import com.solretro.blelibrary.device.SendMcuBean;
import com.solretro.blelibrary.utils.BleDataUtils;
import com.solretro.blelibrary.utils.BleDensityUtil;
import com.solretro.blelibrary.utils.BleLog;
import com.solretro.blelibrary.utils.BleStrUtils;
import com.solretro.collectmoneyapplication.utils.L;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

//电平码BLE设备数据协议
public class BtBleDevice extends BaseBleDeviceData {

    private String TAG = BtBleDevice.class.getName();
    private String mMac;
    private static BtBleDevice sBtBleDevice;
    /**
     * This field is static, so it outlives any single instance; getInstance compares it by
     * reference to decide whether the cached wrapper still belongs to the device it was given.
     */
    private static BleDevice mBleDevice;
    /**
     * This CID is placed on every outgoing SendMcuBean.
     */
    private static int mCid = BtBleConfig.DEVICE_CID;

    private BtBleDevice(BleDevice bleDevice) {
        super(bleDevice);
        L.i(TAG, "");
        if (bleDevice != null) {
            mMac = bleDevice.getMac();
            mBleDevice = bleDevice;
            bleDevice.setA7Encryption(false);
        }
    }

    public static BtBleDevice getInstance(BleDevice bleDevice) {
        // Locks on the BleDevice class object, so concurrent callers share one cache check.
        synchronized (BleDevice.class) {
            if (bleDevice != null) {
                // For the same device as last time, the cached wrapper is reused; a new one is
                // built only if clear or a failed handshake has dropped it.
                if (mBleDevice == bleDevice) {
                    if (sBtBleDevice == null) {
                        sBtBleDevice = new BtBleDevice(bleDevice);
                    }
                } else {
                    // A different device replaces the cached wrapper, and the constructor also
                    // makes that device the new mBleDevice.
                    sBtBleDevice = new BtBleDevice(bleDevice);
                }
            } else {
                // Passing null drops the cached wrapper and returns null, but mBleDevice stays
                // set.
                sBtBleDevice = null;
            }
        }
        return sBtBleDevice;
    }

    public void clear() {
        if (sBtBleDevice != null) {
            // Only the generic notify listener is removed; the other listeners stay on this
            // object, which callers may still hold.
            mOnNotifyData = null;
            sBtBleDevice = null;
        }
    }

    public void disconnect() {
        if (mBleDevice != null) {
            mBleDevice.disconnect();
        }
    }

    @Override
    public void onHandshake(boolean handshake) {
        super.onHandshake(handshake);
        // A failed handshake disconnects and forgets both the device and the wrapper, so the next
        // getInstance call builds a fresh wrapper.
        if (!handshake) {
            disconnect();
            mBleDevice = null;
            sBtBleDevice = null;
            L.iw("握手设备,断开连接");
        }
    }

    /**
     * 发送TTS语音信息
     *
     * @param id        语音ID
     * @param frequency 播放次数
     */
    @Override
    public void sendTTSMessage(long id, int frequency) {
        //先分割ID
        int ttsId = (int) id;
        // The frame is [TTS_MESSAGE, play count, id bytes]. The id is cast to int first, so only
        // its low 32 bits are sent, and the id part is as long as the array getIntToByte returns.
        byte[] ttsIdByte = BleDataUtils.getIntToByte(ttsId);
        byte[] bytes = new byte[ttsIdByte.length + 2];
        bytes[0] = BtBleConfig.TTS_MESSAGE;
        // The play count is cut to one byte; for example 300 becomes 44.
        bytes[1] = (byte) frequency;
        System.arraycopy(ttsIdByte, 0, bytes, 2, ttsIdByte.length);
        SendMcuBean sendMcuBean = new SendMcuBean();
        sendMcuBean.setHex(mCid, bytes);
        // The TTS and volume commands go out through sendDataNow, while the query commands below
        // use sendData.
        sendDataNow(sendMcuBean);
    }

    /**
     * 发送音量大小
     *
     * @param value
     */
    @Override
    public void sendVolumeMessage(int value) {
        byte[] bytes = new byte[2];
        bytes[0] = BtBleConfig.VOLUME_MESSAGE;
        // Volume is sent as a single byte, so values above 255 wrap around.
        bytes[1] = (byte) value;
        SendMcuBean sendMcuBean = new SendMcuBean();
        sendMcuBean.setHex(mCid, bytes);
        sendDataNow(sendMcuBean);
    }

    /**
     * 发送请求固件版本号
     */
    @Override
    public void getVersion() {
        SendMcuBean sendMcuBean = new SendMcuBean();
        // The device's reply is parsed by dataVersion.
        sendMcuBean.setHex(mCid, new byte[]{BtBleConfig.DEVICE_VERSION});
        sendData(sendMcuBean);
    }

    /**
     * 发送设备型号
     */
    public void sendDeviceModel(@BtBleConfig.DeviceModel int model) {
        byte[] bytes = new byte[2];
        bytes[0] = BtBleConfig.DEVICE_MODEL;
        // The model byte comes from BtBleConfig.DeviceModel, and the reply is handled by
        // dataDeviceModel.
        bytes[1] = (byte) model;
        SendMcuBean sendMcuBean = new SendMcuBean();
        sendMcuBean.setHex(mCid, bytes);
        sendData(sendMcuBean);
    }

    /**
     * 主机发送获取蓝牙MAC
     */
    public void getDeviceBtMac() {
        SendMcuBean sendMcuBean = new SendMcuBean();
        // Subcommand 0x01 asks for the MAC and 0x02 (in getDeviceBtName) asks for the name;
        // dataDeviceBtInfo switches on the same byte in the reply.
        sendMcuBean.setHex(mCid, new byte[]{BtBleConfig.DEVICE_BT_INFO, 0x01});
        sendData(sendMcuBean);
    }

    /**
     * 主机发送获取蓝牙名字
     */
    public void getDeviceBtName() {
        SendMcuBean sendMcuBean = new SendMcuBean();
        sendMcuBean.setHex(mCid, new byte[]{BtBleConfig.DEVICE_BT_INFO, 0x02});
        sendData(sendMcuBean);
    }

    /**
     * 主机发送获取电池电量
     */
    public void getDevicePower() {
        SendMcuBean sendMcuBean = new SendMcuBean();
        // Subcommand 0x01 asks for the charge level and 0x02 asks for the charging state, matching
        // the cases in dataDeviceBattery.
        sendMcuBean.setHex(mCid, new byte[]{BtBleConfig.DEVICE_BATTERY, 0x01});
        sendData(sendMcuBean);
    }

    /**
     * 主机发送获取电池状态
     */
    public void getDeviceBattery() {
        SendMcuBean sendMcuBean = new SendMcuBean();
        sendMcuBean.setHex(mCid, new byte[]{BtBleConfig.DEVICE_BATTERY, 0x02});
        sendData(sendMcuBean);
    }

    @Override
    public void onNotifyData(byte[] bytes, int cid) {
        if (bytes == null) {
            BleLog.i(TAG, "接收到的数据:" + "null");
            return;
        }
        String data = BleStrUtils.byte2HexStr(bytes);
        BleLog.i(TAG, "接收到的数据:" + data);
        dataCheck(bytes);
    }

    private void dataCheck(byte[] data) {
        if (data == null) {
            return;
        }
        // This assumes the frame has at least one byte, the command code.
        switch (data[0]) {
            case BtBleConfig.TTS_MESSAGE://TTS状态
                dataTTSMessage(data);
                break;
            case BtBleConfig.VOLUME_MESSAGE://音量控制状态
                dataVolumeMessage(data);
                break;
            case BtBleConfig.DEVICE_VERSION://蓝牙版本
                dataVersion(data);
                break;
            case BtBleConfig.DEVICE_MODEL://设备型号
                dataDeviceModel(data);
                break;
            case BtBleConfig.DEVICE_BT_INFO:
                dataDeviceBtInfo(data);
                break;
            case BtBleConfig.DEVICE_BATTERY://蓝牙电池
                dataDeviceBattery(data);
                break;
            case BtBleConfig.DEVICE_RESET://重启回调
                dataDeviceReset(data);
                break;
            default:
                // Unrecognised codes are passed whole to the generic onData callback.
                runOnMainThread(() -> {
                    if (mOnNotifyData != null) {
                        mOnNotifyData.onData(data);
                    }
                });
                break;
        }
    }

    /**
     * 设备电池状态
     *
     * @param data
     */
    private void dataDeviceBattery(byte[] data) {
        // The frame must have a subcommand and at least one value byte.
        if (data.length > 2) {
            switch (data[1]) {
                case 0x01://电量
                    if (data.length > 3) {
                        // The charge level is two bytes, big-endian; for example 0x00 0x5A gives
                        // 90.
                        int power = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                        L.i("电池状态:当前电量:" + power);
                        if (mOnDeviceInfoListener != null) {
                            // Unlike the other parsers, both battery callbacks run on the thread
                            // that delivered the notification.
                            mOnDeviceInfoListener.onDevicePower(power);
                        }
                    }
                    break;
                case 0x02://电池状态
                    byte status = data[2];
                    if (mOnDeviceInfoListener != null) {
                        mOnDeviceInfoListener.onDeviceBatteryStatus(status);
                    }
                    break;
            }
        }
    }

    /**
     * 设备重启
     * 执行该命令后会进行设备重启
     *
     * @param data
     */
    private synchronized void dataDeviceReset(byte[] data) {
        // Only the frame length is checked; nothing after the command byte is read.
        if (data.length >= 2) {
            L.i("");
            // Each registered reset listener is called on the main thread, in the order it was
            // added.
            runOnMainThread(() -> {
                if (mOnDeviceResetListenerArrayList != null) {
                    for (onDeviceResetListener onDeviceResetListener : mOnDeviceResetListenerArrayList) {
                        onDeviceResetListener.onReset();
                    }
                }
            });
        }
    }

    /**
     * 蓝牙固件信息
     *
     * @param data
     */
    private void dataDeviceBtInfo(byte[] data) {
        if (data.length >= 2) {
            switch (data[1]) {
                case 0x01:
                    // Six MAC bytes follow the command and subcommand bytes.
                    if (data.length >= 8) {
                        byte[] macByte = new byte[6];
                        System.arraycopy(data, 2, macByte, 0, 6);
                        StringBuilder mac = new StringBuilder();
                        // Bytes are read from last to first, so the MAC is reversed, with each
                        // byte zero-padded to two hex digits and joined by colons; for example the
                        // payload 11 22 33 44 55 66 gives 66:55:44:33:22:11, which is upper-cased
                        // when delivered.
                        for (int i = 5; i >= 0; i--) {
                            String s = Integer.toHexString(macByte[i] & 0xff);
                            if (s.length() < 2) {
                                mac.append("0");
                                mac.append(s);
                            } else {
                                mac.append(s);
                            }
                            mac.append(":");
                        }
                        // Removes the trailing colon added after the last byte.
                        if (mac.length() > 1) {
                            mac.deleteCharAt(mac.length() - 1);
                        }
                        L.i("" + mac.toString());
                        String finalMac = mac.toString();
                        runOnMainThread(() -> {
                            if (mOnDeviceInfoListener != null) {
                                mOnDeviceInfoListener.onDeviceBtMac(finalMac.toUpperCase());
                            }
                        });
                    }
                    break;
                case 0x02:
                    // Everything after the subcommand is decoded as a UTF-8 name, so a two-byte
                    // frame gives an empty name.
                    byte[] nameByte = new byte[data.length - 2];
                    System.arraycopy(data, 2, nameByte, 0, nameByte.length);
                    String name = new String(nameByte, StandardCharsets.UTF_8);
                    L.i("" + name);
                    runOnMainThread(() -> {
                        if (mOnDeviceInfoListener != null) {
                            mOnDeviceInfoListener.onDeviceBtName(name);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * 设备型号
     *
     * @param data
     */
    private void dataDeviceModel(byte[] data) {
        if (data.length >= 3) {
            // Byte 1 is passed as count and byte 2 as model. Neither is masked, so bytes above
            // 0x7F become negative ints.
            int count = data[1];
            int model = data[2];
            L.i("" + count);
            runOnMainThread(() -> {
                if (mOnDeviceInfoListener != null) {
                    mOnDeviceInfoListener.onDeviceModel(model, count);
                }
            });
        }
    }

    /**
     * 解析版本号
     */
    private void dataVersion(byte[] dataBean) {
        // The frame needs ten bytes: the command, two ASCII prefix characters, then seven numeric
        // fields.
        if (dataBean.length >= 10) {
            StringBuilder sb = new StringBuilder();

            //蓝牙名字前缀
            byte[] name_fl = new byte[]{dataBean[1], dataBean[2]};
            sb.append(BleDensityUtil.getInstance().getAsciiString(name_fl));

            // Byte 3 is zero-padded to two digits; for example 5 is appended as 05.
            int month = (dataBean[3] & 0xFF);
            sb.append(month < 10 ? "0" + month : String.valueOf(month));

            sb.append("");
            sb.append(dataBean[4] & 0xFF);

            sb.append("");
            // Byte 5 is divided by ten as a float, so 12 appends 1.2 and 10 appends 1.0.
            sb.append((float) (dataBean[5] & 0xFF) / 10);

            sb.append(".");
            sb.append(dataBean[6] & 0xFF);

            sb.append("_");
            // Byte 7 is added to 2000 before it is appended; bytes 8 and 9 each pass through
            // holdNumber with width 2.
            int year = (dataBean[7] & 0xFF) + 2000;
            sb.append(year);
            sb.append(BleDensityUtil.getInstance().holdNumber((int) dataBean[8] & 0xFF, 2));
            sb.append(BleDensityUtil.getInstance().holdNumber((int) dataBean[9] & 0xFF, 2));

            BleLog.iw(TAG, "" + sb.toString());
            runOnMainThread(() -> {
                if (mOnDeviceVersionListener != null) {
                    mOnDeviceVersionListener.onDeviceVersion(sb.toString());
                }
            });
        } else {
            BleLog.iw(TAG, "解析版本号异常!");
        }
    }


    /**
     * 解析TTS语音状态
     */
    private void dataTTSMessage(byte[] data) {
        if (data.length > 1) {
            // The state byte is read unsigned and passed straight to the TTS listener.
            int state = data[1] & 0xff;
            L.i("" + (state == 0x1 ? "" : ""));
            runOnMainThread(() -> {
                if (mOnTTSMessageListener != null) {
                    mOnTTSMessageListener.onTTSMessage(state);
                }
            });
        }
    }

    /**
     * 音量控制状态
     *
     * @param data
     */
    private void dataVolumeMessage(byte[] data) {
        if (data.length > 2) {
            // Byte 1 goes to the callback's second parameter and byte 2 to its first, both read
            // unsigned. The result is delivered through onVolumeMessage on the generic notify
            // listener, not a dedicated volume listener.
            int count = data[1] & 0xff;
            int value = data[2] & 0xff;
            L.iw("" + (value == 0x1 ? "" : ""));
            runOnMainThread(() -> {
                if (mOnNotifyData != null) {
                    mOnNotifyData.onVolumeMessage(value, count);
                }
            });
        }
    }

    private onTTSMessageListener mOnTTSMessageListener;
    private onDeviceInfoListener mOnDeviceInfoListener;
    private onDeviceVersionListener mOnDeviceVersionListener;
    private onNotifyData mOnNotifyData;
    /**
     * The list is created here and never replaced; addOnDeviceResetListener ignores null and
     * duplicates.
     */
    private List<onDeviceResetListener> mOnDeviceResetListenerArrayList = new ArrayList<>();

    public void setOnTTSMessageListener(onTTSMessageListener onTTSMessageListener) {
        mOnTTSMessageListener = onTTSMessageListener;
    }

    public void setOnDeviceInfoListener(onDeviceInfoListener onDeviceInfoListener) {
        mOnDeviceInfoListener = onDeviceInfoListener;
    }

    public void setOnNotifyData(onNotifyData onNotifyData) {
        mOnNotifyData = onNotifyData;
    }

    public void addOnDeviceResetListener(onDeviceResetListener onDeviceResetListener) {
        if (mOnDeviceResetListenerArrayList != null && onDeviceResetListener != null) {
            // contains uses equals, so one listener is registered only once.
            if (!mOnDeviceResetListenerArrayList.contains(onDeviceResetListener)) {
                mOnDeviceResetListenerArrayList.add(onDeviceResetListener);
            }
        }
    }

    public void removeOnDeviceResetListener(onDeviceResetListener onDeviceResetListener) {
        if (mOnDeviceResetListenerArrayList != null) {
            mOnDeviceResetListenerArrayList.remove(onDeviceResetListener);
        }
    }

    public void setOnDeviceVersionListener(onDeviceVersionListener onDeviceVersionListener) {
        mOnDeviceVersionListener = onDeviceVersionListener;
    }

    public interface onDeviceInfoListener {
        void onDeviceBtMac(String mac);//蓝牙MAC

        /**
         * Only onDeviceBtMac must be implemented; the other callbacks default to doing nothing.
         */
        default void onDeviceBtName(String name) {
        }//蓝牙名字

        default void onDeviceModel(int model, int count) {
        }//当前固件类型

        default void onDeviceBatteryStatus(int status) {
        }//设备充电状态

        default void onDevicePower(int model) {
        }//当前设备电量
    }

    public interface onNotifyData {
        default void onData(byte[] data) {

        }

        /**
         * dataVolumeMessage calls this with value taken from byte 2 and type from byte 1.
         */
        default void onVolumeMessage(int value, int type) {

        }
    }

    public interface onDeviceResetListener {
        void onReset();
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    /**
     * When a parser runs off the main thread, its callbacks are posted to the main looper through
     * this handler.
     */
    private Handler threadHandler = new Handler(Looper.getMainLooper());

    private void runOnMainThread(Runnable runnable) {
        // When already on the main thread, the callback runs at once, so it can fire synchronously
        // inside onNotifyData.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            threadHandler.post(runnable);
        }
    }

}
