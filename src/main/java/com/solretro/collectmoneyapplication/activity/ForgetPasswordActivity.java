/*
 * Drives a two-step password change. The send-code button checks the phone number and requests a
 * code, and the response supplies a request UUID. The confirm button then checks every field and
 * posts that UUID with the code and the new password. A 120-second resend countdown runs on the
 * base handler by reposting SEND_CODE each second. Its start time is kept in the application
 * object, so reopening the screen resumes the remaining seconds, and one shared loading dialog
 * covers each request.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.MyApplication;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.DataVerificationUtils;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.VerificationCodeHttpBean;

/**
 * 忘记密码/设置密码/修改密码: 发送验证码拿到 requestUUID, 再用 UUID + 验证码 + 新密码修改.
 * USER_MOVE_PASSWORD 为 true 时从登录页进入(可填手机号), false 时从"我的"进入(使用当前账号).
 */
public class ForgetPasswordActivity extends AppBaseActivity implements View.OnClickListener {

    private final int SEND_CODE = 0x01;//发送验证码
    private final int CODE_TYPE = 2;//验证码类型: 修改密码
    /**
     * Equals 120 only when no countdown is running, and onClick checks for that value before it
     * allows a new send.
     */
    private int mSendTime = 120;//验证码倒计时(秒)
    private TextView mTvForgetPwdSendCode, mTvForgetPwdOk;
    private EditText mEtForgetPwdPhone, mEtForgetPwdCode, mEtForgetPwdPwd1, mEtForgetPwdPwd2;
    /**
     * Empty until a send-code request succeeds; confirming while it is empty shows the send-code
     * error.
     */
    private String mRequestUUID = "";
    private AppHttpUtils mAppHttpUtils;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_register;
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
        switch (msg.what) {
            case SEND_CODE:
                // Each tick decrements first, so starting at 120 the label shows 119S; after 0S
                // the next tick drops below zero and resets.
                --mSendTime;
                if (mSendTime < 0) {//时间结束
                    // Setting 120 again lets the send button work in onClick.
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
    protected void initView() {
        mEtForgetPwdPhone = findViewById(R.id.et_forget_pwd_phone);
        mEtForgetPwdCode = findViewById(R.id.et_forget_pwd_code);
        mEtForgetPwdPwd1 = findViewById(R.id.et_forget_pwd_pwd1);
        mEtForgetPwdPwd2 = findViewById(R.id.et_forget_pwd_pwd2);
        mTvForgetPwdSendCode = findViewById(R.id.tv_forget_pwd_send_code);
        mTvForgetPwdOk = findViewById(R.id.tv_forget_pwd_ok);
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        Intent intent = getIntent();
        boolean movePassword = intent.getBooleanExtra("USER_MOVE_PASSWORD", false);
        String title = intent.getStringExtra("USER_MOVE_PASSWORD_TITLE");
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(TextUtils.isEmpty(title) ? getString(R.string.set_password) : title);
        }
        mAppHttpUtils = new AppHttpUtils();
        String userAccount = SP.getInstance().getUserAccount();
        mEtForgetPwdPhone.setText(userAccount);
        // 从"我的"进入只能修改当前账号的密码
        if (!movePassword && !TextUtils.isEmpty(userAccount)) {
            mEtForgetPwdPhone.setEnabled(false);
        }
        long l = MyApplication.getInstance().getSendCodeTime();
        // Seconds since the last send recorded in the app; e.g. a send 30 s ago gives 30, so
        // mSendTime becomes 90 and the first tick, 10 ms later, shows 89S.
        int second = (int) ((System.currentTimeMillis() - l) / 1000);
        // A gap of 120 s or more leaves mSendTime at 120, so sending is allowed at once.
        if (second < 120) {
            mSendTime = 120 - second;
            mHandler.sendEmptyMessageDelayed(SEND_CODE, 10);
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
            // Taps during a countdown are ignored without a message.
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
            // Checks stop at the first failure and show one toast; the UUID check comes before the
            // password checks, so a user who never requested a code is told that first.
            if (TextUtils.isEmpty(phone) || !DataVerificationUtils.isMobilePhone(phone)) {
                MyToast.makeText(mContext, R.string.phone_number_err, Toast.LENGTH_SHORT);
            } else if (TextUtils.isEmpty(code)) {
                MyToast.makeText(mContext, R.string.input_code, Toast.LENGTH_SHORT);
            } else if (TextUtils.isEmpty(mRequestUUID)) {
                MyToast.makeText(mContext, R.string.send_code_err, Toast.LENGTH_SHORT);
            } else if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
                MyToast.makeText(mContext, R.string.input_password, Toast.LENGTH_SHORT);
            } else if (!pwd1.equals(pwd2)) {
                MyToast.makeText(mContext, getString(R.string.input_two_password_err), Toast.LENGTH_SHORT);
            } else if (pwd1.length() < 6) {
                MyToast.makeText(mContext, getString(R.string.password_short_err), Toast.LENGTH_SHORT);
            } else {
                movePassword(code, pwd1);
            }
        }
    }

    //发送验证码
    private void sendCode(String phone) {
        showDialog();
        mAppHttpUtils.sendVerificationCode(phone, CODE_TYPE, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                dismissDialog();
                // The dialog is dismissed before this check; once the screen is destroyed, the
                // UUID and countdown are left alone.
                if (isDestroyed()) {
                    return;
                }
                // Only a VerificationCodeHttpBean response records the send time and starts the
                // countdown; any other success type leaves the button idle.
                if (t instanceof VerificationCodeHttpBean) {
                    MyApplication.getInstance().setSendCodeTime(System.currentTimeMillis());
                    mRequestUUID = ((VerificationCodeHttpBean) t).getData();
                    // Immediate first tick; each later tick reposts itself with a one-second
                    // delay.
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

    //修改密码
    private void movePassword(String code, String pwd) {
        showDialog();
        // Uses the UUID from the latest successful send, together with the typed code.
        mAppHttpUtils.postMovePassword(mRequestUUID, code, pwd, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                dismissDialog();
                MyToast.makeText(mContext, R.string.successful_operation, Toast.LENGTH_SHORT);
                // Closes through myFinish, so any override of the base close step applies here
                // too.
                myFinish();
            }

            @Override
            public <T> void onFail(T t) {
                super.onFail(t);
                dismissDialog();
            }
        });
    }

    private void showDialog() {
        // Created once and reused for both requests.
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
