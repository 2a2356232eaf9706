/*
 * Runs the device-binding screen: it takes a scanned identifier from the launching intent, looks
 * the device up over HTTP, hands its id to CollectMoneyService, posts a bind request for the
 * current user and then shows either a success panel or one of four failure reasons. Control runs
 * initData, bindNewDevice, getDeviceId, checkDevice, bindDevice and, on bind success,
 * refreshSIMTime. The device's online state arrives separately, either from DeviceStateReceiver or
 * straight from checkDevice when no service is connected, as a BIND_MESSAGE posted to mHandler and
 * handled in uiHandlerMessage. Shared fields tie the paths together: mBindFailType blocks a later
 * success display once a failure is shown, and mOldDeviceStatus decides what the OK button does
 * and is sent with the refresh broadcast.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.service.CollectMoneyService;
import com.solretro.collectmoneyapplication.utils.AppAnnouncementInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.DataVerificationUtils;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.collectmoneyapplication.utils.TextForegroundColorUtils;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.DeviceUpdateHttpBean;
import com.solretro.httplibrary.bean.SimInfoBean;
import com.solretro.httplibrary.bean.SimInfoHttpBean;

import java.util.List;

/**
 * 绑定设备
 */
public class BindDeviceResultActivity extends AppBaseActivity implements View.OnClickListener {
    /**
     * Also acts as the guard that initView has run: bindDeviceFail and bindDeviceSuccess return
     * early while it is null.
     */
    private ImageView mImgBindDeviceStatus;
    private AppHttpUtils mAppHttpUtils;
    private TextView mTvBindDeviceResult;
    private TextView mTvBindDeviceStatus;
    private TextView mTvBindDeviceSn;
    private TextView mTvBindDeviceHelpTitle;
    private TextView mTvBindDeviceHelpContent;
    private TextView mTvBindDeviceOk;
    private TextView mTvBindDeviceHelpType1;
    private TextView mTvBindDeviceHelpType2;
    private LinearLayout mLlBindDeviceHelpType;
    /**
     * Id of the first device returned by the lookup, set only when that device has no owner; it is
     * passed to the service and to the bind request.
     */
    private long mBindDeviceId;
    /**
     * Set to 1 for a 15-digit identifier and 42 for any other numeric one; no other code in this
     * class reads it.
     */
    private int mDeviceType = 1;
    /**
     * The what code of status messages; their arg1 is 0 for offline and 1 for online.
     */
    private final int BIND_MESSAGE = 1;
    /**
     * Stays -1 until a BIND_MESSAGE has been handled, then holds 0 or 1; OK finishes through
     * myFinish when it is 0 or more, otherwise returns a result.
     */
    private int mOldDeviceStatus = -1;
    /**
     * Non-null while the service binding is held; bindService binds only when it is null and
     * unbindService resets it.
     */
    private Intent bindIntent;
    /**
     * Set by mFhrSCon when the service connects and cleared on disconnect, so it may be null when
     * checkDevice runs.
     */
    private CollectMoneyService mService;
    /**
     * -1 means no failure; 1 to 4 are the failure codes handled in bindDeviceFail. Once positive,
     * uiHandlerMessage drops status messages, so success can never overwrite a failure.
     */
    private int mBindFailType = -1;
    /**
     * ICCID copied from the first lookup result and forwarded to the bind request.
     */
    private String mIccid = "";
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    /**
     * Shown only for failure code 1, the invalid scan; every other failure hides it.
     */
    private ImageView img_bind_device_help;

    @Override
    protected void uiHandlerMessage(Message msg) {
        // BIND_MESSAGE arrives from checkDevice or from DeviceStateReceiver with the online state
        // in arg1.
        if (msg.what == BIND_MESSAGE) {
            // A failure already shown takes priority, so this status is ignored.
            if (mBindFailType > 0) {
                return;
            }
            //显示绑定成功
            mOldDeviceStatus = msg.arg1;
            // Drops any other status message still queued, so only this one is shown.
            mHandler.removeMessages(BIND_MESSAGE);
            // Pushes the saved alarm list and ad content through SendMessageUtils once the
            // device's state is known.
            SendMessageUtils sendMessageUtils = new SendMessageUtils();
            //发送语音闹钟
            sendMessageUtils.sendAlarmClock(mContext, SP.getInstance().getAlarmListInfo());
            //发送广告
            sendMessageUtils.sendAdMessage(mContext, SP.getInstance().getDeviceAd());
            // Draws the success panel for 0 (offline) or 1 (online).
            bindDeviceSuccess(mOldDeviceStatus);
            // Closes the loading dialog opened by bindNewDevice and getDeviceId; a successful bind
            // request does not close it itself.
            dismissDialog();
        }
    }

    @Override
    protected void initListener() {
        mTvBindDeviceOk.setOnClickListener(this);
        mTvBindDeviceHelpType1.setOnClickListener(this);
        mTvBindDeviceHelpType2.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The launching intent is reused as the result intent.
        Intent intent = getIntent();
        if (id == R.id.tv_bind_device_ok) {
            // A value of 0 or more means a status message was handled and success was shown;
            // otherwise OK acts as "try again" and returns RESULT_OK with CARD_END_TIME set to 0.
            if (mOldDeviceStatus >= 0) {
                myFinish();
            } else {
                intent.putExtra("CARD_END_TIME", 0);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (id == R.id.tv_bind_device_help_type_1) {
            // The two help tabs act as a toggle: the chosen tab gets the yellow background and
            // white text, the other loses its background and turns gray, and the help text
            // switches to match.
            mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_hint);
            mTvBindDeviceHelpType1.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_yellow_left);
            mTvBindDeviceHelpType1.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
            mTvBindDeviceHelpType2.setBackgroundResource(0);
            mTvBindDeviceHelpType2.setTextColor(ContextCompat.getColor(mContext, R.color.grayTextColor));
        } else if (id == R.id.tv_bind_device_help_type_2) {
            mTvBindDeviceHelpType1.setBackgroundResource(0);
            mTvBindDeviceHelpType1.setTextColor(ContextCompat.getColor(mContext, R.color.grayTextColor));
            mTvBindDeviceHelpType2.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_yellow_right);
            mTvBindDeviceHelpType2.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
            mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_screen_hint);
        }
    }

    @Override
    protected void myFinish() {
        // Only defers to the base class; the OK button's success path lands here.
        super.myFinish();
    }


    @Override
    protected void initData() {
        // TTS is set up first because both the failure and success paths speak.
        AppTTSUtils.getInstance(mContext).init();
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        mAppHttpUtils = new AppHttpUtils();
        // Binding is asynchronous, so the service may not yet be connected when the lookup
        // answers.
        bindService();
        initReceiver();
        // The id must be non-empty and pass DataVerificationUtils.isNumeric. A 15-digit value sets
        // type 1, and a 12-digit value sets type 42. A missing or non-numeric value fails at once
        // with code 1 and shows a placeholder id.
        String deviceImei = getIntent().getStringExtra("DEVICE_IMEI_MAC");
        if (!TextUtils.isEmpty(deviceImei) && DataVerificationUtils.isNumeric(deviceImei)) {
            if (deviceImei.length() == 15) {
                mDeviceType = 1;
            } else {
                mDeviceType = 42;
            }
            bindNewDevice(deviceImei);
        } else {
            bindDeviceFail(1);
            if (mTvBindDeviceSn != null) {
                mTvBindDeviceSn.setText(getString(R.string.device_imei, "0000000000000"));
            }
        }
    }

    /**
     * 绑定新设备
     */
    private void bindNewDevice(String deviceImei) {
        // showDialog reuses one fragment, so the second call in getDeviceId does not create
        // another dialog.
        showDialog();
        getDeviceId(deviceImei);
        if (mTvBindDeviceSn != null) {
            mTvBindDeviceSn.setText(getString(R.string.device_imei, deviceImei));
        }
    }

    /**
     * 根据IMEI查询设备ID
     */
    private synchronized void getDeviceId(String deviceImei) {
        // Colons are removed before the query, so "12:34:56" is sent as "123456".
        L.iw("第一步,通过IMEI查询ID");
        showDialog();
        if (deviceImei.contains(":")) {
            deviceImei = deviceImei.replaceAll(":", "");
        }
        // Only the first list entry is used. An entry with createUserId 0 moves on to checkDevice,
        // while any other owner fails with code 3. A null data object or an empty or null list
        // fails with code 2. An unexpected response type only closes the dialog, without showing a
        // failure. A request failure shows code 4.
        mAppHttpUtils.postDeviceList(deviceImei, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T data) {
                super.onSuccess(data);
                if (data instanceof DeviceListHttpBean) {
                    DeviceListHttpBean deviceListHttpBean = (DeviceListHttpBean) data;
                    DeviceListHttpBean.DataEntity dataEntity = deviceListHttpBean.getData();
                    if (dataEntity != null) {
                        List<DeviceBean> beanList = dataEntity.getList();
                        if (beanList != null && beanList.size() > 0) {
                            L.iw("设备存在,校验设备是否在线");
                            DeviceBean deviceBean = beanList.get(0);
                            mIccid = deviceBean.getDeviceICCID();
                            if (deviceBean.getCreateUserId() == 0) {
                                mBindDeviceId = deviceBean.getId();
                                String deviceFirmware = deviceBean.getDeviceFirmware();
                                String deviceSN = deviceBean.getDeviceSN();
                                String iccid = mIccid;
                                String remark = deviceBean.getRemark();
                                // Firmware is stored as "" when null; the remark is stored as the
                                // SSID as returned.
                                if (deviceFirmware == null) {
                                    deviceFirmware = "";
                                }
                                SP.getInstance().setDeviceVersion(deviceFirmware);
                                SP.getInstance().setDeviceSsid(remark);
                                // The id passed here is the one just stored in mBindDeviceId.
                                checkDevice(mBindDeviceId, deviceSN, iccid, remark);
                                L.iw("扫描查询到的设备ID:" + mBindDeviceId);
                            } else {
                                L.iw("设备被其他用户绑定");
                                bindDeviceFail(3);
                            }
                        } else {
                            L.iw("设备不存在,可能给绑定了,也可能未注册");
                            bindDeviceFail(2);
                        }
                    } else {
                        bindDeviceFail(2);
                    }
                } else {
                    L.iw("绑定设备,网络返回的对象异常");
                    dismissDialog();
                }
            }

            @Override
            public <T> void onFail(T response) {
                super.onFail(response);
                dismissDialog();
                bindDeviceFail(4);
            }
        });
    }


    /**
     * 第二步,校验设备是否在线
     */
    public void checkDevice(long deviceId, String deviceSN, String iccid, String remark) {
        // If the service is connected it is given the id and the online state comes later by
        // broadcast. Otherwise an offline message (arg1 0) is posted right away. In both cases the
        // bind request is sent at once, without waiting for the state.
        L.iw("第二步,校验设备是否在线;mService=" + mService);
        if (mService != null) {
            mService.bindDevice(deviceId);
        } else {
            mHandler.removeMessages(BIND_MESSAGE);
            Message msg = new Message();
            msg.what = BIND_MESSAGE;
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
        }
        // Passes mBindDeviceId, which getDeviceId set to the same value as deviceId just before
        // calling this method.
        bindDevice(mBindDeviceId, deviceSN, iccid, remark);
    }

    /**
     * 绑定设备
     */
    private void bindDevice(long deviceId, String deviceSN, String iccid, String remark) {
        L.iw("第三步,绑定设备:" + deviceId);
        // The saved user id is sent as the owner and the saved welcome message as the device
        // nickname.
        long userId = SP.getInstance().getUserId();
        final String nickName = SP.getInstance().getWelcomeMessage();
        mAppHttpUtils.postBindDevice(deviceId, userId, nickName, deviceSN, iccid, remark, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T data) {
                super.onSuccess(data);
                // On success the server's copy of the device overwrites the saved id, ICCID, SN
                // and SSID, and the MAC is derived from the SN through DeviceTypeInfoUtils.
                if (data instanceof DeviceUpdateHttpBean) {
                    DeviceUpdateHttpBean deviceUpdateHttpBean = (DeviceUpdateHttpBean) data;
                    DeviceBean deviceBean = deviceUpdateHttpBean.getData();
                    SP.getInstance().setDeviceId(deviceBean.getId());
                    SP.getInstance().setDeviceIccid(deviceBean.getDeviceICCID());
                    String deviceSN = deviceBean.getDeviceSN();
                    SP.getInstance().setDeviceSn(deviceSN);
                    String deviceMac = DeviceTypeInfoUtils.getDeviceMac(deviceSN);
                    SP.getInstance().setDeviceMac(deviceMac);
                    SP.getInstance().setDeviceSsid(deviceBean.getRemark());
                    // The SIM expiry lookup runs only when the bound device reports an ICCID.
                    if (!TextUtils.isEmpty(deviceBean.getDeviceICCID())) {
                        refreshSIMTime(deviceBean.getDeviceICCID());
                    }
                    // Once the bind succeeds the service is given 0 in place of the device id.
                    if (mService != null) {
                        mService.unbindDevice(0L);
                    }
                    // Carries mOldDeviceStatus, which is still -1 if no status message has been
                    // handled yet; a login broadcast follows.
                    Intent intent = new Intent(BroadcastConfig.APP_REFRESH_DEVICE);
                    intent.putExtra(BroadcastConfig.APP_REFRESH_DEVICE, mOldDeviceStatus);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BroadcastConfig.APP_LOGIN));
                    L.iw("服务器返回:绑定设备成功:" + deviceBean.toString());
                    // 绑定成功
                    if (mTvBindDeviceResult != null) {
                        mTvBindDeviceResult.setText(R.string.binding_success);
                    }
                    // Only the result text and speech change here; the icon and status panel are
                    // drawn by bindDeviceSuccess when a status message arrives.
                    AppTTSUtils.getInstance(mContext).startTTS(",绑定设备成功," + "为了播报更稳定,需要后台保护配置.");

                }
            }

            @Override
            public <T> void onFail(T response) {
                super.onFail(response);
                dismissDialog();
                bindDeviceFail(4);
            }
        });
    }

    /**
     * 刷新SIM卡时间
     */
    public void refreshSIMTime(String iccid) {
        // With the top-up centre closed, no expiry data is fetched and the saved maturity time is
        // left unchanged.
        if (AppConfig.isStopPay()) {
            L.iw("已关闭充值中心");
            return;
        }
        mAppHttpUtils.postSimInfo(iccid, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T data) {
                super.onSuccess(data);
                // Responses of any other type, and failures, leave the saved maturity time
                // untouched.
                if (data instanceof SimInfoHttpBean) {
                    SimInfoHttpBean simInfoHttpBean = (SimInfoHttpBean) data;
                    SimInfoBean simInfoBean = simInfoHttpBean.getData();
                    //SIM卡详情为空
                    if (simInfoBean == null) {
                        // No SIM details means no expiry, so the saved time is cleared and
                        // announcement entry 5 is removed.
                        SP.getInstance().setSimMaturityTime("");
                        AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(5);
                        return;
                    }
                    //结束时间
                    String endDate = simInfoBean.getEndDate();
                    //结束预测时间
                    String endDatePredict = simInfoBean.getEndDatePredict();
                    // Dashes are removed so the two dates can be compared as numbers: "12-34-56"
                    // becomes 123456. The later of the end date and the predicted end date is
                    // kept.
                    if (!TextUtils.isEmpty(endDatePredict)) {
                        long endTime = Long.parseLong(endDate.replaceAll("-", ""));
                        long endDatePredictTime = Long.parseLong(endDatePredict.replaceAll("-", ""));
                        //假如结束时间小于结束预测时间，则需要显示预测的结束时间
                        if (endTime < endDatePredictTime) {
                            endDate = endDatePredict;
                        }
                    }
                    // The reminder keeps everything before the last dash of the end date and puts
                    // the advance day, zero-padded to two digits, in place of the day.
                    int advanceDay = AppConfig.ADVANCE_DAY;
                    //到期提醒时间: 结束月份 + 提前天数
                    String mTv_time;
                    // Example: with end date "12-34-56", an advance day of 5 gives "12-34-05" and
                    // an advance day of 15 gives "12-34-15".
                    if (advanceDay < 10) {
                        mTv_time = endDate.substring(0, endDate.lastIndexOf("-")) + "-0" + advanceDay;
                    } else {
                        mTv_time = endDate.substring(0, endDate.lastIndexOf("-")) + "-" + advanceDay;
                    }
                    SP.getInstance().setSimMaturityTime(mTv_time);
                }
            }

            @Override
            public <T> void onFail(T response) {

            }
        });
    }

    /**
     * 绑定设备失败
     */
    private void bindDeviceFail(int bindFailType) {
        // The code is recorded before the guards, so status messages are blocked even when the
        // screen can no longer be updated.
        mBindFailType = bindFailType;
        // Network callbacks can arrive after the activity is gone, and touching its views would
        // then be pointless.
        if (isDestroyed()) {
            return;
        }
        if (mImgBindDeviceStatus == null) {
            return;
        }
        // Every failure closes the loading dialog, turns the result red and relabels OK as "try
        // again".
        dismissDialog();
        mImgBindDeviceStatus.setImageResource(R.mipmap.money_configuration_failure_ic);
        mTvBindDeviceResult.setText(R.string.binding_failed);
        mTvBindDeviceResult.setTextColor(ContextCompat.getColor(mContext, R.color.publicWarningRed));
        mTvBindDeviceHelpTitle.setText(R.string.bind_device_failure_title);
        mTvBindDeviceOk.setVisibility(View.VISIBLE);
        img_bind_device_help.setVisibility(View.GONE);
        mTvBindDeviceOk.setText(R.string.try_again_txt);
        // 1 is an invalid scan and also shows the help image, 2 is a device not found, 3 is a
        // device owned by another user, and 4 is a network error. Codes 1 to 3 speak a prompt,
        // while 4 is silent.
        switch (bindFailType) {
            case 1:
                //无效二维码
                mLlBindDeviceHelpType.setVisibility(View.GONE);
                mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_qr_err);
                mTvBindDeviceStatus.setText(R.string.qr_err);
                img_bind_device_help.setVisibility(View.VISIBLE);
                AppTTSUtils.getInstance(mContext).startTTS(",无效二维码,请确认二维码是否正确.");
                break;
            case 2:
                //无绑定设备
                mLlBindDeviceHelpType.setVisibility(View.GONE);
                String deviceStatus = mContext.getString(R.string.device_status);
                String deviceHint = deviceStatus + mContext.getString(R.string.binding_failed_no_device);
                // Only the part after the "device status" label is colored red: the span runs from
                // the label's length to the end of the combined string.
                SpannableStringBuilder hint = TextForegroundColorUtils.
                        getColorSpannableString(deviceHint, deviceStatus.length(), deviceHint.length()
                                , ContextCompat.getColor(mContext, R.color.publicWarningRed));
                mTvBindDeviceStatus.setText(hint);
                mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_hint);
                AppTTSUtils.getInstance(mContext).startTTS("绑定失败,请重置设备后再试试.");
                break;
            case 3:
                //被其他用户绑定
                mLlBindDeviceHelpType.setVisibility(View.GONE);
                String status = mContext.getString(R.string.device_status);
                String contentHint = status + mContext.getString(R.string.bind_device_err);
                SpannableStringBuilder hint_other = TextForegroundColorUtils.
                        getColorSpannableString(contentHint, status.length(), contentHint.length()
                                , ContextCompat.getColor(mContext, R.color.publicWarningRed));
                mTvBindDeviceStatus.setText(hint_other);
                mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_hint);
                AppTTSUtils.getInstance(mContext).startTTS("绑定失败,请重置设备后再试试.");
                break;
            case 4:
                //网络错误
                mLlBindDeviceHelpType.setVisibility(View.GONE);
                mTvBindDeviceStatus.setText(R.string.network_err);
                mTvBindDeviceHelpContent.setText(R.string.bind_device_failure_network_err);
                break;
        }


    }

    /**
     * 绑定设备成功
     */
    private void bindDeviceSuccess(int deviceStatus) {
        // Same guards as bindDeviceFail, since this runs from a handler message that may outlive
        // the views.
        if (isDestroyed()) {
            return;
        }
        if (mImgBindDeviceStatus == null) {
            return;
        }
        mImgBindDeviceStatus.setImageResource(R.mipmap.money_configuration_successful_ic);
        mTvBindDeviceResult.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        mTvBindDeviceHelpTitle.setText(R.string.bind_device_ok_offline_title);
        mTvBindDeviceOk.setVisibility(View.VISIBLE);
        mTvBindDeviceOk.setText(R.string.ok_bt);
        // 0 shows a red "offline" with guidance, and 1 shows the online color and hides the help.
        // Any other value keeps the common settings above and leaves the status text unchanged.
        switch (deviceStatus) {
            case 0:
                //离线
                String deviceStatus2 = mContext.getString(R.string.device_status);
                String deviceHint2 = deviceStatus2 + mContext.getString(R.string.offline);
                SpannableStringBuilder hint2 = TextForegroundColorUtils.
                        getColorSpannableString(deviceHint2, deviceStatus2.length(), deviceHint2.length()
                                , ContextCompat.getColor(mContext, R.color.publicWarningRed));
                mTvBindDeviceStatus.setText(hint2);
                mTvBindDeviceHelpTitle.setVisibility(View.VISIBLE);
                mTvBindDeviceHelpContent.setVisibility(View.VISIBLE);
                mTvBindDeviceOk.setVisibility(View.VISIBLE);
                mTvBindDeviceHelpTitle.setText(R.string.bind_device_ok_offline_title);
                mTvBindDeviceHelpContent.setText(R.string.bind_device_ok_offline_hint);
                break;
            case 1:
                //在线
                String deviceStatus1 = mContext.getString(R.string.device_status);
                String deviceHint = deviceStatus1 + mContext.getString(R.string.online);
                SpannableStringBuilder hint1 = TextForegroundColorUtils.
                        getColorSpannableString(deviceHint, deviceStatus1.length(), deviceHint.length()
                                , ContextCompat.getColor(mContext, R.color.publicOnlineColor));
                mTvBindDeviceStatus.setText(hint1);
                mTvBindDeviceHelpTitle.setVisibility(View.INVISIBLE);
                mTvBindDeviceOk.setVisibility(View.INVISIBLE);
                mTvBindDeviceHelpContent.setVisibility(View.INVISIBLE);
                // After two seconds the hidden OK button is clicked in code. mOldDeviceStatus is
                // already 1 by then, so the click goes to myFinish.
                mHandler.postDelayed(() -> mTvBindDeviceOk.performClick(), 2 * 1000);
                break;
        }
    }

    @Override
    protected void initView() {
        // Every view that bindDeviceFail and bindDeviceSuccess touch must be found here, because
        // those methods check only mImgBindDeviceStatus for null.
        mImgBindDeviceStatus = findViewById(R.id.img_bind_device_status);
        mTvBindDeviceResult = findViewById(R.id.tv_bind_device_result);
        mTvBindDeviceStatus = findViewById(R.id.tv_bind_device_status);
        mTvBindDeviceSn = findViewById(R.id.tv_bind_device_sn);
        mTvBindDeviceHelpTitle = findViewById(R.id.tv_bind_device_help_title);
        mTvBindDeviceHelpContent = findViewById(R.id.tv_bind_device_help_content);
        mTvBindDeviceOk = findViewById(R.id.tv_bind_device_ok);
        mTvBindDeviceHelpType1 = findViewById(R.id.tv_bind_device_help_type_1);
        mTvBindDeviceHelpType2 = findViewById(R.id.tv_bind_device_help_type_2);
        mLlBindDeviceHelpType = findViewById(R.id.ll_bind_device_help_type);
        img_bind_device_help = findViewById(R.id.img_bind_device_help);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_device_result;
    }

    /**
     * The service reference is taken from CollectMoneyService.MainBinder and is valid only between
     * these two callbacks.
     */
    private ServiceConnection mFhrSCon = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            L.i(TAG, "服务与界面建立连接成功");
            mService = ((CollectMoneyService.MainBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.e(TAG, "服务与界面连接断开");
            mService = null;
        }
    };

    private void bindService() {
        L.i(TAG, "绑定服务");
        // A non-null bindIntent means the service is already bound, so repeated calls bind at most
        // once.
        if (bindIntent == null) {
            bindIntent = new Intent(this, CollectMoneyService.class);
            if (mFhrSCon != null) {
                bindService(bindIntent, mFhrSCon, BIND_AUTO_CREATE);
            }
        }
    }

    private void unbindService() {
        try {
            // Unbinds only when a binding was made; any exception from the unbind is caught and
            // printed, so teardown goes on.
            if (mFhrSCon != null && bindIntent != null) {
                unbindService(mFhrSCon);
            }
            bindIntent = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册广播
     */
    private void initReceiver() {
        try {
            // Registers at most once; it listens only for DEVICE_RETURN_BROADCAST through the
            // local broadcast manager.
            if (deviceStateReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                deviceStateReceiver = new DeviceStateReceiver();
                intentFilter.addAction(BroadcastConfig.DEVICE_RETURN_BROADCAST);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(deviceStateReceiver, intentFilter);
            }
        } catch (IllegalArgumentException e) {
            L.e("注册广播失败:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private DeviceStateReceiver deviceStateReceiver = null;

    /**
     * Turns service broadcasts into status messages. An empty topic is treated as offline (arg1
     * 0), and a payload starting with "HEART:Device:Power:" as online (arg1 1, payload in obj).
     * Any other topic is ignored. Each new message first removes the ones still queued.
     */
    private class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(BroadcastConfig.DEVICE_RETURN_BROADCAST)) {
                String returnData = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_DATA);
                //解析数据
                String topic = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_TOPIC);
                if (TextUtils.isEmpty(topic)) {
                    //离线
                    mHandler.removeMessages(BIND_MESSAGE);
                    Message msg = new Message();
                    msg.what = BIND_MESSAGE;
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                } else {
                    //心跳
                    if (!TextUtils.isEmpty(returnData) && returnData.startsWith("HEART:Device:Power:")) {
                        //在线
                        L.i("心跳包返回1:");
                        mHandler.removeMessages(BIND_MESSAGE);
                        Message msg = new Message();
                        msg.what = BIND_MESSAGE;
                        msg.arg1 = 1;
                        msg.obj = returnData;
                        mHandler.sendMessage(msg);
                    }
                }


            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown releases the service binding and the receiver, then broadcasts STOP_TTS_SERVICE
        // so that any speech started here can be stopped.
        unbindService();
        //销毁广播
        if (deviceStateReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(deviceStateReceiver);
            deviceStateReceiver = null;
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(BroadcastConfig.STOP_TTS_SERVICE));
    }

    private void showDialog() {
        // The dialog fragment is built once and reused by every later call.
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance()
                    .setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissDialog() {
        // It does nothing if no dialog was ever created, as in the failure that initData reaches
        // for an invalid scan.
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }

}
