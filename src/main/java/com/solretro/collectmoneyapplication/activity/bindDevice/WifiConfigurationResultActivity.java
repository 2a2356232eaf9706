/*
 * Runs the result screen of a Wi-Fi setup done over BLE. Once the Bluetooth service is ready, it
 * finds or scans for the device whose MAC was passed in, sends it the SSID and password, and
 * listens for its status reports. Each BLE callback becomes a message on mHandler, and
 * uiHandlerMessage then updates the views, spoken prompts and saved Wi-Fi records on the main
 * thread. After the device joins Wi-Fi, a device with a known id has its SSID updated on the
 * server, otherwise the device is bound as new. The screen closes two seconds after binding
 * succeeds.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.blelibrary.bean.BleValueBean;
import com.solretro.blelibrary.device.BleDevice;
import com.solretro.blelibrary.listener.OnCallbackBle;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.DeviceFragment;
import com.solretro.collectmoneyapplication.activity.adapter.MoneyInfoDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBleBaseActivity;
import com.solretro.collectmoneyapplication.bean.WifiInfoDataBean;
import com.solretro.collectmoneyapplication.ble.WifiBleDevice;
import com.solretro.collectmoneyapplication.ble.WifiBleTtsDevice;
import com.solretro.collectmoneyapplication.ble.WifiStatusBean;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.utils.AppAnnouncementInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.collectmoneyapplication.view.AnimationTextView;
import com.solretro.collectmoneyapplication.view.WaterWaveView;
import com.solretro.daolibrary.bean.WifiTable;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.AppHttpUtils;

/**
 * WIFI配置结果
 */

public class WifiConfigurationResultActivity extends AppBleBaseActivity implements MoneyInfoDataAdapter.OnItemClickListener, OnCallbackBle, WifiBleDevice.onWifiStatusListener, View.OnClickListener {

    /**
     * Message codes that uiHandlerMessage switches on; all seven must stay distinct. bindNewDevice
     * sends the literal 7, so BIND_DEVICE_SUCCESS must keep that value.
     */
    private final int REFRESH_DATA = 1;
    private final int CONFIG_FAILURE = 2;

    private ImageView mImgWifiConfigResult;
    private AnimationTextView mTvWifiConfigStatus;
    private TextView mTvWifiConfigSsid;
    private TextView mTvWifiConfigResultHint;
    private TextView mTvBindDeviceWifiConfigOk;
    private TextView mTvWifiConfigCancel;
    /**
     * Credentials from the previous screen. When it is null, no connect command is sent and the
     * screen only reads back the device's status.
     */
    private WifiInfoDataBean mWifiInfoDataBean;
    /**
     * Chosen in connectBleSuccess, and set to null on disconnect and in unbindServices, so a later
     * connect builds a fresh wrapper.
     */
    private WifiBleDevice mWifiBleDevice;
    /**
     * Target device MAC from "DEVICE_IMEI_MAC". It looks up the BLE device, filters scan results
     * and disconnect events, and is passed back when the user retries.
     */
    private String mMac;
    private AppHttpUtils mAppHttpUtils;
    private WifiAutoBindDeviceUtils mWifiAutoBindDeviceUtils;
    private final int CONFIG_WIFI_SUCCESS = 3;
    private TextView mTvWifiConfigHelpTitle;

    /**
     * WIFI配置ing
     */
    private final int CONFIG_ING = 4;
    private WaterWaveView mWaterWaveView;
    /**
     * 密码错误
     */
    private final int PASSWORD_ERR = 5;
    private TextView tv_wifi_config_mac;
    private final int BIND_DEVICE_FAILURE = 6;
    private final int BIND_DEVICE_SUCCESS = 7;
    /**
     * "WIFI_CONFIG" extra, passed back unchanged to WifiListActivity when the user retries.
     */
    private boolean mWifiConfig;
    /**
     * SSID shown and stored. It starts from the intent or the saved SSID, and any non-empty SSID
     * the device reports overwrites it, so later steps use the network the device actually
     * reports.
     */
    private String mDeviceSsid = "";

    @Override
    public void onItemClick(int position) {

    }

    @Override
    protected void uiHandlerMessage(Message msg) {
        // Every case after CONFIG_ING is final for the current attempt: it removes this activity
        // as status listener so late reports cannot redraw the screen.
        switch (msg.what) {
            case CONFIG_ING:
                // Views are read below without further checks, so a message handled before
                // initView has bound them is dropped.
                if (mImgWifiConfigResult == null) {
                    return;
                }

                mImgWifiConfigResult.setImageResource(R.mipmap.money_wifi_phone_ic1);

                mTvWifiConfigHelpTitle.setVisibility(View.GONE);
                mTvWifiConfigCancel.setVisibility(View.GONE);
                mTvBindDeviceWifiConfigOk.setVisibility(View.GONE);
                mTvWifiConfigResultHint.setText(R.string.wifi_config_process_hint);

                // CONFIG_ING repeats on every poll; the isAnim check keeps each repeat from
                // restarting the dot animation.
                if (!mTvWifiConfigStatus.isAnim()) {
                    mTvWifiConfigStatus.setText(R.string.wifi_config_img);
                    mTvWifiConfigStatus.setAnimNumber(3);
                    mTvWifiConfigStatus.startAnim();
                    mTvWifiConfigStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                }

                if (mTvWifiConfigSsid != null) {
                    mTvWifiConfigSsid.setText(mContext.getString(R.string.wifi_config_ssid, mDeviceSsid));
                }

                // Asks the device for its status. The reply reaches onWifiStatus, which queues
                // CONFIG_ING again for states 2 and 3, so this forms a poll loop that runs until a
                // final state arrives.
                if (mWifiBleDevice != null) {
                    mWifiBleDevice.getWifiStatus();
                }

                break;
            case CONFIG_FAILURE:
                if (mImgWifiConfigResult == null) {
                    return;
                }
                // Dropping pending CONFIG_ING ends the poll loop, so the failure screen is not
                // overwritten by a later progress update.
                mHandler.removeMessages(CONFIG_ING);
                if (mWifiBleDevice != null) {
                    mWifiBleDevice.removeOnWifiStatusListener(this);
                }

                mImgWifiConfigResult.setImageResource(R.mipmap.money_wifi_phone_ic);

                mTvWifiConfigHelpTitle.setVisibility(View.VISIBLE);
                mTvBindDeviceWifiConfigOk.setVisibility(View.VISIBLE);
                mTvWifiConfigCancel.setVisibility(View.VISIBLE);
                mTvWifiConfigResultHint.setText(R.string.wifi_config_failure_hint);

                mTvWifiConfigStatus.stopAnim();
                mTvWifiConfigStatus.setText(R.string.wifi_config_failure);
                mTvWifiConfigStatus.setTextColor(ContextCompat.getColor(mContext, R.color.publicWarningRed));

                if (mWaterWaveView != null) {
                    mWaterWaveView.stop();
                }

                // Spoken prompt telling the user the setup failed and to move the device nearer
                // the router.
                AppTTSUtils.getInstance(mContext).startTTS("配网失败,请将设备靠近路由器后再次尝试.");

                break;
            case PASSWORD_ERR:
                if (mImgWifiConfigResult == null) {
                    return;
                }
                if (mWifiBleDevice != null) {
                    mWifiBleDevice.removeOnWifiStatusListener(this);
                }

                mImgWifiConfigResult.setImageResource(R.mipmap.money_wifi_phone_ic);

                mTvWifiConfigHelpTitle.setVisibility(View.VISIBLE);
                mTvBindDeviceWifiConfigOk.setVisibility(View.VISIBLE);
                mTvWifiConfigCancel.setVisibility(View.VISIBLE);
                mTvWifiConfigResultHint.setText(R.string.wifi_config_failure_hint);

                mTvWifiConfigStatus.stopAnim();
                mTvWifiConfigStatus.setText(R.string.password_err);
                mTvWifiConfigStatus.setTextColor(ContextCompat.getColor(mContext, R.color.publicWarningRed));

                // Removes the saved entry for this SSID so the rejected password is not offered
                // again.
                DBHelper.getInstance().deleteWifiInfo(mDeviceSsid);

                if (mWaterWaveView != null) {
                    mWaterWaveView.stop();
                }

                L.iw("配置wifi失败,密码错误");
                AppTTSUtils.getInstance(mContext).startTTS("密码错误,配网失败,请输入正确的密码.");

                break;
            case CONFIG_WIFI_SUCCESS:
                if (mImgWifiConfigResult == null) {
                    return;
                }
                if (mWifiBleDevice != null) {
                    mWifiBleDevice.removeOnWifiStatusListener(this);
                }
                mImgWifiConfigResult.setImageResource(R.mipmap.money_wifi_phone_ic1);

                // Saves credentials only when the SSID the device reports matches the one sent,
                // ignoring case. For example, sent "Shop" and reported "shop" is saved; if the
                // device reports another network, nothing is stored.
                if (mWifiInfoDataBean != null && mWifiInfoDataBean.getSsid().equalsIgnoreCase(mDeviceSsid)) {
                    String password = mWifiInfoDataBean.getPassword();
                    DBHelper.getInstance().addWifiInfo(new WifiTable(mDeviceSsid, password, mWifiInfoDataBean.getMac(), mWifiInfoDataBean.getEncryptionType()));
                }

                if (mTvWifiConfigSsid != null) {
                    mTvWifiConfigSsid.setText(mContext.getString(R.string.wifi_config_ssid, mDeviceSsid));
                }

                // A positive device id means the device already exists on the server: update its
                // SSID and go straight to BIND_DEVICE_SUCCESS. Otherwise bindNewDevice decides
                // between success and bindDeviceFail.
                int deviceId = SP.getInstance().getDeviceId();
                L.iw("WIFI配置成功:" + mDeviceSsid);
                if (deviceId > 0) {
                    SP.getInstance().setDeviceSsid(mDeviceSsid);
                    updateDevice(deviceId, mDeviceSsid);
                    mHandler.sendEmptyMessage(BIND_DEVICE_SUCCESS);
                } else {
                    bindNewDevice(mMac);
                }

                break;
            case BIND_DEVICE_SUCCESS:
                // Clears announcement entry 3 and sends a heartbeat right after a successful bind.
                AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(3);
                SendMessageUtils sendMessageUtils = new SendMessageUtils();
                sendMessageUtils.sendHeartbeatMessage(mContext);
                mTvWifiConfigHelpTitle.setVisibility(View.GONE);
                mTvWifiConfigCancel.setVisibility(View.GONE);
                mTvBindDeviceWifiConfigOk.setVisibility(View.GONE);
                mTvWifiConfigResultHint.setText(R.string.wifi_config_process_hint);
                mTvWifiConfigStatus.stopAnim();
                mTvWifiConfigStatus.setText(R.string.wifi_config_success);
                mTvWifiConfigStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                // Gives the success text and speech two seconds before the screen closes.
                mHandler.postDelayed(this::finish, 2000);
                DeviceFragment.BIND_DEVICE_STATUS = false;
                // 配网成功,发送广播停止服务
                AppTTSUtils.getInstance(mContext).startTTS("配网成功.");

                // Broadcast through LocalBroadcastManager, so only receivers inside this app see
                // STOP_TTS_SERVICE.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastConfig.STOP_TTS_SERVICE));
                break;
        }
    }

    @Override
    protected void myFinish() {

    }

    @Override
    protected void initListener() {
        mTvWifiConfigCancel.setOnClickListener(this);
        mTvBindDeviceWifiConfigOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Retry closes this screen and reopens the Wi-Fi list with the same MAC and flag. Cancel
        // only closes it.
        if (viewId == R.id.tv_wifi_config_ok) {
            finish();
            Intent intent = new Intent(mContext, WifiListActivity.class);
            intent.putExtra("DEVICE_IMEI_MAC", mMac);
            intent.putExtra("WIFI_CONFIG", mWifiConfig);
            startActivity(intent);
        } else if (viewId == R.id.tv_wifi_config_cancel) {
            finish();
        }
    }

    @Override
    protected void initData() {
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.wifi_config);
        }
        // The retry and cancel buttons stay hidden until a failure case shows them.
        if (mTvWifiConfigCancel != null) {
            mTvWifiConfigCancel.setVisibility(View.GONE);
            mTvBindDeviceWifiConfigOk.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            mWifiInfoDataBean = (WifiInfoDataBean) intent.getSerializableExtra("WIFI_INFO");
            mMac = intent.getStringExtra("DEVICE_IMEI_MAC");
            mWifiConfig = intent.getBooleanExtra("WIFI_CONFIG", false);

            // Without a MAC no device can be found, so an empty or null value closes the screen.
            if (TextUtils.isEmpty(mMac)) {
                L.e("mMac==null || mWifiInfoDataBean==null");
                finish();
                return;
            }
            // With no credentials passed in, the SSID shown falls back to the one saved earlier.
            if (mWifiInfoDataBean == null) {
                mDeviceSsid = SP.getInstance().getDeviceSsid();
            } else {
                mDeviceSsid = mWifiInfoDataBean.getSsid();
            }
        } else {
            finish();
        }

        tv_wifi_config_mac.setText("MAC:" + mMac);
        mAppHttpUtils = new AppHttpUtils();

        if (mTvWifiConfigSsid != null) {
            mTvWifiConfigSsid.setText(mContext.getString(R.string.wifi_config_ssid, mDeviceSsid));
        }

        AppTTSUtils.getInstance(mContext).startTTS("配网过程中,请勿操作.");

        // Wave animation that plays while setup is in progress; the failure and password-error
        // cases stop it.
        mWaterWaveView.setColor(mContext.getResources().getColor(R.color.colorPrimary));
        mWaterWaveView.setStyle(Paint.Style.FILL);
        mWaterWaveView.setDuration(3000);
        mWaterWaveView.setSpeed(800);
        mWaterWaveView.start();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi_config_result;
    }

    @Override
    protected void initView() {
        mWaterWaveView = findViewById(R.id.water_wave_view);
        mTvBindDeviceWifiConfigOk = findViewById(R.id.tv_wifi_config_ok);
        mImgWifiConfigResult = findViewById(R.id.img_wifi_config_result);
        mTvWifiConfigStatus = findViewById(R.id.tv_wifi_config_status);
        mTvWifiConfigSsid = findViewById(R.id.tv_wifi_config_ssid);
        mTvWifiConfigResultHint = findViewById(R.id.tv_wifi_config_result_hint);
        mTvWifiConfigCancel = findViewById(R.id.tv_wifi_config_cancel);
        mTvWifiConfigHelpTitle = findViewById(R.id.tv_wifi_config_help_title);
        tv_wifi_config_mac = findViewById(R.id.tv_wifi_config_mac);
    }

    @Override
    public void onServiceSuccess() {
        // Entry point once the service is bound. A device the service already knows is used at
        // once. Otherwise a 3000 ms scan starts: onScanning connects on a MAC match,
        // onServicesDiscovered calls back into this method, and onScanTimeOut shows failure.
        if (mBluetoothService != null) {
            BleDevice bleDevice = mBluetoothService.getBleDevice(mMac);
            if (bleDevice != null) {
                connectBleSuccess();
            } else {
                mBluetoothService.setOnCallback(WifiConfigurationResultActivity.this);
                startScanBle(3000);
            }
        }
    }

    /**
     * Picks the wrapper, sends the credentials, registers for status reports and arms two timers:
     * the first poll after 2 s and a failure timeout after 30 s.
     */
    private void connectBleSuccess() {
        if (mBluetoothService != null) {
            L.i(TAG, "绑定服务成功");
            BleDevice bleDevice1 = mBluetoothService.getBleDevice(mMac);

            // Device class 42 uses WifiBleDevice, and every other class uses WifiBleTtsDevice.
            if (SP.getInstance().getDeviceCid() == 42) {
                mWifiBleDevice = WifiBleDevice.getInstance(bleDevice1);
            } else {
                mWifiBleDevice = WifiBleTtsDevice.getInstance(bleDevice1);
            }

            // Without a wrapper nothing can be sent, so the failure screen is shown after 500 ms.
            if (mWifiBleDevice == null) {
                mHandler.removeMessages(CONFIG_FAILURE);
                mHandler.sendEmptyMessageDelayed(CONFIG_FAILURE, 500);
                return;
            }
            if (mWifiInfoDataBean != null) {
                mWifiBleDevice.setWifiConnectInfo(mWifiInfoDataBean.getSsid(), mWifiInfoDataBean.getPassword());
                // Short pause between setting the credentials and sending the start command.
                SystemClock.sleep(100);
                mWifiBleDevice.startConnectWifi();
            }
            // The listener is added only after the connect command has been sent.
            mWifiBleDevice.addOnWifiStatusListener(this);

            mHandler.removeMessages(CONFIG_ING);
            mHandler.sendEmptyMessageDelayed(CONFIG_ING, 2000);
            // Each final status from onWifiStatus removes this 30 s timeout. If none arrives in
            // time, CONFIG_FAILURE fires on its own.
            mHandler.removeMessages(CONFIG_FAILURE);
            mHandler.sendEmptyMessageDelayed(CONFIG_FAILURE, 30000);
        }
    }

    @Override
    public void onServiceErr() {
        finish();
    }

    @Override
    public void unbindServices() {
        // Detaches and clears the wrapper before closing, so no status callback reaches a finished
        // activity.
        if (mWifiBleDevice != null) {
            mWifiBleDevice.removeOnWifiStatusListener(this);
            mWifiBleDevice.clear();
            mWifiBleDevice = null;
        }
        finish();
    }

    @Override
    public void onScanning(BleValueBean result) {
        // Scan results are matched by MAC, ignoring case; others are ignored.
        if (result != null && mMac.equalsIgnoreCase(result.getMac())) {
            connectBle(mMac);
        }
    }

    @Override
    public void onScanTimeOut() {
        // The device was not seen within the scan window.
        mHandler.sendEmptyMessage(CONFIG_FAILURE);
    }

    @Override
    public void onDisConnected(String mac, int disConnectType) {
        // Only a disconnect of this device counts. It shows failure and drops the wrapper so that
        // a reconnect builds a new one.
        if (mac.equalsIgnoreCase(mMac)) {
            mHandler.sendEmptyMessage(CONFIG_FAILURE);
            if (mWifiBleDevice != null) {
                mWifiBleDevice.clear();
            }
            mWifiBleDevice = null;
        }
    }

    @Override
    public void onServicesDiscovered(String mac, BleValueBean result) {
        if (mac.equalsIgnoreCase(mMac)) {
            onServiceSuccess();
        }
    }

    @Override
    public void bleOpen() {
        // Bluetooth turned back on restarts the lookup through onServiceSuccess.
        onServiceSuccess();
    }

    @Override
    public void bleClose() {
        // Bluetooth turned off ends the attempt as a failure.
        mHandler.sendEmptyMessage(CONFIG_FAILURE);
    }

    /**
     * WIFI配置状态回调
     *
     * @param mac
     * @param wifiStatusBean
     */
    @Override
    public void onWifiStatus(String mac, WifiStatusBean wifiStatusBean) {
        // Reports without a bean are ignored. An empty SSID keeps the previous mDeviceSsid.
        if (wifiStatusBean == null) {
            return;
        }
        String ssid = wifiStatusBean.getSsid();
        if (!TextUtils.isEmpty(ssid)) {
            mDeviceSsid = ssid;
        }

        // State 8 goes to PASSWORD_ERR, state 4 to CONFIG_WIFI_SUCCESS, states 0, 1, 5, 6 and 9 to
        // CONFIG_FAILURE, and states 2 and 3 keep polling. Any other state is ignored.
        switch (wifiStatusBean.getState()) {
            case 8:
                L.iw("WIFI密码错误:" + wifiStatusBean.toString());
                mHandler.removeMessages(CONFIG_FAILURE);
                mHandler.removeMessages(PASSWORD_ERR);
                mHandler.sendEmptyMessage(PASSWORD_ERR);
                break;
            case 4:
                L.iw("WIFI连接成功:" + wifiStatusBean.toString());
                mHandler.removeMessages(CONFIG_FAILURE);
                mHandler.removeMessages(CONFIG_WIFI_SUCCESS);
                // Success is posted 1500 ms later, and any earlier pending success is removed
                // first, so repeated reports produce one success.
                mHandler.sendEmptyMessageDelayed(CONFIG_WIFI_SUCCESS, 1500);

                break;
            case 0:
            case 1:
            case 5:
            case 6:
            case 9:
                L.iw("WIFI连接失败:" + wifiStatusBean.toString());
                mHandler.removeMessages(CONFIG_FAILURE);
                // Replaces the pending 30 s timeout with a failure 1 s from now.
                mHandler.sendEmptyMessageDelayed(CONFIG_FAILURE, 1000);
                break;
            case 2:
            case 3:
                L.iw("正在连接WIFI:" + wifiStatusBean.toString());
                mHandler.removeMessages(CONFIG_ING);
                // Schedules the next poll 200 ms from now, replacing any poll already queued.
                mHandler.sendEmptyMessageDelayed(CONFIG_ING, 200);

                break;
        }

    }

    /**
     * 绑定新设备
     */
    private void bindNewDevice(String mac) {
        // The bind helper is created on first use and reused on later calls.
        if (mWifiAutoBindDeviceUtils == null) {
            mWifiAutoBindDeviceUtils = new WifiAutoBindDeviceUtils(mAppHttpUtils, mContext);
        }
        // Requests an id for this MAC under the current SSID, using the helper picked for the
        // stored device class.
        mWifiAutoBindDeviceUtils.getInstance(SP.getInstance().getDeviceCid()).getDeviceId(mac, mDeviceSsid, new WifiAutoBindDevice.OnWifiAutoBindDeviceListener() {
            @Override
            public void onBindDeviceStatus(int state) {
                // Bind states map to screens: 0 sends message 7 (BIND_DEVICE_SUCCESS), 1 becomes
                // failure type 4, 2 becomes type 3, and 3 becomes type 2. Any other state changes
                // nothing.
                switch (state) {
                    case 0:
                        // 绑定成功
                        mHandler.sendEmptyMessage(7);
                        break;
                    case 1:
                        // 网络错误
                        bindDeviceFail(4);
                        break;
                    case 2:
                        // 绑定错误
                        bindDeviceFail(3);
                        break;
                    case 3:
                        bindDeviceFail(2);
                        break;
                }
            }
        });

    }

    /**
     * 更新设备绑定到服务器
     *
     * @param deviceId
     * @param wifiName
     */
    private void updateDevice(long deviceId, String wifiName) {
        // The result is not checked here; the caller moves on to BIND_DEVICE_SUCCESS right after
        // this call.
        mAppHttpUtils.postUpdateDeviceSsid(deviceId, wifiName, null);
    }

    /**
     * 绑定设备失败
     */
    private void bindDeviceFail(int type) {
        // The bind result can come back after the activity is gone; in that case the views are
        // left alone.
        if (this.isDestroyed()) {
            return;
        }

        if (mImgWifiConfigResult == null) {
            return;
        }
        if (mWifiBleDevice != null) {
            mWifiBleDevice.removeOnWifiStatusListener(this);
        }

        mImgWifiConfigResult.setImageResource(R.mipmap.money_wifi_phone_ic);

        mTvWifiConfigHelpTitle.setVisibility(View.VISIBLE);
        // Unlike the Wi-Fi failure cases, this one also replaces the help title text.
        mTvWifiConfigHelpTitle.setText(R.string.bind_device_failure_title);
        mTvBindDeviceWifiConfigOk.setVisibility(View.VISIBLE);
        mTvWifiConfigCancel.setVisibility(View.VISIBLE);


        mTvWifiConfigStatus.stopAnim();
        mTvWifiConfigStatus.setTextColor(ContextCompat.getColor(mContext, R.color.publicWarningRed));
        // Type 4 shows the network error texts, and types 2 and 3 show device-binding texts. Any
        // other type keeps the status text the screen already had.
        switch (type) {
            case 2:
                mTvWifiConfigStatus.setText(R.string.binding_failed_no_device);
                mTvWifiConfigResultHint.setText(R.string.bind_device_failure_hint_wifi_ble);
                break;
            case 3:
                mTvWifiConfigStatus.setText(R.string.bind_device_err);
                mTvWifiConfigResultHint.setText(R.string.bind_device_failure_hint_wifi_ble);

                break;
            case 4:
                mTvWifiConfigStatus.setText(R.string.network_err);
                mTvWifiConfigResultHint.setText(R.string.bind_device_failure_network_err);
                break;
        }


    }

}
