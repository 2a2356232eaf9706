/*
 * Extends the base activity with a bound BLE service. onCreate binds it after the base setup, and
 * the connection callbacks store the service and tell the subclass. onDestroy lets the subclass
 * release its listeners before unbinding. The scan and connect helpers do nothing until the
 * service is connected.
 */
package com.solretro.collectmoneyapplication.activity.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.solretro.blelibrary.config.BleConfig;
import com.solretro.blelibrary.server.ELinkBleServer;

/**
 * 需要使用蓝牙服务的界面:创建时绑定ELinkBleServer,销毁时解绑
 */
public abstract class AppBleBaseActivity extends AppBaseActivity {

    protected ELinkBleServer mBluetoothService;
    /**
     * True only when bindService accepted the request; it guards the unbind so unbindService runs
     * at most once.
     */
    private boolean mBindService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothService = ((ELinkBleServer.BluetoothBinder) service).getService();
            onServiceSuccess();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothService = null;
            onServiceErr();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so initView, initData and initListener finish before
        // binding starts, while mBluetoothService is still null.
        super.onCreate(savedInstanceState);
        mBindService = bindService(new Intent(this, ELinkBleServer.class), mServiceConnection, BIND_AUTO_CREATE);
        if (!mBindService) {
            // A refused bind is reported through the same callback as a later disconnect.
            onServiceErr();
        }
    }

    @Override
    protected void onDestroy() {
        // Called before unbinding so the subclass can detach from the service while it can still
        // be reached.
        unbindServices();
        if (mBindService) {
            mBindService = false;
            unbindService(mServiceConnection);
        }
        mBluetoothService = null;
        super.onDestroy();
    }

    /**
     * 扫描Wi-Fi+BLE设备
     */
    protected void startScanBle(long timeOut) {
        if (mBluetoothService != null) {
            mBluetoothService.scanLeDevice(timeOut, BleConfig.UUID_SERVER_WIFI_BLE);
        }
    }

    protected void connectBle(String mac) {
        if (mBluetoothService != null) {
            // Stops any running scan before connecting.
            mBluetoothService.stopScan();
            mBluetoothService.connectDevice(mac);
        }
    }

    /**
     * 蓝牙服务绑定成功
     */
    public abstract void onServiceSuccess();

    /**
     * 蓝牙服务绑定失败或断开
     */
    public abstract void onServiceErr();

    /**
     * 界面销毁,解绑服务前释放设备监听(可能被调用多次)
     */
    public abstract void unbindServices();
}
