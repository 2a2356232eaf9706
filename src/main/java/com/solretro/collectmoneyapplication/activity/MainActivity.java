/*
 * Runs the main screen once a user is logged in: two tagged fragments sit under a bottom
 * navigation bar, and the activity binds CollectMoneyService and ELinkBleServer and registers a
 * LocalBroadcastManager receiver. Device replies come into DeviceStateReceiver and become
 * BIND_MESSAGE handler messages. uiHandlerMessage then rebroadcasts the device status, parses
 * power and version, and on the first heartbeat starts the MQTT config request and a firmware
 * check. A scanned QR code leads either to BindDeviceResultActivity or, for the Bluetooth device
 * types, to a location check, a 30 s BLE scan through mOnCallbackBle and a connection. A Wi-Fi
 * status query then chooses between automatic binding and a manual Wi-Fi setup prompt. App and
 * firmware updates, MQTT config, SIM config and hint announcements run at startup and again when
 * the app returns to the foreground, at most once per 60 s.
 */
package com.solretro.collectmoneyapplication.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.ailipushlibrary.AliPushUtils;
import com.solretro.blelibrary.bean.BleValueBean;
import com.solretro.blelibrary.config.BleConfig;
import com.solretro.blelibrary.device.BleDevice;
import com.solretro.blelibrary.listener.OnCallbackBle;
import com.solretro.blelibrary.server.ELinkBleServer;
import com.solretro.collectmoneyapplication.Listener.OnFrontDeskListener;
import com.solretro.collectmoneyapplication.Listener.OnMessageListener;
import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.MyApplication;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.activity.bindDevice.BindBTDeviceResultActivity;
import com.solretro.collectmoneyapplication.activity.bindDevice.BindDeviceResultActivity;
import com.solretro.collectmoneyapplication.activity.bindDevice.BleConnectFailureActivity;
import com.solretro.collectmoneyapplication.activity.bindDevice.WifiAutoBindDevice;
import com.solretro.collectmoneyapplication.activity.bindDevice.WifiAutoBindDeviceUtils;
import com.solretro.collectmoneyapplication.activity.bindDevice.WifiListActivity;
import com.solretro.collectmoneyapplication.activity.model.MainActivityModel;
import com.solretro.collectmoneyapplication.bean.AppAnnouncementInfoBean;
import com.solretro.collectmoneyapplication.ble.WifiBleDevice;
import com.solretro.collectmoneyapplication.ble.WifiBleTtsDevice;
import com.solretro.collectmoneyapplication.ble.WifiStatusBean;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.config.MqttPublicConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.HintDataProgressDialogFragment;
import com.solretro.collectmoneyapplication.dialog.HintExitUserActivity;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.dialog.MoveDataOneDialogFragment;
import com.solretro.collectmoneyapplication.http.AppInfoAndActiveUtils;
import com.solretro.collectmoneyapplication.service.CollectMoneyService;
import com.solretro.collectmoneyapplication.service.accessibility.MyAccessibilityServiceUtils;
import com.solretro.collectmoneyapplication.utils.AppAnnouncementInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppPhoneInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.AppStartMarketUtils;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.AppUpdateUtils;
import com.solretro.collectmoneyapplication.utils.AppWhitelistUtils;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.FileProvider7;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.collectmoneyapplication.utils.TextForegroundColorUtils;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.BaseHttpBean;
import com.solretro.httplibrary.app.bean.AppUpdateBean;
import com.solretro.httplibrary.bean.ConfMqttHttpBean;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.MessageInfoBean;
import com.solretro.httplibrary.bean.UpdateBean;
import com.solretro.httplibrary.bean.UpdateListHttpBean;
import com.solretro.httplibrary.oss.OnOssConfigListener;
import com.solretro.httplibrary.oss.OssConfigUtils;
import com.solretro.httplibrary.oss.bean.OssConfigBean;
import com.solretro.httplibrary.oss.bean.SimRechargeInfoBean;
import com.solretro.httplibrary.utils.Base64TeaUitls;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the listener for the bound service's messages (onReceive, onBt*), for foreground
 * changes, app and firmware update checks and downloads, EasyPermissions results, Wi-Fi status
 * from a BLE device and bottom navigation taps. Each of these arrives through a registration made
 * in initData, in the service connection or in the BLE callback below.
 */
public class MainActivity extends AppBaseActivity implements OnMessageListener, OnFrontDeskListener, AppUpdateUtils.OnCheckUpdateListener, EasyPermissions.PermissionCallbacks, WifiBleDevice.onWifiStatusListener, AppUpdateUtils.OnDownloadFileListener, BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Request codes for startActivityForResult and permission requests. LOCATION_CAMERA is used
     * both as the EasyPermissions request code and as the code passed when the location settings
     * screen is opened.
     */
    public static final int RC_CAMERA = 0x01;
    public static final int LOCATION_CAMERA = 0x02;
    public static final int BIND_DEVICE = 0x03;
    public static final int REQUEST_ENABLE_BT = 0x04;
    public static final int ACCESSIBILITY_SERVICE_ACTIVITY = 0x65;
    /**
     * Handler message kinds that uiHandlerMessage dispatches on. They are matched against msg.what
     * and never against activity request codes, so BIND_MESSAGE and REQUEST_CODE_SCAN can share
     * the value 0x01 without a clash.
     */
    private static final int BIND_MESSAGE = 0x01;
    private static final int GET_MQTT_CONFIG = 0x2;
    public static final int REQUEST_CODE_SCAN = 0x1;
    private static final int WIFI_AUTO_BIND_TIMEOUT = 0x5;
    /**
     * Tags used in initData to add the two fragments and used later by findFragmentByTag to fetch
     * them again. Renaming one here changes both sides together.
     */
    public static final String me = "me";
    public static final String device = "device";


    /**
     * A badge TextView that initView inflates into the third bottom-navigation item;
     * showNewMessage switches it between VISIBLE and GONE.
     */
    private TextView mBadgeView;
    private BottomNavigationView mBottomNavigationView;
    private FrameLayout mFrameLayout;
    /**
     * Menu id of the fragment currently shown. 0 means nothing has been chosen yet.
     * showSelectFragment does nothing when it is asked for this same id.
     */
    private int selectedItemId = 0;
    private FragmentManager mFragmentManager;

    /**
     * Created in initData after the login check. onFrontDesk creates it again if it is still null,
     * because getConfMqtt and the firmware list request depend on it.
     */
    private volatile AppHttpUtils mAppHttpUtils;
    private CollectMoneyService mServiceMqtt;
    private Intent mBindIntentMqtt;
    /**
     * Wi-Fi device state. It is -1 before any check. BIND_MESSAGE sets it from arg1: 0 when there
     * is no heartbeat, 1 when a heartbeat arrived. It is forced back to 0 when a firmware update
     * starts or the MQTT config is switched. checkUpdateDevice and getConfMqtt branch on it.
     */
    private int mDeviceWifiStatus = -1;
    /**
     * BLE link state. It becomes 1 when a reply arrives on the BLE topic and 0 when a BLE
     * broadcast carries no topic. checkUpdateDevice treats the device as reachable if either this
     * or the Wi-Fi state is above 0.
     */
    private int mDeviceBleStatus = -1;
    /**
     * Makes sure only the first BIND_MESSAGE asks for the MQTT config at once. GET_MQTT_CONFIG
     * also sets it, so a heartbeat that arrives after the delayed request does not send a second
     * one.
     */
    private boolean mFirstStart = false;
    private TextView mTvBetaLogo;
    private HintDataProgressDialogFragment mHintDataProgressDialogFragmentUpdateApp;
    private SendMessageUtils mMqttMessageUtils;
    private HintDataDialogFragment mHintDataDialogFragmentNotify;
    private HintDataDialogFragment mWechatNotificationInfoNotify;
    private HintDataDialogFragment mHintDataDialogFragmentUpdateDevice;
    /**
     * Both flags start true. They turn false through a dialog's onOpenShow callback, and
     * refreshAnnouncementInfo shows the matching dialog again on every resume while they stay
     * false.
     */
    private boolean mNotificationStatus = true;
    private boolean mWechatNotificationInfoStatus = true;
    /**
     * Time of the last firmware check that ended with no update, or of the last firmware update
     * the user started. 0 means neither has happened yet. It drives the first automatic check in
     * BIND_MESSAGE and the 60 s throttle in checkUpdateDevice.
     */
    private long mOldUpdateDeviceTime = 0L;
    /**
     * Set when a push message signals a login elsewhere. The next onResume opens
     * HintExitUserActivity once more and then clears the flag.
     */
    private boolean mExitActivity = false;
    private DeviceStateReceiver mDeviceStateReceiver = null;

    /**
     * Must-upload flag from the last app update bean. It stays -1 until a non-null bean arrives.
     * While it is 1, refreshSIMTime leaves the Me page alone so the forced-update dialog is not
     * covered.
     */
    private int apkMustUpload = -1;
    private HintDataDialogFragment mWechatNotify;
    private LinearLayout ll_merge_qr_code;
    private AppUpdateUtils mAppUpdateUtils;
    /**
     * When the service connects, it is stored, this activity is registered for its messages and a
     * device status check starts at once. Any exception, such as a failed binder cast, is printed
     * and swallowed, so mServiceMqtt can stay null.
     */
    private ServiceConnection mFhrSConMqtt = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //服务与界面连接成功
            try {
                L.i(TAG, "服务与界面建立连接成功");
                mServiceMqtt = ((CollectMoneyService.MainBinder) service).getService();
                mServiceMqtt.setOnMessageListener(MainActivity.this);
                //进入页面开始检查设备状态
                checkDeviceStatus(SP.getInstance().getDeviceId());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //服务与界面连接断开
            L.e(TAG, "服务与界面连接断开");
            // With the reference cleared, checkDeviceStatus falls back to posting an offline
            // BIND_MESSAGE, and the debug dialog and updateWeatherData lose their target.
            mServiceMqtt = null;
        }
    };


    private Intent mBindIntentBle;
    private ELinkBleServer mServiceBle;
    /**
     * The BLE service connection only stores the service. scanBleDevice does nothing while
     * mServiceBle is null, so a scan cannot start before this connect callback has run.
     */
    private ServiceConnection mFhrSConBle = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //服务与界面连接成功
            L.i(TAG, "服务与界面建立连接成功");
            mServiceBle = ((ELinkBleServer.BluetoothBinder) service).getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //服务与界面连接断开
            L.e(TAG, "服务与界面连接断开");
            mServiceBle = null;
        }
    };
    /**
     * Non-null while the background-network warning should stay up. onResume shows it again, and
     * either dialog button sets it back to null.
     */
    private HintDataDialogFragment mAPPBackstageNetworkNotify;
    private MainActivityModel mMainActivityModel;
    private HintDataDialogFragment mUpdateMqttConfig;
    private HintDataDialogFragment mFrontDeskDialog;

    private WifiBleDevice mWifiBleDevice;
    /**
     * Device type value read from SP when a scan starts. onScanning ignores any advertisement with
     * a different CID. After connecting, the value picks WifiBleDevice (42), WifiBleTtsDevice (71)
     * or the Bluetooth result screen (49).
     */
    private int mDeviceCid;
    private WifiAutoBindDeviceUtils mWifiAutoBindDeviceUtils;
    /**
     * Number of floating-window permission checks that found no permission. It goes back to 0 once
     * the permission is present, and it limits the prompt to the first two failures.
     */
    private int mFrontDeskErr;
    private HintDataDialogFragment mHintDataDialogFragmentPairing;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    private HintDataDialogFragment mHintDataDialogFragmentBtScanErr=null;
    /**
     * Time of the last foreground refresh in onFrontDesk. It starts at 0, so the first return to
     * the foreground always passes the 60 s gate.
     */
    private long mOldCheckUpdateTime;
    /**
     * MAC address chosen during a bind scan. Empty or null means no device is chosen yet, which
     * lets onScanning accept the first match. It is set to null after a connection finally fails.
     */
    private String mBindDeviceMac="";
    /**
     * Signal threshold for bind scans. Only results with RSSI strictly greater are taken: -55
     * passes, while -60 and -70 are ignored, so the device has to be close.
     */
    private int mBindDeviceRssi=-60;

    /**
     * Callback that drives one BLE bind attempt: scan for a device of the expected CID, connect,
     * retry after failed disconnects, and after service discovery either query Wi-Fi status or
     * open the Bluetooth bind result screen. Each ending path calls setOnCallback(null), so events
     * from later scans do not reach it.
     */
    private OnCallbackBle mOnCallbackBle = new OnCallbackBle() {
        // Reconnect counter. It starts at 1 and another attempt is made while it is 5 or less.
        // Failures at values 1 through 5 each reconnect, the sixth failure gives up, and the
        // counter goes back to 1. It lives in this single callback object, so it carries over
        // between bind attempts.
        private int mConnectErr133 =1;
        @Override
        public void onStartScan() {
            showDialog();
        }

        @Override
        public void onScanning(BleValueBean scanResult) {
            // Acts only while no MAC is chosen and the RSSI beats the threshold. Once a match sets
            // mBindDeviceMac, later scan results are ignored.
            if(TextUtils.isEmpty(mBindDeviceMac)&&scanResult.getRssi()>mBindDeviceRssi) {
                if(mDeviceCid !=scanResult.getCid()){
                    L.i("搜索到设备但是广播CID错误:"+scanResult.getCid()+" CID:"+scanResult.getCid()+" DeviceCid:"+ mDeviceCid);
                    return;
                }
                L.iw("搜索到符合要求的设备:"+scanResult.getMac()+" CID:"+scanResult.getCid());
                // All three accepted CIDs stop the scan and connect. CID 49 also sets BleConfig's
                // handshake status for the MAC first. A result whose CID matches mDeviceCid but is
                // none of these three is logged and nothing else happens.
                if(scanResult.getCid() == 42 ) {
                    mBindDeviceMac = scanResult.getMac();
                    mServiceBle.stopScan();
                    mServiceBle.connectDevice(mBindDeviceMac);
                }else if (scanResult.getCid()  == 71){
                    mBindDeviceMac = scanResult.getMac();
                    mServiceBle.stopScan();
                    mServiceBle.connectDevice(mBindDeviceMac);
                }else if (scanResult.getCid() == 49) {
                    mBindDeviceMac = scanResult.getMac();
                    BleConfig.setHandshakeStatus(mBindDeviceMac, true);
                    mServiceBle.stopScan();
                    mServiceBle.connectDevice(mBindDeviceMac);
                }
            }
        }

        @Override
        public void onScanTimeOut() {
            // The scan ran its full 30 s. If a device was chosen, connecting is tried again.
            // Otherwise the loading dialog closes, the callback is detached and the connection
            // failure screen opens under BIND_DEVICE.
            if(!TextUtils.isEmpty(mBindDeviceMac)){
                //已找到设备则在扫描结束后连接
                mServiceBle.connectDevice(mBindDeviceMac);
            }else {
                L.iw("设备搜索超时:"+mBindDeviceMac);
                dismissDialog();
                mServiceBle.setOnCallback(null);
                Intent intent = new Intent(mContext, BleConnectFailureActivity.class);
                startActivityForResult(intent, BIND_DEVICE);
            }
        }

        @Override
        public void onDisConnected(String mac, int code) {
            // Disconnects from other MACs are ignored. For the chosen device, a non-zero code
            // triggers a reconnect within the retry budget. Code 0, or an exhausted budget, ends
            // the attempt on the failure screen.
            if (TextUtils.equals(mBindDeviceMac, mac)) {
                L.iw("WIFI+BLE设备连接断开:" + mac+" ||code="+code);
                if(code!=0&&mConnectErr133<=5){
                    mConnectErr133++;
                    mServiceBle.connectDevice(mBindDeviceMac);
                    return;
                }
                mConnectErr133=1;
                dismissDialog();
                mBindDeviceMac = null;
                mServiceBle.setOnCallback(null);
                Intent intent = new Intent(mContext, BleConnectFailureActivity.class);
                startActivityForResult(intent, BIND_DEVICE);
            }
        }

        @Override
        public void onServicesDiscovered(String mac, BleValueBean scanResult) {
            // The callback is detached as soon as services are found, so the rest of the flow runs
            // through the Wi-Fi status listener and the handler, not this callback.
            if (TextUtils.equals(mBindDeviceMac, mac)) {
                mServiceBle.setOnCallback(null);
                BleDevice bleDevice = mServiceBle.getBleDevice(mac);
                // Wi-Fi devices: the listener is registered and the Wi-Fi status is asked for
                // after 500 ms. A WIFI_AUTO_BIND_TIMEOUT carrying the MAC is also queued for 5000
                // ms. onWifiStatus removes it if the answer comes first; otherwise the manual
                // setup prompt appears.
                if (mDeviceCid == 42||mDeviceCid==71) {
                    if(mDeviceCid == 42) {
                        mWifiBleDevice = WifiBleDevice.getInstance(bleDevice);
                    }else {
                        mWifiBleDevice = WifiBleTtsDevice.getInstance(bleDevice);
                    }
                    if(mWifiBleDevice!=null){
                        mWifiBleDevice.addOnWifiStatusListener(MainActivity.this);
                        mHandler.postDelayed(() -> mWifiBleDevice.getWifiStatus(),500);
                    }
                    Message msg = Message.obtain();
                    msg.what = WIFI_AUTO_BIND_TIMEOUT;
                    msg.arg1 = mDeviceCid;
                    msg.obj = mac;
                    mHandler.sendMessageDelayed(msg,5000);
                } else if (mDeviceCid == 49) {
                    dismissDialog();
                    Intent intent = new Intent(mContext, BindBTDeviceResultActivity.class);
                    intent.putExtra("DEVICE_IMEI_MAC", mac);
                    startActivityForResult(intent, BIND_DEVICE);
                }
            }
        }

        @Override
        public void bleOpen() {
            // Bluetooth was switched on, so the permission and location checks run again, and they
            // end in scanBleDevice if everything is granted.
            checkLocationPermissions();
        }

        @Override
        public void bleClose() {
            // Bluetooth is off: the loading dialog closes and the system enable-Bluetooth request
            // opens under REQUEST_ENABLE_BT.
            dismissDialog();
            //蓝牙已经关闭,提示用户开启
            Intent bleOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bleOnIntent,REQUEST_ENABLE_BT);
        }
    };

    @Override
    protected void uiHandlerMessage(Message msg) {
        switch (msg.what) {
            case BIND_MESSAGE:
                //检查wifi设备状态的回调
                int status = msg.arg1;
                mDeviceWifiStatus = status;
                String heartbeatData = (String) msg.obj;
                // The first status message, online or not, pulls the MQTT config forward instead
                // of waiting for the 30 s delay queued in initData.
                if (!mFirstStart) {
                    mFirstStart = true;
                    mHandler.sendEmptyMessage(GET_MQTT_CONFIG);
                }

                //发广播给设备提示现在的状态
                Intent intent = new Intent(BroadcastConfig.APP_REFRESH_DEVICE);
                intent.putExtra(BroadcastConfig.APP_REFRESH_DEVICE, mDeviceWifiStatus);
                intent.putExtra(BroadcastConfig.DEVICE_HEARTBEAT_DATA_KEY, heartbeatData);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                // Without heartbeat text there is nothing to parse, so the power, version and
                // firmware steps are skipped.
                if (TextUtils.isEmpty(heartbeatData)) {
                    return;
                }
                //解析数据,获取设备电量和版本号等信息
                refreshPowerAndVersion(heartbeatData);

                // Only the first heartbeat since startup runs an automatic firmware check. After
                // that, mOldUpdateDeviceTime is non-zero once a check finds nothing or an update
                // is started.
                if (mOldUpdateDeviceTime == 0) {
                    //尚未检查过设备更新时检查一次
                    checkUpdateDevice(false);
                }
                break;
            case GET_MQTT_CONFIG:
                //获取mqtt服务配置
                L.iw("mqtt信息请求");
                // Drops any pending delayed request, such as the 30 s one from initData, so one
                // trigger gives one request.
                mHandler.removeMessages(GET_MQTT_CONFIG);
                mFirstStart = true;
                getConfMqtt();
                break;
            // Reached from the 5 s timeout, from a failed automatic bind, or from a device that
            // reported it is not connected. Each path ends here in the manual Wi-Fi setup prompt.
            case WIFI_AUTO_BIND_TIMEOUT:
                dismissDialog();
                if(mWifiBleDevice!=null){
                    mWifiBleDevice.removeOnWifiStatusListener(this);
                }
                // Other queued timeouts are removed so the prompt is not shown a second time for
                // the same attempt.
                mHandler.removeMessages(WIFI_AUTO_BIND_TIMEOUT);//清除超时问题
                String macWifi = (String) msg.obj;
                // A message without a MAC only closes the loading dialog and detaches the
                // listener.
                if(TextUtils.isEmpty(macWifi)){
                    return;
                }
                // The MAC is stored, listeners are refreshed with status -1 and an APP_LOGIN
                // broadcast, and the hint is spoken before the dialog opens.
                SP.getInstance().setDeviceMac(macWifi);
                Intent refreshIntent = new Intent(BroadcastConfig.APP_REFRESH_DEVICE);
                refreshIntent.putExtra(BroadcastConfig.APP_REFRESH_DEVICE,-1);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(refreshIntent);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BroadcastConfig.APP_LOGIN));
                AppTTSUtils.getInstance(mContext).startTTS(getString(R.string.goto_config_wifi_hint));
                // OK opens WifiListActivity for this MAC under BIND_DEVICE. Cancel re-evaluates
                // the announcement hints.
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0).setContent(getString(R.string.goto_config_wifi_hint), true)
                        .setOk(getString(R.string.goto_config), 0).setCancel("", 0).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onCancelListener(View v) {
                                refreshAnnouncementInfo();
                            }

                            @Override
                            public void onSucceedListener(View v) {
                                Intent intent1=new Intent();
                                intent1.setClass(mContext, WifiListActivity.class);
                                intent1.putExtra("DEVICE_IMEI_MAC",macWifi);
                                startActivityForResult(intent1, BIND_DEVICE);
                            }
                        }).show(getSupportFragmentManager());
                break;
            default:
        }

    }

    /**
     * Parses the text after the last colon of a HEART:Device:Power: message as comma-separated
     * fields. For example, "HEART:Device:Power:3950,LM04A,1" gives power 3950 and version LM04A,
     * and status 1 shows the update-started toast and sets the Wi-Fi state to 0. Text without a
     * comma, or with only one field, is ignored.
     */
    private void refreshPowerAndVersion(String heartbeatData) {
        if(heartbeatData.startsWith("HEART:Device:Power:")){
            //解析数据,获取设备电量和版本号等信息
            String heart = heartbeatData.substring(heartbeatData.lastIndexOf(":")+1);
            try{
                //可能是空数据
                if(heart.contains(",")){
                    String[] split = heart.split(",");
                    if(split.length>1) {
                        // A power value that cannot be parsed stays 0. checkUpdateDevice reads 0
                        // as unknown, so it does not block an update the way a low reading does.
                        int power = 0;
                        try {
                            power = Integer.parseInt(split[0]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // The beta label is hidden in initView. It is updated here anyway, so
                        // making it visible shows the app version plus the latest power reading.
                        if (mTvBetaLogo != null) {
                            int finalPower = power;
                            mTvBetaLogo.post(() -> {
                                String str="测试版:V" + AppPhoneInfoUtils.getVersionName(mContext);
                                mTvBetaLogo.setText(str+"\n电量:"+ finalPower);
                            });
                        }
                        SP.getInstance().setDevicePower(power);//缓存为电量
                        String version = split[1];
                        //结构为HEART:Device:Power:电量,版本号,更新状态（1，开始更新；2，更新失败）,...
                        if (split.length > 2) {
                            int updateStatus = 0;
                            try {
                                updateStatus = Integer.parseInt(split[2]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Status 1 sets the Wi-Fi state to 0, so checkUpdateDevice reports the
                            // device offline unless BLE is up, and getConfMqtt takes its
                            // switch-without-dialog path while the update runs.
                            if (updateStatus == 1) {
                                MyToast.makeText(mContext, getString(R.string.update_start), Toast.LENGTH_SHORT);
                                mDeviceWifiStatus = 0;
                            } else if (updateStatus == 2) {
                                L.iw("OTA升级失败:" + heartbeatData);
                                MyToast.makeText(mContext, getString(R.string.update_err), Toast.LENGTH_SHORT);
                            }

                            try {
                                if(split.length>3){
                                    Integer.parseInt(split[3]);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Passed on only when it starts with "LM", in any case.
                        // refreshDeviceVersion ignores other versions.
                        refreshDeviceVersion(version);
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void initListener() {
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);
        ll_merge_qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, MergeQrCodeActivity.class));
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.device_menu:
            case R.id.me_menu:
                showSelectFragment(id);
                break;
            case R.id.merge_menu:
                startActivity(new Intent(mContext, MergeQrCodeActivity.class));
                break;
        }

        return true;
    }

    @Override
    protected void initData() {
        mMainActivityModel = new MainActivityModel();
        long userId = SP.getInstance().getUserId();
        String userAccount = SP.getInstance().getUserAccount();
        if (userId > 0 && !TextUtils.isEmpty(userAccount)) {
            MyApplication.getInstance().setOnFrontDeskListener(this);
            DeviceFragment deviceFragment = new DeviceFragment();
            MeFragment meFragment = new MeFragment();
            mFragmentManager = getSupportFragmentManager();
            // Both fragments are added once and the Me fragment is hidden. showSelectFragment
            // later only toggles hide and show, so each fragment keeps its views and state while
            // the user switches tabs.
            mFragmentManager.beginTransaction()
                    .add(R.id.frameLayout, deviceFragment, device)
                    .show(deviceFragment)
                    .add(R.id.frameLayout, meFragment, me)
                    .hide(meFragment)
                    .commit();
            selectedItemId = mBottomNavigationView.getSelectedItemId();
            mBottomNavigationView.setItemIconTintList(null);
            // Asks to ignore battery optimization unless AppWhitelistUtils.isXiaomi() reports
            // true.
            if(!AppWhitelistUtils.isXiaomi()){
                //检测电池优化
                AppStart.ignoreBatteryOptimization(this);
            }
        } else {
            MyApplication.getInstance().setOnFrontDeskListener(null);
            finish();
            //未登录跳转至登录界面
            Intent loginIntent = new Intent(mContext, LoginActivity.class);
            startActivity(loginIntent);
            return;
        }
        // Services are bound only after the login check passed. The MQTT service's connect
        // callback then runs the first device status check.
        bindService();
        mAppHttpUtils = new AppHttpUtils();
        if (selectedItemId != 0) {
            showSelectFragment(selectedItemId);
        }

        initReceiver();
        //更新设备信息
        refreshDeviceInfo();
        updatePhoneInfo();
        // With a bound device, the MQTT config waits 30 s or until the first status message,
        // whichever comes first. Without one, it is requested at once.
        if(SP.getInstance().getDeviceId()>0) {
            mHandler.sendEmptyMessageDelayed(GET_MQTT_CONFIG,30 * 1000);
        }else {
            mHandler.sendEmptyMessage(GET_MQTT_CONFIG);
        }
        //检查应用更新
        checkUpdateApp(false);
        // Runs the floating-window check when AppWhitelistUtils.isVIVO() is false and the start
        // counter is below 1. onResume covers the other case after 500 ms. Setting the counter to
        // 1 at the end makes later initData runs skip the check while it stays 1.
        if (!AppWhitelistUtils.isVIVO()&&SP.getInstance().getDayStartAppNumber() < 1) {
            //检测是否具有悬浮窗权限
            checkFrontDeskPermissions();
        }
        refreshSimConfig();
        //显示自启动提示
        mMainActivityModel.showAutoStartAppHint(this);
        SP.getInstance().setDayStartAppNumber(1);
    }

    private void initReceiver() {
        // Registers the receiver only once, guarded by the null check, for device replies, BLE
        // replies, push messages, the TTS stop request and unbind events. onDestroy unregisters
        // it. A registration failure is logged and otherwise ignored.
        try {
            //注册广播
            if (mDeviceStateReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                mDeviceStateReceiver = new DeviceStateReceiver();
                intentFilter.addAction(BroadcastConfig.DEVICE_RETURN_BROADCAST);
                intentFilter.addAction(BroadcastConfig.AILI_PUSH_APP_MESSAGE);
                intentFilter.addAction(BroadcastConfig.STOP_TTS_SERVICE);
                intentFilter.addAction(BroadcastConfig.BLE_DEVICE_RETURN_BROADCAST);
                intentFilter.addAction(BroadcastConfig.DEVICE_UNBIND);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeviceStateReceiver, intentFilter);
            }
        } catch (IllegalArgumentException e) {
            L.e("注册广播失败:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 刷新设备版本号
     *
     * @param version
     */

    public void refreshDeviceVersion(String version) {
        if(!TextUtils.isEmpty(version)&&version.toUpperCase().startsWith("LM")) {
            //需要自己查找MeFragment。仅显示
            MeFragment meFragment = (MeFragment) mFragmentManager.findFragmentByTag(me);
            if (meFragment != null) {
                meFragment.refreshDeviceVersion(version);
            }

            //需要自己查找DeviceFragment。仅显示
            DeviceFragment deviceFragment = (DeviceFragment) mFragmentManager.findFragmentByTag(device);
            if (deviceFragment != null) {
                deviceFragment. getViewInfo(version);
            }
        }
    }

    /**
     * 去充值
     * @param isSimSetMustUpload
     */
    public void gotoRecharge(boolean isSimSetMustUpload) {
        //需要自己查找MeFragment。仅显示
        MeFragment meFragment = (MeFragment) mFragmentManager.findFragmentByTag(me);
        if (meFragment != null) {
            meFragment.gotoRecharge(isSimSetMustUpload);
       }
    }

    /**
     * 更新sim卡时间
     *
     * @param run
     */
    public void refreshSIMTime(boolean run) {
        //需要自己查找MeFragment。仅显示
        MeFragment meFragment = (MeFragment) mFragmentManager.findFragmentByTag(me);
        if (meFragment != null) {
            if(apkMustUpload!=1) {
                meFragment.refreshSIMTime(run);
            }
        }
    }

    /**
     * 更新消息通知
     */
    public void refreshMessageCenter() {
        //需要自己查找MeFragment。仅显示
        MeFragment meFragment = (MeFragment) mFragmentManager.findFragmentByTag(me);
        if (meFragment != null) {
            meFragment.refreshMessageStatus();
        }
    }

    /**
     * 显示设备列表界面
     */

    public void showHome() {
        if (mBottomNavigationView != null) {
            mBottomNavigationView.setSelectedItemId(R.id.device_menu);
        }
    }

    /**
     * 显示选中的fragment
     *
     * @param itemId
     */
    private void showSelectFragment(int itemId) {
        if (itemId != selectedItemId) {
            mFragmentManager = getSupportFragmentManager();
            selectedItemId = itemId;
            Fragment deviceMenu = mFragmentManager.findFragmentByTag(device);
            Fragment menuMe = mFragmentManager.findFragmentByTag(me);
            if (deviceMenu == null || menuMe == null) {
                return;
            }
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            switch (itemId) {
                case R.id.device_menu:
                    fragmentTransaction.hide(menuMe).show(deviceMenu);
                    break;
                case R.id.me_menu:
                    fragmentTransaction.hide(deviceMenu).show(menuMe);
                    break;
                default:
            }
            //解决点击底部导航引起 Can not perform this action after onSaveInstanceState的问题
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * A null badge, which means initView has not run yet, is skipped.
     */
    public void showNewMessage(boolean isShow) {
        if (mBadgeView != null) {
            mBadgeView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    protected void initView() {
        mFrameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomNavigationView);
        mTvBetaLogo = (TextView) findViewById(R.id.tv_beta_logo);
        ll_merge_qr_code = (LinearLayout) findViewById(R.id.ll_merge_qr_code);

        BottomNavigationMenuView menuView = (BottomNavigationMenuView)mBottomNavigationView.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView)menuView.getChildAt(2);
        View badge =  LayoutInflater.from(mContext).inflate(R.layout.layout_badge_view, menuView,false );
        mBadgeView = badge.findViewById(R.id.tv_public_type_new);
        itemView.addView(badge);
        mTvBetaLogo.setVisibility(View.GONE);
        // Debug entry: input 1 to 4 selects BT power, BT name, the app store page or a
        // notification refresh broadcast. Any other text is read aloud through AppTTSUtils.
        // Options 1 and 2 call mServiceMqtt directly.
        mTvBetaLogo.setOnClickListener(v -> {
            //测试版调试入口
            MoveDataOneDialogFragment.newInstance().setTitle("1=BT电量;2=BT信息;3=测试应用市场;4=通知;", null)
                    .setContent("", getString(R.string.set_tp_ad_message_hint), 100).setCancel(getString(R.string.cancel_bt), 0)
                    .setOk(getString(R.string.ok_bt), 0).setOnDialogListener(new MoveDataOneDialogFragment.OnDialogListener() {
                        @Override
                        public void tvSucceedListener(View v, String type) {
                            if(type.equalsIgnoreCase("1")){
                                mServiceMqtt.getBtDevicePower();
                            }else if(type.equalsIgnoreCase("2")){
                               mServiceMqtt.getDeviceBtName();
                            }else if(type.equalsIgnoreCase("3")){
                                AppStartMarketUtils.launchAppDetail(mContext);
                            }else if(type.equalsIgnoreCase("4")){
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BroadcastConfig.REFRESH_NOTIFICATION));
                            }else {
                                //其他内容直接播报
                                AppTTSUtils.getInstance(mContext).startTTS(type);
                            }
                            }
                        }).show(getSupportFragmentManager());

        });
    }


    /**
     * 检查设备状态
     *
     * @param deviceId 设备ID
     */
    public void checkDeviceStatus(int deviceId) {
        if (mServiceMqtt != null) {
            mServiceMqtt.checkDeviceStatus(deviceId);
        } else {
            mHandler.removeMessages(BIND_MESSAGE);
            Message message = new Message();
            message.what = BIND_MESSAGE;
            message.arg1 = 0;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 检查更新
     *
     * @param isMessage
     */
    public void checkUpdateApp(boolean isMessage) {
        if(mAppUpdateUtils==null){
            mAppUpdateUtils = new AppUpdateUtils(mContext);
        }
        mAppUpdateUtils.checkUpdateApp(isMessage, this);
    }

    @Override
    public void onUpdateApp(AppUpdateBean bean) {
        //弹出App下载更新提示框
        MeFragment menuMe = (MeFragment) mFragmentManager.findFragmentByTag(me);
        if (bean == null) {
            if (menuMe != null) {
                menuMe.refreshAppVersion(AppPhoneInfoUtils.getVersionName(mContext));
            }
            refreshSIMTime(false);
            return;
        }
        apkMustUpload = bean.getMustUpload();
        String url = bean.getDownloadUrl();
        String updateContent = bean.getUpdateContent();
        String version = bean.getVersion();
        if(TextUtils.isEmpty(updateContent)){
            updateContent = mContext.getString(R.string.mandatory_update);
        }
        if (menuMe != null) {
            menuMe.refreshAppVersion(version);
        }
        String ok = getString(R.string.update_bt);
        if (apkMustUpload == 1) {
            if (mHintDataProgressDialogFragmentUpdateApp == null) {
                mHintDataProgressDialogFragmentUpdateApp = HintDataProgressDialogFragment.newInstance().setTitle(mContext.getString(R.string.app_update), 0)
                        .setContent(updateContent, true).setCancel(null, 0).setOk(ok, 0).setOnDialogListener(new HintDataProgressDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View v) {
                                mAppUpdateUtils.updateDownloadApp(url, version, MainActivity.this);
                            }
                        });
            }
        } else {
            refreshSIMTime(false);
            if (mHintDataProgressDialogFragmentUpdateApp == null) {
                mHintDataProgressDialogFragmentUpdateApp = HintDataProgressDialogFragment.newInstance().setTitle(getString(R.string.app_update), 0)
                        .setContent(updateContent, true).setCancel(null, 0).setCancel(getString(R.string.cancel_bt), 0).setOk(ok, 0).setOnDialogListener(new HintDataProgressDialogFragment.onDialogListener() {
                    @Override
                    public void onSucceedListener(View v) {
                        MyToast.makeText(mContext, getString(R.string.background_download_update), Toast.LENGTH_SHORT);
                        mAppUpdateUtils.updateDownloadApp(url, version, MainActivity.this);
                    }
                });
            }
        }
        mHintDataProgressDialogFragmentUpdateApp.show(getSupportFragmentManager());

    }

    @Override
    public void onDownloadFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHintDataProgressDialogFragmentUpdateApp != null) {
                    mHintDataProgressDialogFragmentUpdateApp.setOk(getString(R.string.try_again_txt), 0);
                }
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.update_app_fail_content)+getString(R.string.app_name), true)
                        .setCancel("", 0)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View v) {
                                AppStartMarketUtils.launchAppDetail(mContext);
                            }
                        }).show(getSupportFragmentManager());
            }
        });
    }

    @Override
    public void onSchedule(float schedule) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHintDataProgressDialogFragmentUpdateApp != null) {
                    mHintDataProgressDialogFragmentUpdateApp.setSchedule((int) schedule);
                }
            }
        });

    }

    @Override
    public void onDownloadSuccess(String outputFile) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppPhoneInfoUtils.install(mContext, FileProvider7.getUriForFile(mContext, new File(outputFile)));
                mHintDataProgressDialogFragmentUpdateApp.setOk(getString(R.string.install_app), 0);
                mHintDataProgressDialogFragmentUpdateApp.setOnDialogListener(new HintDataProgressDialogFragment.onDialogListener() {

                    @Override
                    public void onSucceedListener(View v) {
                        AppPhoneInfoUtils.install(mContext, FileProvider7.getUriForFile(mContext, new File(outputFile)));
                    }
                });
            }
        });

    }

    /**
     * 检测设备版本更新
     *@param isMessage
     *
     */
    public void checkUpdateDevice(boolean isMessage) {
        String deviceVersion = SP.getInstance().getDeviceVersion();
        int deviceId = SP.getInstance().getDeviceId();
        String deviceMac = SP.getInstance().getDeviceMac();
        if (deviceId <= 0) {
            if (isMessage && mContext != null) {
                if (!TextUtils.isEmpty(deviceMac)) {
                    MyToast.makeText(mContext, R.string.server_unbind_device, Toast.LENGTH_SHORT);
                } else {
                    MyToast.makeText(mContext, R.string.unbind_device, Toast.LENGTH_SHORT);
                }
            }
            return;
        }
        if (TextUtils.isEmpty(deviceVersion)) {
            return;
        }
        if (mDeviceWifiStatus <= 0&&mDeviceBleStatus<=0) {
            //未连接,无法更新固件
            if (isMessage && mContext != null) {
                MyToast.makeText(mContext, R.string.device_offline, Toast.LENGTH_SHORT);
            }
            return;
        }
        //限制60s检查一次,防止频繁点击导致无法安全更新
        if (System.currentTimeMillis() - mOldUpdateDeviceTime < 60 * 1000) {
            if (isMessage && mContext != null) {
                MyToast.makeText(mContext, R.string.operation_too_frequently, Toast.LENGTH_SHORT);
            }
            return;
        }
        //根据蓝牙的固件版本判断是更新走公版
        if(!TextUtils.isEmpty(deviceVersion)&&(deviceVersion.startsWith("LM04")||deviceVersion.startsWith("LM02B"))){
            mAppUpdateUtils.checkUpdateDevice(deviceVersion,isMessage,new AppUpdateUtils.OnCheckUpdateListener() {
                @Override
                public void onUpdateApp(AppUpdateBean bean) {
                    // No newer firmware: the time is recorded, the current version is stored as
                    // the latest, and the fragments are refreshed.
                    if (bean == null) {
                        //没有最新数据
                        if (isMessage) {
                            MyToast.makeText(mContext, getString(R.string.latest_version), Toast.LENGTH_SHORT);
                        }
                        //无论如何都记录查询更新时间，减少过于频繁的查询
                        mOldUpdateDeviceTime = System.currentTimeMillis();
                        //记录当前无新版本状态,方便显示版本号后面显示最新
                        SP.getInstance().setDeviceVersionLatest(deviceVersion);
                        SP.getInstance().setDeviceVersion(deviceVersion);
                        refreshDeviceVersion(deviceVersion);
                    }else {
                        String version = bean.getVersion();
                        int devicePower = SP.getInstance().getDevicePower();
                        boolean apkMustUpload = bean.getMustUpload() == 1;
                        String url = bean.getDownloadUrl();
                        String updateContent = bean.getUpdateContent();
                        if(TextUtils.isEmpty(updateContent)){
                            updateContent = getString(R.string.mandatory_update);
                        }
                        //无论更新成功还是失败等都记录版本号
                        SP.getInstance().setDeviceVersionLatest(version);
                        refreshDeviceVersion(deviceVersion);
                        // Power readings from 1 to 3699 stop the prompt; for example, 3650 blocks
                        // it and 3800 allows it. 0 is treated as unknown and does not block. The
                        // latest version is stored before this check, so the fragments show the
                        // new version either way.
                        if (devicePower!=0&&devicePower < 3700) {
                            L.iw("设备发现新版本,电量过低!");
                            if (isMessage) {
                                MyToast.makeText(mContext, R.string.low_power_no_update, Toast.LENGTH_SHORT);
                            }
                            //如果电量过低则不弹框提示更新
                            return;
                        }
                        // Must-upload firmware gets a dialog with no cancel button. In both
                        // dialogs, OK records the time for the throttle and sends the download URL
                        // to the device through SendMessageUtils, which is created on first use.
                        if (apkMustUpload) {
                            mHintDataDialogFragmentUpdateDevice = HintDataDialogFragment.newInstance().setTitle(getString(R.string.device_update), 0)
                                    .setContent(updateContent, true).setCancel(null, 0).setOk(getString(R.string.update_bt), 0).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                        @Override
                                        public void onSucceedListener(View v) {
                                            mOldUpdateDeviceTime = System.currentTimeMillis();
                                            MyToast.makeText(mContext, getString(R.string.background_download_update), Toast.LENGTH_SHORT);
                                            if (mMqttMessageUtils == null) {
                                                mMqttMessageUtils = new SendMessageUtils();
                                            }
                                            String new_url = url.replace("https","http");
                                            mMqttMessageUtils.sendOTAMessage(mContext, new_url);
                                        }
                                    });
                        } else {
                            mHintDataDialogFragmentUpdateDevice = HintDataDialogFragment.newInstance().setTitle(getString(R.string.device_update), 0).setContent(updateContent, true)
                                    .setCancel(getString(R.string.cancel_bt), 0).setOk(getString(R.string.update_bt), 0).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                        @Override
                                        public void onSucceedListener(View v) {
                                            mOldUpdateDeviceTime = System.currentTimeMillis();
                                            MyToast.makeText(mContext, getString(R.string.background_download_update), Toast.LENGTH_SHORT);
                                            if (mMqttMessageUtils == null) {
                                                mMqttMessageUtils = new SendMessageUtils();
                                            }
                                            String new_url = url.replace("https","http");
                                            mMqttMessageUtils.sendOTAMessage(mContext, new_url);
                                        }
                                    });
                        }
                        mHintDataDialogFragmentUpdateDevice.show(getSupportFragmentManager());
                    }
                }
            });
        }
        else {
            //调用公版的APP设备更新接口
            mAppHttpUtils.postFirmwareChildList(deviceVersion, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T data) {
                    super.onSuccess(data);
                    if (data instanceof UpdateListHttpBean) {
                        // At least two entries are needed. Entry 0 supplies the must-upload flag
                        // and the update text, and entry 1 supplies the version and download URL.
                        // An empty, single-entry or null list is treated as no update.
                        List<UpdateBean> updateBeanList = ((UpdateListHttpBean) data).getData();
                        if (updateBeanList != null && updateBeanList.size() > 1) {
                            UpdateBean updateBeanConfig = updateBeanList.get(0);
                            boolean apkMustUpload = updateBeanConfig.getMustUpload() == 1;
                            UpdateBean updateBean = updateBeanList.get(1);
                            String version = updateBean.getVersion();
                            String url = updateBean.getDownloadUrl();
                            String updateContent = updateBeanConfig.getUpdateContent();
                            L.iw("设备发现新版本:" + updateBean.toString());
                            if(TextUtils.isEmpty(updateContent)){
                                updateContent = getString(R.string.mandatory_update);
                            }
                            //无论更新成功还是失败等都记录版本号
                            SP.getInstance().setDeviceVersionLatest(version);
                            SP.getInstance().setDeviceVersionLatestUrl(url);
                            refreshDeviceVersion(deviceVersion);
                            int devicePower = SP.getInstance().getDevicePower();
                            if (devicePower!=0&&devicePower < 3700) {
                                L.iw("设备发现新版本,电量过低!");
                                if (isMessage) {
                                    MyToast.makeText(mContext, R.string.low_power_no_update, Toast.LENGTH_SHORT);
                                }
                                //如果电量过低则不弹框提示更新
                                return;
                            }
                            if (apkMustUpload) {
                                mHintDataDialogFragmentUpdateDevice = HintDataDialogFragment.newInstance().setTitle(getString(R.string.device_update), 0)
                                        .setContent(updateContent, true).setCancel(null, 0).setOk(getString(R.string.update_bt), 0).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                            @Override
                                            public void onSucceedListener(View v) {
                                                mOldUpdateDeviceTime = System.currentTimeMillis();
                                                MyToast.makeText(mContext, getString(R.string.background_download_update), Toast.LENGTH_SHORT);
                                                if (mMqttMessageUtils == null) {
                                                    mMqttMessageUtils = new SendMessageUtils();
                                                }
                                                mMqttMessageUtils.sendOTAMessage(mContext, url);
                                            }
                                        });
                            } else {
                                mHintDataDialogFragmentUpdateDevice = HintDataDialogFragment.newInstance().setTitle(getString(R.string.device_update), 0).setContent(updateContent, true)
                                        .setCancel(getString(R.string.cancel_bt), 0).setOk(getString(R.string.update_bt), 0).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                            @Override
                                            public void onSucceedListener(View v) {
                                                mOldUpdateDeviceTime = System.currentTimeMillis();
                                                MyToast.makeText(mContext, getString(R.string.background_download_update), Toast.LENGTH_SHORT);
                                                if (mMqttMessageUtils == null) {
                                                    mMqttMessageUtils = new SendMessageUtils();
                                                }
                                                mMqttMessageUtils.sendOTAMessage(mContext, url);
                                            }
                                        });
                            }
                            mHintDataDialogFragmentUpdateDevice.show(getSupportFragmentManager());
                        } else {
                            //没有最新数据
                            mOldUpdateDeviceTime = System.currentTimeMillis();
                            L.i("设备没有新版本");
                            //记录当前无新版本状态,方便显示版本号后面显示最新
                            SP.getInstance().setDeviceVersionLatest("");
                            refreshDeviceVersion(deviceVersion);
                            if (isMessage) {
                                MyToast.makeText(mContext, getString(R.string.latest_version), Toast.LENGTH_SHORT);
                            }

                        }
                    }
                }

                @Override
                public <T> void onFail(T response) {
                    L.i("设备更新接口异常");
                    // A failure whose status is 9001 is handled like the no-update result from
                    // AppUpdateUtils. Any other failure goes to the default handler.
                    if(response instanceof BaseHttpBean&& "9001".equalsIgnoreCase(((BaseHttpBean) response).getStatus())) {
                        if (isMessage) {
                            MyToast.makeText(mContext, getString(R.string.latest_version), Toast.LENGTH_SHORT);
                        }
                        //无论如何都记录查询更新时间，减少过于频繁的查询
                        mOldUpdateDeviceTime = System.currentTimeMillis();
                        //记录当前无新版本状态,方便显示版本号后面显示最新
                        SP.getInstance().setDeviceVersionLatest(deviceVersion);
                        SP.getInstance().setDeviceVersion(deviceVersion);
                        refreshDeviceVersion(deviceVersion);
                        return;
                    }
                    super.onFail(response);
                }
            });
        }

    }

    /**
     * 更新设备信息
     */
    private void refreshDeviceInfo() {
        AppInfoAndActiveUtils.getInstance().refreshDeviceInfo(mContext);
    }


    @Override
    protected void myFinish() {
        moveTaskToBack(true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        //不恢复状态
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        //不保存Fragment的SaveInstanceState
    }

    /**
     * 绑定服务
     */
    private void bindService() {
        L.i(TAG, "绑定服务");
        if (mBindIntentMqtt == null) {
            mBindIntentMqtt = new Intent(this, CollectMoneyService.class);
            if(mFhrSConMqtt!=null) {
                bindService(mBindIntentMqtt, mFhrSConMqtt, BIND_AUTO_CREATE);
            }
        }
        if (mBindIntentBle == null) {
            mBindIntentBle = new Intent(this, ELinkBleServer.class);
            if (mFhrSConBle != null) {
                bindService(mBindIntentBle, mFhrSConBle, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * 解绑服务
     */
    private void unbindService() {
        // Unbinds both services and clears the intents so a later bindService can bind again.
        // Exceptions are printed and ignored, for example unbinding a connection that never bound.
        try {
            if (mFhrSConMqtt != null && mBindIntentMqtt != null) {
                unbindService(mFhrSConMqtt);
            }
            mBindIntentMqtt = null;
            if (mFhrSConBle != null && mBindIntentBle != null) {
                unbindService(mFhrSConBle);
            }
            mBindIntentBle = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(boolean isShow, String noShowKey) {
        if (noShowKey.equals(BroadcastConfig.RESET_NOTIFICATION_SERVICE)) {
            if(isShow) {
                AppTTSUtils.getInstance(mContext).startTTS(getString(R.string.notification_err_reset));
                AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(new AppAnnouncementInfoBean(getString(R.string.notification_err_reset), 1, 1, bean -> AppStart.startNotificationSetting(MainActivity.this)));
                if (mHintDataDialogFragmentNotify == null) {
                    mHintDataDialogFragmentNotify = HintDataDialogFragment.newInstance().setContent(getString(R.string.notification_err_reset), true)
                            .setContentImage(R.mipmap.money_permissions_pic)
                            .setOk(getString(R.string.goto_open), 0).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View v) {
                            AppStart.startNotificationSetting(MainActivity.this);
                        }

                        @Override
                        public void onOpenShow(boolean isOpen) {
                            mNotificationStatus = isOpen;
                        }
                    });
                }
                mHintDataDialogFragmentNotify.show(getSupportFragmentManager());
            }else {
                AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(1);
                mNotificationStatus=true;
            }
        } else if(noShowKey.equals(BroadcastConfig.OPEN_WECHAT_MESSAGE_INFO)){
            AppTTSUtils.getInstance(mContext).startTTS(getString(R.string.notification_wechat_err));
            AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(new AppAnnouncementInfoBean(getString(R.string.notification_wechat_err), 1, 1,bean -> {
                openWxUi();
            }));
            if (mWechatNotificationInfoNotify == null) {
                mWechatNotificationInfoNotify = HintDataDialogFragment.newInstance().setContent(getString(R.string.notification_wechat_err), true)
                        .setOk(getString(R.string.goto_open), 0).setContentImage(R.mipmap.money_tz).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View v) {
                                try{
                                    openWxUi();
                                }catch (ActivityNotFoundException ignored){}
                            }

                            @Override
                            public void onOpenShow(boolean isOpen) {
                                mWechatNotificationInfoStatus = isOpen;
                            }
                        });
            }
            mWechatNotificationInfoNotify.show(getSupportFragmentManager());
        }else if(noShowKey.equals(BroadcastConfig.OPEN_APP_BACKSTAGE_NETWORK)){
            if(isShow){
                //不适用点击框关闭
                if(mAPPBackstageNetworkNotify==null) {
                    mAPPBackstageNetworkNotify = HintDataDialogFragment.newInstance().setTitle(getString(R.string.app_backstage_network_anomaly),0)
                            .setContent(getString(R.string.open_app_backstage_network_tips), true)
                            .setOk("", 0)
                            .setCancel("", 0).setOnDialogListener(new HintDataDialogFragment.onDialogListener(){
                                @Override
                                public void onSucceedListener(View v) {
                                    // Clearing the field when either button is pressed stops
                                    // onResume from showing the warning again.
                                    mAPPBackstageNetworkNotify=null;
                                }

                                @Override
                                public void onCancelListener(View v) {
                                    mAPPBackstageNetworkNotify=null;
                                }

                                @Override
                                public void onOpenShow(boolean isOpen) {

                                }
                            });
                            mAPPBackstageNetworkNotify.show(getSupportFragmentManager());
                }
            }else {
                mAPPBackstageNetworkNotify=null;
            }
        }
    }

    /**
     * 直接打开微信的界面
     */
    private void openWxUi() {
        // Launches an external app's launcher activity by explicit package and class with
        // FLAG_ACTIVITY_NEW_TASK, then removes announcement 1. An ActivityNotFoundException is not
        // caught here, so callers that need that catch it themselves.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        startActivity(intent);
        AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(1);
    }

    @Override
    public void onBleSwitchStatus(boolean isOpen) {
        if(isOpen) {
            MyToast.makeText(mContext, getString(R.string.ble_close),Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onBtDeviceModel(int type) {
        DeviceFragment deviceFragment = (DeviceFragment) mFragmentManager.findFragmentByTag(device);
        if (deviceFragment != null) {
            deviceFragment.refreshShowModel();
        }
    }

    @Override
    public void onBtDeviceScan(boolean scanStatus) {
        if (!scanStatus) {
            //蓝牙扫描提示
            if (mHintDataDialogFragmentBtScanErr == null) {
                String titleStr=getString(R.string.scan_bt_device_err);
                String macEnd=SP.getInstance().getDeviceBtMac().replaceAll(":","").substring(8);
                String str="ELink"+" "+"speaker"+" "+macEnd.toLowerCase();
                titleStr=titleStr+str;
                SpannableStringBuilder title = TextForegroundColorUtils.getColorSpannableString(titleStr,titleStr.indexOf(str),titleStr.indexOf(str)+str.length(), ContextCompat.getColor(mContext,R.color.publicWarningRed));
                mHintDataDialogFragmentBtScanErr = HintDataDialogFragment.newInstance().setTitle(getString(R.string.tips_title), 0)
                        .setContent(title, true).setCancelBlank(true).setCancel("", 0).setOk("", 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View v) {
                               AppStart.openBluetoothSetting(mContext);
                            }
                        });
            }
            mHintDataDialogFragmentBtScanErr.show(getSupportFragmentManager());
        }
    }

    @Override
    public void onBtDeviceModelPairing(boolean isOk) {
        if(mHintDataDialogFragmentPairing==null){
                String title = mContext.getString(R.string.bt_pair);
                String content = getString(R.string.device_bt_pairing_tips);
                SpannableStringBuilder colorSpannableString = TextForegroundColorUtils.getColorSpannableString(content, content.indexOf(title), content.indexOf(title) + title.length(), ContextCompat.getColor(mContext, R.color.publicWarningRed));
                mHintDataDialogFragmentPairing = HintDataDialogFragment.newInstance().setTitle(getString(R.string.tips_title), 0)
                        .setContent(colorSpannableString, true).setCancelBlank(true).setCancel(null, 0).setOk(getString(R.string.ok_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View v) {

                            }
                        });
        }
        if(isOk){
            if(mHintDataDialogFragmentBtScanErr!=null) {
                mHintDataDialogFragmentBtScanErr.dismiss();
            }
            mHintDataDialogFragmentPairing.dismiss();
        }else {
            mHintDataDialogFragmentPairing.show(getSupportFragmentManager());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService();
        MyApplication.getInstance().setOnFrontDeskListener(null);
        if(mDeviceStateReceiver!=null){
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeviceStateReceiver);
        }

    }

    /**
     * 跳转至二维码扫描界面
     */
    public void startScanCode() {
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeCustomAnimation(mContext, R.anim.in, R.anim.out);
        Intent intent = new Intent(mContext, QrCodeScanActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN, optionsCompat.toBundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (REQUEST_CODE_SCAN == requestCode && data != null) {
            String imeiNmac = data.getStringExtra("SCAN_RESULT");
            L.iw("扫描到的IMEI_MAC:" + imeiNmac);
            //根据扫描内容判断设备类型
            int scannedContent = DeviceTypeInfoUtils.getDeviceTypeScannedContent(imeiNmac);
            String imei = null;
            if(scannedContent!=-1) {
                //支持的设备
                switch (scannedContent){
                    case 1:
                        imei= DeviceTypeInfoUtils.getDeviceSnScannedContent(1,imeiNmac);
                        break;
                    default:
                        //蓝牙类型设备先搜索连接,不在这里存储MAC地址
                        mBindDeviceMac="";
                        SP.getInstance().setDeviceCid(scannedContent);
                        checkLocationPermissions();
                        return;
                }
                data.setClass(mContext, BindDeviceResultActivity.class);
                data.putExtra("DEVICE_IMEI_MAC", imei==null?"":imei);
                startActivityForResult(data, BIND_DEVICE);
            }else{
                data.setClass(mContext, BindDeviceResultActivity.class);
                data.putExtra("DEVICE_IMEI_MAC", imei==null?"":imei);
                startActivityForResult(data, BIND_DEVICE);
            }
        } else if (ACCESSIBILITY_SERVICE_ACTIVITY == requestCode) {
            startAccessibilityService();
        } else if (BIND_DEVICE == requestCode && data != null) {
            // The bind screen's CARD_END_TIME picks the next step: 0 scans again, 1 opens the
            // accessibility screen, 2 opens the permission help page. The default -1 does nothing.
            int cardEndTime = data.getIntExtra("CARD_END_TIME", -1);
            switch (cardEndTime) {
                case 0:
                    //重新扫码
                    startScanCode();
                    break;
                case 1:
                    //进入无障碍服务界面
                    data.setClass(mContext, AccessibilityServiceActivity.class);
                    startActivityForResult(data, ACCESSIBILITY_SERVICE_ACTIVITY);
                    break;
                case 2:
                    //跳转权限帮助界面
                    AppStart.startAppHelp(mContext,"permission");
                    break;

            }
        }
    }

    /**
     * 获取mqtt信息
     */
    private void getConfMqtt() {
        long userId = SP.getInstance().getUserId();
        if (userId <= 0) {
            return;
        }
        AppInfoAndActiveUtils.getInstance().updateDayActive();
        mAppHttpUtils.postConfMqtt(new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T data) {
                super.onSuccess(data);
                if (data instanceof ConfMqttHttpBean) {
                    ConfMqttHttpBean dataInfo = (ConfMqttHttpBean) data;
                    byte[] bytes = Base64TeaUitls.decrypt(dataInfo.getData());
                    String str = new String(bytes,StandardCharsets.UTF_8);
                    if(str.contains(",")) {
                        String[] split = str.split(",");
                        if (split.length >= 4) {
                            String instanceId = split[0].trim();
                            String clientId = split[1].trim();
                            String topicId = split[2].trim();
                            String url=split[3].trim();
                            String newMqttInfo=instanceId+clientId+topicId+url;
                            String oldMqttInfo=SP.getInstance().getMqttConfigInstanceId()+
                                    SP.getInstance().getMqttConfigClientId()+
                                    SP.getInstance().getMqttConfigTopicId()+
                            SP.getInstance().getMqttConfigUrl();
                            if(newMqttInfo.equalsIgnoreCase(oldMqttInfo)){
                                L.i("获取到新的mqtt信息与旧的Mqtt信息一致");
                                return;
                            }
                            // How a new config is applied depends on the device. A bound device
                            // with Wi-Fi status 1 gets a confirmation dialog before switching,
                            // because switching reconnects it. Status 0 switches silently. Any
                            // other status, such as -1 before a check, leaves the config as it is.
                            // With no bound device, it switches at once.
                            if(SP.getInstance().getDeviceId()>0){
                                if(mDeviceWifiStatus==1){
                                    //在线
                                    if(mUpdateMqttConfig==null) {
                                        mUpdateMqttConfig = HintDataDialogFragment.newInstance().setTitle(getString(R.string.tips_title), ContextCompat.getColor(mContext, R.color.public_err))
                                                .setContent(getString(R.string.new_mqtt_config_hint), true).setCancel("", 0).setOk("", 0)
                                                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                                    @Override
                                                    public void onSucceedListener(View v) {
                                                        //直接重连MQTT
                                                        SP.getInstance().setMqttConfigInstanceId(instanceId);
                                                        SP.getInstance().setMqttConfigClientId(clientId);
                                                        SP.getInstance().setMqttConfigTopicId(topicId);
                                                        SP.getInstance().setMqttConfigUrl(url);
                                                        MqttPublicConfig.initMqttConf(instanceId, clientId, topicId,url);
                                                        if (mContext == null) {
                                                            L.iw("获取到新的mqtt信息,mContext=null");
                                                            return;
                                                        }
                                                        Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
                                                        intent.putExtra(BroadcastConfig.APP_LOGIN, SP.getInstance().getDeviceId());
                                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                                        //快速更新
                                                        mDeviceWifiStatus=0;

                                                        Intent intent1 = new Intent(BroadcastConfig.APP_REFRESH_DEVICE);
                                                        intent1.putExtra(BroadcastConfig.APP_REFRESH_DEVICE, mDeviceWifiStatus);
                                                        intent1.putExtra(BroadcastConfig.DEVICE_HEARTBEAT_DATA_KEY, "");
                                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent1);
                                                        L.iw("获取到新的mqtt信息,设备在线弹框请求切换");
                                                    }
                                                });
                                    }
                                    mUpdateMqttConfig.show(getSupportFragmentManager());
                                }else if(mDeviceWifiStatus ==0) {
                                    //无需弹框快速切换
                                    SP.getInstance().setMqttConfigInstanceId(instanceId);
                                    SP.getInstance().setMqttConfigClientId(clientId);
                                    SP.getInstance().setMqttConfigTopicId(topicId);
                                    SP.getInstance().setMqttConfigUrl(url);
                                    MqttPublicConfig.initMqttConf(instanceId, clientId, topicId,url);
                                    Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
                                    intent.putExtra(BroadcastConfig.APP_LOGIN, SP.getInstance().getDeviceId());
                                    if (mContext != null) {
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    }
                                    L.iw("获取到新的mqtt信息,设备不在线直接切换");
                                }
                            }else {
                                SP.getInstance().setMqttConfigInstanceId(instanceId);
                                SP.getInstance().setMqttConfigClientId(clientId);
                                SP.getInstance().setMqttConfigTopicId(topicId);
                                SP.getInstance().setMqttConfigUrl(url);
                                MqttPublicConfig.initMqttConf(instanceId, clientId, topicId,url);
                                Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
                                intent.putExtra(BroadcastConfig.APP_LOGIN, SP.getInstance().getDeviceId());
                                if (mContext != null) {
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                                L.iw("获取到新的mqtt信息,未绑定设备直接切换");
                            }
                        }
                    }
                }
            }

            @Override
            public <T> void onFail(T response) {
                super.onFail(response);
            }
        });
    }

    /**
     * 获取sim的配置信息
     */
    public void refreshSimConfig(){
        // Applies the stored SIM config to the AppConfig fields first. Without a stored config it
        // returns before the remote fetch. When the remote file has no SIM section, the stored
        // config is applied and saved again.
        SimRechargeInfoBean simConfig = SP.getInstance().getSimConfig();
        if(simConfig==null){
            return;
        }
        AppConfig.ADVANCE_STOP_RECHARGE_DAY=simConfig.getStopRechargeDay();
        AppConfig.ADVANCE_DAY=simConfig.getStopPlayDay();
        AppConfig.CARD_REMINDER_MONTH=simConfig.getTipsRechargeTime();
        AppConfig.CARD_WARN_MONTH=simConfig.getWarnRechargeTime();
        AppConfig.STOP_PLAY_TIPS_DAY=simConfig.getStopPlayTipsDay();
        AppConfig.STOP_PAY=simConfig.getStopPay();
        //查询sim卡配置更新
        OssConfigUtils.getInstance().getOssFileConfig("app/config/app54/defaultConfig.txt", new OnOssConfigListener<OssConfigBean>() {
                    @Override
                    public void onSuccess(OssConfigBean bean) {
                        if(bean!=null){
                            L.iw("卡配置信息:"+bean.toString());
                            SimRechargeInfoBean simInfo = bean.getSimInfo();
                            SimRechargeInfoBean newConfig = simInfo != null ? simInfo : simConfig;
                            AppConfig.ADVANCE_STOP_RECHARGE_DAY=newConfig.getStopRechargeDay();
                            AppConfig.ADVANCE_DAY=newConfig.getStopPlayDay();
                            AppConfig.CARD_REMINDER_MONTH=newConfig.getTipsRechargeTime();
                            AppConfig.CARD_WARN_MONTH=newConfig.getWarnRechargeTime();
                            AppConfig.STOP_PLAY_TIPS_DAY=newConfig.getStopPlayTipsDay();
                            AppConfig.STOP_PAY=newConfig.getStopPay();
                            SP.getInstance().setSimConfig(newConfig);
                        }
                    }
        });
    }

    /**
     * 更新手机设备信息
     */
    private void updatePhoneInfo() {
        AppInfoAndActiveUtils.getInstance().updatePhoneInfo(mContext);
    }

    /**
     * 检测是否具有前台显示权限
     */
    private void checkFrontDeskPermissions() {
        // With the permission granted, the counter resets and the front view is shown. Without it,
        // the counter rises, and the dialog appears only at counts 1 and 2; from 3 on it only
        // logs. Any exception is printed and ignored.
        try {
            if (MyAccessibilityServiceUtils.getInstance(mContext).checkFloatingPermission(mContext)) {
                mFrontDeskErr = 0;
                MyAccessibilityServiceUtils.getInstance(mContext).showFrontDeskView();
            } else {
                mFrontDeskErr++;
                L.iw("手机没有悬浮窗权限,可能会导致播报延迟:"+mFrontDeskErr);
                if(mFrontDeskErr>2){
                    return;
                }
                if(mFrontDeskDialog==null){
                    mFrontDeskDialog = HintDataDialogFragment.newInstance().setTitle(getString(R.string.tips_title), 0).setContent(getString(R.string.floating_window_permission), true)
                            .setOk(getString(R.string.goto_open), 0).setCancel(getString(R.string.cancel_bt), 0)
                            .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                @Override
                                public void onSucceedListener(View v) {
                                    MyAccessibilityServiceUtils.getInstance(mContext).getFloatingPermission(mContext);
                                }

                                @Override
                                public void onCancelListener(View v) {
                                }
                            });

                }
                mFrontDeskDialog.show(getSupportFragmentManager());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新天气等信息
     */
    public void updateWeatherData() {
        // The tp ad status is set to false even when the service is not bound. The weather refresh
        // itself needs mServiceMqtt.
        SP.getInstance().setTpAdStatus(false);
        if (mServiceMqtt != null) {
            mServiceMqtt.updateWeatherData(true);
        }
    }
    @Override
    public void onFrontDesk(boolean isFrontDesk) {
        if (isFrontDesk) {
            if (System.currentTimeMillis() - mOldCheckUpdateTime > 60000) {
                mOldCheckUpdateTime = System.currentTimeMillis();
                if (mAppHttpUtils == null) {
                    mAppHttpUtils = new AppHttpUtils();
                }
                //获取mqtt配置
                getConfMqtt();

                //检查sim卡配置信息
                refreshSimConfig();
                //检查设备是否有更新
                checkUpdateDevice(false);
                //更新设备信息
                refreshDeviceInfo();
                //检查是否具有新消息
                refreshMessageCenter();
                //检查应用更新
                checkUpdateApp(false);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mExitActivity){
            L.i("推送通知退出登录");
            Intent intent = new Intent(mContext, HintExitUserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            mExitActivity=false;
        }
        refreshAnnouncementInfo();
        if (AppWhitelistUtils.isVIVO()) {
            mHandler.postDelayed(this::checkFrontDeskPermissions, 500);
        }
        //检测后台是否显示网络气泡问题
        if(mAPPBackstageNetworkNotify!=null){
            mAPPBackstageNetworkNotify.show(getSupportFragmentManager());
        }
    }

    public void refreshAnnouncementInfo(){
        //显示顶部增加公告通知服务
        if (!mWechatNotificationInfoStatus) {
            if (mWechatNotificationInfoNotify == null) {
                mWechatNotificationInfoNotify = HintDataDialogFragment.newInstance().setContent(getString(R.string.notification_wechat_err), true)
                    .setOk(getString(R.string.goto_open), 0).setContentImage(R.mipmap.money_tz).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                    @Override
                    public void onSucceedListener(View v) {
                        try{
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(cmp);
                            startActivity(intent);
                        }catch (ActivityNotFoundException ignored){}
                    }

                    @Override
                    public void onOpenShow(boolean isOpen) {
                        mWechatNotificationInfoStatus = isOpen;
                    }
                });
            }
            mWechatNotificationInfoNotify.show(getSupportFragmentManager());
        }
        //先显示通知功能是否发送变化
        if (!mNotificationStatus) {
            AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(
                new AppAnnouncementInfoBean(getString(R.string.notification_err_reset), 
                1, 1));
            // Unlike the other cached dialogs, this one is built fresh on every call while the
            // flag stays false.
            HintDataDialogFragment.newInstance().setContent(getString(R.string.notification_err_reset), true)
            .setContentImage(R.mipmap.money_permissions_pic)
            .setOk(getString(R.string.goto_open), 0).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                 @Override
                public void onSucceedListener(View v) {
                    AppStart.startNotificationSetting(MainActivity.this);
                 }
                
                 @Override
                 public void onOpenShow(boolean isOpen) {
                     mNotificationStatus = isOpen;
                 }
            }).show(getSupportFragmentManager());
        } else {
            if (!AppStart.isNotificationStatus(mContext)) {
                AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(
                new AppAnnouncementInfoBean(getString(R.string.notification_authority_close), 
                2, 2));
            } else {
                AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(mContext.getString(R.string.notification_authority_close));
                int deviceId = SP.getInstance().getDeviceId();
                String mac = SP.getInstance().getDeviceMac();
                String deviceSn = SP.getInstance().getDeviceSn();
                String deviceName = SP.getInstance().getDeviceSsid();
                int accessibilityVersion = SP.getInstance().getAccessibilityVersion();
                int mAccessibilityErr = SP.getInstance().getAccessibilityErr();
                int cid = DeviceTypeInfoUtils.getDeviceCid(deviceSn);
                if (!TextUtils.isEmpty(mac)&&(TextUtils.isEmpty(deviceName)||deviceId<=0)&&(cid==42||cid==71
                        ||cid==-1)) {
                    //设备未配置wifi提示
                    AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(
                    new AppAnnouncementInfoBean(getString(R.string.wifi_no_config_hint), 
                    3, 3));
                } else if (accessibilityVersion == 1 || mAccessibilityErr >= 3) {
                    AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(getString(R.string.accessibility_config_hint));
                    AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(getString(R.string.wifi_no_config_hint));
                } else {
                    //开启无障碍服务提示
                    AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(
                    new AppAnnouncementInfoBean(getString(R.string.accessibility_config_hint), 
                    4, 4));
                }
                showHint();
            }
        }
    }

    /**
     * 打开无障碍服务界面,不一定跳转无障碍的界面
     */
    private void startAccessibilityService() {
        try {
            MyAccessibilityServiceUtils.getInstance(mContext).startAccessibilityService();
        } catch (Exception e) {
            e.printStackTrace();
            L.iw("启动无障碍服务异常:" + e.toString());
        }
    }

    /**
     * 每天提示一次收款时不要停留在微信首页,勾选后不再提示
     */
    private void showHint() {
        String notifyTime = (String) SP.getInstance().get("WECHAT_NOTIFY_TIME", "");
        if (notifyTime.equals("-1")) {
            return;
        }
        String date = TimeUtil.getDateDay(System.currentTimeMillis());
        if (!date.equalsIgnoreCase(notifyTime)) {
            AppTTSUtils.getInstance(mContext).startTTS("注意:收款时停留在微信首页会导致不播报的");
            if (mWechatNotify == null) {
                mWechatNotify = HintDataDialogFragment.newInstance()
                        .setContent(getString(R.string.tips_title), true)
                        .setContentImage(R.mipmap.money_banding_pic)
                        .setShowRepeatTips(true)
                        .setOk("", 0).setCancel(null, 0).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                    @Override
                    public void onSucceedListener(View v, boolean isChecked) {
                        if (isChecked) {
                            SP.getInstance().set("WECHAT_NOTIFY_TIME", "-1");
                        } else {
                            SP.getInstance().set("WECHAT_NOTIFY_TIME", TimeUtil.getDateDay(System.currentTimeMillis()));
                        }
                    }

                });
            }
            mWechatNotify.show(getSupportFragmentManager());
        }
    }

    /**
     * Turns local broadcasts into activity state. Device replies become BIND_MESSAGE messages or
     * BLE updates, push messages refresh messages or force a logout, a TTS stop clears speech
     * after 30 s, and unbind events reach both fragments.
     */
    private class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (BroadcastConfig.DEVICE_RETURN_BROADCAST.equals(action)) {
                String data = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_DATA);
                String topic = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_TOPIC);
                // A reply without a topic counts as offline. Earlier pending status messages are
                // removed so only the newest one runs.
                if(TextUtils.isEmpty(topic)){
                    //发送检测消息
                    mHandler.removeMessages(BIND_MESSAGE);
                    Message message = new Message();
                    message.what = BIND_MESSAGE;
                    message.arg1 = 0;
                    mHandler.sendMessage(message);
                    return;
                }else {
                    if(BroadcastConfig.DEVICE_RETURN_TOPIC_BLE.equals(topic)) {
                        //如果是蓝牙设备为了区分需要添加字段
                        intent.setAction(BroadcastConfig.BLE_DEVICE_RETURN_BROADCAST);
                        intent.putExtra(BroadcastConfig.DEVICE_RETURN_TOPIC,BroadcastConfig.DEVICE_RETURN_TOPIC_BLE);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        L.i("WIFI+BLE设备版本号:"+data);
                        mDeviceBleStatus =1;
                        refreshPowerAndVersion(data);
                        return;
                    }
                }
                // Heartbeats become BIND_MESSAGE with arg1 1 and the text attached. A TTS reply
                // containing the device-test marker only shows a toast.
                if (!TextUtils.isEmpty(data) && data.startsWith("HEART:Device:Power:")) {
                    L.i("心跳包返回1:" + mFirstStart);
                    mHandler.removeMessages(BIND_MESSAGE);
                    Message message = new Message();
                    message.what = BIND_MESSAGE;
                    message.arg1 = 1;
                    message.obj = data;
                    mHandler.sendMessage(message);
                } else if (!TextUtils.isEmpty(data) && data.startsWith("TTS:") && data.contains("测试设备")) {
                    MyToast.makeText(mContext, R.string.test_device_ok, Toast.LENGTH_SHORT);
                }
            }else if(BroadcastConfig.BLE_DEVICE_RETURN_BROADCAST.equals(action)){
                String topic = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_TOPIC);
                if(TextUtils.isEmpty(topic)){
                    mDeviceBleStatus =0;
                }else {
                    mDeviceBleStatus =1;
                }
            } else if (BroadcastConfig.AILI_PUSH_APP_MESSAGE.equals(action)) {
                // The push payload is parsed as MessageInfoBean JSON. Service types 0 and 1
                // refresh the message center, 3 forces a logout, and other types do nothing.
                // Malformed JSON is printed and ignored.
                try{
                    //接收远程推送广播
                    String path = intent.getStringExtra(BroadcastConfig.AILI_PUSH_APP_MESSAGE);
                    Gson gson = new Gson();
                    MessageInfoBean messageInfoBean = gson.fromJson(path, MessageInfoBean.class);
                    int serviceType = messageInfoBean.getServiceType();
                    if(serviceType==0||serviceType==1) {
                        refreshMessageCenter();
                    }else if(serviceType==3){
                        //异地登录
                        L.iw("被挤出登录");
                        // The push alias is built from the user id and token and removed before
                        // the stored data is cleared; in the other order it would be built from
                        // cleared values. The activity starts with FLAG_ACTIVITY_NEW_TASK because
                        // it is launched from the receiver's context, and mExitActivity repeats
                        // the screen on the next resume.
                        AliPushUtils.getInstance().removeAlias(SP.getInstance().getUserId()+"_"+SP.getInstance().getToken(),null);
                        SP.getInstance().clear();
                        Intent intent1 = new Intent(BroadcastConfig.APP_LOGIN_OUT);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent1);
                        mExitActivity=true;
                        //自动退出登录执行
                        Intent intentUse = new Intent(mContext, HintExitUserActivity.class);
                        intentUse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentUse);
                    }
                }catch (JsonSyntaxException e){
                    e.printStackTrace();
                }
            }else if(BroadcastConfig.STOP_TTS_SERVICE.equals(action)){
                //停止服务
                mHandler.postDelayed(() -> AppTTSUtils.getInstance(mContext).clear(),1000*30);
            }else if (BroadcastConfig.DEVICE_UNBIND.equals(action)) {
                //解绑设备广播
                String data = intent.getStringExtra(BroadcastConfig.DEVICE_UNBIND);
                long deviceId=0;
                //处理是json还是单纯的ID
                if(!TextUtils.isEmpty(data)) {
                    try {
                        DeviceBean deviceBean = new Gson().fromJson(data, DeviceBean.class);
                        if(deviceBean!=null) {
                            deviceId = deviceBean.getId();
                        }
                    }catch (JsonSyntaxException e){
                        e.printStackTrace();
                        try {
                            deviceId = Long.parseLong(data);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                L.iw("设备被解绑:"+deviceId);
                DeviceFragment deviceFragment = (DeviceFragment) mFragmentManager.findFragmentByTag(device);
                if (deviceFragment != null) {
                    deviceFragment.unbindDevice(deviceId);
                }
                MeFragment menuMe = (MeFragment) mFragmentManager.findFragmentByTag(me);
                if (menuMe != null) {
                    menuMe.onHiddenChanged(false);
                }
                refreshDeviceVersion("");
                return;
            }
        }
    }

    /**
     * 接收到广播弹框提示连接蓝牙设备,先搜索蓝牙设备
     */
    private void scanBleDevice() {
        //发送扫描蓝牙设备的广播
        if (mServiceBle != null) {
            mDeviceCid = SP.getInstance().getDeviceCid();
            L.iw("绑定设备:搜索ble设备,CID="+ mDeviceCid);
            mServiceBle.setOnCallback(mOnCallbackBle);
            //扫描30s
            mServiceBle.scanLeDevice(30*1000,BleConfig.UUID_SERVER_WIFI_BLE,BleConfig.UUID_SERVER_BT_BLE);
            refreshShowLoadingData(getString(R.string.scan_connect_device));
        }
    }
    /**
     * The loading dialog is created once and reused. onStartScan shows it and the bind paths close
     * it.
     */
    private void showDialog(){
        L.i("显示加载");
        if(mLoadingScheduleDialogFragment==null){
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    /**
     * 关闭加载动画框
     */
    private void dismissDialog() {
        // Safe to call before any loading dialog exists.
        if(mLoadingScheduleDialogFragment!=null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }

    public void refreshShowLoadingData(String msg) {
        if(mLoadingScheduleDialogFragment!=null) {
            mLoadingScheduleDialogFragment.refreshShowData(msg);
        }
    }

    @Override
    public void onWifiStatus(String mac, WifiStatusBean bean) {
        //获取到WIFI回调
        L.i("当前连接的wifi信息:"+bean.toString());
        mHandler.removeMessages(WIFI_AUTO_BIND_TIMEOUT);
        if(mWifiBleDevice!=null){
            mWifiBleDevice.removeOnWifiStatusListener(this);
        }
        if(bean.getState()==4){
            //直接获取设备ID,现在已经联网
            if(SP.getInstance().getDeviceId()>0){
                return;
            }
            String ssid = bean.getSsid();
            if(TextUtils.isEmpty(ssid)){
                return;
            }
            int deviceCid = SP.getInstance().getDeviceCid();
            if(mWifiAutoBindDeviceUtils==null) {
                mWifiAutoBindDeviceUtils = new WifiAutoBindDeviceUtils(mAppHttpUtils, mContext);
            }
            mWifiAutoBindDeviceUtils.getInstance(deviceCid).getDeviceId(mac, ssid, new WifiAutoBindDevice.OnWifiAutoBindDeviceListener() {
                @Override
                public void onBindDeviceStatus(int status) {
                    if(status==0){
                        dismissDialog();
                        //绑定成功,移除wifi未配置提示
                        AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(mContext.getString(R.string.wifi_no_config_hint));
                    }else if(status==1||status==2||status==3){
                        //绑定失败,提示去手动绑定设备
                        L.iw("绑定失败,等待手动绑定设备");
                        Message msg = Message.obtain();
                        msg.what = WIFI_AUTO_BIND_TIMEOUT;
                        msg.obj = mac;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }else {
            //设备未联网,提示手动绑定
            L.iw("设备未联网,执行自动绑定超时操作,提示进行手动绑定");
            Message msg = Message.obtain();
            msg.what = WIFI_AUTO_BIND_TIMEOUT;
            msg.obj = mac;
            mHandler.sendMessage(msg);
        }

    }

    /**
     *连接蓝牙设备时位置服务权限
     */
    private void checkLocationPermissions() {
        // Runs on the UI thread because the BLE callback's bleOpen can call it. Without location
        // permission it asks EasyPermissions, and the answer comes back through
        // onPermissionsGranted or onPermissionsDenied. With permission but location services off,
        // it offers the location settings. Otherwise it scans.
        runOnUiThread(() -> {
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
            if (!EasyPermissions.hasPermissions(mContext, perms)) {
                EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.location_permission_ble), LOCATION_CAMERA, perms);
            }else {
                //ble蓝牙开启检测
                if (!AppStart.isLocServiceEnable(mContext)) {
                    //请打开位置服务来搜索到设备
                    HintDataDialogFragment.newInstance().setTitle(getString(R.string.tips_title), 0)
                            .setContent(getString(R.string.location_service_permission_ble), true).setOk(getString(R.string.ok_bt), 0).setCancel(getString(R.string.cancel_bt), 0)
                            .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                @Override
                                public void onSucceedListener(View v) {
                                    //使用通知权限点击:去开启
                                    L.iw("使用通知权限点击:去开启");
                                    if(mContext!=null){
                                        AppStart.startLocationActivity( MainActivity.this,LOCATION_CAMERA);
                                    }

                                }

                                @Override
                                public void onCancelListener(View v) {
                                    //使用通知权限点击:取消
                                    L.iw("使用通知权限点击:取消");
                                }

                            }).show(getSupportFragmentManager());
                } else {
                    //开始进行BLE设备连接了
                    scanBleDevice();
                }
            }

        });


    }

    /**
     * 请求权限失败
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // If the system would still show a rationale, the request is made again at once. Otherwise
        // the user is sent to the app's settings screen. Other request codes are only logged.
        L.iw("请求权限被拒绝:" + (perms.size()>0?perms.get(0):""));
        switch (requestCode) {
            case LOCATION_CAMERA:
                String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                boolean was = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (was) {
                    // 用户拒绝但未勾选不再提示,重新请求
                    checkLocationPermissions();
                } else {
                    //需要提示去打开设置界面开启定位权限
                    HintDataDialogFragment.newInstance().setTitle(getString(R.string.tips_title), 0)
                            .setContent(getString(R.string.location_service_permission_ble), true).setOk(getString(R.string.ok_bt), 0).setCancel(getString(R.string.cancel_bt), 0)
                            .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                @Override
                                public void onSucceedListener(View v) {
                                    AppStart.startUseSetActivity(mContext);
                                }

                            }).show(getSupportFragmentManager());
                }
                break;

        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        switch (requestCode){
            case LOCATION_CAMERA:
                scanBleDevice();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding to EasyPermissions is what fires onPermissionsGranted and
        // onPermissionsDenied. Without it, a granted location permission would never start the
        // scan.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }
}
