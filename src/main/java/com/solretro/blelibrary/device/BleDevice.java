/*
 * Manages one connected BLE peripheral over a BluetoothGatt: it enables notifications, runs a
 * challenge handshake, queues outgoing commands and decodes incoming notification frames into
 * listener callbacks. init first requests notifications through a one-at-a-time notify queue, then
 * sends a plaintext handshake and arms a 7000 ms timeout on the main looper. Until the device
 * returns the matching encrypted reply, sendData(SendDataBean) parks commands in a pre-handshake
 * buffer. On success they move into the send queue, which a Handler drains one item every 200 ms;
 * on failure, timeout or disconnect they are discarded. Incoming frames are split by their first
 * byte into 0xA6 module data (also given to BleReturnCmdUtil), 0xA7 MCU data keyed by a two-byte
 * id, and raw data, and listener callbacks are posted to the Handler of the constructing thread.
 */
package com.solretro.blelibrary.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.solretro.blelibrary.bean.BleValueBean;
import com.solretro.blelibrary.bean.SupportUnitBean;
import com.solretro.blelibrary.config.BleConfig;
import com.solretro.blelibrary.listener.OnBleCompanyListener;
import com.solretro.blelibrary.listener.OnBleConnectStatus;
import com.solretro.blelibrary.listener.OnBleDeviceDataListener;
import com.solretro.blelibrary.listener.OnBleErrListener;
import com.solretro.blelibrary.listener.OnBleHandshakeListener;
import com.solretro.blelibrary.listener.OnBleInfoListener;
import com.solretro.blelibrary.listener.OnBleKeyListener;
import com.solretro.blelibrary.listener.OnBleOtherDataListener;
import com.solretro.blelibrary.listener.OnBleParameterListener;
import com.solretro.blelibrary.listener.OnBleRequestSynTime;
import com.solretro.blelibrary.listener.OnBleRssiListener;
import com.solretro.blelibrary.listener.OnBleSettingListener;
import com.solretro.blelibrary.listener.OnBleVersionListener;
import com.solretro.blelibrary.listener.OnMcuParameterListener;
import com.solretro.blelibrary.listener.OnWifiInfoListener;
import com.solretro.blelibrary.utils.BleDensityUtil;
import com.solretro.blelibrary.utils.BleLog;
import com.solretro.blelibrary.utils.BleStrUtils;
import com.solretro.blelibrary.utils.MyBleDeviceUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Registered with its own BleReturnCmdUtil in init, so version reports and time-sync requests
 * decoded from 0xA6 frames come back through onBmVersion, onSupportUnit and onSynTime.
 */
public final class BleDevice implements OnBleVersionListener, OnBleRequestSynTime {
    protected static String TAG = BleDevice.class.getName();


    //是否链接成功
    private boolean connectSuccess;

    /**
     * Message code of the send loop; each SEND_DATA_KEY message sends one queued item and
     * schedules the next.
     */
    private final int SEND_DATA_KEY = 3;
    //OTA读取的最新RSSI
    private int mRssi;
    /**
     * Main send queue, drained from its last end by the send loop; see sendData for where items
     * are placed.
     */
    private LinkedList<SendDataBean> mLinkedList;
    /**
     * Pending notification enable or disable requests; the last element is the one in flight, and
     * descriptorWriteOk removes it and issues the next.
     */
    private LinkedList<SendDataBean> mLinkedListNotify;
    //默认要进行握手
    private boolean mHandshakeStatus = true;

    private BluetoothGatt mBluetoothGatt;
    //回调监听
    private OnBleHandshakeListener mOnBleHandshakeListener;
    private OnBleDeviceDataListener mOnBleDeviceDataListener;
    private OnBleOtherDataListener mOnBleOtherDataListener;
    private OnBleRssiListener mOnBleRssiListener;
    private OnBleVersionListener mOnBleVersionListener;
    private BleReturnCmdUtil mBleReturnCmdUtil;

    /**
     * The 16 random bytes sent in the latest plaintext handshake; the device's reply must equal
     * their bleEncrypt result.
     */
    private byte[] dataHandshake;
    private String mac = null;
    /**
     * Key bytes from the four-argument constructor; when non-null they replace the mac string as
     * the key given to mcuEncrypt.
     */
    private byte[] macByte = null;
    private String mName = null;
    private String mVersion;
    /**
     * Enables mcuEncrypt on 0xA7 payloads in both directions; changed through setA7Encryption.
     */
    private boolean mA7Encryption = true;
    /**
     * Outgoing-only gate for MCU encryption, lowered by setVersion; once false it never becomes
     * true again for this instance.
     */
    private boolean mA7EncryptionTime = true;
    /**
     * Threshold compared with the number after the underscore in the version string.
     */
    private int mEncryptionTime = 20190813;
    private static final int HANDSHAKE_FAILURE = 100;

    /**
     * Timeout handler bound to the main looper rather than the thread of mHandler; when
     * HANDSHAKE_FAILURE fires it reports failure and discards data buffered before the handshake.
     */
    private final Handler mHandlerLooper = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDSHAKE_FAILURE) {
                BleLog.e(TAG, "握手失败,超时:" + mac + " 对象:" + BleDevice.this);
                if (mOnBleHandshakeListener != null) {
                    mOnBleHandshakeListener.onHandshake(false);
                }
                sendDataAll(false);
            }
        }
    };
    /**
     * Reset to 0 each time a new plaintext handshake is sent.
     */
    private int mHandshakeNumber;

    /**
     * Marker cid for data that is not an 0xA7 frame; notifyData routes it to the other-data
     * listener, and the id getters return it when no BleValueBean was given.
     */
    private final static int UNKNOWN_TYPE = -1;
    /**
     * Gap in milliseconds between two queued writes.
     */
    private final int mSendDataInterval = 200;
    /**
     * Bound to the looper of the thread that constructs this object; the send loop, the delayed
     * handshake success and every posted listener callback run on that thread.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_DATA_KEY:
                    if (mLinkedList.size() > 0) {
                        // pollLast takes the item at the last end, where sendData puts top items,
                        // so they leave first: with A and B queued as normal and T as top, the
                        // list is [B, A, T] and items go out as T, A, B, 200 ms apart.
                        SendDataBean sendDataBean = mLinkedList.pollLast();
                        if (sendDataBean != null) {
                            sendCmd(sendDataBean);
                            // Rescheduled after each attempt; sendCmd catches its own exceptions,
                            // so a failing write does not stop the loop, and the loop ends once
                            // the queue is empty until sendData restarts it.
                            mHandler.sendEmptyMessageDelayed(SEND_DATA_KEY, mSendDataInterval);
                        } else {
                            mHandler.sendEmptyMessage(SEND_DATA_KEY);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private LinkedList<SendDataBean> mLinkedListHandshake;
    private BleValueBean mBleValueBean;
    /**
     * Called from onDisConnected; clear does not detach it.
     */
    private onDisConnectedListener mOnDisConnectedListener;

    /**
     * Overloads passing a null key; the two-argument one also passes no BleValueBean, so getCid,
     * getVid and getPid return -1.
     */
    public BleDevice(final BluetoothGatt bluetoothGatt, String mac, BleValueBean bleValueBean) {
        this(bluetoothGatt, mac, null, bleValueBean);
    }

    public BleDevice(BluetoothGatt bluetoothGatt, String mac) {
        this(bluetoothGatt, mac, null, null);
    }

    /**
     * The gatt must be non-null because init reads its device name; construction immediately
     * starts notification setup and the handshake.
     */
    public BleDevice(BluetoothGatt bluetoothGatt, String mac, byte[] key, BleValueBean bleValueBean) {
        BleLog.iw("连接成功:" + mac + " 对象:" + this);
        this.mBluetoothGatt = bluetoothGatt;
        this.mBleValueBean = bleValueBean;
        this.mac = mac;
        this.macByte = key;
        init();
    }

    /**
     * Builds fresh queues and a fresh BleReturnCmdUtil, so running it again through
     * setBluetoothGatt drops pending work and the listeners registered through the forwarding
     * setters. Notifications are requested before the handshake, since the device's reply arrives
     * through notifyData.
     */
    private void init() {
        mName = mBluetoothGatt.getDevice().getName();
        connectSuccess = true;
        mLinkedList = new LinkedList<>();
        mLinkedListNotify = new LinkedList<>();
        mLinkedListHandshake = new LinkedList<>();
        mBleReturnCmdUtil = new BleReturnCmdUtil();
        mBleReturnCmdUtil.setOnBleVersionListener(this);
        mBleReturnCmdUtil.setOnBleRequestSynTime(this);
        mHandshakeStatus = BleConfig.isHandshakeStatus(mac);
        BleLog.i("当前连接的模块是否需要握手:" + mHandshakeStatus);
        setOpenNotify();
        sendHandshake();
    }

    /**
     * When required, puts the plaintext handshake at the top of the send queue, passing
     * isHandshake true so it skips the pre-handshake buffer, and restarts the 7000 ms timeout;
     * calling again replaces the random challenge. When not required, it reports success at once.
     */
    public void sendHandshake() {
        if (mHandshakeStatus) {
            SendBleBean sendBleBean = new SendBleBean();
            sendBleBean.setHex(initHandshakeArr());
            // Already framed by sendHandshakeFormat, so sendCmd must not frame it again.
            sendBleBean.setPatch(false);
            sendBleBean.setTop(true);
            sendData(sendBleBean, true);
            mHandshakeStatus = true;
            mHandshakeNumber = 0;
            mHandlerLooper.removeMessages(HANDSHAKE_FAILURE);
            mHandlerLooper.sendEmptyMessageDelayed(HANDSHAKE_FAILURE, 7000);
            BleLog.i("明文握手加入发送队列");
        } else {
            BleLog.i("不用握手");
            if (mOnBleHandshakeListener != null) {
                mOnBleHandshakeListener.onHandshake(true);
            }
        }
    }

    /**
     * Answers a device challenge (a 0x23 frame) with its payload passed through bleEncrypt and
     * framed with 0x24; placed at the top of the send queue whatever the handshake state.
     */
    public void sendHandshakePwd(byte[] data) {
        BleLog.iw("发送密文握手");
        SendBleBean sendBleBean = new SendBleBean();
        sendBleBean.setPatch(false);
        sendBleBean.setTop(true);
        sendBleBean.setHex(initHandshakeArrPwd(data));
        sendData(sendBleBean, true);
    }

    private byte[] initHandshakeArr() {
        dataHandshake = AiLinkBleCheckUtil.getRandomKey(16);
        return AiLinkBleCheckUtil.sendHandshakeFormat(dataHandshake, (byte) 0x23);
    }

    private byte[] initHandshakeArrPwd(byte[] data) {
        return AiLinkBleCheckUtil.sendHandshakeFormat(AiLinkBleCheckUtil.bleEncrypt(data), (byte) 0x24);
    }

    /**
     * True only when the payload extracted from the device's 0x24 reply equals bleEncrypt of the
     * challenge this object last sent.
     */
    private boolean getHandshakeStatus(byte[] data) {
        byte[] dataRet = AiLinkBleCheckUtil.returnHandshakeDataFormat(data);
        byte[] byteKey2 = AiLinkBleCheckUtil.bleEncrypt(dataHandshake);
        return Arrays.equals(byteKey2, dataRet);
    }

    /**
     * Goes straight to sendCmd without the queue; because the characteristic UUID is null, sendCmd
     * reaches readRemoteRssi through the branch that needs no characteristic.
     */
    public void readRssi() {
        //类型3:读取RSSI
        SendDataBean sendDataBean = new SendDataBean(null, null, 3, null);
        sendDataOta(sendDataBean);
    }

    /**
     * True from init until disconnect starts; onDisConnected on its own does not reset it.
     */
    public boolean isConnectSuccess() {
        return connectSuccess;
    }

    //设置通知
    private void setOpenNotify() {
        //设置数据透传收发通知
        setNotify(BleConfig.UUID_SERVER_WIFI_BLE, BleConfig.UUID_WRITE_NOTIFY_AILINK, BleConfig.UUID_NOTIFY_AILINK);
    }

    //设置多个通知
    public void setNotify(UUID server_UUID, UUID... proper_UUID) {
        // Each UUID becomes its own notify request, all under the same service.
        for (UUID uuid : proper_UUID) {
            setOpenNotify(server_UUID, uuid);
        }
    }

    /**
     * Adds to the front; if it is the only request, cancels the pending send-loop tick and issues
     * it at once, otherwise it waits for descriptorWriteOk to finish the earlier ones. Queued
     * writes resume only after the notify queue empties.
     */
    public synchronized void setOpenNotify(UUID server_UUID, UUID proper_UUID) {
        SendDataBean bean = new SendDataBean(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, proper_UUID, 4, server_UUID);
        mLinkedListNotify.addFirst(bean);
        if (mLinkedListNotify.size() <= 1) {
            //发现第一个数据则直接执行
            mHandler.removeMessages(SEND_DATA_KEY);
            SendDataBean dataBean = mLinkedListNotify.getLast();
            sendCmd(dataBean.getHex(), dataBean.getUuid(), dataBean.getType(), dataBean.getUuidService());
        }
    }

    //关闭通知
    public synchronized void setCloseNotify(UUID server_UUID, UUID proper_UUID) {
        // Same queueing as setOpenNotify, but the send loop is not cancelled.
        SendDataBean bean = new SendDataBean(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, proper_UUID, 4, server_UUID);
        mLinkedListNotify.addFirst(bean);
        if (mLinkedListNotify.size() <= 1) {
            //发现第一个数据则直接执行
            SendDataBean dataBean = mLinkedListNotify.getLast();
            sendCmd(dataBean.getHex(), dataBean.getUuid(), dataBean.getType(), dataBean.getUuidService());
        }
    }

    /**
     * With callback false the gatt is closed and dropped quietly: onDisConnected, listener
     * clearing and the log are skipped. With callback true the link is asked to disconnect and
     * onDisConnected runs at once. The lock is on the BluetoothGatt class, shared by every
     * instance, and the null check is repeated inside it.
     */
    public final void disconnect(boolean callback) {
        if (mBluetoothGatt != null) {
            synchronized (BluetoothGatt.class) {
                connectSuccess = false;
                if (mBluetoothGatt != null) {
                    // Drops pending send-loop ticks and posted callbacks before the gatt goes
                    // away.
                    mHandler.removeCallbacksAndMessages(null);
                    if (!callback) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    } else {
                        mBluetoothGatt.disconnect();
                        onDisConnected();
                    }
                }
            }
        }
        BleLog.e(TAG, "断开连接:" + mac);
    }

    public final void disconnect() {
        disconnect(true);
    }

    /**
     * Stops the send loop and the handshake timeout, discards data buffered before the handshake,
     * tells the disconnect listener, and detaches every other listener, in that order.
     */
    public void onDisConnected() {
        BleLog.i("断开连接,清空发送队列");
        if (mHandler != null) {
            mHandler.removeMessages(SEND_DATA_KEY);
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mHandlerLooper != null) {
            mHandlerLooper.removeMessages(HANDSHAKE_FAILURE);
            mHandlerLooper.removeCallbacksAndMessages(null);
        }
        // Only the pre-handshake buffer is emptied here; mLinkedList and mLinkedListNotify keep
        // their items.
        sendDataAll(false);
        if (mOnDisConnectedListener != null) mOnDisConnectedListener.onDisConnected();
        clear();
        // Afterwards sendCmd finds no gatt, so a notify request only advances its queue through
        // descriptorWriteOk(null).
        mBluetoothGatt = null;
    }

    /**
     * 接收通知数据
     *
     * @param characteristic
     */
    public final void notifyData(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if (data == null) {
            BleLog.e(TAG, "接收到的数据:null");
            return;
        }
        UUID uuid = characteristic.getUuid();
        // Notifications from the OTA status characteristic are neither logged nor forwarded here.
        if (!uuid.equals(DialogOtaManager.OTA_SERV_STATUS_UUID)) {
            //OTA升级的数据不透传
            String str = BleStrUtils.byte2HexStr(data);
            BleLog.i(TAG, "接收到的数据:" + str);
            handshakeCmdOld(data);
        }
    }

    //验证数据是握手数据还是透传数据
    private void handshakeCmdOld(byte[] data) {
        // checkReturnDataFormat decides whether the frame follows the module protocol; anything
        // else is forwarded raw with the unknown cid.
        if (AiLinkBleCheckUtil.checkReturnDataFormat(data)) {
            if (mHandshakeStatus) {
                // While the handshake is pending, a 0x24 frame is the device's answer to our
                // challenge; the timeout is cancelled whether or not it matches.
                if (data[0] == (byte) 0xA6 && data[2] == (byte) 0x24) {
                    mHandlerLooper.removeMessages(HANDSHAKE_FAILURE);
                    if (getHandshakeStatus(data)) {
                        BleLog.iw(TAG, "握手成功:" + mac + " 对象:" + this);
                        // After 400 ms the flag is cleared before sendDataAll; in the other order
                        // each buffered item would go back into the buffer through sendData and
                        // the flush loop would never end.
                        mHandler.postDelayed(() -> {
                            mHandshakeStatus = false;
                            sendDataAll(true);
                            if (mOnBleHandshakeListener != null) {
                                mOnBleHandshakeListener.onHandshake(true);
                            }
                        }, 400);
                    } else {
                        BleLog.e(TAG, "握手失败:" + mac);
                        if (mOnBleHandshakeListener != null) {
                            mOnBleHandshakeListener.onHandshake(false);
                        }
                        sendDataAll(false);
                    }
                } else if (data[0] == (byte) 0xA6 && data[2] == (byte) 0x23) {
                    byte[] dataRet = AiLinkBleCheckUtil.returnHandshakeDataFormat(data);
                    sendHandshakePwd(dataRet);
                } else {
                    // Other protocol frames are decoded even while the handshake is pending.
                    protocolNotifyData(data);
                }
            } else {
                if (data[0] == (byte) 0xA6 && data[2] == (byte) 0x23) {
                    byte[] dataRet = AiLinkBleCheckUtil.returnHandshakeDataFormat(data);
                    sendHandshakePwd(dataRet);
                } else {
                    protocolNotifyData(data);
                }
            }
        } else {
            BleLog.i(TAG, "透传数据:" + BleDensityUtil.getInstance().byte2HexStr(data));
            notifyData(data, UNKNOWN_TYPE);
        }
    }

    //验证数据是握手数据还是透传数据
    private void handshakeCmdNew(byte[] data) {
        if (AiLinkBleCheckUtil.checkReturnDataFormat(data)) {
            if (mHandshakeStatus) {//未握手
                if (data[0] == (byte) 0xA6 && data[2] == (byte) 0x24) {//握手
                    mHandlerLooper.removeMessages(HANDSHAKE_FAILURE);
                    if (getHandshakeStatus(data)) {
                        BleLog.iw(TAG, "握手成功:" + mac);
                        mHandshakeNumber = 1;
                    } else {
                        BleLog.e(TAG, "握手失败:" + mac);
                        if (mOnBleHandshakeListener != null) {
                            mOnBleHandshakeListener.onHandshake(false);
                        }
                        sendDataAll(false);
                    }
                } else if (data[0] == (byte) 0xA6 && data[2] == (byte) 0x23 && mHandshakeNumber == 1) {//密文
                    byte[] dataRet = AiLinkBleCheckUtil.returnHandshakeDataFormat(data);
                    sendHandshakePwd(dataRet);
                    mHandshakeStatus = false;
                    if (mOnBleHandshakeListener != null) {
                        mOnBleHandshakeListener.onHandshake(true);
                    }
                    sendDataAll(true);
                } else {
                    BleLog.i(TAG, "握手未完成" + mac);
                }
            } else {
                protocolNotifyData(data);
            }
        } else {
            BleLog.i(TAG, "透传数据:" + BleDensityUtil.getInstance().byte2HexStr(data));
            notifyData(data, UNKNOWN_TYPE);
        }
    }

    /**
     * The first byte selects the format: 0xA6 payloads go to BleReturnCmdUtil and then
     * onNotifyDataA6, 0xA7 payloads go to onNotifyData with their id, and anything else goes to
     * the other-data listener. An empty array is ignored.
     */
    private void protocolNotifyData(byte[] data) {
        if (data == null) {
            BleLog.e(TAG, "接收到的数据:null");
            return;
        }
        if (data.length > 0) {
            if (data[0] == (byte) 0xA6) {
                byte[] ret = AiLinkBleCheckUtil.returnBleDataFormat(data);
                if (ret == null || ret.length < 1) return;
                // May call back into onBmVersion or onSynTime on this object before the listener
                // sees the payload.
                mBleReturnCmdUtil.bleData(ret);
                notifyDataA6(ret);
            } else if (data[0] == (byte) 0xA7) {
                byte[] ret = AiLinkBleCheckUtil.returnMcuDataFormat(data);
                if (ret == null || ret.length < 1) {
                    BleLog.e(TAG, "不能识别的指令:" + BleDensityUtil.getInstance().byte2HexStr(data));
                    return;
                }
                // Big-endian id from bytes 1 and 2; for example 0x01 and 0x2C give 256 + 44 = 300.
                int cid = ((data[1] & 0xff) << 8) + ((data[2] & 0xff));
                byte[] cidByte = new byte[]{data[1], data[2]};
                // Received payloads depend only on mA7Encryption, not on the version gate that
                // sendCmd also checks; a zero-length result is dropped.
                if (mA7Encryption) {
                    byte[] result;
                    if (macByte != null) {
                        result = AiLinkBleCheckUtil.mcuEncrypt(cidByte, ret, macByte);
                    } else {
                        result = AiLinkBleCheckUtil.mcuEncrypt(cidByte, ret, mac);
                    }
                    if (result.length > 0) {
                        notifyData(result, cid);
                    }
                } else {
                    notifyData(ret, cid);
                }
            } else {
                BleLog.e(TAG, "不能识别的指令:" + BleDensityUtil.getInstance().byte2HexStr(data));
                notifyData(data, UNKNOWN_TYPE);
            }
        }
    }

    /**
     * 透传A7数据及其他数据
     */
    private void notifyData(final byte[] data, final int cid) {
        // Callbacks are posted to mHandler and read the listener field when they run, so a
        // listener cleared before then is skipped.
        if (data == null) {
            BleLog.e(TAG, "接收到的数据:null");
            return;
        }
        if (cid == UNKNOWN_TYPE) {
            mHandler.post(() -> {
                if (mOnBleOtherDataListener != null) {
                    mOnBleOtherDataListener.onNotifyOtherData(data);
                }
            });
        } else {
            mHandler.post(() -> {
                if (mOnBleDeviceDataListener != null) {
                    mOnBleDeviceDataListener.onNotifyData(data, cid);
                }
            });
        }
    }

    /**
     * 透传A6数据
     */
    private void notifyDataA6(final byte[] data) {
        mHandler.post(() -> {
            if (mOnBleDeviceDataListener != null) {
                mOnBleDeviceDataListener.onNotifyDataA6(data);
            }
        });
    }

    /**
     * RSSI 回调
     *
     * @param rssi
     */
    public final void setRssi(int rssi) {
        // Stores the value and calls the listener on the caller's thread, without posting.
        this.mRssi = rssi;
        if (mOnBleRssiListener != null) {
            mOnBleRssiListener.OnRssi(rssi);
        }
    }

    /**
     * Returns false without a gatt; otherwise returns the platform's result for the request.
     */
    public boolean setConnectPriority(int connectionPriority) {
        if (mBluetoothGatt != null) {
            return mBluetoothGatt.requestConnectionPriority(connectionPriority);
        }
        return false;
    }

    public void readData(BluetoothGattCharacteristic characteristic) {
        mHandler.post(() -> {
            if (mOnBleOtherDataListener != null) {
                mOnBleOtherDataListener.onReadData(characteristic);
            }
        });

    }

    public void writeData(BluetoothGattCharacteristic characteristic) {
        mHandler.post(() -> {
            if (mOnBleOtherDataListener != null) {
                mOnBleOtherDataListener.onWriteData(characteristic);
            }
        });
    }

    /**
     * Reports the characteristic whose descriptor was written, then pops the finished request and
     * issues the next; when none remain it restarts the send loop after 100 ms. sendCmd calls it
     * with null when a notify request cannot be issued, so the queue still advances.
     */
    public void descriptorWriteOk(final BluetoothGattDescriptor descriptor) {
        if (descriptor != null) {
            final UUID uuid = descriptor.getCharacteristic().getUuid();
            mHandler.post(() -> {
                if (mOnBleOtherDataListener != null) {
                    mOnBleOtherDataListener.onNotifyOk(uuid);
                }
            });
        }
        if (mLinkedListNotify != null && mLinkedListNotify.size() > 0) {
            mLinkedListNotify.removeLast();
            if (mLinkedListNotify.size() > 0) {
                mHandler.removeMessages(SEND_DATA_KEY);
                SendDataBean bean = mLinkedListNotify.getLast();
                sendCmd(bean.getHex(), bean.getUuid(), bean.getType(), bean.getUuidService());
            } else {
                mHandler.removeMessages(SEND_DATA_KEY);
                mHandler.sendEmptyMessageDelayed(SEND_DATA_KEY, 100);
            }
        } else {
            mHandler.removeMessages(SEND_DATA_KEY);
            mHandler.sendEmptyMessageDelayed(SEND_DATA_KEY, 100);
        }
    }

    /**
     * Always goes to the main queue, as if the handshake were done.
     */
    private void sendData(byte[] value, UUID proper_UUID, int type) {
        sendData(new SendDataBean(value, proper_UUID, type), true);
    }

    /**
     * Buffers the item while the handshake is pending, otherwise queues it.
     */
    public synchronized void sendData(SendDataBean sendDataBean) {
        sendData(sendDataBean, !mHandshakeStatus);
    }

    /**
     * Frames and sends at once, skipping both queues and the send interval.
     */
    public synchronized void sendDataNow(SendDataBean sendDataBean) {
        sendCmd(sendDataBean);
    }

    /**
     * Top items go to the last end and are sent first; others go to the front and keep arrival
     * order. The loop is started only when the queue was empty, since a running loop already has a
     * tick scheduled. Buffered items are also added at the front and flushed from the last end,
     * keeping arrival order.
     */
    public synchronized void sendData(SendDataBean sendDataBean, boolean isHandshake) {
        if (sendDataBean == null) {
            return;
        }
        if (isHandshake) {//已经握手了才能发送
            if (sendDataBean.isTop()) {
                mLinkedList.addLast(sendDataBean);
            } else {
                mLinkedList.addFirst(sendDataBean);
            }
            if (mLinkedList.size() <= 1) {
                //队列中只有一个数据则开始发送
                mHandler.removeMessages(SEND_DATA_KEY);
                mHandler.sendEmptyMessageDelayed(SEND_DATA_KEY, mSendDataInterval);
            }
        } else {//未握手则先添加至队列，握手完成后再发送
            BleLog.i(TAG, "addFirst:" + BleDensityUtil.getInstance().byte2HexStr(sendDataBean.getHex()));
            mLinkedListHandshake.addFirst(sendDataBean);
        }
    }

    /**
     * Sends the bean's bytes without framing or encryption, skipping both queues.
     */
    public synchronized void sendDataOta(SendDataBean sendDataBean) {
        if (sendDataBean == null) {
            return;
        }
        sendCmd(sendDataBean.getHex(), sendDataBean.getUuid(), sendDataBean.getType(), sendDataBean.getUuidService());
    }

    //握手成功则发送握手前缓存的数据，否则清空
    private void sendDataAll(boolean isHandshake) {
        // Each item is submitted again through sendData(SendDataBean), so it lands in the main
        // queue only once mHandshakeStatus is already false.
        if (isHandshake) {
            BleLog.i(TAG, "sendDataAll:" + mLinkedListHandshake.size());
            while (mLinkedListHandshake.size() > 0) {
                SendDataBean sendDataBean = mLinkedListHandshake.pollLast();
                if (sendDataBean != null) {
                    sendData(sendDataBean);
                }
            }
        } else {
            mLinkedListHandshake.clear();
        }
    }

    /**
     * 读/写/设置通知
     */
    private synchronized void sendCmd(SendDataBean sendDataBean) {
        // Only SendMcuBean payloads are encrypted, using the first two id bytes, and they are
        // always framed with the full id; SendBleBean payloads are framed only when patch is set;
        // any other bean is sent as it is.
        byte[] hex = sendDataBean.getHex();
        if (sendDataBean instanceof SendMcuBean) {
            byte[] cid = ((SendMcuBean) sendDataBean).getCid();
            byte[] cidByte = new byte[2];
            System.arraycopy(cid, 0, cidByte, 0, cidByte.length);
            if (mA7Encryption && mA7EncryptionTime) {
                if (macByte != null) {
                    hex = AiLinkBleCheckUtil.mcuEncrypt(cidByte, sendDataBean.getHex(), macByte);
                } else {
                    hex = AiLinkBleCheckUtil.mcuEncrypt(cidByte, sendDataBean.getHex(), mac);
                }
            }
            hex = AiLinkBleCheckUtil.sendMcuDataFormat(cid, hex);
        } else if (sendDataBean instanceof SendBleBean) {
            SendBleBean sendBleBean = (SendBleBean) sendDataBean;
            if (sendBleBean.isPatch()) {
                hex = AiLinkBleCheckUtil.sendBleDataFormat(hex);
            }
        }
        sendCmd(hex, sendDataBean.getUuid(), sendDataBean.getType(), sendDataBean.getUuidService());
    }

    /**
     * 读/写/设置通知
     * type: 1读, 2写, 3读取RSSI, 4设置通知
     */
    private synchronized void sendCmd(byte[] value, UUID proper_UUID, int type, UUID server_UUID) {
        // A missing gatt, service or characteristic makes the request do nothing, except that type
        // 3 still reads RSSI when the service or UUID is missing and type 4 still advances the
        // notify queue. Exceptions are logged and swallowed.
        try {
            if (mBluetoothGatt != null) {

                BluetoothGattService mBluetoothGattService = MyBleDeviceUtils.getService(mBluetoothGatt, server_UUID);
                if (mBluetoothGattService != null && proper_UUID != null) {
                    BluetoothGattCharacteristic mBluetoothGattCharacteristic = MyBleDeviceUtils.getServiceWrite(mBluetoothGattService, proper_UUID);
                    if (mBluetoothGattCharacteristic != null) {
                        if (value != null) {
                            mBluetoothGattCharacteristic.setValue(value);
                            BleLog.i(TAG, "正在发送的指令:" + BleStrUtils.byte2HexStr(value));
                        }
                        // The write type follows the characteristic: no-response when supported,
                        // acknowledged otherwise.
                        if ((mBluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                            mBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        } else {
                            mBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        }
                        switch (type) {
                            case 1:
                                mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristic);
                                break;
                            case 2:
                                mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic);
                                break;
                            case 4:
                                // Notifications are turned on for any value other than the disable
                                // value, and the client configuration descriptor is written with
                                // the same bytes.
                                mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, !Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
                                BluetoothGattDescriptor clientConfig = mBluetoothGattCharacteristic.getDescriptor(BleConfig.UUID_NOTIFY_DESCRIPTOR);
                                if (clientConfig != null) {
                                    clientConfig.setValue(value);
                                    // If the descriptor write cannot be started, the whole
                                    // connection is dropped through disconnect().
                                    if (!mBluetoothGatt.writeDescriptor(clientConfig)) {
                                        disconnect();
                                        return;
                                    }
                                }
                                BleLog.i(TAG, "设置通知:" + mBluetoothGattCharacteristic.getUuid().toString());
                                break;
                            case 3:
                                mBluetoothGatt.readRemoteRssi();
                                break;
                        }
                    } else {
                        switch (type) {
                            case 4:
                                descriptorWriteOk(null);
                                break;
                        }
                    }
                } else {
                    switch (type) {
                        case 3:
                            mBluetoothGatt.readRemoteRssi();
                            break;
                        case 4:
                            descriptorWriteOk(null);
                            break;
                    }
                }
            } else {
                switch (type) {
                    case 4:
                        descriptorWriteOk(null);
                        break;
                }
            }
        } catch (Exception e) {
            BleLog.e(TAG, "读/写/设置通知,异常:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * This and the similar setters forward to the current BleReturnCmdUtil, so they must be called
     * again after setBluetoothGatt creates a new one.
     */
    public void setOnMcuParameterListener(OnMcuParameterListener onMcuParameterListener) {
        if (mBleReturnCmdUtil != null) {
            mBleReturnCmdUtil.setOnMcuParameterListener(onMcuParameterListener);
        }
    }

    public void setOnBleCompanyListener(OnBleCompanyListener onBleCompanyListener) {
        if (mBleReturnCmdUtil != null) {
            mBleReturnCmdUtil.setOnBleCompanyListener(onBleCompanyListener);
        }
    }

    /**
     * Parses the second underscore-separated part: "V1_20200101" gives 20200101 > 20190813 and
     * keeps outgoing MCU encryption, while "V1_5" turns it off for good. No underscore, no second
     * part or a non-number leaves the gate unchanged.
     */
    public void setVersion(String version) {
        this.mVersion = version;
        if (mVersion != null && mVersion.contains("_")) {
            String[] split = mVersion.split("_");
            if (split.length > 1) {
                try {
                    int versionTime = Integer.parseInt(split[1].trim());
                    if (mA7EncryptionTime) {
                        mA7EncryptionTime = versionTime > mEncryptionTime;
                    }
                } catch (NumberFormatException e) {
                    BleLog.e(TAG, "版本号格式错误:" + mVersion);
                }
            }
        }
    }

    @Override
    public void onBmVersion(String version) {
        // Stores the version first, so the outgoing encryption gate is updated before the listener
        // hears it.
        setVersion(version);
        if (mOnBleVersionListener != null) {
            mOnBleVersionListener.onBmVersion(version);
        }
    }

    @Override
    public void onSupportUnit(List<SupportUnitBean> support) {
        if (mOnBleVersionListener != null) {
            mOnBleVersionListener.onSupportUnit(support);
        }
    }

    /**
     * If a version is already known, replays it to the new listener 100 ms later on mHandler.
     */
    public void setOnBleVersionListener(OnBleVersionListener onBleVersionListener) {
        this.mOnBleVersionListener = onBleVersionListener;
        if (!TextUtils.isEmpty(mVersion)) {
            mHandler.postDelayed(() -> {
                if (mOnBleVersionListener != null) {
                    mOnBleVersionListener.onBmVersion(mVersion);
                }
            }, 100);
        }
    }

    @Override
    public void onSynTime() {
        // The device's time-sync request is answered with a time command from BleSendCmdUtil,
        // queued like other commands and so held back until the handshake succeeds.
        byte[] datas = BleSendCmdUtil.getInstance().setDeviceTime();
        SendBleBean sendBleBean = new SendBleBean();
        sendBleBean.setHex(datas);
        sendData(sendBleBean);
    }

    public void setOnBleParameterListener(OnBleParameterListener onBleParameterListener) {
        if (mBleReturnCmdUtil != null) {
            mBleReturnCmdUtil.setOnBleParameterListener(onBleParameterListener);
        }
    }

    public void setOnBleErrListener(OnBleErrListener onBleErrListener) {
        if (mBleReturnCmdUtil != null) {
            mBleReturnCmdUtil.setOnBleErrListener(onBleErrListener);
        }
    }

    public void setOnBleInfoListener(OnBleInfoListener onBleInfoListener) {
        if (mBleReturnCmdUtil != null) {
            mBleReturnCmdUtil.setOnBleInfoListener(onBleInfoListener);
        }
    }

    public void setOnBleSettingListener(OnBleSettingListener onBleSettingListener) {
        if (mBleReturnCmdUtil != null) {
            mBleReturnCmdUtil.setOnBleSettingListener(onBleSettingListener);
        }
    }

    public void setOnBleKeyListener(OnBleKeyListener onBleKeyListener) {
        if (mBleReturnCmdUtil != null) {
            mBleReturnCmdUtil.setOnBleKeyListener(onBleKeyListener);
        }
    }

    /**
     * Affects both the decoding of received 0xA7 frames and the encryption of SendMcuBean
     * payloads.
     */
    public void setA7Encryption(boolean a7Encryption) {
        this.mA7Encryption = a7Encryption;
    }

    /**
     * True while the handshake is required and has not yet succeeded; while true,
     * sendData(SendDataBean) buffers instead of queuing. init sets its starting value from
     * BleConfig.
     */
    public boolean isHandshakeStatus() {
        return mHandshakeStatus;
    }

    public void setOnBleDeviceDataListener(OnBleDeviceDataListener onBleDeviceDataListener) {
        mOnBleDeviceDataListener = onBleDeviceDataListener;
    }


    public void setOnBleHandshakeListener(OnBleHandshakeListener onBleHandshakeListener) {
        this.mOnBleHandshakeListener = onBleHandshakeListener;
    }

    public void setOnBleOtherDataListener(OnBleOtherDataListener onBleOtherDataListener) {
        this.mOnBleOtherDataListener = onBleOtherDataListener;
    }

    public void setOnBleRssiListener(OnBleRssiListener onBleRssiListener) {
        this.mOnBleRssiListener = onBleRssiListener;
    }

    public void setOnBleConnectListener(OnBleConnectStatus onBleConnectStatus) {
        if (mBleReturnCmdUtil != null) {
            mBleReturnCmdUtil.setOnBleConnectStatus(onBleConnectStatus);
        }
    }

    public void setOnWifiInfoListener(OnWifiInfoListener onWifiInfoListener) {
        if (mBleReturnCmdUtil != null) {
            mBleReturnCmdUtil.setOnWifiInfoListener(onWifiInfoListener);
        }
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return mName;
    }

    public int getRssi() {
        return mRssi;
    }

    public String getVersion() {
        return mVersion;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Re-runs init on the new gatt: queues, BleReturnCmdUtil and handshake state start over, and
     * notification setup and the handshake are sent again.
     */
    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.mBluetoothGatt = bluetoothGatt;
        init();
    }

    /**
     * These getters return -1 when no BleValueBean was passed.
     */
    public int getCid() {
        return mBleValueBean != null ? mBleValueBean.getCid() : UNKNOWN_TYPE;
    }

    public int getVid() {
        return mBleValueBean != null ? mBleValueBean.getVid() : UNKNOWN_TYPE;
    }

    public int getPid() {
        return mBleValueBean != null ? mBleValueBean.getPid() : UNKNOWN_TYPE;
    }

    public void setOnDisConnectedListener(onDisConnectedListener onDisConnectedListener) {
        this.mOnDisConnectedListener = onDisConnectedListener;
    }

    public interface onDisConnectedListener {
        void onDisConnected();
    }

    /**
     * Nulls the listeners held here and in BleReturnCmdUtil; the RSSI and disconnect listeners are
     * kept.
     */
    private void clear() {
        setOnBleHandshakeListener(null);
        setOnBleDeviceDataListener(null);
        setOnBleOtherDataListener(null);
        setOnBleVersionListener(null);
        setOnBleCompanyListener(null);
        setOnBleErrListener(null);
        setOnBleInfoListener(null);
        setOnBleKeyListener(null);
        setOnBleParameterListener(null);
        setOnBleSettingListener(null);
        setOnBleConnectListener(null);
        setOnWifiInfoListener(null);
        setOnMcuParameterListener(null);
    }

}
