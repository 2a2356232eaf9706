/*
 * Binds the Bluetooth LE device whose MAC arrives in the launching intent to the current user,
 * then shows the outcome. The server is first asked for a device matching "bt_ble=" plus the MAC.
 * An unowned match is bound and no match is added, while an owned match or a request error ends in
 * a numbered failure view. Success stores the device id, SN, MAC and model in SP, sends local
 * broadcasts and posts BIND_MESSAGE, whose handler redraws the online view and closes the loading
 * dialog. BLE callbacks drive reconnects, re-binding after a reconnect and re-adding after a
 * device reset, gated by mOldDeviceStatus, mBindFailType and mBindRequesting.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.Intent;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.blelibrary.bean.BleValueBean;
import com.solretro.blelibrary.config.BleConfig;
import com.solretro.blelibrary.listener.CallbackDisIm;
import com.solretro.blelibrary.listener.OnCallbackBle;
import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBleBaseActivity;
import com.solretro.collectmoneyapplication.ble.BtBleDevice;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TextForegroundColorUtils;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.DeviceUpdateHttpBean;

import java.util.List;

public class BindBTDeviceResultActivity extends AppBleBaseActivity  implements View.OnClickListener, BtBleDevice.onDeviceResetListener, OnCallbackBle {

    private ImageView mImgBindDeviceStatus;
    private TextView mTvBindDeviceResult;
    private TextView mTvBindDeviceStatus;
    private TextView mTvBindDeviceSn;
    private TextView mTvBindDeviceHelpTitle;
    private TextView mTvBindDeviceHelpContent;
    private TextView mTvBindDeviceOk;
    private String mMac;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    private AppHttpUtils mAppHttpUtils;
    /**
     * Message.what value that bindDeviceSuccess(DeviceBean) posts and uiHandlerMessage consumes;
     * pending ones are removed before each post, so at most one waits in the queue.
     */
    private final int BIND_MESSAGE = 2;
    private long mDeviceId;
    private String mDeviceSn;
    /**
     * -1 while the device is not yet bound, set to 1 on success. onClick uses its sign to choose
     * between returning a result with every connection dropped and a plain finish, and
     * onServicesDiscovered uses it to skip re-binding.
     */
    private int mOldDeviceStatus = -1;
    /**
     * -1 until a failure occurs, then the last failure type. Nothing here resets it, so once any
     * failure is recorded every later BIND_MESSAGE is ignored.
     */
    private int mBindFailType = -1;
    /**
     * True from the start of the server lookup until a failure or an unexpected response type. A
     * successful bind leaves it true, which keeps onServicesDiscovered from starting a second
     * bind.
     */
    private boolean mBindRequesting = false;
    /**
     * Wrapper looked up in onServiceSuccess, kept so unbindServices can remove the reset listener
     * registered on it.
     */
    private BtBleDevice mBtBleDevice;

    @Override
    protected void uiHandlerMessage(Message msg) {
        // Ignoring the message after a failure keeps a late success from overwriting the failure
        // view. Otherwise the success view is redrawn with arg1, which
        // bindDeviceSuccess(DeviceBean) sets to 1, and this is where the loading dialog closes on
        // the success path.
        if (msg.what == BIND_MESSAGE) {
            if (mBindFailType > 0) return;
            mOldDeviceStatus = msg.arg1;
            bindDeviceSuccess(mOldDeviceStatus);
            dismissDialog();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_bt_device_result;
    }

    @Override
    protected void initListener() {
        mTvBindDeviceOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = getIntent();
        if (id == R.id.tv_bind_device_ok) {
            // A negative status means no successful bind, so every BLE connection is dropped and
            // the caller gets RESULT_OK with CARD_END_TIME 0. After a bind the else branch calls
            // finish() directly, bypassing the disconnectAll calls in this class.
            if (mOldDeviceStatus < 0) {
                if (mBluetoothService != null) {
                    mBluetoothService.disconnectAll();
                }
                intent.putExtra("CARD_END_TIME", 0);
                setResult(RESULT_OK, intent);
                myFinish();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void myFinish() {
        // Calls super first, then drops every BLE connection.
        super.myFinish();
        if (mBluetoothService != null) {
            mBluetoothService.disconnectAll();
        }
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        mAppHttpUtils = new AppHttpUtils();
        Intent intent = getIntent();
        mMac = intent.getStringExtra("DEVICE_IMEI_MAC");
        // Registered before any request starts, so disconnect and discovery callbacks arriving
        // during the bind reach this activity; unbindServices removes it.
        CallbackDisIm.getInstance().addListListener(this);
        if (!TextUtils.isEmpty(mMac)) {
            //绑定设备
            bindNewDevice(mMac);
        } else {
            // An empty or missing MAC is failure type 1 with no network call. The SN line then
            // shows "MAC:" plus the value as read, and a null MAC prints as "MAC:null".
            bindDeviceFail(1);
            if (mTvBindDeviceSn != null) {
                mTvBindDeviceSn.setText("MAC:" + mMac);
            }
        }
    }
    private void bindNewDevice(String mac) {
        // The dialog closes on failure through bindDeviceFail or the request callbacks, and on
        // success through uiHandlerMessage.
        showDialog();
        getDeviceId(mac);
        if (mTvBindDeviceSn != null) {
            mTvBindDeviceSn.setText("MAC:" + mac);
        }
    }

    /**
     * Step one of the bind: queries the server by MAC and branches on the result. The method is
     * synchronized, but the request completes later in the listener.
     */
    private synchronized void getDeviceId(String mac) {
        L.iw("第一步,通过MAC查询ID");
        showDialog();
        mBindRequesting = true;
        // Lookup key and fallback SN; MAC 11:22:33:44:55:66 gives "bt_ble=11:22:33:44:55:66". A
        // found record replaces it with the server SN, otherwise addDevice registers the device
        // under this string.
        mDeviceSn = "bt_ble=" + mac;
        mAppHttpUtils.postDeviceList(mDeviceSn, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T data) {
                super.onSuccess(data);
                if (data instanceof DeviceListHttpBean) {
                    DeviceListHttpBean.DataEntity listHttpBean = ((DeviceListHttpBean) data).getData();
                    if (listHttpBean != null) {
                        List<DeviceBean> deviceBeanList = listHttpBean.getList();
                        if (deviceBeanList != null && deviceBeanList.size() > 0) {
                            L.iw("设备存在,校验设备是否在线");
                            // Only the first record is used when several match.
                            DeviceBean deviceListItemBean = deviceBeanList.get(0);
                            mDeviceId = deviceListItemBean.getId();
                            mDeviceSn = deviceListItemBean.getDeviceSN();
                            int createUserId = deviceListItemBean.getCreateUserId();
                            // A creator id of 0 is treated as unowned. Its firmware version is
                            // stored, as an empty string when null, before the bind request; any
                            // other creator id gives failure 3.
                            if (createUserId == 0) {
                                String deviceVersion = deviceListItemBean.getDeviceFirmware();
                                String dSn = deviceListItemBean.getDeviceSN();
                                if (deviceVersion == null) {
                                    deviceVersion = "";
                                }
                                SP.getInstance().setDeviceVersion(deviceVersion);
                                bindDevice(mDeviceId, dSn);
                                L.iw("扫描查询到的设备ID:" + mDeviceId);
                            } else {
                                L.iw("设备被其他用户绑定");
                                bindDeviceFail(3);
                            }
                        } else {
                            L.iw("设备不存在,直接添加绑定设备");
                            addDevice(mDeviceSn, mac);
                        }
                    } else {
                        bindDeviceFail(4);
                    }
                } else {
                    L.iw("绑定设备,网络返回的对象异常");
                    // A response of another type ends the request without a failure view: the flag
                    // is cleared and the dialog closed, but mBindFailType is left unchanged.
                    mBindRequesting = false;
                    dismissDialog();
                }
            }

            @Override
            public <T> void onFail(T errMsg) {
                super.onFail(errMsg);
                dismissDialog();
                bindDeviceFail(4);
            }
        });
    }

    /**
     * Registers a device the server did not know, with the user id, welcome message and firmware
     * version from SP. getDeviceId stores a version only when a record is found, so this uses
     * whatever SP already holds. A success response of another type does nothing and leaves the
     * dialog open.
     */
    private void addDevice(String dSn, String mac) {
        L.iw("第二步,设备不存在,直接添加绑定设备:" + dSn);
        long userId = SP.getInstance().getUserId();
        String welcome = SP.getInstance().getWelcomeMessage();
        String version = SP.getInstance().getDeviceVersion();
        mAppHttpUtils.postAddDevice(userId, version, welcome, dSn, mac, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T data) {
                super.onSuccess(data);
                if (data instanceof DeviceUpdateHttpBean) {
                    DeviceBean updateHttpBean = ((DeviceUpdateHttpBean) data).getData();
                    bindDeviceSuccess(updateHttpBean);
                }
            }
            @Override
            public <T> void onFail(T errMsg) {
                super.onFail(errMsg);
                dismissDialog();
                bindDeviceFail(4);
            }
        });
    }

    /**
     * Binds an existing unowned record to the current user, passing the welcome message as the
     * user name and empty strings for the last two values; responses are handled as in addDevice.
     */
    private void bindDevice(long deviceId, String dSn) {
        L.iw("第二步,绑定设备:" + deviceId);
        long userId = SP.getInstance().getUserId();
        String userName = SP.getInstance().getWelcomeMessage();
        mAppHttpUtils.postBindDevice(deviceId, userId, userName, dSn,"","", new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T data) {
                super.onSuccess(data);
                if (data instanceof DeviceUpdateHttpBean) {
                    DeviceBean updateHttpBean = ((DeviceUpdateHttpBean) data).getData();
                    bindDeviceSuccess(updateHttpBean);
                }
            }
            @Override
            public <T> void onFail(T errMsg) {
                super.onFail(errMsg);
                dismissDialog();
                bindDeviceFail(4);
            }
        });
    }

    /**
     * Shared success path for bind and add; the bean is dereferenced unchecked, so it must be
     * non-null. The stored MAC is derived from the server SN, not taken from the intent.
     */
    private void bindDeviceSuccess(DeviceBean updateHttpBean) {
        // Draws the online view at once; the handler message posted below draws it again.
        bindDeviceSuccess(1);
        SP.getInstance().setDeviceModel(1);
        SP.getInstance().setDeviceId(updateHttpBean.getId());
        String deviceSn = updateHttpBean.getDeviceSN();
        SP.getInstance().setDeviceSn(deviceSn);
        //更新mac地址，后续要使用到
        String mac = DeviceTypeInfoUtils.getDeviceMac(deviceSn);
        SP.getInstance().setDeviceMac(mac);
        // The broadcast names the BLE topic, so receivers show BLE online. The delayed auto-click
        // then takes the finish() branch.
        mOldDeviceStatus = 1;
        Intent intent = new Intent(BroadcastConfig.BLE_DEVICE_RETURN_BROADCAST);
        intent.putExtra(BroadcastConfig.DEVICE_RETURN_TOPIC, BroadcastConfig.DEVICE_RETURN_TOPIC_BLE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BroadcastConfig.APP_LOGIN));
        L.iw("服务器返回:绑定设备成功:" + updateHttpBean.toString());
        if (mTvBindDeviceResult != null) {
            mTvBindDeviceResult.setText(R.string.binding_success);
        }
        // Removing any pending BIND_MESSAGE first means repeated successes queue a single redraw,
        // which runs after the state above is set.
        mHandler.removeMessages(BIND_MESSAGE);
        Message message = new Message();
        message.what = BIND_MESSAGE;
        message.arg1 = mOldDeviceStatus;
        mHandler.sendMessage(message);
    }


    /**
     * Records the failure and clears the request flag before the destroyed or unbound-view check,
     * so the state changes even when no view is updated. Each type gets the failure icon, red
     * result text, visible help lines and an OK button labelled try_again_txt. The switch then
     * fills the status and help text: 1 empty MAC, 2 and 3 owned by another user with OK hidden, 4
     * network or server error, 5 BLE disconnected. Any other value keeps only the common part.
     */
    private void bindDeviceFail(int failType) {
        mBindFailType = failType;
        mBindRequesting = false;
        if (isDestroyed() || mImgBindDeviceStatus == null) {
            return;
        }
        dismissDialog();
        mImgBindDeviceStatus.setImageResource(R.mipmap.money_configuration_failure_ic);
        mTvBindDeviceResult.setText(R.string.binding_failed);
        mTvBindDeviceResult.setTextColor(ContextCompat.getColor(mContext, R.color.publicWarningRed));
        mTvBindDeviceHelpTitle.setText(R.string.bind_device_failure_title);
        mTvBindDeviceHelpTitle.setVisibility(View.VISIBLE);
        mTvBindDeviceHelpContent.setVisibility(View.VISIBLE);
        mTvBindDeviceOk.setVisibility(View.VISIBLE);
        mTvBindDeviceOk.setText(R.string.try_again_txt);
        switch (failType) {
            case 1:
                //二维码错误
                mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_qr_err);
                mTvBindDeviceStatus.setText(R.string.qr_err);
                break;
            case 2:
            case 3:
                String statusHint = mContext.getString(R.string.device_status);
                String content = statusHint + mContext.getString(R.string.bind_device_err);
                // Only the part after the device_status prefix is red, because the span runs from
                // the prefix length to the end of the combined string.
                SpannableStringBuilder errSpannableString = TextForegroundColorUtils.getColorSpannableString(content, statusHint.length(), content.length(), ContextCompat.getColor(mContext, R.color.publicWarningRed));
                mTvBindDeviceStatus.setText(errSpannableString);
                mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_hint_bt_ble);
                mTvBindDeviceOk.setVisibility(View.GONE);
                break;
            case 4:
                mTvBindDeviceStatus.setText(R.string.network_err);
                mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_network_err);
                break;
            case 5:
                statusHint = mContext.getString(R.string.device_status);
                content = statusHint + getString(R.string.ble_disconnect);
                errSpannableString = TextForegroundColorUtils.getColorSpannableString(content, statusHint.length(), content.length(), ContextCompat.getColor(mContext, R.color.publicWarningRed));
                mTvBindDeviceStatus.setText(errSpannableString);
                mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_ble_disconnect);
                break;
        }
    }

    /**
     * In-progress view shown when Bluetooth comes on: OK and both help lines are hidden, and the
     * status suffix is colored red as in the failure views.
     */
    private void bindDeviceStatus() {
        mImgBindDeviceStatus.setImageResource(R.mipmap.money_connect_wifi_name_ic);
        mTvBindDeviceResult.setText(R.string.bind_device_ing);
        String statusHint = mContext.getString(R.string.device_status);
        String content = statusHint + mContext.getString(R.string.bind_device_ing);
        SpannableStringBuilder errSpannableString = TextForegroundColorUtils.getColorSpannableString(content, statusHint.length(), content.length(), ContextCompat.getColor(mContext, R.color.publicWarningRed));
        mTvBindDeviceStatus.setText(errSpannableString);
        mTvBindDeviceOk.setVisibility(View.GONE);
        mTvBindDeviceHelpTitle.setVisibility(View.GONE);
        mTvBindDeviceHelpContent.setVisibility(View.GONE);
    }

    /**
     * Draws the bound view for status 0 (offline, help shown) or 1 (online, help and OK hidden);
     * the calls in this activity pass 1. Returns early when the activity is destroyed or views are
     * unbound.
     */
    private void bindDeviceSuccess(int status) {
        if (isDestroyed() || mImgBindDeviceStatus == null) {
            return;
        }
        mImgBindDeviceStatus.setImageResource(R.mipmap.money_configuration_successful_ic);
        mTvBindDeviceResult.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        mTvBindDeviceHelpTitle.setText(R.string.bind_device_ok_offline_title);
        mTvBindDeviceOk.setVisibility(View.VISIBLE);
        mTvBindDeviceOk.setText(R.string.ok_bt);
        switch (status) {
            case 0:
                String statusHint = mContext.getString(R.string.device_status);
                String content = statusHint + mContext.getString(R.string.offline);
                SpannableStringBuilder offlineSpannableString = TextForegroundColorUtils.getColorSpannableString(
                        content, statusHint.length(), content.length(), ContextCompat.getColor(mContext, R.color.publicWarningRed));
                mTvBindDeviceStatus.setText(offlineSpannableString);
                mTvBindDeviceHelpTitle.setVisibility(View.VISIBLE);
                mTvBindDeviceHelpContent.setVisibility(View.VISIBLE);
                mTvBindDeviceOk.setVisibility(View.VISIBLE);
                mTvBindDeviceHelpTitle.setText(R.string.bind_device_ok_offline_title);
                mTvBindDeviceHelpContent.setText(R.string.bind_device_ok_offline_hint);
                break;
            case 1:
                statusHint = mContext.getString(R.string.device_status);
                content = statusHint + mContext.getString(R.string.online);
                SpannableStringBuilder onlineSpannableString = TextForegroundColorUtils.getColorSpannableString(
                        content, statusHint.length(), content.length(), ContextCompat.getColor(mContext, R.color.publicOnlineColor));
                mTvBindDeviceStatus.setText(onlineSpannableString);
                mTvBindDeviceHelpTitle.setVisibility(View.INVISIBLE);
                mTvBindDeviceOk.setVisibility(View.INVISIBLE);
                mTvBindDeviceHelpContent.setVisibility(View.INVISIBLE);
                // performClick runs onClick even on the invisible button, so two seconds after an
                // online bind the screen closes through onClick.
                mHandler .postDelayed(() -> mTvBindDeviceOk.performClick(), 2000);
                break;
        }
    }

    @Override
    protected void initView() {
        mImgBindDeviceStatus = findViewById(R.id.img_bind_device_status);
        mTvBindDeviceResult = findViewById(R.id.tv_bind_device_result);
        mTvBindDeviceStatus = findViewById(R.id.tv_bind_device_status);
        mTvBindDeviceSn = findViewById(R.id.tv_bind_device_sn);
        mTvBindDeviceHelpTitle = findViewById(R.id.tv_bind_device_help_title);
        mTvBindDeviceHelpContent = findViewById(R.id.tv_bind_device_help_content);
        mTvBindDeviceOk = findViewById(R.id.tv_bind_device_ok);
    }

    private void showDialog() {
        // The fragment is created once and reused for every later show.
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissDialog() {
        // Does nothing when no dialog was ever created.
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }


    @Override
    public void onServiceSuccess() {
        // If the service holds a device for the MAC, its reset listener is registered so a device
        // reset re-adds it; otherwise a direct connect to the MAC starts.
        if (mBluetoothService != null) {
            mBtBleDevice = BtBleDevice.getInstance(mBluetoothService.getBleDevice(mMac));
            if (mBtBleDevice != null) {
                mBtBleDevice.addOnDeviceResetListener(this);
            } else {
                onScanTimeOut();
            }
        }
    }

    @Override
    public void onScanTimeOut() {
        // Connects by MAC without scanning; also used for each reconnect attempt in
        // onDisConnected.
        if (mBluetoothService != null) {
            mBluetoothService.connectDevice(mMac);
        }
    }

    @Override
    public void onServiceErr() {

    }

    @Override
    public void unbindServices() {
        // Undoes both registrations: the reset listener from onServiceSuccess and the callback
        // listener from initData.
        if (mBtBleDevice != null) {
            mBtBleDevice.removeOnDeviceResetListener(this);
        }
        CallbackDisIm.getInstance().removeListener(this);
    }

    /**
     * Reconnect attempts since the last successful discovery; onServicesDiscovered resets it to 0.
     */
    private int mReconnectNumber = 0;

    @Override
    public void onDisConnected(String mac, int code) {
        L.i("连接断开:" + mac + " code:" + code);
        // A non-zero code for this MAC is retried. With the counter at 0 or 1 a reconnect starts,
        // and at 2 bleClose shows failure 5, so two reconnects happen before giving up. Code 0, or
        // any other MAC, goes straight to failure 5.
        if (TextUtils.equals(mac, mMac) && code != 0) {
            //连接失败
            if (mReconnectNumber > 1) {
                bleClose();
            } else {
                onScanTimeOut();
                mReconnectNumber ++;
            }
        } else {
            bindDeviceFail(5);
        }
    }

    @Override
    public void onServicesDiscovered(String mac, BleValueBean bleValueBean) {
        // Callbacks for other MACs are ignored.
        if (TextUtils.equals(mac, mMac)) {
            L.i("连接成功:" + mac);
            mReconnectNumber = 0;
            onServiceSuccess();
            // Binding is rerun after a reconnect only if it has not succeeded yet and no request
            // is pending.
            if (mOldDeviceStatus < 0 && !mBindRequesting) {
                bindNewDevice(mMac);
            }
        }
    }

    @Override
    public void bleOpen() {
        // Bluetooth turning on shows the in-progress view and starts a scan filtered by the
        // service UUID, with 1000 as the first argument.
        showDialog();
        bindDeviceStatus();
        if (mBluetoothService != null) {
            mBluetoothService.scanLeDevice(1000, BleConfig.UUID_SERVER_BT_BLE);
        }
    }
    @Override
    public void bleClose() {
        // Bluetooth off is shown as failure 5 after the dialog closes.
        dismissDialog();
        bindDeviceFail(5);
    }

    @Override
    public void onReset() {
        addDevice(mDeviceSn, mMac);
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed after super.onDestroy(); bindDeviceFail and bindDeviceSuccess(int)
        // check isDestroyed() for callbacks that still arrive.
        super.onDestroy();
        unbindServices();
    }
}
