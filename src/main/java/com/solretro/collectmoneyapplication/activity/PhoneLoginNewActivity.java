/*
 * Runs the phone-and-password sign-in screen: it checks the typed input, posts a login request
 * with an IMEI and a device info string, then fetches the user's device list before it opens
 * MainActivity. A successful login records the token, account, user id and status through SP, and
 * the device-list reply then records the first device's details or clears them. The loading dialog
 * is shown before the login request and stays open across both requests until a final reply or a
 * failure closes it. The READ_PHONE_STATE permission is requested through EasyPermissions so the
 * phone number and IMEI can be read.
 */
package com.solretro.collectmoneyapplication.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.ailipushlibrary.AliPushUtils;
import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppPhoneInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppStart;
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

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 登录
 */
public class PhoneLoginNewActivity extends AppBaseActivity implements View.OnClickListener,EasyPermissions.PermissionCallbacks {

    private ImageView img_phone_login_finish;
    private EditText mEtLoginPhone,mEtLoginPwd;
    private TextView mTvLoginOk,mTvLoginForgetPassword,tv_login_register,tv_login_set_password;
    public static final int PHONE_STATUS=1;

    /**
     * mPhoneNumber starts as the stored account and is replaced by the device's own number only
     * when that account is empty; mImeiNumber is read in initData, again after the permission
     * check, and once more in login if it is still empty.
     */
    private String mPhoneNumber,mImeiNumber;
    private AppHttpUtils mAppHttpUtils;

    /**
     * Created on first use in showDialog and reused after that, so every response path can call
     * dismissDialog on the same instance.
     */
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_login_new;
    }

    @Override
    protected void uiHandlerMessage(Message msg) {

    }

    @Override
    protected void initListener() {

        // The back icon skips onClick and closes the screen directly through myFinish.
        img_phone_login_finish.setOnClickListener(v -> myFinish());
        mTvLoginOk.setOnClickListener(this);
        mTvLoginForgetPassword.setOnClickListener(this);
        tv_login_register.setOnClickListener(this);
        tv_login_set_password.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_login_ok) {
            // Both fields are trimmed first, so a password typed as " 12345 " counts as 5
            // characters and is rejected by the length check below.
            String phone = mEtLoginPhone.getText().toString().trim();
            String pwd=mEtLoginPwd.getText().toString().trim();
            if(TextUtils.isEmpty(phone) || !DataVerificationUtils.isMobilePhone(phone)) {
                MyToast.makeText(mContext, R.string.phone_number_err, Toast.LENGTH_SHORT);
                return;
            }
            if(TextUtils.isEmpty(pwd)){
                MyToast.makeText(mContext,getString(R.string.input_password),Toast.LENGTH_SHORT);
                return;
            }
            // Six characters is the minimum: "12345" shows the too-short message, while "123456"
            // goes on to login.
            if(pwd.length()<6){
                MyToast.makeText(mContext,getString(R.string.password_short_err),Toast.LENGTH_SHORT);
                return;
            }

            login(phone,pwd);

        } else if (id == R.id.tv_login_forget_password) {
            // The reset and set-password links open the same screen with the same flag and differ
            // only in the title extra.
            Intent intent=new Intent(mContext,ForgetPasswordActivity.class);
            intent.putExtra("USER_MOVE_PASSWORD",true);
            intent.putExtra("USER_MOVE_PASSWORD_TITLE",getString(R.string.reset_password));
            startActivity(intent);

        } else if(id==R.id.tv_login_set_password){
            Intent intent=new Intent(mContext,ForgetPasswordActivity.class);
            intent.putExtra("USER_MOVE_PASSWORD",true);
            intent.putExtra("USER_MOVE_PASSWORD_TITLE",getString(R.string.set_password));
            startActivity(intent);

        }else if(id==R.id.tv_login_register){

            Intent intent=new Intent(mContext,PhoneRegisterActivity.class);
            // Request code 2 is the one onActivityResult treats as a finished registration.
            startActivityForResult(intent,2);
        }
    }

    /**
     * Shows the loading dialog, builds the device info string and posts the login; the result
     * arrives in mOnResponseListenerIm.
     */
    private void login(String phone,String pwd){
        showDialog();



        // Covers the case where the IMEI could not be read earlier, for example before the
        // permission was granted.
        if(TextUtils.isEmpty(mImeiNumber)){
            mImeiNumber= AppPhoneInfoUtils.getIMEI(mContext);
        }

        String curAppVersionName = AppPhoneInfoUtils.getVersionName(mContext);
        String phoneInfo = AppPhoneInfoUtils.getPhoneInfo();
        String phoneVersion = AppPhoneInfoUtils.getPhoneVersion();
        L.i("手机信息:appVersion="+curAppVersionName+" ,||phoneInfo="+phoneInfo+" ,||phoneVersion="+phoneVersion);
        // The parts are joined with semicolons behind a leading "V": version "1.2.0", phone info
        // "X" and system version "10" give "V1.2.0;X;10".
        String dvInfo="V"+curAppVersionName+";"+phoneInfo+";"+phoneVersion;
        mAppHttpUtils.postLoginPwd(phone,pwd,mImeiNumber,dvInfo,mOnResponseListenerIm);
    }

    /**
     * Handles the login reply and moves on to the device-list request when it succeeds.
     */
    private OnResponseListenerIm mOnResponseListenerIm=new OnResponseListenerIm() {
        @Override
        public <T> void onSuccess(T t) {
            super.onSuccess(t);
            if(t instanceof LoginHttpBean){
                LoginHttpBean loginHttpBean= (LoginHttpBean) t;
                AccountBean data = loginHttpBean.getData();
                L.iJson(data,AccountBean.class);
                // A reply that is not a LoginHttpBean, or that has no data, drops through to
                // dismissDialog and nothing is stored.
                if(data!=null){

                    SP.getInstance().setToken(data.getToken());
                    SP.getInstance().setUserAccount(data.getUserAccount());
                    SP.getInstance().setUserId(data.getId());
                    SP.getInstance().setUserType(data.getStatus());

                    // The dialog stays open while the device list loads, and the return skips the
                    // dismissDialog below.
                    getDeviceList(data.getId());
                    return;
                }
            }
            dismissDialog();
        }

        @Override
        public <T> void onFail(T t) {

            if(t!=null&&t instanceof LoginHttpBean){
                LoginHttpBean loginHttpBean= (LoginHttpBean) t;
                String status = loginHttpBean.getStatus();

                // Status "9903" shows the no-such-user message, then still falls through to
                // super.onFail and dismissDialog.
                if("9903".equals(status)){
                    L.i("用户不存在");
                    MyToast.makeText(mContext,getString(R.string.phone_server_null),Toast.LENGTH_LONG);
                }else if("9303".equals(status)){
                    // Status "9303" leaves this screen for BindPhoneActivity; the return skips
                    // super.onFail and the second dismissDialog.
                    L.i("微信登录:使用第三方登录就去绑定手机号");

                    dismissDialog();

                    finish();

                    startActivity(new Intent(mContext,BindPhoneActivity.class));

                    return;
                }

            }

            // Runs for every failure except "9303", including a null or non-login reply.
            super.onFail(t);
            dismissDialog();
        }
    };

    /**
     * Second step of login: loads the user's devices, stores the first one and then moves to
     * MainActivity.
     */
    private void getDeviceList(long userId) {
        mAppHttpUtils.postDeviceList(userId, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                // The dialog closes as soon as any success reply arrives, even one that is not a
                // DeviceListHttpBean, which then does nothing more.
                dismissDialog();
                if(t instanceof DeviceListHttpBean){
                    DeviceListHttpBean deviceListHttpBean= (DeviceListHttpBean) t;
                    DeviceListHttpBean.DataEntity data = deviceListHttpBean.getData();
                    // A missing data block is treated like an empty list, so the else branch
                    // clears the stored device.
                    List<DeviceBean> list = data != null ? data.getList() : null;
                    int deviceId;
                    String deviceSN,deviceICCID,deviceFirmware,deviceMac,remark;
                    int deviceCid;

                    if(list!=null&&!list.isEmpty()){
                        // Only the first device in the list is used; any others are ignored.
                        DeviceBean deviceBean = list.get(0);
                        deviceId=deviceBean.getId();
                        deviceSN=deviceBean.getDeviceSN();
                        deviceICCID=deviceBean.getDeviceICCID();
                        deviceFirmware=deviceBean.getDeviceFirmware();
                        remark=deviceBean.getRemark();

                        deviceMac = DeviceTypeInfoUtils.getDeviceMac(deviceSN);
                        deviceCid = DeviceTypeInfoUtils.getDeviceCid(deviceSN);
                        // Any cid of 1 or below is stored as 1: a result of 0 or -1 becomes 1,
                        // while 3 stays 3.
                        if(deviceCid<=1){
                            deviceCid=1;
                        }
                        SP.getInstance().setDeviceCid(deviceCid);

                        SP.getInstance().setDeviceId(deviceId);
                        SP.getInstance().setDeviceVersion(deviceFirmware);
                        SP.getInstance().setDeviceSn(deviceSN);
                        SP.getInstance().setDeviceIccid(deviceICCID);
                        SP.getInstance().setDeviceMac(deviceMac);
                        SP.getInstance().setDeviceSsid(remark);
                        L.iJson(deviceBean,DeviceBean.class);
                    }else{
                        SP.getInstance().clearDevice();
                    }
                    // The alias joins the user id and token just stored by the login listener, for
                    // example id 42 with token "abc" gives "42_abc".
                    AliPushUtils.getInstance(). addAlias(SP.getInstance().getUserId()+"_"+SP.getInstance().getToken(),null);
                    Intent intent = new Intent(BroadcastConfig.APP_LOGIN);
                    // The broadcast carries whatever device id is stored after the branch above,
                    // whether it was just set or cleared.
                    intent.putExtra(BroadcastConfig.APP_LOGIN, SP.getInstance().getDeviceId());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    // RESULT_OK reaches the calling activity before this screen closes and
                    // MainActivity starts.
                    setResult(RESULT_OK);
                    myFinish();
                    startActivity(new Intent(mContext,MainActivity.class));
                    L.iJson(t,DeviceListHttpBean.class);
                }

            }

            @Override
            public <T> void onFail(T t) {
                super.onFail(t);
                dismissDialog();
            }
        });
    }

    @Override
    protected void initData() {
        mAppHttpUtils=new AppHttpUtils();
        // The last stored account fills the phone field, so a returning user only needs to type
        // the password.
        String userAccount = SP.getInstance().getUserAccount();

        mPhoneNumber=userAccount;
        if(mEtLoginPhone!=null){
            mEtLoginPhone.setText(userAccount);
        }
        mImeiNumber= AppPhoneInfoUtils.getIMEI(mContext);
        // Runs the permission check at once so the device number and IMEI can be filled in if
        // access is already granted.
        checkCameraPermissions();
    }

    @Override
    protected void initView() {

        img_phone_login_finish=findViewById(R.id.img_phone_login_finish);
        mEtLoginPhone=findViewById(R.id.et_login_phone);
        mEtLoginPwd=findViewById(R.id.et_login_pwd);
        mTvLoginOk=findViewById(R.id.tv_login_ok);
        mTvLoginForgetPassword=findViewById(R.id.tv_login_forget_password);
        tv_login_register=findViewById(R.id.tv_login_register);
        tv_login_set_password=findViewById(R.id.tv_login_set_password);


    }

    /**
     * EasyPermissions calls this method again once request PHONE_STATUS is granted, which is why
     * onPermissionsGranted is left empty.
     */
    @AfterPermissionGranted(PHONE_STATUS)
    private void checkCameraPermissions() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            String phone = AppPhoneInfoUtils.getPhoneNumber(mContext);
            // The device's own number is used only when no stored account was found, so a saved
            // login is never overwritten.
            if(TextUtils.isEmpty(mPhoneNumber)){
                mPhoneNumber=phone;
                if(mEtLoginPhone!=null){
                    mEtLoginPhone.setText(phone);
                }
            }
            mImeiNumber= AppPhoneInfoUtils.getIMEI(mContext);
            L.i("手机号:"+mPhoneNumber+"||imei码:"+mImeiNumber);
        }else {
            // Asks for READ_PHONE_STATE with a rationale message; the answer comes back through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, getString(R.string.phone_info_permission), PHONE_STATUS, perms);

        }
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {


    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case PHONE_STATUS:
                // If a rationale may still be shown the request is made again; otherwise a dialog
                // offers to open the settings screen through AppStart.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_PHONE_STATE)) {
                    checkCameraPermissions();
                } else {
                    HintDataDialogFragment.newInstance()
                            .setTitle(getString(R.string.tips_title),View.VISIBLE)
                            .setContent(getString(R.string.phone_info_permission),true)
                            .setOk(getString(R.string.ok_bt),View.VISIBLE)
                            .setCancel(getString(R.string.cancel_bt),View.VISIBLE)
                            .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                @Override
                                public void onSucceedListener(View id) {
                                    AppStart.startUseSetActivity(mContext);
                                }
                            })
                            .show(getSupportFragmentManager());

                }
                break;

            default:
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and runs the annotated method when access is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so registration closes this screen only when it
        // returns RESULT_OK.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            //注册成功
            case 2:
                setResult(RESULT_OK);
                myFinish();
                break;

            default:
                break;
        }
    }



    /**
     * Reuses the dialog if it already exists and only sets its loading text the first time it is
     * built.
     */
    private void showDialog() {
        if (mLoadingScheduleDialogFragment == null) {

            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance()
                    .setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissDialog() {
        // Guards against a dismiss call before showDialog has ever created the dialog.
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }
}
