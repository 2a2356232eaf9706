/*
 * Runs the device screen: it shows whether a paired device is bound and reachable, sends commands
 * to it through SendMessageUtils, and opens the settings, help and permission screens behind each
 * tile. initView finds the views, initListener wires the clicks, and initData reads the stored
 * device record from SP, registers a local broadcast receiver and picks the first layout. Status
 * broadcasts arrive in StateReceiver and become HEARTBEAT_DATA messages on the base handler.
 * uiHandlerMessage renders them and updates mBindDevice and mOldWifiStatus, which most click
 * branches check before sending anything. onDestroyView unregisters the receiver so that the next
 * initData can register a fresh one.
 */
package com.solretro.collectmoneyapplication.activity;

import android.Manifest;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseFragment;
import com.solretro.collectmoneyapplication.bean.AppAnnouncementInfoBean;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.dialog.ModelDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.MoveDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.MoveDataOneDialogFragment;
import com.solretro.collectmoneyapplication.dialog.VolumeDataDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppAnnouncementInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppPhoneInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.RegularUtils;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.collectmoneyapplication.view.MyImageTextHintImage;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.DeviceUpdateHttpBean;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class DeviceFragment extends AppBaseFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {


    /**
     * Request code for SetAdActivity. onActivityResult matches it and then resyncs the advert
     * switch from the advert text stored in SP.
     */
    private static final int DEVICE_AD_SET = 1;

    private AppHttpUtils mAppHttpUtils;
    private LinearLayoutCompat mLlDeviceWelcome;

    /**
     * True when SP holds a device id above zero or a non-empty MAC. It is recomputed in initData
     * and on each status message, and set to false by unbindDevice. While it is false, most
     * commands are refused with a hint toast and a shake of the bind tile.
     */
    private boolean mBindDevice = false;
    private TextView mTvBindDeviceStatus;
    private TextView mTvBindDeviceStatusBle;

    /**
     * Unbind notice kept in this field until its OK button clears it, so onResume shows it again
     * if the fragment was paused before the user confirmed.
     */
    private HintDataDialogFragment mHintDataDialogFragmentUnbindDevice;
    /**
     * Read by unbindDevice: when true, an unbind event only clears the stored device and leaves
     * the screen and the server untouched. It is public and static, so code outside this fragment
     * can set it.
     */
    public static boolean BIND_DEVICE_STATUS;

    private LinearLayoutCompat mLlDeviceTest;
    private ConstraintLayout mClDeviceModel, mLlDeviceNotificationAuthority, mLlDeviceAppAuthority;
    private LinearLayoutCompat mLlDeviceNotificationWechat;
    private LinearLayoutCompat mLlDeviceNotificationZhifubao;
    private LinearLayoutCompat mLlDeviceAlarm;
    private TextView tv_device_model_tips;
    private LinearLayoutCompat mLlDeviceLog;

    private LinearLayoutCompat mLlBindDevice;
    private ImageView mImgBindDevice;
    private TextView mTvBindDevice;

    private TextView mTvAppPermissions;
    private ImageButton mImgDeviceFaq;
    private ImageButton mImgDeviceVideoHelp;
    private Switch mSwDeviceAd;
    private ConstraintLayout mClDeviceAd;
    private LinearLayoutCompat mLlDeviceVolume;

    private LinearLayoutCompat mLlDeviceTpWeather;
    private LinearLayoutCompat mLlDeviceTpAd;
    private ConstraintLayout mClAccessibilityService;
    private TextView tv_device_tp_control;

    /**
     * Milliseconds used both as the click debounce window in onClick and the volume dialog, and as
     * the delay before a BLE status message is rendered.
     */
    private static final long SEND_CMD_INTERVAL = 1000;
    /**
     * Time of the last status check started by pull-to-refresh. Pulls within 10 seconds of it only
     * show the spinner.
     */
    private long mOldRefreshTime = 0;
    /**
     * Last known state of the all-advert switch, taken from the stored advert text or from a
     * heartbeat.
     */
    private boolean mAdAllSwitch = false;
    /**
     * Time of the last accepted click. onClick ignores clicks that come less than
     * SEND_CMD_INTERVAL after it. The model and volume branches reset it to 0 so that the buttons
     * inside their dialogs are not blocked.
     */
    private long mOldClickTime = 0;
    /**
     * 1 when the latest BLE broadcast carried a non-empty topic, otherwise 0. uiHandlerMessage
     * combines it with the network status to choose what the status lines show.
     */
    private volatile int mOldBleStatus = 0;
    /**
     * Network status last rendered by uiHandlerMessage. A value of 0 makes the advert switch,
     * advert tile and alarm tile refuse with an offline toast. It can also hold -1, from a refresh
     * broadcast with no status extra, and those checks do not treat -1 as offline.
     */
    private volatile int mOldWifiStatus = 0;

    /**
     * Non-null only while a registration exists, which is how initReceiver avoids registering
     * twice and onDestroyView knows there is something to unregister.
     */
    private StateReceiver mStateReceiver = null;
    private SwipeRefreshLayout mSwipeRefreshDevice;
    private ImageView mImgDeviceNotificationAuthority;
    private TextView mTvDeviceNotificationStatus;
    private MyImageTextHintImage mLlAppAnnouncementInfo;
    /**
     * Message code for status updates posted to the base handler and handled by uiHandlerMessage.
     * Pending messages with this code are removed before each new one is queued.
     */
    private static final int HEARTBEAT_DATA = 2;
    private SendMessageUtils mMqttMessageUtils;

    /**
     * Created on the first call to showDialog and reused for every later request.
     */
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    private TextView tv_device_broadcast_title;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device;
    }

    @Override
    protected void initView(View rootView) {
        mLlDeviceWelcome = rootView.findViewById(R.id.ll_device_welcome);
        mLlDeviceTest = rootView.findViewById(R.id.ll_device_test);
        mClDeviceModel = rootView.findViewById(R.id.cl_device_model);
        mLlDeviceNotificationAuthority = rootView.findViewById(R.id.cl_device_notification_authority);
        mLlDeviceAppAuthority = rootView.findViewById(R.id.cl_device_app_authority);
        mLlDeviceNotificationWechat = rootView.findViewById(R.id.ll_device_notification_wechat);
        mLlDeviceNotificationZhifubao = rootView.findViewById(R.id.ll_device_notification_zhifubao);
        mImgBindDevice = rootView.findViewById(R.id.img_bind_device);
        mTvBindDeviceStatus = rootView.findViewById(R.id.tv_bind_device_status);
        mTvBindDeviceStatusBle = rootView.findViewById(R.id.tv_bind_device_status_ble);
        mTvBindDevice = rootView.findViewById(R.id.tv_bind_device);
        tv_device_model_tips = rootView.findViewById(R.id.tv_device_model_tips);
        mLlDeviceLog = rootView.findViewById(R.id.ll_device_log);
        mLlBindDevice = rootView.findViewById(R.id.ll_bind_device);
        mImgDeviceNotificationAuthority = rootView.findViewById(R.id.img_device_notification_authority);
        mTvDeviceNotificationStatus = rootView.findViewById(R.id.tv_device_notification_status);
        mSwipeRefreshDevice = rootView.findViewById(R.id.swipe_refresh_device);
        mClDeviceAd = rootView.findViewById(R.id.cl_device_ad);
        mTvAppPermissions = rootView.findViewById(R.id.tv_app_permissions);
        mSwDeviceAd = rootView.findViewById(R.id.sw_device_ad);
        mLlDeviceVolume = rootView.findViewById(R.id.ll_device_volume);
        mLlDeviceAlarm = rootView.findViewById(R.id.ll_device_alarm);
        mClAccessibilityService = rootView.findViewById(R.id.cl_accessibility_service);
        tv_device_tp_control = rootView.findViewById(R.id.tv_device_tp_control);
        mLlDeviceTpWeather = rootView.findViewById(R.id.ll_device_tp_weather);
        mLlDeviceTpAd = rootView.findViewById(R.id.ll_device_tp_ad);
        mImgDeviceFaq = rootView.findViewById(R.id.img_device_faq);
        mImgDeviceVideoHelp = rootView.findViewById(R.id.img_device_video_help);
        mLlAppAnnouncementInfo = rootView.findViewById(R.id.ll_app_announcement_info);
        tv_device_broadcast_title = rootView.findViewById(R.id.tv_device_broadcast_title);

        // This button is wired directly instead of through onClick, so it is not subject to the
        // one-second click debounce.
        rootView.findViewById(R.id.btn_open_accessibility).setOnClickListener(view -> AppStart.startAccessibilityService(mContext));
    }

    @Override
    protected void initListener() {
        // Every tile shares onClick, which dispatches on the view id. The long click, the advert
        // switch and the pull-to-refresh below each have their own handlers.
        mLlDeviceWelcome.setOnClickListener(this);
        mClDeviceModel.setOnClickListener(this);
        mLlDeviceTest.setOnClickListener(this);
        mLlDeviceNotificationAuthority.setOnClickListener(this);
        mLlDeviceAppAuthority.setOnClickListener(this);
        mLlDeviceNotificationWechat.setOnClickListener(this);
        mLlDeviceNotificationZhifubao.setOnClickListener(this);
        mLlDeviceLog.setOnClickListener(this);
        mLlBindDevice.setOnClickListener(this);
        mTvAppPermissions.setOnClickListener(this);
        mClDeviceAd.setOnClickListener(this);
        mLlDeviceVolume.setOnClickListener(this);
        mLlDeviceAlarm.setOnClickListener(this);
        mClAccessibilityService.setOnClickListener(this);
        mLlDeviceTpWeather.setOnClickListener(this);
        mLlDeviceTpAd.setOnClickListener(this);
        mLlAppAnnouncementInfo.setOnClickListener(this);
        mTvBindDeviceStatus.setOnClickListener(this);
        mImgDeviceFaq.setOnClickListener(this);
        mImgDeviceVideoHelp.setOnClickListener(this);
        // When the literal address is empty, the video help button is hidden.
        if (TextUtils.isEmpty("https://help.example/collectMoney/help/collectionSpeaker_video/index.html")) {
            mImgDeviceVideoHelp.setVisibility(View.GONE);
        }
        // A long press on the bind tile shows the stored device id. Returning false leaves the
        // long press unconsumed, so the tile's click handling can still run when the finger lifts.
        mLlBindDevice.setOnLongClickListener(v -> {
            MyToast.makeText(mContext, "DeviceId:" + SP.getInstance().getDeviceId(), Toast.LENGTH_SHORT);
            return false;
        });
        mSwDeviceAd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only presses by the user go further. The setChecked calls elsewhere in this
            // fragment, including the reverts below, also fire this listener and would otherwise
            // send commands.
            if (!buttonView.isPressed()) {
                return;
            }
            // With the network status at 0, the change is reverted at once so that the switch
            // keeps showing the device's last known state.
            if (mOldWifiStatus == 0) {
                MyToast.makeText(mContext, getString(R.string.device_mqtt_offline), Toast.LENGTH_LONG);
                mSwDeviceAd.setChecked(!isChecked);
                return;
            }
            if (mBindDevice) {
                String deviceAd = SP.getInstance().getDeviceAd();
                // Turning adverts on while no advert text is stored opens SetAdActivity and
                // unchecks the switch. onActivityResult later sets the switch from the text saved
                // there.
                if (TextUtils.isEmpty(deviceAd) && isChecked) {
                    startActivityForResult(new Intent(mContext, SetAdActivity.class), DEVICE_AD_SET);
                    mSwDeviceAd.setChecked(false);
                    return;
                }
                // The first comma-separated field of the stored text becomes Y or N. If the text
                // has no comma, getMoveAdSwitch returns an empty string, and "N," is sent without
                // overwriting what is stored.
                String moveAdSwitch = getMoveAdSwitch(deviceAd, isChecked);
                if (TextUtils.isEmpty(moveAdSwitch)) {
                    moveAdSwitch = "N,";
                } else {
                    SP.getInstance().setDeviceAd(moveAdSwitch);
                }
                mMqttMessageUtils.sendAdMessage(mContext, moveAdSwitch);
            } else {
                MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
            }
        });
        mSwipeRefreshDevice.setOnRefreshListener(() -> {
            boolean bindDevice = mBindDevice;
            if (bindDevice) {
                if (getActivity() != null) {
                    // A status check goes to MainActivity at most once per 10 seconds, and only
                    // while the fragment is attached to an activity.
                    if (System.currentTimeMillis() - mOldRefreshTime > 10000) {
                        mOldRefreshTime = System.currentTimeMillis();
                        MyToast.makeText(mContext, getString(R.string.check_device_status), Toast.LENGTH_SHORT);
                        ((MainActivity) getActivity()).checkDeviceStatus(SP.getInstance().getDeviceId());
                    }
                }
            } else {
                MyToast.makeText(mContext, getString(R.string.unbound_device_hint), Toast.LENGTH_SHORT);
            }
            // The spinner is stopped after 1.5 seconds whatever happened above, since nothing else
            // here ends the refresh.
            mHandler.postDelayed(() -> {
                if (mSwipeRefreshDevice != null) {
                    mSwipeRefreshDevice.setRefreshing(false);
                }
            }, 1500);
        });
    }

    /**
     * 获取设置开关广告内容
     *
     * @param deviceAd 全部广告内容
     * @param status   设置开关状态
     */
    public String getMoveAdSwitch(String deviceAd, boolean status) {
        // The 16-character command prefix is dropped when present, leaving only the
        // comma-separated fields. For example, "CMD:APP:SET:ADV:N,hello" becomes "N,hello", and
        // with status true the result is "Y,hello".
        if (deviceAd.startsWith("CMD:APP:SET:ADV:")) {
            deviceAd = deviceAd.substring(16);
        }
        // deviceAd must be non-null, because startsWith is called on it first. Text without any
        // comma returns an empty string.
        if (deviceAd.contains(",")) {
            String[] split = deviceAd.split(",", 2);
            String temp = split[0];
            // replaceFirst treats the first field as a regular expression and replaces its first
            // match anywhere in the text. An empty first field, as in ",x", matches at position 0
            // and gives "Y,x" or "N,x".
            deviceAd = deviceAd.replaceFirst(temp, status ? "Y" : "N");
        } else {
            return "";
        }
        return deviceAd;
    }

    @Override
    protected void initData() {
        mMqttMessageUtils = new SendMessageUtils();
        mAppHttpUtils = new AppHttpUtils();
        // The tag on the status text is the retry counter read by uiHandlerMessage. It is set to 2
        // further down before any status arrives, so the first report with network 0 and BLE 0
        // shows offline at once instead of being counted as a retry.
        mTvBindDeviceStatus.setTag(1);
        // The same bound test is repeated in uiHandlerMessage. Either a positive id or a stored
        // MAC is enough.
        mBindDevice = SP.getInstance().getDeviceId() > 0 || !TextUtils.isEmpty(SP.getInstance().getDeviceMac());
        if (mBindDevice) {
            mTvBindDevice.setText(R.string.bound_device);
            mImgBindDevice.setImageResource(R.mipmap.money_home_binding_icon);
            mTvBindDeviceStatus.setText(R.string.connecting_device);
            mTvBindDeviceStatus.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
        } else {
            mTvBindDevice.setText(R.string.unbound_device);
            // When unbound, the bind tile shakes and shows the QR code icon, inviting a scan.
            imageViewShake();
            mImgBindDevice.setImageResource(R.mipmap.money_device_qrcode_ic);
            mTvBindDeviceStatus.setText(R.string.scanning_bind_device);
        }
        if (mTvBindDeviceStatus != null) {
            mTvBindDeviceStatus.setTag(2);
        }
        // Registration is skipped if a receiver already exists. See initReceiver.
        initReceiver();
        // The switch starts from the stored advert text. setChecked is not a press, so the switch
        // listener returns without sending.
        mAdAllSwitch = SendMessageUtils.getAdSwitchStatus(SP.getInstance().getDeviceAd());
        if (mSwDeviceAd != null) {
            mSwDeviceAd.setChecked(mAdAllSwitch);
        }
        // The tiles are first laid out from the stored version. Each heartbeat later calls
        // getViewInfo again with the version it reports.
        getViewInfo(SP.getInstance().getDeviceVersion());
        AppAnnouncementInfoUtils.getInstance().init(mLlAppAnnouncementInfo);
        refreshShowModel();
    }

    private void imageViewShake() {
        // The rotation alternates between -10 and 10 degrees at every tenth of the animation,
        // starting and ending at 0. It runs for 2 seconds on the bind tile.
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0.0f, 0f),
                Keyframe.ofFloat(.1f, -10f),
                Keyframe.ofFloat(.2f, 10f),
                Keyframe.ofFloat(.3f, -10f),
                Keyframe.ofFloat(.4f, 10f),
                Keyframe.ofFloat(.5f, -10f),
                Keyframe.ofFloat(.6f, 10f),
                Keyframe.ofFloat(.7f, -10f),
                Keyframe.ofFloat(.8f, 10f),
                Keyframe.ofFloat(.9f, -10f),
                Keyframe.ofFloat(1f, 0f)
        );
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(mLlBindDevice, holder1);
        objectAnimator.setDuration(2000);
        objectAnimator.start();
    }


    /**
     * Heartbeat-driven update of the advert switch. While the fragment is not resumed, nothing
     * changes and the old value stays until the next heartbeat or onActivityResult. setChecked is
     * not a press, so no command is sent back.
     */
    public void refreshDeviceAdStatus(boolean status) {
        if (mSwDeviceAd != null && isResumed()) {
            mAdAllSwitch = status;
            mSwDeviceAd.setChecked(status);
        }
    }

    private void initReceiver() {
        // Registers only when no receiver exists yet. An IllegalArgumentException is only logged,
        // and the field keeps the new receiver.
        try {
            if (mStateReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                mStateReceiver = new StateReceiver();
                intentFilter.addAction(BroadcastConfig.APP_REFRESH_DEVICE);
                intentFilter.addAction(BroadcastConfig.BLE_DEVICE_RETURN_BROADCAST);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mStateReceiver, intentFilter);
            }
        } catch (IllegalArgumentException e) {
            L.e("注册广播失败:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Turns the two local broadcasts into HEARTBEAT_DATA messages, so that all status rendering
     * happens in uiHandlerMessage on the handler.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(BroadcastConfig.APP_REFRESH_DEVICE)) {
                // Any queued status message is dropped first, so only the latest report gets
                // rendered. A missing status extra gives -1, which uiHandlerMessage renders in its
                // BLE-only branch.
                mHandler.removeMessages(HEARTBEAT_DATA);
                int status = intent.getIntExtra(BroadcastConfig.APP_REFRESH_DEVICE, -1);
                String datas = intent.getStringExtra(BroadcastConfig.DEVICE_HEARTBEAT_DATA_KEY);
                Message message = Message.obtain();
                message.what = HEARTBEAT_DATA;
                message.arg1 = status;
                message.obj = datas;
                mHandler.sendMessage(message);
                return;
            }
            if (action.equals(BroadcastConfig.BLE_DEVICE_RETURN_BROADCAST)) {
                mHandler.removeMessages(HEARTBEAT_DATA);
                String msg = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_DATA);
                String topic = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_TOPIC);
                L.i("WIFI+BLE设备心跳包:" + msg);
                // The topic alone decides the BLE status: an empty or missing topic gives 0, and
                // anything else gives 1.
                if (TextUtils.isEmpty(topic)) {
                    mOldBleStatus = 0;
                } else {
                    mOldBleStatus = 1;
                }
                Message message = Message.obtain();
                message.what = HEARTBEAT_DATA;
                // This broadcast carries no network status, so the last rendered one is reused.
                // The message waits SEND_CMD_INTERVAL, and any broadcast arriving within that
                // second removes it.
                message.arg1 = mOldWifiStatus;
                message.obj = msg;
                mHandler.sendMessageDelayed(message, SEND_CMD_INTERVAL);
                return;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // One debounce covers all tiles: a click within a second of the previous accepted one is
        // dropped.
        if (System.currentTimeMillis() - mOldClickTime < SEND_CMD_INTERVAL) {
            return;
        }
        mOldClickTime = System.currentTimeMillis();
        int id = view.getId();
        if (id == R.id.img_device_faq) {
            startActivity(new Intent(mContext, FaqActivity.class));
        } else if (id == R.id.img_device_video_help) {
            // The help page depends on the stored version. No version, a version starting with
            // LM04, and any other version each open a different address.
            String deviceVersion = SP.getInstance().getDeviceVersion();
            if (TextUtils.isEmpty(deviceVersion)) {
                AppStart.startAppVideoHelp(mContext, "https://help.example/collectMoney/help/collectionSpeaker_video/index.html");
            } else if (deviceVersion.startsWith("LM04")) {
                AppStart.startAppVideoHelp(mContext, "https://help.example/collectMoney/help/collectionSpeaker_video/ble_wifi/index.html");
            } else {
                AppStart.startAppVideoHelp(mContext, "https://help.example/collectMoney/help/collectionSpeaker_video/4g/index.html");
            }
        } else if (id == R.id.ll_device_welcome) {
            L.i("设置欢迎语");
            int deviceCid = SP.getInstance().getDeviceCid();
            // Device cid 0 or 1 passes an empty filter to the dialog. Any other cid passes
            // RegularUtils.getLetter().
            String filters = deviceCid == 1 || deviceCid == 0 ? "" : RegularUtils.getLetter();
            String welcomeData = SP.getInstance().getWelcomeMessage();
            MoveDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.set_welcome_data), null)
                    .setFilters(filters)
                    .setContent(welcomeData, getString(R.string.set_welcome_message_hint), 1)
                    .setCancel(getString(R.string.cancel_bt), 0)
                    .setOk(getString(R.string.ok_bt), 0)
                    .setOnDialogListener(new MoveDataDialogFragment.OnDialogListener() {
                        @Override
                        public void tvSucceedListener(View view, String chZh, String enZh) {
                            // The two dialog texts are joined with "&&", so "a" and "b" become
                            // "a&&b". The text is saved locally before the server request, so the
                            // local copy keeps it even when the request fails.
                            String welcomeMessage = chZh + "&&" + enZh;
                            SP.getInstance().setWelcomeMessage(welcomeMessage);
                            long deviceId = SP.getInstance().getDeviceId();
                            updateDevice(deviceId, welcomeMessage, true);
                        }
                    }).show(getChildFragmentManager());
        } else if (id == R.id.ll_device_test) {
            if (mBindDevice) {
                // The test command sends a fixed spoken phrase to the device and shows the same
                // phrase locally.
                mMqttMessageUtils.sendTTSMessage(mContext, "测试设备");
                MyToast.makeText(mContext, "测试设备", Toast.LENGTH_SHORT);
            } else {
                MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
                imageViewShake();
            }
        } else if (id == R.id.cl_device_ad) {
            if (mBindDevice) {
                // The advert editor opens only when the network status is not 0.
                if (mOldWifiStatus == 0) {
                    MyToast.makeText(mContext, getString(R.string.device_mqtt_offline), Toast.LENGTH_LONG);
                    return;
                }
                startActivityForResult(new Intent(mContext, SetAdActivity.class), DEVICE_AD_SET);
            } else {
                MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
                imageViewShake();
            }
        } else if (id == R.id.cl_device_model) {
            if (mBindDevice) {
                // The debounce is reset so that the dialog's buttons respond at once. Each button
                // compares against the model captured when the dialog opened. Only a different
                // choice is saved, refreshes the tip and sends the model command, true for the
                // first button and false for the second.
                mOldClickTime = 0;
                int deviceModel = SP.getInstance().getDeviceModel();
                ModelDataDialogFragment.newInstance()
                        .setContent("")
                        .setSelectModel(deviceModel)
                        .setCancelBlank(true)
                        .setOnDialogListener(new ModelDataDialogFragment.onDialogListener() {
                            @Override
                            public void onBtListener(View view) {
                                if (deviceModel != 1) {
                                    SP.getInstance().setDeviceModel(1);
                                    refreshShowModel();
                                    mMqttMessageUtils.sendModelMessage(mContext, true);
                                }
                            }

                            @Override
                            public void onBleListener(View view) {
                                if (deviceModel != 2) {
                                    SP.getInstance().setDeviceModel(2);
                                    refreshShowModel();
                                    mMqttMessageUtils.sendModelMessage(mContext, false);
                                }
                            }
                        })
                        .show(getChildFragmentManager());
            } else {
                MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
                imageViewShake();
            }
        } else if (id == R.id.cl_device_notification_authority) {
            if (getActivity() != null) {
                AppStart.startNotificationSetting(getActivity());
            }
        } else if (id == R.id.cl_device_app_authority || id == R.id.tv_app_permissions_hint) {
            // The usage settings screen is tried first. Any exception falls back to this app's own
            // settings page.
            try {
                AppStart.startUseSetActivity(mContext);
            } catch (Exception e) {
                AppStart.startAppSetActivity(mContext, mContext.getPackageName());
                e.printStackTrace();
            }
        } else if (id == R.id.tv_app_permissions) {
            AppStart.startAppHelp(mContext, "permission");
        } else if (id == R.id.ll_device_notification_wechat) {
            // The settings page of the checked messaging app opens only when that package is
            // installed. Otherwise the missing-app text is both shown and spoken.
            if (AppPhoneInfoUtils.checkMapAppsIsExist(mContext, "com.tencent.mm")) {
                AppStart.startAppSetActivity(mContext, "com.tencent.mm");
            } else {
                MyToast.makeText(mContext, getString(R.string.no_wechat), Toast.LENGTH_SHORT);
                AppTTSUtils.getInstance(mContext).startTTS(getString(R.string.no_wechat));
            }
        } else if (id == R.id.ll_device_notification_zhifubao) {
            if (AppPhoneInfoUtils.checkMapAppsIsExist(mContext, "com.eg.android.AlipayGphone")) {
                AppStart.startAppSetActivity(mContext, "com.eg.android.AlipayGphone");
            } else {
                AppTTSUtils.getInstance(mContext).startTTS(getString(R.string.no_zhifubao));
                MyToast.makeText(mContext, getString(R.string.no_zhifubao), Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.ll_device_volume) {
            if (mBindDevice) {
                // The debounce is reset for the dialog. Its buttons then apply their own
                // one-second debounce on the same timestamp: the lower button sends false and the
                // raise button sends true.
                mOldClickTime = 0;
                VolumeDataDialogFragment.newInstance()
                        .setContent("")
                        .setCancelBlank(true)
                        .setOnDialogListener(new VolumeDataDialogFragment.onDialogListener() {
                            @Override
                            public void onLessListener(View view) {
                                if (System.currentTimeMillis() - mOldClickTime < SEND_CMD_INTERVAL) {
                                    return;
                                }
                                mOldClickTime = System.currentTimeMillis();
                                mMqttMessageUtils.sendVolumeMessage(mContext, false);
                            }

                            @Override
                            public void onAddListener(View view) {
                                if (System.currentTimeMillis() - mOldClickTime < SEND_CMD_INTERVAL) {
                                    return;
                                }
                                mOldClickTime = System.currentTimeMillis();
                                mMqttMessageUtils.sendVolumeMessage(mContext, true);
                            }
                        })
                        .show(getChildFragmentManager());
            } else {
                MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
                imageViewShake();
            }
        } else if (id == R.id.ll_device_alarm) {
            if (mBindDevice) {
                if (mOldWifiStatus == 0) {
                    MyToast.makeText(mContext, getString(R.string.device_mqtt_offline), Toast.LENGTH_LONG);
                    return;
                }
                startActivity(new Intent(mContext, AlarmListActivity.class));
            } else {
                MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
                imageViewShake();
            }
        } else if (id == R.id.ll_bind_device) {
            if (mBindDevice) {//弹框提示设备已经离线
                // Offline is detected by comparing the displayed text with the offline string, so
                // this relies on uiHandlerMessage having set exactly that text.
                if (mTvBindDeviceStatus.getText().toString().trim().equals(getString(R.string.offline))) {
                    HintDataDialogFragment.newInstance()
                            .setTitle(getString(R.string.tips_title), 0)
                            .setContent(getString(R.string.notification_device_offline), true)
                            .setOk("", 0)
                            .setCancel(null, 0)
                            .show(getFragmentManager());
                }
            } else {//绑定扫码
                // An unbound device leads to the camera permission check, which starts the QR scan
                // in MainActivity.
                checkCameraPermissions();
            }
        } else if (id == R.id.ll_device_log) {
            startActivity(new Intent(mContext, MoneyLogActivity.class));
        } else if (id == R.id.cl_accessibility_service) {
            if (getActivity() != null) {
                Intent intent = new Intent(mContext, AccessibilityServiceActivity.class);
                if (getActivity() != null) {
                    // The screen is started from the activity with request code 101, so the result
                    // reaches the activity's onActivityResult rather than this fragment's.
                    getActivity().startActivityForResult(intent, 101);
                }
            }
        } else if (id == R.id.ll_device_tp_weather) {
            if (mBindDevice) {
                checkLocationPermissions();
            } else {
                MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
                imageViewShake();
            }
        } else if (id == R.id.ll_device_tp_ad) {
            if (mBindDevice) {
                String tpAdData = SP.getInstance().getTpAdData();
                // The stored screen advert text pre-fills the dialog. On confirm, the text is
                // saved, its status flag is set to true and the text is sent to the device.
                MoveDataOneDialogFragment.newInstance()
                        .setTitle(getString(R.string.push_tp_ad), null)
                        .setContent(tpAdData, getString(R.string.set_tp_ad_message_hint), 100)
                        .setCancel(getString(R.string.cancel_bt), 0)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setOnDialogListener(new MoveDataOneDialogFragment.OnDialogListener() {
                            @Override
                            public void tvSucceedListener(View view, String chZh) {
                                SP.getInstance().setTpAdData(chZh);
                                SP.getInstance().setTpAdStatus(true);
                                mMqttMessageUtils.sendScreenADMessage(mContext, chZh);
                            }
                        }).show(getChildFragmentManager());
            } else {
                MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
                imageViewShake();
            }
        } else if (id == R.id.ll_app_announcement_info) {
            if (getActivity() != null) {
                // The bean handed on is whatever object the announcement view holds as its tag.
                AppAnnouncementInfoUtils.getInstance().onClick(getActivity(), (AppAnnouncementInfoBean) mLlAppAnnouncementInfo.getTag());
            }
        }
    }


    /**
     * 修改欢迎语
     */
    private void updateDevice(long deviceId, String welcomeMessage, boolean showDialog) {
        // The loader and the success toast appear only when showDialog is true. The toast also
        // requires a DeviceUpdateHttpBean response. The loader is dismissed on both success and
        // failure.
        if (showDialog) {
            showDialog();
        }
        mAppHttpUtils.postUpdateDeviceWelcome(deviceId, welcomeMessage, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T obj) {
                super.onSuccess(obj);
                dismissDialog();
                if (obj instanceof DeviceUpdateHttpBean) {
                    if (showDialog) {
                        MyToast.makeText(mContext, getString(R.string.successful_operation), Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            public <T> void onFail(T e) {
                super.onFail(e);
                dismissDialog();
            }
        });
    }

    /**
     * If the permission is granted but location services are off, a dialog offers the location
     * settings. If it is granted and services are on, MainActivity refreshes the weather. If it is
     * not granted, request code 2 is used, and a denial is handled in onPermissionsDenied.
     */
    private void checkLocationPermissions() {
        String[] locationPermission = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(mContext, locationPermission)) {
            if (!AppStart.isLocServiceEnable(mContext)) {
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.location_service_permission_weather), true)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setCancel(getString(R.string.cancel_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                L.iw("使用通知权限点击:去开启");
                                if (getActivity() != null) {
                                    AppStart.startLocationActivity(getActivity(), 1);
                                }
                            }

                            @Override
                            public void onCancelListener(View view) {
                                L.iw("使用通知权限点击:取消");
                            }
                        }).show(getChildFragmentManager());
            } else {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).updateWeatherData();
                }
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.location_permission_weather), 2, locationPermission);
        }
    }


    /**
     * EasyPermissions calls this method again after request code 1 is granted, which continues to
     * the scan. Without the permission, an explanation dialog comes first, and only its OK button
     * makes the request.
     */
    @AfterPermissionGranted(1)
    private void checkCameraPermissions() {
        String[] cameraPermissions = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(mContext, cameraPermissions)) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).startScanCode();
            }
        } else {
            HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.tips_title), 0)
                    .setContent(getString(R.string.shooting_permission), true)
                    .setOk(getString(R.string.ok_bt), 0)
                    .setCancel(getString(R.string.cancel_bt), 0)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View view) {
                            EasyPermissions.requestPermissions(DeviceFragment.this, getString(R.string.shooting_permission), 1, cameraPermissions);
                        }
                    }).show(getChildFragmentManager());
        }
    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // When the system would still show a rationale, the check runs again: for the camera that
        // means the explanation dialog, and for location a new request. Otherwise the dialog's OK
        // opens settings through AppStart.startUseSetActivity.
        if (requestCode == 1) {
            if (getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                checkCameraPermissions();
            } else {
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.shooting_permission), true)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setCancel(getString(R.string.cancel_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                AppStart.startUseSetActivity(mContext);
                            }
                        }).show(getChildFragmentManager());
            }
        } else if (requestCode == 2) {
            if (getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                checkLocationPermissions();
            } else {
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.location_permission_weather), true)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setCancel(getString(R.string.cancel_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                AppStart.startUseSetActivity(mContext);
                            }
                        }).show(getChildFragmentManager());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding results is what lets EasyPermissions reach the callbacks above and rerun
        // checkCameraPermissions.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    protected void uiHandlerMessage(Message msg) {
        // arg1 holds the network status (1, 0 or -1), and obj holds either a heartbeat string or
        // other text. The status may be rewritten below before the state branches choose the two
        // status lines.
        if (msg.what == HEARTBEAT_DATA) {
            int msgWhat = msg.arg1;
            String msgObj = (String) msg.obj;
            // A heartbeat is "HEART:Device:Power:" followed by comma fields after the last colon.
            // Field 1 is the version used for the layout, field 2 is a network value and field 4
            // is the advert switch. For example, "HEART:Device:Power:a,V_1,1,x,Y" lays out for
            // "V_1", turns the switch on and reads 1.
            if (!TextUtils.isEmpty(msgObj) && msgObj.startsWith("HEART:Device:Power:")) {
                String heartbeatData = msgObj.substring(msgObj.lastIndexOf(":") + 1);
                if (heartbeatData.contains(",")) {
                    String[] split = heartbeatData.split(",");
                    if (split != null && split.length > 1) {
                        String temp = split[1];
                        getViewInfo(temp);
                        try {
                            // Fields 2 and 4 are read only when there are at least five fields. A
                            // non-numeric field 2 is caught after the advert switch has already
                            // been updated.
                            if (split.length > 4) {
                                if (split[4].equalsIgnoreCase("Y")) {
                                    refreshDeviceAdStatus(true);
                                } else if (split[4].equalsIgnoreCase("N")) {
                                    refreshDeviceAdStatus(false);
                                }
                                int wifiStatus = Integer.parseInt(split[2]);
                                // A field 2 value of 1 sets the retry tag to 2 and the status to
                                // 0. The branches below then show offline or BLE-only online
                                // depending on the BLE status alone.
                                if (wifiStatus == 1) {
                                    mTvBindDeviceStatus.setTag(2);
                                    msgWhat = 0;
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Messages without the heartbeat prefix, including empty ones, refresh the version
                // shown in MainActivity from SP.
                String deviceVersion = SP.getInstance().getDeviceVersion();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).refreshDeviceVersion(deviceVersion);
                }
            }
            // Recomputed on every message, so a device record cleared in SP switches the screen to
            // the unbound layout at the next status.
            mBindDevice = SP.getInstance().getDeviceId() > 0 || !TextUtils.isEmpty(SP.getInstance().getDeviceMac());
            if (mBindDevice) {
                mTvBindDevice.setText(R.string.bound_device);
                mTvBindDeviceStatus.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
                mTvBindDeviceStatusBle.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
                mImgBindDevice.setImageResource(R.mipmap.money_home_binding_icon);
                // The scan prompt left over from the unbound state is cleared once a device is
                // bound.
                if (mTvBindDeviceStatus.getText().toString().trim().equals(mContext.getString(R.string.scanning_bind_device).trim())) {
                    mTvBindDeviceStatus.setText("");
                }
                // Stored before rendering, so the offline checks in the click handlers use this
                // report's value.
                mOldWifiStatus = msgWhat;
                Object tag = mTvBindDeviceStatus.getTag();
                // A missing tag counts as 1.
                if (tag == null) {
                    tag = 1;
                }
                int times = (int) tag;
                L.iw("设备状态;网络=" + msgWhat + " ,||蓝牙=" + mOldBleStatus + " ,||次数:" + times);
                // The tag counts consecutive reports with status 0. With BLE at 0, each report
                // adds one, and at 2 or more the line shows offline. With BLE at 1 and the tag at
                // 2 or more, only the BLE line shows. A status of 1 resets the tag to 1. For
                // example, tag 1 and report (0,0) give tag 2 with no text change, and the next
                // (0,0) shows offline.
                if (times >= 2 && msgWhat == 0 && mOldBleStatus == 0) {//算离线
                    mTvBindDeviceStatus.setVisibility(View.VISIBLE);
                    mTvBindDeviceStatus.setText(R.string.offline);
                    mTvBindDeviceStatus.setTextColor(ContextCompat.getColor(mContext, R.color.public_err));
                    mTvBindDeviceStatusBle.setVisibility(View.GONE);
                } else if (times >= 2 && msgWhat == 0 && mOldBleStatus == 1) {//算蓝牙在线
                    mTvBindDeviceStatus.setVisibility(View.GONE);
                    mTvBindDeviceStatusBle.setVisibility(View.VISIBLE);
                    mTvBindDeviceStatusBle.setText(R.string.online_ble);
                } else if (msgWhat == 0 && mOldBleStatus == 0) {//算重试
                    mTvBindDeviceStatus.setTag(times + 1);
                    mTvBindDeviceStatusBle.setVisibility(View.GONE);
                } else if (msgWhat == 0 && mOldBleStatus == 1) {//算重试&&蓝牙在线
                    mTvBindDeviceStatus.setTag(times + 1);
                    mTvBindDeviceStatusBle.setVisibility(View.VISIBLE);
                    // The "/" form of the BLE text is used only when the main line already shows
                    // something.
                    if (!TextUtils.isEmpty(mTvBindDeviceStatus.getText().toString().trim())) {
                        mTvBindDeviceStatusBle.setText("/" + getString(R.string.online_ble));
                    }
                } else if (msgWhat == 1 && mOldBleStatus == 0) {//算在线
                    mTvBindDeviceStatus.setTag(1);
                    if (TextUtils.isEmpty(SP.getInstance().getDeviceSsid())) {
                        mTvBindDeviceStatus.setText(R.string.online);
                    } else {
                        mTvBindDeviceStatus.setText(R.string.online_wifi);
                    }
                    mTvBindDeviceStatus.setVisibility(View.VISIBLE);
                    mTvBindDeviceStatusBle.setVisibility(View.GONE);
                } else if (msgWhat == 1 && mOldBleStatus == 1) {//算在线&&蓝牙在线
                    mTvBindDeviceStatus.setTag(1);
                    if (TextUtils.isEmpty(SP.getInstance().getDeviceSsid())) {
                        mTvBindDeviceStatus.setText(R.string.online);
                    } else {
                        mTvBindDeviceStatus.setText(R.string.online_wifi);
                    }
                    mTvBindDeviceStatus.setVisibility(View.VISIBLE);
                    mTvBindDeviceStatusBle.setVisibility(View.VISIBLE);
                    mTvBindDeviceStatusBle.setText("/" + getString(R.string.online_ble));
                } else if (msgWhat < 0) {//ble广播
                    mTvBindDeviceStatus.setVisibility(View.GONE);
                    mTvBindDeviceStatusBle.setVisibility(View.VISIBLE);
                    if (mOldBleStatus == 1) {
                        mTvBindDeviceStatusBle.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
                        mTvBindDeviceStatusBle.setText(R.string.online_ble);
                    } else {
                        mTvBindDeviceStatusBle.setTextColor(ContextCompat.getColor(mContext, R.color.public_err));
                        mTvBindDeviceStatusBle.setText(R.string.offline);
                    }
                }
            } else {
                // The record is gone, so the screen returns to the scan prompt.
                mTvBindDevice.setText(R.string.unbound_device);
                mImgBindDevice.setImageResource(R.mipmap.money_device_qrcode_ic);
                mTvBindDeviceStatus.setText(R.string.scanning_bind_device);
                mTvBindDeviceStatus.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
                mTvBindDeviceStatus.setVisibility(View.VISIBLE);
                mTvBindDeviceStatusBle.setVisibility(View.GONE);
            }
        }
    }

    private void showDialog() {
        L.i("显示加载");
        // The loader is built on first use and then shown again from the same instance.
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getChildFragmentManager());
    }

    private void dismissDialog() {
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering and nulling the receiver lets initReceiver register a new one when the
        // view is recreated.
        AppAnnouncementInfoUtils.getInstance().clear();
        if (mStateReceiver != null && mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStateReceiver);
            mStateReceiver = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than OK are ignored, so a cancelled advert edit leaves the switch as it
        // was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case DEVICE_AD_SET:
                // The switch state is read again from the advert text that SetAdActivity stored.
                boolean adSwitchStatus = mAdAllSwitch = SendMessageUtils.getAdSwitchStatus(SP.getInstance().getDeviceAd());
                if (mSwDeviceAd != null) {
                    mSwDeviceAd.setChecked(adSwitchStatus);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The notification permission is checked on every resume. While it is off, a spoken
        // warning plays each time and the alert icon is shown.
        if (mImgDeviceNotificationAuthority != null && mTvDeviceNotificationStatus != null) {
            if (AppStart.isNotificationStatus(mContext)) {
                mTvDeviceNotificationStatus.setText(R.string.permission_open);
                mImgDeviceNotificationAuthority.setVisibility(View.GONE);
            } else {
                AppTTSUtils.getInstance(mContext).startTTS("通知权限未开启,将无法正常使用!");
                mImgDeviceNotificationAuthority.setVisibility(View.VISIBLE);
                mTvDeviceNotificationStatus.setText(R.string.permission_close);
            }
        }
        // An unbind notice not yet confirmed is shown again.
        if (mHintDataDialogFragmentUnbindDevice != null) {
            mHintDataDialogFragmentUnbindDevice.show(getChildFragmentManager());
        }
        if (mLlAppAnnouncementInfo != null) {
            mLlAppAnnouncementInfo.setTextTitle(true);
        }
        refreshShowModel();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, announcements are refreshed, and the bind tile shakes
        // if its text still reads unbound.
        if (!hidden) {
            AppAnnouncementInfoUtils.getInstance().refreshAnnouncementInfoData();
            boolean equals = TextUtils.equals(mTvBindDevice.getText().toString().trim(), mContext.getString(R.string.unbound_device));
            if (equals) {
                imageViewShake();
            }
        }
    }

    /**
     * 刷新显示模式
     */
    public void refreshShowModel() {
        // The tag caches the last model shown, so the text is rebuilt only on a change. On the
        // first call the tag is null, so the cast throws, the value stays -1 and the text is
        // always set. Model 2 uses the BLE title, and any other value uses the other title.
        if (tv_device_model_tips != null) {
            int deviceModel = -1;
            try {
                deviceModel = (int) tv_device_model_tips.getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }
            int device_model = SP.getInstance().getDeviceModel();
            if (deviceModel != device_model) {
                tv_device_model_tips.setTag(device_model);
                String tips = getString(device_model == 2 ? R.string.device_ble_model_title : R.string.device_bt_model_title);
                tv_device_model_tips.setText(getString(R.string.device_model_tips) + tips);
            }
        }
    }


    /**
     * 获取当前可见布局
     */
    public void getViewInfo(String versionId) {
        // An empty version, or one without an underscore, leaves the current layout unchanged.
        if (TextUtils.isEmpty(versionId)) {
            return;
        }
        if (versionId.contains("_")) {
            String[] split = versionId.split("_");
            String mapKey = split[0];
            String viewId = null;
            if (!TextUtils.isEmpty(mapKey)) {
                // For these three prefixes the map key is cut at the first "H" of the whole
                // version. For example, "LM04H2_V1" has first part "LM04H2", which gives the key
                // "LM04H". Other versions look up their first part as it stands.
                if (mapKey.startsWith("LM04H")) {
                    mapKey = versionId.substring(0, versionId.indexOf("H") + 1);
                } else if (mapKey.startsWith("LM02BH")) {
                    mapKey = versionId.substring(0, versionId.indexOf("H") + 1);
                } else if (mapKey.startsWith("LM06H")) {
                    mapKey = versionId.substring(0, versionId.indexOf("H") + 1);
                }
                viewId = AppConfig.MAP.get(mapKey);
            }
            // Value "1" shows every listed tile except the model tile. "2" hides them all. "3"
            // shows only the model tile. "2" and "3" leave the volume tile's visibility as it was.
            // Any other value, or no mapping, shows the common tiles and hides the model and
            // screen tiles.
            if (viewId != null) {
                if (viewId.equalsIgnoreCase("1")) {
                    mLlDeviceWelcome.setVisibility(View.VISIBLE);
                    mLlDeviceVolume.setVisibility(View.VISIBLE);
                    mLlDeviceAlarm.setVisibility(View.VISIBLE);
                    mClDeviceAd.setVisibility(View.VISIBLE);
                    mClDeviceModel.setVisibility(View.GONE);
                    tv_device_tp_control.setVisibility(View.VISIBLE);
                    mLlDeviceTpWeather.setVisibility(View.VISIBLE);
                    mLlDeviceTpAd.setVisibility(View.VISIBLE);
                } else if (viewId.equalsIgnoreCase("2")) {
                    tv_device_tp_control.setVisibility(View.GONE);
                    mLlDeviceTpWeather.setVisibility(View.GONE);
                    mLlDeviceTpAd.setVisibility(View.GONE);
                    mLlDeviceWelcome.setVisibility(View.GONE);
                    mLlDeviceAlarm.setVisibility(View.GONE);
                    mClDeviceAd.setVisibility(View.GONE);
                    mClDeviceModel.setVisibility(View.GONE);
                } else if (viewId.equalsIgnoreCase("3")) {
                    tv_device_tp_control.setVisibility(View.GONE);
                    mLlDeviceTpWeather.setVisibility(View.GONE);
                    mLlDeviceTpAd.setVisibility(View.GONE);
                    mLlDeviceWelcome.setVisibility(View.GONE);
                    mLlDeviceAlarm.setVisibility(View.GONE);
                    mClDeviceAd.setVisibility(View.GONE);
                    mClDeviceModel.setVisibility(View.VISIBLE);
                } else {
                    mLlDeviceWelcome.setVisibility(View.VISIBLE);
                    mLlDeviceVolume.setVisibility(View.VISIBLE);
                    mLlDeviceAlarm.setVisibility(View.VISIBLE);
                    mClDeviceAd.setVisibility(View.VISIBLE);
                    mClDeviceModel.setVisibility(View.GONE);
                    tv_device_tp_control.setVisibility(View.GONE);
                    mLlDeviceTpWeather.setVisibility(View.GONE);
                    mLlDeviceTpAd.setVisibility(View.GONE);
                }
            } else {
                mLlDeviceWelcome.setVisibility(View.VISIBLE);
                mLlDeviceVolume.setVisibility(View.VISIBLE);
                mLlDeviceAlarm.setVisibility(View.VISIBLE);
                mClDeviceAd.setVisibility(View.VISIBLE);
                mClDeviceModel.setVisibility(View.GONE);
                tv_device_tp_control.setVisibility(View.GONE);
                mLlDeviceTpWeather.setVisibility(View.GONE);
                mLlDeviceTpAd.setVisibility(View.GONE);
            }
        }
    }


    public void unbindDevice(long mac) {
        L.iw("设备被解绑:" + mac);
        long deviceId = SP.getInstance().getDeviceId();
        // Only an id above zero that matches the stored device id is acted on. Any other id is
        // ignored.
        if (mac > 0 && deviceId == mac) {
            SP.getInstance().clearDevice();
            // Returns after SP has been cleared, so the screen keeps showing the bound device
            // until the next status message recomputes mBindDevice.
            if (BIND_DEVICE_STATUS) {
                return;
            }
            if (mAppHttpUtils != null) {
                L.i("设备被解绑请求删除设备:" + mac);
                // The delete request passes no listener, so its outcome is not handled here.
                mAppHttpUtils.postDeleteDevice(mac, null);
            }
            mBindDevice = false;
            mTvBindDevice.setText(R.string.unbound_device);
            mImgBindDevice.setImageResource(R.mipmap.money_device_qrcode_ic);
            mTvBindDeviceStatus.setText(R.string.scanning_bind_device);
            mTvBindDeviceStatus.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
            // The retry counter goes back to 1 for the next bound device.
            mTvBindDeviceStatus.setTag(1);
            mTvBindDeviceStatus.setVisibility(View.VISIBLE);
            mTvBindDeviceStatusBle.setVisibility(View.GONE);
            // Other components are told, by local broadcast, which device id was removed.
            Intent intent = new Intent(BroadcastConfig.APP_LOGIN_OUT);
            intent.putExtra(BroadcastConfig.APP_LOGIN_OUT, mac);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // The notice is kept in a field so that onResume shows it again until the user presses
            // OK, which clears the field.
            mHintDataDialogFragmentUnbindDevice = HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.tips_title), 0)
                    .setContent(getString(R.string.receive_unbind_device), true)
                    .setCancel(null, 0)
                    .setOk(getString(R.string.ok_bt), 0)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View view) {
                            mHintDataDialogFragmentUnbindDevice = null;
                        }
                    });
            mHintDataDialogFragmentUnbindDevice.show(getChildFragmentManager());
            MyToast.makeText(mContext, getString(R.string.receive_unbind_device), Toast.LENGTH_SHORT);
        }
    }

}
