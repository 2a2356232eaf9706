/*
 * Runs as the notification listener and foreground service that turns payment notifications into
 * stored records and spoken announcements, and keeps the link to the bound speaker over MQTT and
 * BLE. onNotificationPosted pulls out the title and text. onPayMessage parses an amount for each
 * source package and writes a RecordTable, then announce chooses MQTT, BLE or on-phone speech.
 * MQTT callbacks arrive on the client's threads and are posted to mHandler on the main looper
 * before they touch any state. After each state change, updateNotification derives one foreground
 * notification type from mListenerConnected, the network, MQTT, mDeviceOffline, mBleDevice and
 * mWechatInfoHidden. Local broadcasts drive login, logout, device commands and
 * foreground/background switches.
 */
package com.solretro.collectmoneyapplication.service;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.blelibrary.bean.BleValueBean;
import com.solretro.blelibrary.config.BleConfig;
import com.solretro.blelibrary.device.BaseBleDeviceData;
import com.solretro.blelibrary.device.BleDevice;
import com.solretro.blelibrary.listener.CallbackDisIm;
import com.solretro.blelibrary.listener.OnCallbackBle;
import com.solretro.blelibrary.server.ELinkBleServer;
import com.solretro.collectmoneyapplication.Listener.OnMessageListener;
import com.solretro.collectmoneyapplication.MyApplication;
import com.solretro.collectmoneyapplication.ble.BtBleConfig;
import com.solretro.collectmoneyapplication.ble.BtBleDevice;
import com.solretro.collectmoneyapplication.ble.WifiBleDevice;
import com.solretro.collectmoneyapplication.ble.WifiBleTtsDevice;
import com.solretro.collectmoneyapplication.ble.onDeviceVersionListener;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.config.MqttPublicConfig;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.CollectionLogUtils;
import com.solretro.collectmoneyapplication.utils.DataVerificationUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.NetWorkInfoUtils;
import com.solretro.collectmoneyapplication.utils.NotificationNumberUtils;
import com.solretro.collectmoneyapplication.utils.PackNameUtils;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.daolibrary.bean.RecordTable;
import com.solretro.daolibrary.db.DBHelper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * 主服务: 通知使用权(读取微信/支付宝/云闪付收款通知) + 前台通知 + 与音箱的MQTT/BLE连接.
 * 收款通知 → 记录入库并上传 → 音箱(MQTT "TTS:"/BLE)或手机播报 → 刷新桌面小组件.
 * MQTT主题: 下发 TOPIC_ID/device/设备ID, 设备回复 TOPIC_ID/app/设备ID.
 */
public class CollectMoneyService extends NotificationListenerService implements OnCallbackBle,
        onDeviceVersionListener, BtBleDevice.onDeviceInfoListener {

    private static final int NOTIFICATION_ID = 1;
    /**
     * The `what` value of the heartbeat timer. If no device message arrives within HEARTBEAT_TIME
     * (8 s) after a heartbeat, the handler marks the device offline.
     */
    private static final int HEARTBEAT_TIMEOUT = 1;
    private static final long HEARTBEAT_TIME = 8 * 1000;
    private static final long RECONNECT_TIME = 10 * 1000;
    /**
     * Both prefixes are matched against the cmd extra in onCommand; TTS_CMD is also prepended to
     * text published for the device to speak.
     */
    private static final String HEARTBEAT_CMD = "HEART:APP:";
    private static final String TTS_CMD = "TTS:";

    private final MainBinder mBinder = new MainBinder();
    private final ForegroundNotificationUtils mNotificationUtils = new ForegroundNotificationUtils();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A timeout broadcasts an empty topic and data, the same offline signal that
            // checkDeviceStatus sends for a missing device.
            if (msg.what == HEARTBEAT_TIMEOUT) {
                //心跳超时,设备离线
                L.iw("设备心跳超时");
                MyApplication.getInstance().setDeviceStatus(false);
                mDeviceOffline = true;
                sendDeviceReturn("", "");
                updateNotification();
            }
        }
    };
    private OnMessageListener mOnMessageListener;
    /**
     * The last type shown. Starting at -1 makes the first updateNotification always post a
     * notification.
     */
    private int mNotificationType = -1;
    private boolean mListenerConnected;
    private boolean mDeviceOffline;
    private boolean mWechatInfoHidden;
    /**
     * Set when MQTT is lost while the app is in the background but the network is up; cleared on
     * the next MQTT connect.
     */
    private boolean mBackstageNetwork;
    /**
     * Updated by APP_FRONT_DESK broadcasts. It starts true, so a loss before the first broadcast
     * is not blamed on background limits.
     */
    private boolean mFrontDesk = true;

    private MqttAsyncClient mMqttClient;
    private MqttConnectOptions mMqttOptions;
    /**
     * The URL, client id and password of the current client, joined. login compares against it to
     * skip reconnecting when nothing changed, and disconnectMqtt resets it to "".
     */
    private String mMqttKey = "";
    /**
     * The device whose app topic is subscribed while binding is in progress; 0 when none.
     */
    private long mBindDeviceId;

    private ELinkBleServer mBleServer;
    private BaseBleDeviceData mBleDevice;
    /**
     * The last power and version reported by the BLE device; sendBleHeartbeat sends them together.
     */
    private int mBlePower;
    private String mBleVersion = "";

    public class MainBinder extends Binder {
        public CollectMoneyService getService() {
            return CollectMoneyService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground at once. The listener is not connected yet, so the first type chosen is
        // 4.
        updateNotification();
        IntentFilter filter = new IntentFilter(BroadcastConfig.NOTIFICATION);
        filter.addAction(BroadcastConfig.APP_LOGIN);
        filter.addAction(BroadcastConfig.APP_LOGIN_OUT);
        filter.addAction(BroadcastConfig.REFRESH_NOTIFICATION);
        filter.addAction(BroadcastConfig.APP_FRONT_DESK);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, filter);
        IntentFilter systemFilter = new IntentFilter(BroadcastConfig.APP_WIDGET_MESSAGE);
        systemFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        systemFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mSystemReceiver, systemFilter);
        try {
            //保活任务
            startService(new Intent(this, JobAwakenService.class));
        } catch (IllegalStateException e) {
            L.e("启动保活任务失败:" + e);
        }
        // The BLE connection starts in mBleConnection once the server is bound. Until then,
        // connectBle, which login below calls, returns early because mBleServer is null.
        bindService(new Intent(this, ELinkBleServer.class), mBleConnection, BIND_AUTO_CREATE);
        login();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        //系统绑定通知监听时交给父类,界面绑定时返回MainBinder
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mOnMessageListener = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        unregisterReceiver(mSystemReceiver);
        // Removing every message also cancels a pending heartbeat timeout and both retry
        // runnables, so none of them run after teardown.
        mHandler.removeCallbacksAndMessages(null);
        disconnectMqtt();
        CallbackDisIm.getInstance().removeListener(this);
        unbindService(mBleConnection);
        super.onDestroy();
        stopForeground(true);
    }

    public void setOnMessageListener(OnMessageListener onMessageListener) {
        mOnMessageListener = onMessageListener;
    }

    //================================通知监听===================================================

    @Override
    public void onListenerConnected() {
        mListenerConnected = true;
        // Reports RESET_NOTIFICATION_SERVICE with isShow false here and with true on disconnect,
        // and recomputes the notification, since type 4 depends on this flag.
        notifyListener(false, BroadcastConfig.RESET_NOTIFICATION_SERVICE);
        updateNotification();
    }

    @Override
    public void onListenerDisconnected() {
        L.iw("通知监听服务断开");
        mListenerConnected = false;
        notifyListener(true, BroadcastConfig.RESET_NOTIFICATION_SERVICE);
        updateNotification();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // Group summaries are skipped. Absent or null title and text extras fall back to "", so
        // the parsers always receive non-null strings.
        if (notification == null || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }
        Bundle extras = notification.extras;
        String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, ""));
        String text = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, ""));
        onPayMessage(sbn.getPackageName(), title, text);
    }

    /**
     * 解析收款通知,记录并播报
     */
    private void onPayMessage(String packName, String title, String text) {
        String number;
        int sourceType;
        if (PackNameUtils.WECHAT.equals(packName)) {
            //微信关闭了"通知显示消息详情"时只显示"你收到了一条消息"
            boolean hidden = "微信".equals(title) && text.contains("收到了");
            MyApplication.getInstance().setWechatMessageStatus(!hidden);
            // Only a change of the hidden state touches the UI. Switching to hidden notifies the
            // listener once, and repeated hidden messages do not notify it again.
            if (hidden != mWechatInfoHidden) {
                mWechatInfoHidden = hidden;
                if (hidden) {
                    notifyListener(true, BroadcastConfig.OPEN_WECHAT_MESSAGE_INFO);
                }
                updateNotification();
            }
            number = NotificationNumberUtils.getWeChatNumber(title, text);
            sourceType = 1;
        } else if (PackNameUtils.ZHIFUBAO.equals(packName)) {
            MyApplication.getInstance().setZFBMessageStatus(true);
            number = NotificationNumberUtils.getZFBNumber(title, text);
            sourceType = 2;
        } else if (PackNameUtils.LAIBANLAI.equals(packName)) {
            number = NotificationNumberUtils.getLBLNumber(title, text);
            // The source type follows the notification text: 2 if the combined title and text
            // contain the literal checked here, otherwise 1.
            sourceType = (title + text).contains("支付宝") ? 2 : 1;
        } else {
            // Any other package falls through to this parser with source 3. If it yields no number
            // or a non-positive amount, the message is dropped below.
            number = NotificationNumberUtils.getCloudPayNumber(title, text);
            sourceType = 3;
        }
        // The amount is in the unit that announce documents (fen). An amount of 0 or less, or no
        // logged-in user, ends processing without a record or an announcement.
        long money = TextUtils.isEmpty(number) ? 0 : DataVerificationUtils.getMoney(number);
        long userId = SP.getInstance().getUserId();
        if (money <= 0 || userId <= 0) {
            return;
        }
        if (sourceType == 3) {
            MyApplication.getInstance().setOuthMessageStatus(true);
        }
        L.iw("收款:" + number + " 来源:" + sourceType);
        long now = System.currentTimeMillis();
        // Stored and logged before announcing, so the payment is recorded whichever announcement
        // path is taken.
        RecordTable recordTable = new RecordTable(now, now, 0L, userId, (long) SP.getInstance().getDeviceId(), 1, sourceType, money);
        DBHelper.getInstance().addRecordTable(recordTable);
        CollectionLogUtils.getInstance().updateCollectionLog(recordTable);
        announce(number, money);
        // Targets MoneyAppWidget explicitly, so the refresh reaches the widget provider directly.
        sendBroadcast(new Intent(BroadcastConfig.UPDATE_APP_WIDGET).setClass(this, MoneyAppWidget.class));
    }

    /**
     * 播报: 在线的4G/WiFi设备走MQTT,已连接的BLE设备走蓝牙,否则(含蓝牙音箱的BT模式)手机播报
     *
     * @param money 金额(分),0表示不是收款
     */
    private void announce(String text, long money) {
        SP sp = SP.getInstance();
        // Example: with saved device 5, a cid other than BtBleConfig.DEVICE_CID, no heartbeat
        // timeout and a connected client, "TTS:" + text is published on device 5's topic.
        // Otherwise a WifiBleTtsDevice receives the text; any other BLE device receives only a
        // non-zero amount, except a BtBleDevice in BT_MODEL; and everything else is spoken on the
        // phone.
        if (sp.getDeviceId() > 0 && sp.getDeviceCid() != BtBleConfig.DEVICE_CID && !mDeviceOffline && isMqttConnected()) {
            publish(sp.getDeviceId(), TTS_CMD + text);
        } else if (mBleDevice instanceof WifiBleTtsDevice) {
            ((WifiBleTtsDevice) mBleDevice).sendTTSMessage(text);
        } else if (mBleDevice != null && money > 0
                && !(mBleDevice instanceof BtBleDevice && sp.getDeviceModel() == BtBleConfig.DeviceModel.BT_MODEL)) {
            mBleDevice.sendTTSMessage(money, 1);
        } else {
            AppTTSUtils.getInstance(this).startTTS(text);
        }
    }

    //================================前台通知===================================================

    /**
     * 按当前状态选择前台通知内容
     */
    private void updateNotification() {
        SP sp = SP.getInstance();
        String simTime = sp.getSimMaturityTime();
        // The checks run in this order and the first match wins: listener off gives 4, no network
        // 2, background network loss 8, client disconnected 3, SIM date reached 7, device offline
        // with no BLE fallback 5, message details hidden 6, and otherwise 1. Nothing is reposted
        // when the type is unchanged.
        int type = 1;
        if (!mListenerConnected) {
            type = 4;
        } else if (!NetWorkInfoUtils.isNetworkConnected(this)) {
            type = 2;
        } else if (mBackstageNetwork) {
            type = 8;
        } else if (mMqttClient != null && !mMqttClient.isConnected()) {
            type = 3;
        } else if (!TextUtils.isEmpty(simTime) && TimeUtil.getDateDay(System.currentTimeMillis()).compareTo(simTime) >= 0) {
            type = 7;
        } else if (mDeviceOffline && sp.getDeviceId() > 0 && mBleDevice == null) {
            type = 5;
        } else if (mWechatInfoHidden) {
            type = 6;
        }
        if (type != mNotificationType) {
            mNotificationType = type;
            showNotification(mNotificationUtils.createNotification(this, type));
        }
    }

    private void showNotification(Notification notification) {
        if (notification != null) {
            // Calling startForeground again with the same id replaces the shown notification. A
            // null from createNotification leaves the current one in place, although
            // mNotificationType has already changed.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void notifyListener(boolean isShow, String key) {
        if (mOnMessageListener != null) {
            mOnMessageListener.onReceive(isShow, key);
        }
    }

    //================================MQTT===================================================

    /**
     * 按SP中的账号和MQTT配置连接;配置未变且已连接时只重新订阅并检查设备
     */
    private void login() {
        connectBle();
        SP sp = SP.getInstance();
        // Restores the MQTT configuration from SP only when it has not been set in this process
        // yet.
        if (TextUtils.isEmpty(MqttPublicConfig.CLIENT_ID) && !TextUtils.isEmpty(sp.getMqttConfigClientId())) {
            MqttPublicConfig.initMqttConf(sp.getMqttConfigInstanceId(), sp.getMqttConfigClientId(), sp.getMqttConfigTopicId(), sp.getMqttConfigUrl());
        }
        long userId = sp.getUserId();
        // With no logged-in user, or when no option is produced, any existing client is torn down
        // and nothing connects.
        EiotMqttOption option = userId > 0 ? new EiotMqttOption().getMqttOption(userId) : null;
        if (option == null) {
            disconnectMqtt();
            return;
        }
        String key = MqttPublicConfig.URL + option.getClientId() + option.getPassword();
        // Same URL and credentials: the client is kept. If it is connected, the post-connect steps
        // (resubscribe and heartbeat) run again; a disconnected client is left to automatic
        // reconnect or the retry runnable.
        if (mMqttClient != null && key.equals(mMqttKey)) {
            if (mMqttClient.isConnected()) {
                onMqttConnected();
            }
            return;
        }
        // The credentials changed, so the old client is closed before the new one is built, and
        // only one client ever holds mMqttCallback.
        disconnectMqtt();
        try {
            mMqttClient = new MqttAsyncClient(MqttPublicConfig.URL, option.getClientId(), new MemoryPersistence());
        } catch (MqttException | IllegalArgumentException e) {
            L.e("MQTT地址异常:" + MqttPublicConfig.URL + " " + e);
            return;
        }
        mMqttKey = key;
        mMqttOptions = new MqttConnectOptions();
        mMqttOptions.setUserName(option.getUsername());
        mMqttOptions.setPassword(option.getPassword().toCharArray());
        // A clean session drops subscriptions on every connect, which is why onMqttConnected
        // subscribes again each time.
        mMqttOptions.setCleanSession(true);
        mMqttOptions.setAutomaticReconnect(true);
        mMqttOptions.setConnectionTimeout(10);
        mMqttOptions.setKeepAliveInterval(60);
        mMqttClient.setCallback(mMqttCallback);
        connectMqtt();
    }

    private void connectMqtt() {
        if (mMqttClient == null || mMqttClient.isConnected()) {
            return;
        }
        L.iw("MQTT连接:" + MqttPublicConfig.URL);
        try {
            mMqttClient.connect(mMqttOptions, null, new IMqttActionListener() {
                // Success is handled in mMqttCallback.connectComplete, which also fires on
                // automatic reconnects.
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    L.e("MQTT连接失败:" + exception);
                    mHandler.post(() -> {
                        onMqttLost();
                        // Automatic reconnect in this client covers only connections that once
                        // succeeded, so a failed attempt is retried here every RECONNECT_TIME (10
                        // s) until a connect succeeds or disconnectMqtt cancels the retry.
                        mHandler.postDelayed(mMqttRetry, RECONNECT_TIME);
                    });
                }
            });
        } catch (MqttException e) {
            L.e("MQTT连接异常:" + e);
        }
    }

    /**
     * Kept as one instance so that removeCallbacks can cancel it.
     */
    private final Runnable mMqttRetry = this::connectMqtt;

    private void disconnectMqtt() {
        mHandler.removeCallbacks(mMqttRetry);
        mMqttKey = "";
        if (mMqttClient == null) {
            return;
        }
        // The field is cleared and the callback detached before closing. The retry runnable and
        // isMqttConnected then see no client, and late events from the old client are not handled.
        MqttAsyncClient client = mMqttClient;
        mMqttClient = null;
        client.setCallback(null);
        try {
            //连接中的客户端close会失败并在之后连上,先强制断开
            client.disconnectForcibly(0, 1000);
            client.close(true);
        } catch (MqttException e) {
            L.e("MQTT断开异常:" + e);
        }
    }

    private boolean isMqttConnected() {
        return mMqttClient != null && mMqttClient.isConnected();
    }

    private final MqttCallbackExtended mMqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Runs after the first connect and after each automatic reconnect; the reconnect flag
            // is not used.
            mHandler.post(CollectMoneyService.this::onMqttConnected);
        }

        @Override
        public void connectionLost(Throwable cause) {
            L.e("MQTT连接断开:" + cause);
            mHandler.post(CollectMoneyService.this::onMqttLost);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload is decoded as UTF-8 on the client thread, and only the strings are
            // handed to the main thread.
            String data = new String(message.getPayload(), StandardCharsets.UTF_8);
            mHandler.post(() -> onDeviceMessage(topic, data));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    private void onMqttConnected() {
        L.iw("MQTT已连接");
        // Cancels a pending retry. The background-network flag is cleared, and the UI is told so,
        // only if it was set.
        mHandler.removeCallbacks(mMqttRetry);
        if (mBackstageNetwork) {
            mBackstageNetwork = false;
            notifyListener(false, BroadcastConfig.OPEN_APP_BACKSTAGE_NETWORK);
        }
        int deviceId = SP.getInstance().getDeviceId();
        // Because subscriptions do not survive a clean session, the binding device is resubscribed
        // and the saved device gets a heartbeat, which also subscribes it.
        if (mBindDeviceId > 0) {
            subscribe(mBindDeviceId);
        }
        if (deviceId > 0) {
            sendHeartbeat(deviceId);
        }
        updateNotification();
    }

    /**
     * Only the first loss that happens in the background while the network is up sets the flag and
     * notifies the UI. A loss in the foreground or without a network just recomputes the
     * notification, to type 2 or 3.
     */
    private void onMqttLost() {
        //有网络但在后台连不上,多为系统限制了后台网络
        if (!mFrontDesk && !mBackstageNetwork && NetWorkInfoUtils.isNetworkConnected(this)) {
            mBackstageNetwork = true;
            notifyListener(true, BroadcastConfig.OPEN_APP_BACKSTAGE_NETWORK);
        }
        updateNotification();
    }

    private static String getDeviceTopic(long deviceId) {
        // Example: a TOPIC_ID of "t" and device 12 give "t/device/12" for commands and "t/app/12"
        // for replies.
        return MqttPublicConfig.TOPIC_ID + "/device/" + deviceId;
    }

    private static String getAppTopic(long deviceId) {
        return MqttPublicConfig.TOPIC_ID + "/app/" + deviceId;
    }

    private void subscribe(long deviceId) {
        try {
            if (isMqttConnected()) {
                // Subscribes with QoS 1; without a connection the call does nothing.
                mMqttClient.subscribe(getAppTopic(deviceId), 1);
            }
        } catch (MqttException e) {
            L.e("MQTT订阅失败:" + e);
        }
    }

    private void publish(long deviceId, String data) {
        L.i("下发设备" + deviceId + ":" + data);
        try {
            if (isMqttConnected() && deviceId > 0) {
                // Publishes with QoS 1 and without retain, so a device that subscribes later does
                // not receive the message. Calls made with no connection or with deviceId 0 or
                // less are dropped.
                mMqttClient.publish(getDeviceTopic(deviceId), data.getBytes(StandardCharsets.UTF_8), 1, false);
            }
        } catch (MqttException e) {
            L.e("MQTT发送失败:" + e);
        }
    }

    /**
     * 设备返回的数据转发给界面
     */
    private void onDeviceMessage(String topic, String data) {
        L.i("设备返回:" + topic + " " + data);
        // Any message on a subscribed topic, not only a heartbeat reply, cancels the timeout and
        // marks the device online.
        mHandler.removeMessages(HEARTBEAT_TIMEOUT);
        MyApplication.getInstance().setDeviceStatus(true);
        if (mDeviceOffline) {
            mDeviceOffline = false;
            updateNotification();
        }
        sendDeviceReturn(topic, data);
    }

    /**
     * An empty topic and empty data signal offline (a timeout or no device); BLE status uses
     * DEVICE_RETURN_TOPIC_BLE as the topic instead.
     */
    private void sendDeviceReturn(String topic, String data) {
        Intent intent = new Intent(BroadcastConfig.DEVICE_RETURN_BROADCAST);
        intent.putExtra(BroadcastConfig.DEVICE_RETURN_DATA, data);
        intent.putExtra(BroadcastConfig.DEVICE_RETURN_TOPIC, topic);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendHeartbeat(long deviceId) {
        subscribe(deviceId);
        publish(deviceId, HEARTBEAT_CMD);
        // Restarts the timer, so each heartbeat gives the device 8 s to answer; a reply to an
        // earlier heartbeat also cancels it.
        mHandler.removeMessages(HEARTBEAT_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(HEARTBEAT_TIMEOUT, HEARTBEAT_TIME);
    }

    /**
     * 检查设备状态,结果以DEVICE_RETURN_BROADCAST返回(topic为空代表离线)
     */
    public void checkDeviceStatus(int deviceId) {
        if (deviceId <= 0) {
            sendDeviceReturn("", "");
            return;
        }
        sendHeartbeat(deviceId);
    }

    /**
     * 绑定过程中监听新设备
     */
    public void bindDevice(long deviceId) {
        mBindDeviceId = deviceId;
        sendHeartbeat(deviceId);
    }

    /**
     * 停止监听绑定过程中的设备,0代表当前正在绑定的设备
     */
    public void unbindDevice(long deviceId) {
        // Example: unbindDevice(0) while device 77 is binding unsubscribes 77 and clears
        // mBindDeviceId. The saved device's topic is never unsubscribed here.
        long id = deviceId > 0 ? deviceId : mBindDeviceId;
        mBindDeviceId = 0;
        if (id > 0 && id != SP.getInstance().getDeviceId() && isMqttConnected()) {
            try {
                mMqttClient.unsubscribe(getAppTopic(id));
            } catch (MqttException e) {
                L.e("MQTT取消订阅失败:" + e);
            }
        }
    }

    /**
     * 界面通过SendMessageUtils发出的设备指令
     */
    private void onCommand(Intent intent) {
        int type = intent.getIntExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
        String message = intent.getStringExtra(BroadcastConfig.NOTIFICATION_MESSAGE);
        String cmd = intent.getStringExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD);
        int deviceId = intent.getIntExtra(BroadcastConfig.NOTIFICATION_MESSAGE_DEVICE_ID, 0);
        message = message == null ? "" : message;
        // For types 1 and 3 the cmd extra is replaced, so only the message comes from the intent.
        if (type == 1 || type == 3) {
            //固件升级地址
            cmd = "CMD:APP:SET:OTA:";
        }
        if (deviceId > 0) {
            //指定的设备(如手动绑定时的验证码)
            publish(deviceId, cmd + message);
            return;
        }
        // With no explicit device: a heartbeat checks the saved device; TTS goes through announce
        // with money 0, so a BLE device without text speech falls back to the phone; volume and
        // model commands may go over BLE; and everything else is published to the saved device.
        if (HEARTBEAT_CMD.equals(cmd)) {
            checkDeviceStatus(SP.getInstance().getDeviceId());
        } else if (TTS_CMD.equals(cmd)) {
            announce(message, 0);
        } else if (!sendBleCommand(cmd, message)) {
            publish(SP.getInstance().getDeviceId(), cmd + message);
        }
    }

    /**
     * 蓝牙音箱或网络离线时走BLE的指令
     */
    private boolean sendBleCommand(String cmd, String message) {
        // BLE is used for every supported command to a BtBleDevice, but for other BLE devices only
        // while the heartbeat marks the device offline. Unsupported commands return false and go
        // to MQTT.
        boolean useBle = mBleDevice != null && (mBleDevice instanceof BtBleDevice || mDeviceOffline);
        if (useBle && "CMD:APP:SET:Voice:".equals(cmd)) {
            // The message "+" maps to 1, and any other message maps to 0.
            mBleDevice.sendVolumeMessage("+".equals(message) ? 1 : 0);
        } else if (useBle && "CMD:APP:SET:Model:".equals(cmd) && mBleDevice instanceof BtBleDevice) {
            ((BtBleDevice) mBleDevice).sendDeviceModel("bt".equals(message) ? BtBleConfig.DeviceModel.BT_MODEL : BtBleConfig.DeviceModel.BLB_MODEL);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 刷新音箱屏幕的天气(发送手机位置,设备据此获取天气)
     */
    public void updateWeatherData(boolean isShow) {
        String location = "";
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Network location is tried before GPS. When isShow is false or no fix exists, an
            // empty location is sent.
            Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (isShow && last != null) {
                location = last.getLongitude() + "," + last.getLatitude();
            }
        } catch (SecurityException | IllegalArgumentException e) {
            L.e("获取位置失败:" + e);
        }
        new SendMessageUtils().sendScreenWeatherMessage(this, location);
    }

    private void logout() {
        disconnectMqtt();
        // Clears the binding state but keeps the BLE server bound; the next login reconnects
        // through connectBle.
        mBindDeviceId = 0;
        mDeviceOffline = false;
        mBleDevice = null;
        if (mBleServer != null) {
            mBleServer.disconnectAll();
        }
        updateNotification();
    }

    //================================BLE设备===================================================

    private final ServiceConnection mBleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here on, BLE events reach this service through OnCallbackBle; the listener is
            // removed in onDestroy.
            mBleServer = ((ELinkBleServer.BluetoothBinder) service).getService();
            CallbackDisIm.getInstance().addListListener(CollectMoneyService.this);
            connectBle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleServer = null;
            mBleDevice = null;
        }
    };

    private final Runnable mBleRetry = this::connectBle;

    /**
     * 绑定的是BLE设备(42/71/49)时保持蓝牙连接
     */
    private void connectBle() {
        mHandler.removeCallbacks(mBleRetry);
        String mac = SP.getInstance().getDeviceMac();
        int cid = SP.getInstance().getDeviceCid();
        // Does nothing without a server or a saved MAC, or when the saved cid is not 42, 71 or
        // BtBleConfig.DEVICE_CID.
        if (mBleServer == null || TextUtils.isEmpty(mac) || (cid != 42 && cid != 71 && cid != BtBleConfig.DEVICE_CID)) {
            return;
        }
        // Already connected: goes straight to device setup instead of connecting again.
        if (mBleServer.getBleDevice(mac) != null) {
            onServicesDiscovered(mac, null);
            return;
        }
        if (cid == BtBleConfig.DEVICE_CID) {
            BleConfig.setHandshakeStatus(mac, true);
        }
        mBleServer.connectDevice(mac);
    }

    private boolean isBoundBle(String mac) {
        // MACs are compared case-insensitively; a null MAC never matches.
        return mac != null && mac.equalsIgnoreCase(SP.getInstance().getDeviceMac());
    }

    @Override
    public void onServicesDiscovered(String mac, BleValueBean bleValueBean) {
        // Events for other MACs are ignored. connectBle calls this with a null bean, which is
        // never read.
        if (mBleServer == null || !isBoundBle(mac)) {
            return;
        }
        BleDevice bleDevice = mBleServer.getBleDevice(mac);
        if (bleDevice == null) {
            return;
        }
        int cid = SP.getInstance().getDeviceCid();
        if (cid == BtBleConfig.DEVICE_CID) {
            BtBleDevice btBleDevice = BtBleDevice.getInstance(bleDevice);
            btBleDevice.setOnDeviceInfoListener(this);
            btBleDevice.setOnDeviceVersionListener(this);
            btBleDevice.getDeviceBtMac();
            btBleDevice.getDevicePower();
            mBleDevice = btBleDevice;
        } else {
            // Cid 71 gets the WifiBleTtsDevice wrapper, which announce sends full text to; the
            // other non-BT cids get the plain WifiBleDevice.
            WifiBleDevice wifiBleDevice = cid == 71 ? WifiBleTtsDevice.getInstance(bleDevice) : WifiBleDevice.getInstance(bleDevice);
            wifiBleDevice.setOnDeviceVersionListener(this);
            mBleDevice = wifiBleDevice;
        }
        // The version reply arrives in onDeviceVersion and is forwarded as a BLE heartbeat. A
        // non-null mBleDevice also keeps updateNotification away from type 5.
        mBleDevice.getVersion();
        updateNotification();
    }

    @Override
    public void onDisConnected(String mac, int code) {
        if (!isBoundBle(mac)) {
            return;
        }
        L.iw("BLE设备断开:" + mac + " code=" + code);
        mBleDevice = null;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastConfig.BLE_DEVICE_RETURN_BROADCAST));
        // Retries after 10 s. connectBle removes any earlier retry first, so retries do not pile
        // up.
        mHandler.postDelayed(mBleRetry, RECONNECT_TIME);
        updateNotification();
    }

    @Override
    public void bleOpen() {
        // When Bluetooth is switched on, the bound device is reconnected.
        connectBle();
    }

    @Override
    public void bleClose() {
        if (mBleDevice != null) {
            mBleDevice = null;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastConfig.BLE_DEVICE_RETURN_BROADCAST));
        }
        // The UI is told about the switch only when a device MAC is saved.
        if (!TextUtils.isEmpty(SP.getInstance().getDeviceMac()) && mOnMessageListener != null) {
            mOnMessageListener.onBleSwitchStatus(true);
        }
    }

    @Override
    public void onDeviceVersion(String version) {
        mBleVersion = version;
        sendBleHeartbeat();
    }

    /**
     * BLE设备的状态按心跳包格式转发(topic为DEVICE_RETURN_TOPIC_BLE)
     */
    private void sendBleHeartbeat() {
        // Example: power 80 and version "V1.2" give "HEART:Device:Power:80,V1.2".
        sendDeviceReturn(BroadcastConfig.DEVICE_RETURN_TOPIC_BLE, "HEART:Device:Power:" + mBlePower + "," + mBleVersion);
    }

    @Override
    public void onDeviceBtMac(String mac) {
        SP.getInstance().setDeviceBtMac(mac);
        // Here pairing is checked only in BT_MODEL; onDeviceModel checks it when the mode changes
        // to BT_MODEL.
        if (SP.getInstance().getDeviceModel() == BtBleConfig.DeviceModel.BT_MODEL) {
            checkBtPaired();
        }
    }

    @Override
    public void onDeviceBtName(String name) {
        MyToast.makeText(this, name, Toast.LENGTH_SHORT);
    }

    @Override
    public void onDeviceModel(int model, int count) {
        SP.getInstance().setDeviceModel(model);
        if (mOnMessageListener != null) {
            mOnMessageListener.onBtDeviceModel(model);
        }
        if (model == BtBleConfig.DeviceModel.BT_MODEL) {
            checkBtPaired();
        }
    }

    @Override
    public void onDevicePower(int power) {
        // Unlike the other BLE callbacks, this one posts to the main thread before storing the
        // power and forwarding it.
        mHandler.post(() -> {
            mBlePower = power;
            sendBleHeartbeat();
        });
    }

    /**
     * BT模式需要手机与音箱经典蓝牙配对,未配对时提示去系统蓝牙设置
     */
    private void checkBtPaired() {
        String btMac = SP.getInstance().getDeviceBtMac();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (TextUtils.isEmpty(btMac) || adapter == null || mOnMessageListener == null) {
            return;
        }
        boolean paired = false;
        // Compares the saved classic MAC against every bonded device, ignoring case. A match
        // reports pairing true; otherwise onBtDeviceScan(false) is called.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            paired |= btMac.equalsIgnoreCase(device.getAddress());
        }
        if (paired) {
            mOnMessageListener.onBtDeviceModelPairing(true);
        } else {
            mOnMessageListener.onBtDeviceScan(false);
        }
    }

    public void getBtDevicePower() {
        if (mBleDevice instanceof BtBleDevice) {
            ((BtBleDevice) mBleDevice).getDevicePower();
        }
    }

    public void getDeviceBtName() {
        if (mBleDevice instanceof BtBleDevice) {
            ((BtBleDevice) mBleDevice).getDeviceBtName();
        }
    }

    //================================广播===================================================

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // REFRESH_NOTIFICATION posts a notification built with type 0 without changing
            // mNotificationType, so updateNotification still compares against the last computed
            // type.
            if (BroadcastConfig.NOTIFICATION.equals(action)) {
                onCommand(intent);
            } else if (BroadcastConfig.APP_LOGIN.equals(action)) {
                login();
            } else if (BroadcastConfig.APP_LOGIN_OUT.equals(action)) {
                logout();
            } else if (BroadcastConfig.REFRESH_NOTIFICATION.equals(action)) {
                //常驻状态改变,重建当前通知
                showNotification(mNotificationUtils.createNotification(CollectMoneyService.this, 0));
            } else if (BroadcastConfig.APP_FRONT_DESK.equals(action)) {
                // A switch to the foreground reruns login. It reconnects only if the credentials
                // changed; otherwise it resubscribes and sends a heartbeat.
                mFrontDesk = intent.getBooleanExtra(BroadcastConfig.APP_FRONT_DESK_DATA, false);
                if (mFrontDesk) {
                    login();
                }
            }
        }
    };

    private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastConfig.APP_WIDGET_MESSAGE.equals(action)) {
                //小组件点击眼睛:切换微信(1)/支付宝(2)数据的显示
                int type = intent.getIntExtra(BroadcastConfig.UPDATE_APP_WIDGET_DATA, 0);
                String value = SP.getInstance().getAppWidgetData();
                // Stored as two flags joined by ";", with "1;1" as the default. Example: "1;1"
                // with type 2 becomes "1;0"; any other type saves the value unchanged and only
                // refreshes the widget.
                String[] split = (TextUtils.isEmpty(value) ? "1;1" : value).split(";");
                if (type == 1 || type == 2) {
                    split[type - 1] = "1".equals(split[type - 1]) ? "0" : "1";
                }
                SP.getInstance().setAppWidgetData(split[0] + ";" + split[1]);
                sendBroadcast(new Intent(BroadcastConfig.UPDATE_APP_WIDGET).setClass(context, MoneyAppWidget.class));
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                updateNotification();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                // Only bond changes of the speaker's classic MAC are forwarded: BOND_BONDING
                // reports false, BOND_BONDED reports true, and BOND_NONE is ignored.
                if (device != null && device.getAddress().equalsIgnoreCase(SP.getInstance().getDeviceBtMac())
                        && state != BluetoothDevice.BOND_NONE && mOnMessageListener != null) {
                    mOnMessageListener.onBtDeviceModelPairing(state == BluetoothDevice.BOND_BONDED);
                }
            }
        }
    };
}
