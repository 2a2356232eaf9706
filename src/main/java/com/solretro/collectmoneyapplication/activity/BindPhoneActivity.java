/*
 * Binds a phone number to a third-party login and then signs the user in. A code request starts a
 * 120-second countdown that is driven by handler messages; mSendTime is both the counter and the
 * guard against resending. Binding runs as a chain of requests: code login, MQTT configuration,
 * device list, third-party bind. Each step starts the next one from its success callback, and all
 * of them share one loading dialog. A failure or an unexpected response at any step closes the
 * dialog and stops the chain. The last step sets the push alias, sends the APP_LOGIN broadcast and
 * opens MainActivity.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.ailipushlibrary.AliPushUtils;
import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.config.MqttPublicConfig;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppPhoneInfoUtils;
import com.solretro.collectmoneyapplication.utils.DataVerificationUtils;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.ConfMqttHttpBean;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.bean.VerificationCodeHttpBean;
import com.solretro.httplibrary.utils.Base64TeaUitls;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 绑定手机号码界面，第三方登录时调用
 */
public class BindPhoneActivity extends AppBaseActivity implements View.OnClickListener {

    private final int SEND_CODE = 1;
    private EditText mEtBindPhone;
    private EditText mEtBindPhoneCode;
    private TextView mTvBindPhoneSendCode;
    private TextView mTvBindPhoneOk;
    /**
     * The value 120 means idle. Any other value means a countdown is running, and the send button
     * ignores clicks until it returns to 120.
     */
    private int mSendTime = 120;
    private String mPhone;
    private AppHttpUtils mAppHttpUtils;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;

    @Override
    protected void uiHandlerMessage(final Message msg) {
        if (msg.what == SEND_CODE) {
            // Trace: the first message takes 120 to 119 and shows "119S". Each later message is
            // one second after the one before, down to "0S". The next message takes the counter to
            // -1, resets it to 120 and restores the button text.
            if (--mSendTime < 0) {
                mSendTime = 120;
                mTvBindPhoneSendCode.setText(R.string.send_code);
            } else {
                mTvBindPhoneSendCode.setText(mSendTime + "S");
                mHandler.sendEmptyMessageDelayed(SEND_CODE, 1000);
            }
        }
    }

    @Override
    protected void initListener() {
        mTvBindPhoneSendCode.setOnClickListener(this);
        mTvBindPhoneOk.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tv_bind_phone_ok://绑定操作
                mPhone = mEtBindPhone.getText().toString().trim();
                String code = mEtBindPhoneCode.getText().toString().trim();
                if (TextUtils.isEmpty(mPhone) || !DataVerificationUtils.isMobilePhone(mPhone)) {
                    MyToast.makeText(mContext, R.string.phone_number_err, Toast.LENGTH_SHORT);
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    MyToast.makeText(mContext, R.string.input_code, Toast.LENGTH_SHORT);
                    return;
                }
                login(mPhone, code);

                break;
            case R.id.tv_bind_phone_send_code://发送验证码
                // While a countdown runs, the click is ignored before the phone field is read, so
                // mPhone keeps the number that was last sent.
                if (mSendTime != 120) {
                    return;
                }
                mPhone = mEtBindPhone.getText().toString().trim();
                if (TextUtils.isEmpty(mPhone) || !DataVerificationUtils.isMobilePhone(mPhone)) {
                    MyToast.makeText(mContext, R.string.phone_number_err, Toast.LENGTH_SHORT);
                    return;
                }
                showDialog();
                sendCode(mPhone, 1);
                break;
            default:
                break;
        }
    }

    private void sendCode(String phone, int type) {
        mAppHttpUtils.sendVerificationCode(phone, type, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                dismissDialog();
                // The dialog is dismissed first. The countdown starts only if the activity is
                // still alive, because it posts messages to mHandler.
                if (isDestroyed()) return;
                mHandler.sendEmptyMessage(SEND_CODE);
            }

            @Override
            public <T> void onFail(T t) {
                if (t != null && t instanceof VerificationCodeHttpBean) {
                    VerificationCodeHttpBean responseBody = (VerificationCodeHttpBean) t;
                    if ("9905".equals(responseBody.getStatus())) {
                        //状态码9905时改用类型3重新发送
                        sendCode(mPhone, 3);
                        return;
                    }
                }
                super.onFail(t);
                dismissDialog();
            }
        });
    }


    private void login(String phone, String code) {
        showDialog();
        String IMEI = AppPhoneInfoUtils.getIMEI(mContext);
        String appVersion = AppPhoneInfoUtils.getVersionName(mContext);
        String phoneInfo = AppPhoneInfoUtils.getPhoneInfo();
        String phoneVersion = AppPhoneInfoUtils.getPhoneVersion();
        L.i("手机信息:" + "appVersion=" + appVersion + "phoneInfo=" + phoneInfo + " ,||phoneVersion=" + phoneVersion);
        // For example, version "1.2", phone info "A" and OS version "B" give "V1.2;A;B".
        String appVerInfo = "V" + appVersion + ";" + phoneInfo + ";" + phoneVersion;
        //发送登录的请求
        mAppHttpUtils.postLoginCode(phone, code, IMEI, appVerInfo, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                if (t instanceof LoginHttpBean) {
                    LoginHttpBean responseBody = (LoginHttpBean) t;
                    AccountBean loginAccountData = responseBody.getData();
                    // The account fields are stored before the chain goes on; the early return
                    // skips dismissDialog so the dialog stays up for the next request. A response
                    // with no data ends the chain here.
                    if (loginAccountData != null) {
                        SP.getInstance().setToken(loginAccountData.getToken());
                        SP.getInstance().setUserAccount(loginAccountData.getUserAccount());
                        SP.getInstance().setUserId(loginAccountData.getId());
                        SP.getInstance().setUserType(loginAccountData.getStatus());
                        getConfMqtt(loginAccountData.getId());
                        return;
                    }
                }
                dismissDialog();
            }

            @Override
            public <T> void onFail(T t) {
                super.onFail(t);
                dismissDialog();
            }
        });
    }

    private void bindThird() {
        String openId = SP.getInstance().getOpenId();
        mAppHttpUtils.postBindThird(openId, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                dismissDialog();
                //更新别名
                AliPushUtils.getInstance().addAlias(SP.getInstance().getUserId() + "_" + SP.getInstance().getToken(), null);
                Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
                // The device id is the one getDeviceList stored just before, or whatever SP
                // returns after clearDevice when the account had no devices.
                intent.putExtra(BroadcastConfig.APP_LOGIN, SP.getInstance().getDeviceId());
                if (mContext != null) {
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    // This finishes the activity, opens MainActivity and sends the broadcast only
                    // while mContext is non-null; otherwise the dialog has been dismissed and
                    // nothing else happens.
                    myFinish();
                    startActivity(new Intent(mContext, MainActivity.class));
                }
            }

            @Override
            public <T> void onFail(T t) {
                super.onFail(t);
                dismissDialog();
            }
        });
    }

    /**
     * 获取配置的mqtt信息
     */
    private void getConfMqtt(long id) {
        // The id argument is not sent with this request; it is only passed on to getDeviceList.
        mAppHttpUtils.postConfMqtt(new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(final T t) {
                super.onSuccess(t);
                if (t instanceof ConfMqttHttpBean) {
                    ConfMqttHttpBean responseBody = (ConfMqttHttpBean) t;
                    byte[] decrypt = Base64TeaUitls.decrypt(responseBody.getData());
                    // The decrypted bytes are read as UTF-8 text and then parsed as
                    // comma-separated fields.
                    String s = new String(decrypt, StandardCharsets.UTF_8);
                    L.iw("mqtt配置信息:" + s);
                    if (s.contains(",")) {
                        //把接收到的信息以,分割，为4部分，分别是instanceId，clientId,topicId，broker
                        String[] split = s.split(",");
                        // Any fields after the fourth are ignored. Text with no comma, or with
                        // fewer than four fields, falls through to dismissDialog and ends the
                        // chain.
                        if (split.length >= 4) {
                            String instanceId = split[0].trim();
                            String clientId = split[1].trim();
                            String topicId = split[2].trim();
                            String broker = split[3].trim();
                            //保存到sp中
                            SP.getInstance().setMqttConfigInstanceId(instanceId);
                            SP.getInstance().setMqttConfigClientId(clientId);
                            SP.getInstance().setMqttConfigTopicId(topicId);
                            SP.getInstance().setMqttConfigUrl(broker);
                            // The values are saved first and then handed to MqttPublicConfig,
                            // before the device list is requested.
                            MqttPublicConfig.initMqttConf(instanceId, clientId, topicId, broker);
                            getDeviceList(id);
                            return;
                        }
                    }

                }
                dismissDialog();
            }

            @Override
            public <T> void onFail(final T t) {
                super.onFail(t);
                dismissDialog();
            }
        });
    }


    /**
     * 获取用户下的设备列表
     */
    private void getDeviceList(long id) {
        mAppHttpUtils.postDeviceList(id, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(final T t) {
                super.onSuccess(t);
                if (t instanceof DeviceListHttpBean) {
                    DeviceListHttpBean responseBody = (DeviceListHttpBean) t;
                    DeviceListHttpBean.DataEntity data = responseBody.getData();
                    List<DeviceBean> list = data != null ? data.getList() : null;
                    // With a null data entity or an empty list, the stored device is cleared and
                    // the chain still goes on to bindThird.
                    if (list == null || list.isEmpty()) {
                        SP.getInstance().clearDevice();
                    } else {
                        // Only the first device in the list is stored; any others are ignored.
                        DeviceBean bean = list.get(0);
                        int deviceId = bean.getId();
                        String deviceSN = bean.getDeviceSN();
                        String deviceICCID = bean.getDeviceICCID();
                        String remark = bean.getRemark();
                        String deviceFirmware = bean.getDeviceFirmware();
                        String deviceMac = DeviceTypeInfoUtils.getDeviceMac(deviceSN);
                        int deviceCid = DeviceTypeInfoUtils.getDeviceCid(deviceSN);
                        // The cid is clamped to at least 1; for example, 0 or -3 is stored as 1.
                        if (deviceCid <= 1) {
                            deviceCid = 1;
                        }
                        SP.getInstance().setDeviceCid(deviceCid);
                        SP.getInstance().setDeviceId(deviceId);
                        SP.getInstance().setDeviceVersion(deviceFirmware);
                        SP.getInstance().setDeviceSn(deviceSN);
                        SP.getInstance().setDeviceIccid(deviceICCID);
                        SP.getInstance().setDeviceMac(deviceMac);
                        SP.getInstance().setDeviceSsid(remark);
                    }
                    // Both the empty and the non-empty branch reach the bind step; only a response
                    // of the wrong type stops the chain here.
                    bindThird();
                    return;
                }
                dismissDialog();
            }

            @Override
            public <T> void onFail(final T t) {
                super.onFail(t);
                dismissDialog();
            }
        });
    }


    @Override
    protected void initData() {
        // onClick uses this instance for every request, so it has to be created before the buttons
        // are used.
        mAppHttpUtils = new AppHttpUtils();
    }

    @Override
    protected void initView() {
        mEtBindPhone = findViewById(R.id.et_bind_phone);
        mEtBindPhoneCode = findViewById(R.id.et_bind_phone_code);
        mTvBindPhoneSendCode = findViewById(R.id.tv_bind_phone_send_code);
        mTvBindPhoneOk = findViewById(R.id.tv_bind_phone_ok);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_phone;
    }


    private void showDialog() {
        // A single dialog fragment is reused across the whole request chain, so each later step's
        // dismissDialog closes the same dialog.
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissDialog() {
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }
}
