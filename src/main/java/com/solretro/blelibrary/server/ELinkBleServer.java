/*
 * Drives scanning and GATT links for bound clients and keeps at most one BleDevice per uppercase
 * MAC. Three maps share that key: mScanMap caches the last matching advertisement, mGattMap holds
 * each link from the connect request until teardown, and mBleDeviceMap gains an entry only after
 * services are discovered. Every GATT callback is re-posted to the main-looper handler and then
 * checked against the gatt instance stored for that MAC, so events from a replaced or closed link
 * are dropped. Teardown paths (disconnect, adapter off, destroy) empty the maps before notifying
 * listeners.
 */
package com.solretro.blelibrary.server;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solretro.blelibrary.bean.BleValueBean;
import com.solretro.blelibrary.device.BleDevice;
import com.solretro.blelibrary.listener.CallbackDisIm;
import com.solretro.blelibrary.listener.OnCallbackBle;
import com.solretro.blelibrary.utils.BleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * BLE扫描与连接服务(只绑定使用)。
 * 连接成功后先设置MTU再发现服务,发现服务后创建BleDevice;GATT回调都转到主线程交给BleDevice。
 * 事件发给setOnCallback设置的回调和CallbackDisIm中注册的回调。
 */
public class ELinkBleServer extends Service {
    private static final String TAG = ELinkBleServer.class.getName();
    /**
     * Requested right after connecting; service discovery waits for onMtuChanged unless the
     * request cannot be issued.
     */
    private static final int MTU = 247;

    /**
     * Posting every GATT and scan callback here keeps map access on the main thread, the same
     * thread that runs the state receiver.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    //连接中或已连接的GATT,key为大写MAC
    private final Map<String, BluetoothGatt> mGattMap = new HashMap<>();
    /**
     * Filled only in onServicesDiscovered, and getBleDevice reads from here, so a device is
     * reachable only after discovery.
     */
    private final Map<String, BleDevice> mBleDeviceMap = new HashMap<>();
    //扫描到的广播信息,连接时交给BleDevice
    private final Map<String, BleValueBean> mScanMap = new HashMap<>();
    private BluetoothAdapter mBluetoothAdapter;
    private OnCallbackBle mOnCallback;
    /**
     * Filter for the current scan; an empty array, as when no varargs are passed, accepts every
     * advertisement.
     */
    private UUID[] mScanUuids;
    /**
     * Holds the result of startLeScan and gates result delivery, so results still queued after
     * stopScan are dropped.
     */
    private boolean mScanning;

    public class BluetoothBinder extends Binder {
        public ELinkBleServer getService() {
            return ELinkBleServer.this;
        }
    }

    /**
     * Lets dispatch replay one event on both callback targets.
     */
    private interface Event {
        void on(OnCallbackBle callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver runs on the main thread and is the first thing unregistered in onDestroy.
        registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, each one handing back this same service.
        return new BluetoothBinder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mStateReceiver);
        stopScan();
        disconnectAll();
        // Drops queued scan results and GATT work so none of it runs after teardown; stopScan has
        // already cancelled the timeout.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setOnCallback(OnCallbackBle onCallback) {
        mOnCallback = onCallback;
    }

    private boolean isBleOpen() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * 扫描BLE设备,timeOut毫秒后停止并回调onScanTimeOut
     *
     * @param uuids 广播中要含有的服务UUID(其中之一),不传则不过滤
     */
    public void scanLeDevice(long timeOut, UUID... uuids) {
        // With the adapter off or missing, only bleClose is dispatched, and no scan or timeout is
        // started.
        if (!isBleOpen()) {
            dispatch(OnCallbackBle::bleClose);
            return;
        }
        // Restarting cancels the earlier scan and its pending timeout, so only the newest timeOut
        // fires.
        stopScan();
        mScanUuids = uuids;
        mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        BleLog.i(TAG, "开始扫描:" + mScanning);
        // onStartScan and the timeout are issued even if startLeScan returned false; results are
        // then dropped because mScanning is false.
        dispatch(OnCallbackBle::onStartScan);
        mHandler.postDelayed(mScanTimeOut, timeOut);
    }

    /**
     * 停止扫描,不回调onScanTimeOut
     */
    public void stopScan() {
        mHandler.removeCallbacks(mScanTimeOut);
        // Only the flag guards stopLeScan, so repeated calls do nothing extra. mScanMap keeps
        // earlier results for later connects.
        if (mScanning) {
            mScanning = false;
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    private final Runnable mScanTimeOut = () -> {
        // Clears mScanning before listeners hear of the timeout, so a listener can start a new
        // scan from onScanTimeOut.
        stopScan();
        dispatch(OnCallbackBle::onScanTimeOut);
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> {
        // The advertisement is parsed on the scan callback's thread; only the finished bean
        // crosses to the main thread.
        final BleValueBean bean = new BleValueBean(device, rssi, scanRecord);
        mHandler.post(() -> {
            // Rechecking mScanning on the main thread discards results that arrive after stopScan.
            // A repeated advertisement replaces the cached bean for that MAC.
            if (mScanning && bean.hasService(mScanUuids)) {
                mScanMap.put(bean.getMac().toUpperCase(), bean);
                dispatch(c -> c.onScanning(bean));
            }
        });
    };

    /**
     * 连接设备,连接中或已连接则忽略
     */
    public void connectDevice(String mac) {
        if (!isBleOpen()) {
            dispatch(OnCallbackBle::bleClose);
            return;
        }
        if (mac == null) {
            return;
        }
        final String key = mac.toUpperCase();
        // An entry exists from the connect request until teardown, so a second call while
        // connecting or connected does nothing.
        if (mGattMap.containsKey(key)) {
            return;
        }
        // onConnecting is dispatched before connectGatt. If connectGatt returns null, no entry is
        // stored and a later call can retry.
        dispatch(c -> c.onConnecting(key));
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(key);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect false requests a direct connection; the TRANSPORT_LE overload exists
            // only from API 23 (M).
            gatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, mGattCallback);
        }
        if (gatt != null) {
            mGattMap.put(key, gatt);
        }
    }

    /**
     * 已连接(发现服务)的设备,忽略MAC大小写,没有返回null
     */
    public BleDevice getBleDevice(String mac) {
        return mac == null ? null : mBleDeviceMap.get(mac.toUpperCase());
    }

    /**
     * 断开所有设备,每个设备回调onDisConnected(mac,0)
     */
    public void disconnectAll() {
        // Iterates over a copy of the keys because entries are removed inside the loop. Removing
        // them before close makes any late disconnect callback for these gatts take the stale
        // branch in onGattDisconnected.
        for (String mac : new ArrayList<>(mGattMap.keySet())) {
            BluetoothGatt gatt = mGattMap.remove(mac);
            BleDevice bleDevice = mBleDeviceMap.remove(mac);
            if (bleDevice != null && bleDevice.isConnectSuccess()) {
                bleDevice.onDisConnected();
            }
            gatt.disconnect();
            gatt.close();
            // Reports status 0 for every entry, including links that never finished connecting.
            dispatch(c -> c.onDisConnected(mac, 0));
        }
    }

    private void onGattDisconnected(BluetoothGatt gatt, int status) {
        String mac = gatt.getDevice().getAddress().toUpperCase();
        // Compares instances, not MACs: a gatt that was removed, or replaced by a newer connection
        // to the same device, is only closed and triggers no callbacks.
        if (mGattMap.get(mac) != gatt) {
            //已经断开处理过的连接
            gatt.close();
            return;
        }
        mGattMap.remove(mac);
        BleDevice bleDevice = mBleDeviceMap.remove(mac);
        //BleDevice.disconnect()已自行处理过断开
        if (bleDevice != null && bleDevice.isConnectSuccess()) {
            bleDevice.onDisConnected();
        }
        gatt.close();
        BleLog.iw(TAG, "断开连接:" + mac + " status:" + status);
        // status is the GATT status from the connection callback, or the failing discovery status.
        dispatch(c -> c.onDisConnected(mac, status));
    }

    private BleDevice findDevice(BluetoothGatt gatt) {
        BleDevice bleDevice = mBleDeviceMap.get(gatt.getDevice().getAddress().toUpperCase());
        // The identity check stops callbacks from an old link for the same MAC from reaching the
        // current BleDevice.
        return bleDevice != null && bleDevice.getBluetoothGatt() == gatt ? bleDevice : null;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> {
                // When connected, the MTU is requested first. If requestMtu returns false, the
                // request was not started and no onMtuChanged follows, so discovery starts at
                // once.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.requestMtu(MTU)) {
                        gatt.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // Any non-success status counts as a disconnect, even when newState still
                    // reports connected.
                    onGattDisconnected(gatt, status);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Discovery starts whatever the MTU status, so a refused request still proceeds with
            // the previous MTU.
            mHandler.post(gatt::discoverServices);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                String mac = gatt.getDevice().getAddress().toUpperCase();
                // Ignores a stale gatt and a repeated discovery on a link that already has its
                // BleDevice.
                if (mGattMap.get(mac) != gatt || findDevice(gatt) != null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Disconnects and cleans up now without waiting for the disconnected callback;
                    // that later callback finds no map entry and only closes.
                    gatt.disconnect();
                    onGattDisconnected(gatt, status);
                    return;
                }
                // May be null when this service never scanned the device; BleDevice and listeners
                // receive it as is.
                BleValueBean bean = mScanMap.get(mac);
                mBleDeviceMap.put(mac, new BleDevice(gatt, mac, bean));
                dispatch(c -> c.onServicesDiscovered(mac, bean));
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            //复制一份,避免处理前被下一条通知覆盖
            final BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                    characteristic.getProperties(), characteristic.getPermissions());
            copy.setValue(characteristic.getValue());
            mHandler.post(() -> {
                BleDevice bleDevice = findDevice(gatt);
                if (bleDevice != null) {
                    bleDevice.notifyData(copy);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> {
                BleDevice bleDevice = findDevice(gatt);
                if (bleDevice != null) {
                    // Unlike notifications, the characteristic is passed as delivered without a
                    // copy, and status is not checked.
                    bleDevice.readData(characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> {
                BleDevice bleDevice = findDevice(gatt);
                if (bleDevice != null) {
                    bleDevice.writeData(characteristic);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mHandler.post(() -> {
                BleDevice bleDevice = findDevice(gatt);
                if (bleDevice != null) {
                    // The RSSI is forwarded whatever the status value is.
                    bleDevice.setRssi(rssi);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            //必须回调,BleDevice在这里继续下一个通知设置并启动发送队列
            mHandler.post(() -> {
                BleDevice bleDevice = findDevice(gatt);
                if (bleDevice != null) {
                    bleDevice.descriptorWriteOk(descriptor);
                }
            });
        }
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // STATE_TURNING_ON and STATE_TURNING_OFF are ignored; only the final states act.
            if (state == BluetoothAdapter.STATE_ON) {
                dispatch(OnCallbackBle::bleOpen);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                stopScan();
                // Every BleDevice is told of the loss whether or not its connection had completed.
                // Gatts are then closed without a disconnect call and the maps cleared, and
                // listeners hear only bleClose, with no per-device onDisConnected.
                for (BleDevice bleDevice : mBleDeviceMap.values()) {
                    bleDevice.onDisConnected();
                }
                for (BluetoothGatt gatt : mGattMap.values()) {
                    gatt.close();
                }
                mBleDeviceMap.clear();
                mGattMap.clear();
                dispatch(OnCallbackBle::bleClose);
            }
        }
    };

    /**
     * 同一个回调同时在两处注册时只回调一次
     */
    private void dispatch(Event event) {
        // The direct callback is notified before the CallbackDisIm listeners.
        OnCallbackBle callback = mOnCallback;
        CallbackDisIm callbackDisIm = CallbackDisIm.getInstance();
        if (callback != null && !callbackDisIm.contains(callback)) {
            event.on(callback);
        }
        event.on(callbackDisIm);
    }
}
