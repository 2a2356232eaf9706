/*
 * Registers a user by phone number through a form of phone, SMS code and a password entered twice.
 * A successful code request starts a 120-second countdown that runs on handler messages and is
 * shared through mSendTime. The send time is also saved in MyApplication, so reopening the screen
 * resumes the countdown. Registration stores the returned account in SP, then sets the first
 * password, with up to three attempts. Whatever the password call returns, gotoMainActivity then
 * announces the login and restarts the app at MainActivity.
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
import com.solretro.collectmoneyapplication.MyApplication;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppPhoneInfoUtils;
import com.solretro.collectmoneyapplication.utils.DataVerificationUtils;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.bean.VerificationCodeHttpBean;

import java.util.List;

/**
 * 手机号注册页面
 */
public class PhoneRegisterActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Handler message id for one countdown tick; each delivered message moves the countdown by one
     * second.
     */
    private final int SEND_CODE = 0x01;//发送验证码
    /**
     * 120 doubles as the idle marker: onClick only sends a code when the value is exactly 120, so
     * any other value means a countdown is running.
     */
    private int mSendTime = 120;//验证码倒计时(秒)
    private TextView mTvForgetPwdSendCode, mTvForgetPwdOk;
    private EditText mEtForgetPwdPhone, mEtForgetPwdCode, mEtForgetPwdPwd1, mEtForgetPwdPwd2;
    /**
     * Filled from the data field of a successful verification-code response in sendCode.
     */
    private String mRequestUUID = "";
    private AppHttpUtils mAppHttpUtils;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    /**
     * Counts failed first-password calls for this activity instance; resetPwd compares it against
     * 3 to stop retrying.
     */
    private int mResetPwdErr = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_register;
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
        switch (msg.what) {
            case SEND_CODE:
                --mSendTime;
                if (mSendTime < 0) {//时间结束
                    mSendTime = 120;
                    mTvForgetPwdSendCode.setText(R.string.send_code);
                } else {
                    mTvForgetPwdSendCode.setText(mSendTime + "S");
                    mHandler.sendEmptyMessageDelayed(SEND_CODE, 1000);
                }
                break;
        }
    }

    @Override
    protected void initListener() {
        mTvForgetPwdSendCode.setOnClickListener(this);
        mTvForgetPwdOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_forget_pwd_send_code) {
            // Taps during a running countdown are ignored silently.
            if (mSendTime == 120) {
                String phone = mEtForgetPwdPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone) || !DataVerificationUtils.isMobilePhone(phone)) {
                    MyToast.makeText(mContext, R.string.phone_number_err, Toast.LENGTH_SHORT);
                    return;
                }
                sendCode(phone);
            }
        } else if (id == R.id.tv_forget_pwd_ok) {
            String phone = mEtForgetPwdPhone.getText().toString().trim();
            String code = mEtForgetPwdCode.getText().toString().trim();
            String pwd1 = mEtForgetPwdPwd1.getText().toString().trim();
            String pwd2 = mEtForgetPwdPwd2.getText().toString().trim();
            // Checks run in order and only the first failure is shown. The length check uses the
            // trimmed pwd1 after the equality check, so "12345" typed twice gives
            // password_short_err.
            if (TextUtils.isEmpty(phone) || !DataVerificationUtils.isMobilePhone(phone)) {
                MyToast.makeText(mContext, R.string.phone_number_err, Toast.LENGTH_SHORT);
            } else if (TextUtils.isEmpty(code)) {
                MyToast.makeText(mContext, R.string.input_code, Toast.LENGTH_SHORT);
            } else if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
                MyToast.makeText(mContext, R.string.input_password, Toast.LENGTH_SHORT);
            } else if (!pwd1.equals(pwd2)) {
                MyToast.makeText(mContext, getString(R.string.input_two_password_err), Toast.LENGTH_SHORT);
            } else if (pwd1.length() < 6) {
                MyToast.makeText(mContext, getString(R.string.password_short_err), Toast.LENGTH_SHORT);
            } else {
                register(phone, code, pwd1);
            }
        }
    }


    //发送验证码
    private void sendCode(String phone) {
        // The loading dialog is shown here and dismissed in both callbacks.
        showDialog();
        mAppHttpUtils.sendVerificationCode(phone, 1, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                dismissDialog();
                // The dialog is already dismissed at this point, but the field and handler are not
                // touched once the activity is destroyed.
                if (isDestroyed()) {
                    return;
                }
                if (t instanceof VerificationCodeHttpBean) {
                    // initData reads this timestamp, so a reopened screen continues the same
                    // countdown.
                    MyApplication.getInstance().setSendCodeTime(System.currentTimeMillis());
                    mRequestUUID = ((VerificationCodeHttpBean) t).getData();
                    // Sent without delay, so the first tick, "119S", appears at once.
                    mHandler.sendEmptyMessage(SEND_CODE);
                }
            }

            @Override
            public <T> void onFail(T t) {
                super.onFail(t);
                dismissDialog();
            }
        });
    }


    //注册
    private void register(String phone, String code, String pwd) {
        showDialog();
        String deviceId = AppPhoneInfoUtils.getIMEI(mContext);
        String appVersion = AppPhoneInfoUtils.getVersionName(mContext);
        String phoneInfo = AppPhoneInfoUtils.getPhoneInfo();
        String phoneVersion = AppPhoneInfoUtils.getPhoneVersion();
        L.i("手机信息:" + "appVersion=" + appVersion + " ,||phoneInfo=" + phoneInfo + " ,||phoneVersion=" + phoneVersion);
        // Builds a semicolon-joined string of the form "V<appVersion>;<phoneInfo>;<phoneVersion>".
        String deviceInfo = "V" + appVersion + ";" + phoneInfo + ";" + phoneVersion;
        // The password is not part of this request; it is kept in the closure and sent by resetPwd
        // once registration succeeds.
        mAppHttpUtils.postRegister(phone, code, deviceId, deviceInfo, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                dismissDialog();
                // Account fields go to SP before resetPwd because gotoMainActivity later reads the
                // user id and token from SP. If the response is not a LoginHttpBean or has no
                // data, nothing further happens and the user stays on this screen.
                if (t instanceof LoginHttpBean) {
                    AccountBean data = ((LoginHttpBean) t).getData();
                    if (data != null) {
                        SP.getInstance().setToken(data.getToken());
                        SP.getInstance().setUserAccount(data.getUserAccount());
                        SP.getInstance().setUserId(data.getId());
                        SP.getInstance().setUserType(data.getStatus());
                        resetPwd(data.getId(), pwd);
                    }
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
     * Sets the first password for the new user. On failure it calls itself again until
     * mResetPwdErr reaches 3: failures one and two retry, the third gives up, so there are at most
     * three requests. Success and giving up both clear the stored device and go to the main
     * screen.
     */
    private void resetPwd(long userId, String pwd) {
        mAppHttpUtils.postFirstSetPassword(userId, pwd, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                SP.getInstance().clearDevice();
                gotoMainActivity();
            }

            @Override
            public <T> void onFail(T t) {
                super.onFail(t);
                mResetPwdErr++;
                if (mResetPwdErr < 3) {
                    resetPwd(userId, pwd);
                } else {
                    SP.getInstance().clearDevice();
                    gotoMainActivity();
                }

            }
        });
    }


    //获取设备信息
    private void getDeviceList(long userId) {
        mAppHttpUtils.postDeviceList(userId, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                dismissDialog();
                if (t instanceof DeviceListHttpBean) {
                    DeviceListHttpBean.DataEntity data = ((DeviceListHttpBean) t).getData();
                    List<DeviceBean> deviceList = data != null ? data.getList() : null;
                    if (deviceList == null || deviceList.isEmpty()) {
                        SP.getInstance().clearDevice();
                    } else {
                        // Only index 0 is used; any further devices in the list are ignored.
                        DeviceBean deviceBean = deviceList.get(0);
                        int deviceId = deviceBean.getId();
                        String deviceSN = deviceBean.getDeviceSN();
                        String deviceICCID = deviceBean.getDeviceICCID();
                        String deviceFirmware = deviceBean.getDeviceFirmware();
                        String deviceSsid = deviceBean.getRemark();
                        String deviceMac = DeviceTypeInfoUtils.getDeviceMac(deviceSN);
                        int signlDeviceCid = DeviceTypeInfoUtils.getDeviceCid(deviceSN);
                        int deviceCid = signlDeviceCid;
                        // The channel id is kept at 1 or above, so a value of 0 or -3 is stored as
                        // 1.
                        if (deviceCid <= 1) {
                            deviceCid = 1;
                        }
                        SP.getInstance().setDeviceCid(deviceCid);
                        SP.getInstance().setDeviceId(deviceId);
                        SP.getInstance().setDeviceVersion(deviceFirmware);
                        SP.getInstance().setDeviceSn(deviceSN);
                        SP.getInstance().setDeviceIccid(deviceICCID);
                        SP.getInstance().setDeviceMac(deviceMac);
                        SP.getInstance().setDeviceSsid(deviceSsid);
                        L.iJson(deviceBean, DeviceBean.class);
                    }
                    gotoMainActivity();
                    L.iJson(t, DeviceListHttpBean.class);
                }
            }

            @Override
            public <T> void onFail(T t) {
                super.onFail(t);
                dismissDialog();
                SP.getInstance().clearDevice();
                gotoMainActivity();
            }
        });
    }

    private void gotoMainActivity() {

        // Registers a push alias of the form "<userId>_<token>" from the values just stored in SP.
        // It then broadcasts APP_LOGIN locally with the stored device id as the extra before
        // leaving.
        AliPushUtils.getInstance().addAlias(SP.getInstance().getUserId() + "_" + SP.getInstance().getToken(), null);
        Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
        intent.putExtra(BroadcastConfig.APP_LOGIN, SP.getInstance().getDeviceId());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        myFinish();
        Intent mainIntent = new Intent(mContext, MainActivity.class);
        // NEW_TASK combined with CLEAR_TASK clears the existing task, so MainActivity becomes its
        // root and Back does not return to this form.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            //设置退出样式
            mToolbar.setNavigationIcon(R.mipmap.money_device_finish_ic);
        }
        mAppHttpUtils = new AppHttpUtils();
        // Pre-fills the phone field with the account stored in SP.
        String userAccount = SP.getInstance().getUserAccount();
        if (mEtForgetPwdPhone != null) {
            mEtForgetPwdPhone.setText(userAccount);
        }
        long l = MyApplication.getInstance().getSendCodeTime();
        long currentTime = System.currentTimeMillis();
        // Elapsed whole seconds since the last successful code request. If it was 45 seconds ago,
        // mSendTime becomes 75, and the tick after 10 ms shows "74S".
        int second = (int) ((currentTime - l) / 1000);
        if (second < 120) {
            mSendTime = 120 - second;
            mHandler.sendEmptyMessageDelayed(SEND_CODE, 10);
        }
    }

    @Override
    protected void initView() {
        mEtForgetPwdPhone = findViewById(R.id.et_forget_pwd_phone);
        mEtForgetPwdCode = findViewById(R.id.et_forget_pwd_code);
        mEtForgetPwdPwd1 = findViewById(R.id.et_forget_pwd_pwd1);
        mEtForgetPwdPwd2 = findViewById(R.id.et_forget_pwd_pwd2);
        mTvForgetPwdSendCode = findViewById(R.id.tv_forget_pwd_send_code);
        mTvForgetPwdOk = findViewById(R.id.tv_forget_pwd_ok);
    }

    private void showDialog() {
        // Creates the dialog once and reuses the same fragment on later calls.
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissDialog() {
        // The null check covers calls made before any dialog was ever shown.
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }

}
