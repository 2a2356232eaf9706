/*
 * Lets the user choose which Wi-Fi network a Bluetooth LE payment device should join, using the
 * device itself to scan nearby networks. After the Bluetooth service is ready, the activity checks
 * location permission, then finds or connects to the device whose MAC came in the intent and wraps
 * it in a WifiBleDevice or WifiBleTtsDevice. refreshWifiList asks that wrapper for its connection
 * status and network list. Results arrive through onWifiInfo and onWifiStatus, while the handler
 * timeout and the disconnect callbacks lead to the failure path. Picking a network, or a match
 * with the phone's own SSID, opens WifiConfigurationActivity; a device already on Wi-Fi is sent to
 * WifiConfigurationResultActivity.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solretro.blelibrary.bean.BleValueBean;
import com.solretro.blelibrary.device.BleDevice;
import com.solretro.blelibrary.listener.OnCallbackBle;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.DeviceFragment;
import com.solretro.collectmoneyapplication.activity.adapter.WifiListAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBleBaseActivity;
import com.solretro.collectmoneyapplication.bean.WifiInfoDataBean;
import com.solretro.collectmoneyapplication.ble.WifiBleDevice;
import com.solretro.collectmoneyapplication.ble.WifiBleTtsDevice;
import com.solretro.collectmoneyapplication.ble.WifiInfoBean;
import com.solretro.collectmoneyapplication.ble.WifiStatusBean;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;
import com.solretro.daolibrary.bean.WifiTable;
import com.solretro.daolibrary.db.DBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class WifiListActivity extends AppBleBaseActivity implements WifiListAdapter.OnItemClickListener,
        OnCallbackBle, WifiBleDevice.onWifiListListener, View.OnClickListener, WifiBleDevice.onWifiStatusListener
        , EasyPermissions.PermissionCallbacks {

    /**
     * Handler message codes and request codes; uiHandlerMessage only handles SCAN_WIFI_TIMEOUT and
     * BLE_CONNECT_FAILURE, while WIFI_CONFIGURATION_ACTIVITY is the startActivityForResult code
     * checked in onActivityResult.
     */
    private final int REFRESH_DATA = 1;
    private final int WIFI_CONFIGURATION_ACTIVITY = 2;
    private final int BLE_CONNECT_FAILURE = 2;
    private final int SCAN_WIFI_TIMEOUT = 3;
    public static final int LOCATION_CAMERA = 2;
    /**
     * SSID the device reports as already joined, set by onWifiStatus; onWifiInfo drops scan
     * results with exactly this SSID, and the failure path clears it.
     */
    private String mDeviceSsid = "";

    private RecyclerView mRvBindDeviceWifiList;
    private WifiListAdapter mAdapter;
    private List<WifiInfoDataBean> mList;
    /**
     * When true, neither onWifiInfo nor onWifiStatus navigates away on its own, so the user must
     * pick a network by hand.
     */
    private boolean mWifiConfig = false;//是否只有配置wifi
    private String mMac;
    private List<WifiTable> mWifiTableList;
    private String mPhoneCurrentWifiSsid;
    private TextView mTvBindDeviceWifiList;
    private TextView mTvWifiSsid;
    private ConstraintLayout mClConnectWifiInfo;
    private SwipeRefreshLayout mSwipeBindDeviceWifiList;
    private ProgressBar mPbBindDeviceWifiListTitle;
    /**
     * Minimum gap in milliseconds between two real list requests; mOldRefreshTime holds the time
     * of the last one and is reset to 0 to lift the throttle.
     */
    private static final long REFRESH_INTERVAL = 20000;
    private long mOldRefreshTime = 0;
    private HintDataDialogFragment mHintDataDialogFragment;
    private ImageView img_wifi_rssi;
    private WifiBleDevice mWifiBleDevice;
    /**
     * Reconnect counter for non-zero disconnect codes; it starts at 1 and is allowed to reach 4,
     * which gives three retries before giving up.
     */
    private int mConnectErr133 = 1;


    @Override
    protected void uiHandlerMessage(Message msg) {
        // SCAN_WIFI_TIMEOUT fires 20 seconds after refreshWifiList; any networks already collected
        // are finalised as if the device had signalled the end of the list, and an empty list is
        // treated as a connection failure.
        switch (msg.what) {
            case SCAN_WIFI_TIMEOUT:
                if (mList != null && mList.size() > 0) {
                    onWifiInfo(null);
                } else {
                    mHandler.removeMessages(SCAN_WIFI_TIMEOUT);
                    mHandler.sendEmptyMessage(BLE_CONNECT_FAILURE);
                }
                break;
            case BLE_CONNECT_FAILURE:
                L.iw("WIFI配置:ble连接断开或者连接超时");
                // A null wrapper means the link was lost (onDisConnected and bleClose null it), so
                // the user is moved to the failure screen with the same MAC and config flag;
                // otherwise the list simply stops updating and the empty-list text is shown.
                if (mWifiBleDevice == null) {
                    finish();
                    Intent intent = new Intent(mContext, BleConnectFailureActivity.class);
                    intent.putExtra("DEVICE_IMEI_MAC", mMac);
                    intent.putExtra("WIFI_CONFIG", mWifiConfig);
                    startActivity(intent);
                } else {
                    mWifiBleDevice.setOnWifiListListener(null);
                    if (mTvBindDeviceWifiList != null) {
                        mTvBindDeviceWifiList.setVisibility(View.VISIBLE);
                    }
                    if (mPbBindDeviceWifiListTitle != null) {
                        mPbBindDeviceWifiListTitle.setVisibility(View.GONE);
                    }
                }
                // Clearing the device SSID means the next scan no longer hides that network.
                mDeviceSsid = "";
                break;
        }
    }

    @Override
    protected void initListener() {
        // A pull-to-refresh goes through the same 20-second throttle as every other refresh.
        mSwipeBindDeviceWifiList.setOnRefreshListener(this::refreshWifiList);
        mClConnectWifiInfo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping the "already connected" panel skips network selection and goes straight to the
        // result screen.
        switch (v.getId()) {
            case R.id.cl_connect_wifi_info:
                Intent intent = new Intent(mContext, WifiConfigurationResultActivity.class);
                intent.putExtra("DEVICE_IMEI_MAC", mMac);
                intent.putExtra("WIFI_CONFIG", mWifiConfig);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Guards against a stale position after the list was cleared by a refresh or a disconnect.
        if (mList == null || mList.size() <= position) {
            return;
        }
        // Status updates are detached before leaving, so a later state-4 report cannot also open
        // the result screen from here.
        if (mWifiBleDevice != null) {
            mWifiBleDevice.removeOnWifiStatusListener(this);
        }
        WifiInfoDataBean wifiInfoDataBean = mList.get(position);
        if (wifiInfoDataBean != null) {
            L.iw("选择的wifi配置信息:" + wifiInfoDataBean.toString());
        }
        Intent intent = new Intent(mContext, WifiConfigurationActivity.class);
        intent.putExtra("WIFI_INFO", wifiInfoDataBean);
        intent.putExtra("DEVICE_IMEI_MAC", mMac);
        intent.putExtra("WIFI_CONFIG", mWifiConfig);
        startActivityForResult(intent, WIFI_CONFIGURATION_ACTIVITY);
    }

    @Override
    public void onItemLongClick(int position) {

    }

    @Override
    protected void initData() {
        // Marks in the shared static flag that a bind flow is in progress, and reports RESULT_OK
        // to the caller however this screen closes.
        DeviceFragment.BIND_DEVICE_STATUS = true;
        setResult(RESULT_OK);
        if (mToolbar != null) mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        if (mTvTopTitle != null) mTvTopTitle.setText(R.string.connect_wifi);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        mMac = intent.getStringExtra("DEVICE_IMEI_MAC");
        mWifiConfig = intent.getBooleanExtra("WIFI_CONFIG", false);
        if (TextUtils.isEmpty(mMac)) {
            finish();
            return;
        }
        // The adapter holds this same list instance, so onWifiInfo and refreshWifiList change
        // mList directly and then call notifyDataSetChanged.
        mList = new ArrayList<>();
        mAdapter = new WifiListAdapter(mContext, mList, this);
        mRvBindDeviceWifiList.setAdapter(mAdapter);
        // The phone's current SSID is read once here; onWifiInfo compares each scanned SSID with
        // it to decide on auto-selection.
        mPhoneCurrentWifiSsid = getSSID();
        mPbBindDeviceWifiListTitle.setIndeterminate(true);
        mPbBindDeviceWifiListTitle.setVisibility(View.VISIBLE);
        // Saved SSID/password rows are loaded once and are used by getSaveWifiPwd to prefill
        // passwords.
        mWifiTableList = DBHelper.getInstance().getWifiInfo();
        AppTTSUtils.getInstance(mContext).startTTS("请选择网络可用的WIFI.");
    }

    /**
     * Returns the phone's connected SSID without the surrounding quotes Android adds, for example
     * "\"Shop\"" becomes Shop, or an empty string when there is no connection info or no BSSID.
     */
    public String getSSID() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo winfo = wifiManager.getConnectionInfo();
        if (winfo != null) {
            String s = winfo.getSSID();
            if (winfo.getBSSID() == null) {
                return "";
            } else {
                return s.replace("\"", "");
            }
        } else {
            return "";
        }
    }

    @Override
    protected void initView() {
        mRvBindDeviceWifiList = (RecyclerView) findViewById(R.id.rv_bind_device_wifi_list);
        mTvBindDeviceWifiList = (TextView) findViewById(R.id.tv_bind_device_wifi_list);
        mTvWifiSsid = (TextView) findViewById(R.id.tv_wifi_ssid);
        img_wifi_rssi = (ImageView) findViewById(R.id.img_wifi_rssi);
        mClConnectWifiInfo = (ConstraintLayout) findViewById(R.id.cl_connect_wifi_info);
        mSwipeBindDeviceWifiList = (SwipeRefreshLayout) findViewById(R.id.swipe_bind_device_wifi_list);
        mPbBindDeviceWifiListTitle = (ProgressBar) findViewById(R.id.pb_bind_device_wifi_list_title);
        mRvBindDeviceWifiList.setLayoutManager(new LinearLayoutManager(mContext));
        mRvBindDeviceWifiList.addItemDecoration(new MyItemDecoration(mContext, 1, 1, getResources().getColor(R.color.lightGrayTextColor)));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi_list;
    }

    /**
     * Scanning needs both the fine-location permission and the system location service. A missing
     * permission is requested through EasyPermissions, and a disabled service opens a dialog
     * pointing at location settings. Only when both are present does it go on to startScanBle.
     */
    private void checkLocationPermissions() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            if (!AppStart.isLocServiceEnable(mContext)) {
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.location_service_permission_ble), true)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setCancel(getString(R.string.cancel_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onCancelListener(View v) {
                                L.iw("使用通知权限点击:取消");
                            }

                            @Override
                            public void onSucceedListener(View v) {
                                L.iw("使用通知权限点击:去开启");
                                if (mContext != null) {
                                    AppStart.startLocationActivity(WifiListActivity.this, LOCATION_CAMERA);
                                }
                            }
                        })
                        .show(getSupportFragmentManager());
            } else {
                startScanBle();
            }
        } else {
            // The result comes back through onRequestPermissionsResult to onPermissionsGranted or
            // onPermissionsDenied.
            EasyPermissions.requestPermissions(this,
                    getString(R.string.location_permission_ble), LOCATION_CAMERA, perms);
        }
    }

    /**
     * If the system still allows a rationale, the request is simply repeated; if not, the
     * permission can only be enabled in the app's system settings, so a dialog offers to open
     * them.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == LOCATION_CAMERA) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                checkLocationPermissions();
            } else {
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.location_service_permission_ble), true)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setCancel(getString(R.string.cancel_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View v) {
                                //去系统设置页面
                                AppStart.startUseSetActivity(mContext);
                            }
                        })
                        .show(getSupportFragmentManager());
            }
        }
    }

    /**
     * Any granted request starts the device lookup; LOCATION_CAMERA is the only request code this
     * screen uses.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        startScanBle();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the two PermissionCallbacks methods
        // above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Only a successful configuration closes this screen; cancelling or failing in
     * WifiConfigurationActivity returns here so another network can be picked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case WIFI_CONFIGURATION_ACTIVITY:
                finish();
                break;
        }
    }

    /**
     * On leaving, the SSID view tag (set true only in onWifiStatus for state 4) decides whether
     * the device already has Wi-Fi. If it does, the MAC is saved and APP_LOGIN is broadcast at
     * once; if not, the same steps run only after the user confirms in a dialog.
     */
    @Override
    protected void myFinish() {
        if (mTvWifiSsid != null) {
            // The tag is null until a connected status arrives, so a null tag counts as not
            // connected.
            boolean isConnect = mTvWifiSsid.getTag() != null && (boolean) mTvWifiSsid.getTag();
            if (isConnect) {
                SP.getInstance().setDeviceMac(mMac);
                Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                finish();
                return;
            }
        }
        HintDataDialogFragment.newInstance()
                .setTitle(mContext.getString(R.string.tips_title), 0)
                .setContent(getString(R.string.quit_wifi_config), true)
                .setCancel("", 0)
                .setOk("", 0)
                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                    @Override
                    public void onCancelListener(View v) {

                    }

                    @Override
                    public void onSucceedListener(View v) {
                        L.iw("退出wifi配置");
                        SP.getInstance().setDeviceMac(mMac);
                        Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        WifiListActivity.this.finish();
                    }
                })
                .show(getSupportFragmentManager());
    }

    /**
     * BLE callbacks are attached only while visible and detached in onStop, so scan and connect
     * events do not reach a background activity; startScanBle attaches again before scanning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mBluetoothService != null) {
            mBluetoothService.setOnCallback(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBluetoothService != null) {
            mBluetoothService.setOnCallback(null);
        }
    }

    /**
     * Tries to use the device through the service right away. If the service returns no usable BLE
     * device for the MAC, the wrapper is null and a scan is started, and onScanning or
     * onScanTimeOut then connects.
     */
    private void startScanBle() {//扫描ble
        if (mBluetoothService == null) return;
        mBluetoothService.setOnCallback(this);
        BleDevice bleDevice = mBluetoothService.getBleDevice(mMac);
        // The stored device cid picks the wrapper class: a cid of 42 uses WifiBleDevice and any
        // other value uses WifiBleTtsDevice.
        if (SP.getInstance().getDeviceCid() == 42) {
            mWifiBleDevice = WifiBleDevice.getInstance(bleDevice);
        } else {
            mWifiBleDevice = WifiBleTtsDevice.getInstance(bleDevice);
        }
        if (mWifiBleDevice != null) {
            refreshWifiList();
        } else {
            startScanBle(1000);
        }
    }

    /**
     * Called once services are discovered on the target MAC; it builds the same wrapper as
     * startScanBle and falls back to scanning if it is still null.
     */
    private void connectBleSuccess() {//连接BLE成功
        if (mBluetoothService == null) return;
        BleDevice bleDevice = mBluetoothService.getBleDevice(mMac);
        if (SP.getInstance().getDeviceCid() == 42) {
            mWifiBleDevice = WifiBleDevice.getInstance(bleDevice);
        } else {
            mWifiBleDevice = WifiBleTtsDevice.getInstance(bleDevice);
        }
        if (mWifiBleDevice == null) {
            startScanBle(1000);
        } else {
            refreshWifiList();
        }
    }

    /**
     * Starts a fresh device-side Wi-Fi scan. Calls within 20 s of the last one are ignored; for
     * example, a refresh at 0 ms followed by a pull at 15000 ms only stops the swipe spinner. A
     * null wrapper makes it reconnect instead.
     */
    private void refreshWifiList() {//刷新wifi列表
        long currentTime = System.currentTimeMillis();
        if (mSwipeBindDeviceWifiList != null) {
            mSwipeBindDeviceWifiList.setRefreshing(false);
        }
        // The swipe spinner is stopped before this check, so a throttled pull-to-refresh does not
        // keep spinning.
        if (currentTime - mOldRefreshTime < REFRESH_INTERVAL || mWifiBleDevice == null) {
            L.iw("请求刷新间隔过短:" + mWifiBleDevice);
            if (mWifiBleDevice == null) {
                startScanBle();//重新连接设备
            }
            return;
        }
        //请求wifi配置信息
        if (mTvBindDeviceWifiList != null) {
            mTvBindDeviceWifiList.setVisibility(View.GONE);
        }
        if (mPbBindDeviceWifiListTitle != null) {
            mPbBindDeviceWifiListTitle.setVisibility(View.VISIBLE);
        }
        // Old results are cleared and the adapter told at once, so the view never shows networks
        // from a previous scan.
        if (mList != null) {
            mList.clear();
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // The list listener is registered before the device is asked to scan, so the first
        // onWifiInfo reply has somewhere to go.
        mWifiBleDevice.setOnWifiListListener(WifiListActivity.this);
        mWifiBleDevice.getWifiStatus();//主动获取设备连接状态
        mWifiBleDevice.addOnWifiStatusListener(WifiListActivity.this);
        // The device is first told to start scanning, and the list itself is requested one second
        // later from the handler.
        mWifiBleDevice.startWifiList();//通知设备干活
        mHandler.postDelayed(() -> {
            if (mWifiBleDevice != null) {
                L.iw("请求获取附近的wifi");
                mWifiBleDevice.getWifiList();//主动去获取wifi列表
            }
        }, 1000);
        // Any earlier timeout is dropped so only one 20-second deadline is pending, and the
        // refresh time is stored so the throttle applies from now.
        mHandler.removeMessages(SCAN_WIFI_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(SCAN_WIFI_TIMEOUT, 20 * 1000);
        mOldRefreshTime = currentTime;
    }

    /**
     * The Bluetooth service is ready, and the permission check is the entry point to the whole
     * scan-and-connect flow.
     */
    @Override
    public void onServiceSuccess() {//蓝牙服务开启成功
        checkLocationPermissions();
    }

    /**
     * Detaches the list listener when services are unbound, so the wrapper stops delivering
     * networks here.
     */
    @Override
    public void unbindServices() {
        if (mWifiBleDevice != null) {
            mWifiBleDevice.setOnWifiListListener(null);
        }
    }

    @Override
    public void onServiceErr() {

    }

    @Override
    public void onStartScan() {//开始扫描
        L.iw("开始搜索蓝牙设备");
    }

    /**
     * Connects as soon as an advertisement with the target MAC is seen, compared without regard to
     * case.
     */
    @Override
    public void onScanning(BleValueBean bleValueBean) {//扫描到蓝牙
        if (mBluetoothService == null || TextUtils.isEmpty(mMac) || bleValueBean == null)
            return;
        if (mMac.equalsIgnoreCase(bleValueBean.getMac())) {//扫描到目标设备
            connectBle(mMac);
            L.iw("开始连接BLE设备:" + mMac);
        }
    }

    /**
     * Even if the device was not seen during the scan, a direct connect is still attempted; only a
     * missing service or MAC goes straight to failure.
     */
    @Override
    public void onScanTimeOut() {//扫描超时
        if (mBluetoothService != null && !TextUtils.isEmpty(mMac)) {
            L.iw("搜索超时尝试直接连接:" + mMac);
            connectBle(mMac);
        } else {
            mHandler.sendEmptyMessage(BLE_CONNECT_FAILURE);
        }
    }

    @Override
    public void onConnecting(String mac) {
        L.iw("连接BLE设备中:" + mac);
    }


    /**
     * Disconnects of other devices are ignored. For the target device, a non-zero code is retried:
     * the counter goes 1→2, 2→3, 3→4 with a reconnect each time, and the fourth non-zero
     * disconnect resets it to 1 and fails. A code of 0 fails at once.
     */
    @Override
    public void onDisConnected(String mac, int code) {
        L.iw("BLE设备断开:" + mac + " ||code:" + code);
        if (mac.equalsIgnoreCase(mMac)) {
            if (code != 0 && mConnectErr133 <= 3) {
                mConnectErr133++;
                connectBle(mMac);
                return;
            } else {
                mConnectErr133 = 1;
            }
            // The wrapper and the list are cleared and the wrapper nulled, so BLE_CONNECT_FAILURE
            // takes the failure-screen branch.
            if (mWifiBleDevice != null) {
                mWifiBleDevice.clear();
            }
            if (mList != null) {
                mList.clear();
            }
            mWifiBleDevice = null;
            mHandler.sendEmptyMessage(BLE_CONNECT_FAILURE);
        }
    }

    /**
     * Service discovery on the target MAC is the point where the link is usable, so only then is
     * the wrapper built.
     */
    @Override
    public void onServicesDiscovered(String mac, BleValueBean bleValueBean) {
        if (mac.equalsIgnoreCase(mMac)) {
            connectBleSuccess();
        }
    }

    @Override
    public void bleOpen() {
        L.iw("蓝牙打开,开始搜索");
        startScanBle();
    }

    /**
     * Resets the throttle so the first refresh after Bluetooth comes back is not blocked, and
     * drops the wrapper so it is rebuilt. The dialog is created once and shown again on every
     * close.
     */
    @Override
    public void bleClose() {//蓝牙关闭
        mOldRefreshTime = 0;
        if (mWifiBleDevice != null) {
            mWifiBleDevice.clear();
            mWifiBleDevice = null;
        }
        if (mHintDataDialogFragment == null) {
            mHintDataDialogFragment = HintDataDialogFragment.newInstance()
                    .setTitle(null, 0)
                    .setContent(mContext.getString(R.string.bluetooth_off_tips_txt), true)
                    .setCancel(mContext.getString(R.string.cancel_bt), 0)
                    .setOk(mContext.getString(R.string.ok_bt), 0)
                    .setBackground(true)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {

                        // This two-argument form is the callback used because the dialog was built
                        // with setBackground(true); it asks the system to turn Bluetooth on, which
                        // leads back to bleOpen.
                        @Override
                        public void onSucceedListener(View v, boolean background) {
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivity(intent);
                        }

                        @Override
                        public void onCancelListener(View v) {
                            finish();
                        }
                    });
        }
        mHintDataDialogFragment.show(getSupportFragmentManager());
    }

    /**
     * Receives one scanned network per call; a null bean marks the end of the list and comes
     * either from the device or from SCAN_WIFI_TIMEOUT.
     */
    @Override
    public void onWifiInfo(WifiInfoBean bean) {//wifi信息返回
        if (bean == null) {
            // An empty end-of-list means nothing usable arrived, so the throttle is reset and a
            // new scan is requested right away.
            if (mList.isEmpty()) {
                mOldRefreshTime = 0;//重置数据刷新时间
                refreshWifiList();//重新发起wifi列表的获取
                return;
            }
            // With results in hand, the timeout is cancelled and the spinner hidden; resetting the
            // throttle lets the user refresh immediately.
            mHandler.removeMessages(SCAN_WIFI_TIMEOUT);
            if (mPbBindDeviceWifiListTitle != null) {
                mPbBindDeviceWifiListTitle.setVisibility(View.GONE);
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mOldRefreshTime = 0;//重置数据刷新时间
            return;
        }
        // Weak networks are dropped by absolute RSSI, for example -85 gives 85 and is skipped
        // while -72 is kept, and the network the device already uses is dropped too.
        if (Math.abs(bean.getRssi()) >= 80 || bean.getSsid().equals(mDeviceSsid)) {
            return;
        }
        WifiInfoDataBean wifiInfo = new WifiInfoDataBean(bean.getSsid(), bean.getAuth(), bean.getBssid(), bean.getRssi());
        // Duplicates are decided by WifiInfoDataBean.equals, so repeated reports of the same
        // network add nothing.
        if (mList.contains(wifiInfo)) {
            return;
        }
        L.iw("收到的WIFI信息:" + bean.toString());
        // A saved password for the same SSID is attached so the configuration screen can prefill
        // it.
        wifiInfo.setPassword(getSaveWifiPwd(wifiInfo.getSsid()));
        mList.add(wifiInfo);
        // The list is kept in the bean's natural order after every insert.
        Collections.sort(mList);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // The phone's SSID is compared without regard to case, and a match opens configuration for
        // that network automatically; status updates are detached first for the same reason as in
        // onItemClick.
        if (bean.getSsid().equalsIgnoreCase(mPhoneCurrentWifiSsid) && !mWifiConfig) {//如果是手机所连接的wifi且不是单纯修改wifi配置则启动配置界面
            if (mWifiBleDevice != null) {
                mWifiBleDevice.removeOnWifiStatusListener(this);
            }
            L.iw("选择的WIFI信息:" + wifiInfo.toString());
            Intent intent = new Intent(mContext, WifiConfigurationActivity.class);
            intent.putExtra("WIFI_INFO", wifiInfo);
            intent.putExtra("DEVICE_IMEI_MAC", mMac);
            intent.putExtra("WIFI_CONFIG", mWifiConfig);
            startActivityForResult(intent, WIFI_CONFIGURATION_ACTIVITY);
        }
    }

    /**
     * Returns the password of the first saved row whose SSID matches exactly, case-sensitive, or
     * an empty string when nothing matches or there is no data.
     */
    private String getSaveWifiPwd(String ssid) {
        if (mWifiTableList != null && !TextUtils.isEmpty(ssid)) {
            for (WifiTable wifiTable : mWifiTableList) {
                if (wifiTable.getSsid().equals(ssid)) {
                    return wifiTable.getPassword();
                }
            }
        }
        return "";
    }

    /**
     * Handles the device's own connection report, which is expected once per refresh, so the
     * listener removes itself first. State 4 is the only value that shows the connected panel and
     * sets the tag myFinish checks.
     */
    @Override
    public void onWifiStatus(String mac, WifiStatusBean bean) {
        L.iw("设备返回的wifi信息:" + bean.toString());
        if (mWifiBleDevice != null) {
            mWifiBleDevice.removeOnWifiStatusListener(this);
        }
        if (bean.getState() == 4) {
            L.iw("当前已连接的wifi信息:" + bean.toString());
            mDeviceSsid = bean.getSsid();
            SP.getInstance().setDeviceSsid(mDeviceSsid);
            if (mClConnectWifiInfo != null) {
                mClConnectWifiInfo.setVisibility(View.VISIBLE);
                mTvWifiSsid.setText(mDeviceSsid);
                mTvWifiSsid.setTag(true);
                // Icons are picked by absolute RSSI: below 60, below 80, below 100, and anything
                // else; for example, -75 gives 75 and the second icon.
                int rssi = Math.abs(bean.getRssi());
                int resId;
                if (rssi < 60) {
                    resId = R.mipmap.money_wifi_ble_wifi_signal_icon8;
                } else if (rssi < 80) {
                    resId = R.mipmap.money_wifi_ble_wifi_signal_icon6;
                } else if (rssi < 100) {
                    resId = R.mipmap.money_wifi_ble_wifi_signal_icon4;
                } else {
                    resId = R.mipmap.money_wifi_ble_wifi_signal_icon2;
                }
                if (img_wifi_rssi != null) {
                    img_wifi_rssi.setImageResource(resId);
                }
                // Outside config-only mode, a device already on Wi-Fi skips selection and this
                // screen is replaced by the result screen.
                if (!mWifiConfig) {
                    Intent intent = new Intent(mContext, WifiConfigurationResultActivity.class);
                    intent.putExtra("DEVICE_IMEI_MAC", mac);
                    intent.putExtra("WIFI_CONFIG", mWifiConfig);
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            // Any other state clears the stored device SSID and hides the panel, so no network is
            // filtered out of the scan.
            mDeviceSsid = "";
            SP.getInstance().setDeviceSsid("");
            if (mClConnectWifiInfo != null) {
                mClConnectWifiInfo.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Both listeners are removed so the wrapper stops calling back into this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWifiBleDevice != null) {
            mWifiBleDevice.setOnWifiListListener(null);
            mWifiBleDevice.removeOnWifiStatusListener(this);
        }
    }
}
