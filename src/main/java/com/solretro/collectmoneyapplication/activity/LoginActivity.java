/*
 * Runs the login screen, which gates both login paths behind a privacy-consent toggle and renders
 * the agreement text with tappable links. The WeChat path calls wxLogin, sends the returned open
 * id to the third-party login endpoint, and on success stores the account in SP and then fetches
 * the user's device list. Only after the device list responds is the first device saved (or the
 * device data cleared), a login broadcast sent and MainActivity opened. The phone path hands off
 * to PhoneLoginNewActivity and closes this screen when that returns RESULT_OK. One loading dialog
 * is shared across these asynchronous steps and dismissed on each terminal branch.
 */
package com.solretro.collectmoneyapplication.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.ailipushlibrary.AliPushUtils;
import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppPhoneInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.thirdlibrary.ThirdLoginShare;
import com.solretro.thirdlibrary.ThirdSDK;
import com.solretro.thirdlibrary.listener.PlatformActionListener;
import com.solretro.thirdlibrary.utils.ThirdBean;

import java.util.List;

/**
 * Desc 登录
 */
public class LoginActivity extends AppBaseActivity implements View.OnClickListener {
    private TextView mTvLoginPrivacy;
    private TextView mTvLoginPhone;
    private ImageView mImgLoginPrivacy;
    private LinearLayout mLlWechatLoginOk;
    /**
     * Created lazily by showDialog and reused, so repeated login attempts show the same dialog
     * instance.
     */
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;

    private AppHttpUtils mAppHttpUtils;
    /**
     * Request code for PhoneLoginNewActivity, matched in onActivityResult to decide whether to
     * finish this screen.
     */
    public static final int PHONE_LOGIN_FINISH = 2;

    /**
     * Shared response handler for postThirdLogin. It is the only listener here that can branch to
     * phone binding.
     */
    private OnResponseListenerIm mOnResponseListenerIm = new OnResponseListenerIm() {

        // A non-null account is written to SP before getDeviceList runs, so the device step can
        // read the user id and token back. That branch returns without dismissing the dialog,
        // which stays up until the device-list callbacks. Any other payload dismisses it here.
        @Override
        public <T> void onSuccess(T data) {
            super.onSuccess(data);
            if (data instanceof LoginHttpBean) {
                AccountBean accountBean = ((LoginHttpBean) data).getData();
                L.iwJson(accountBean, AccountBean.class);
                if (accountBean != null) {
                    SP.getInstance().setToken(accountBean.getToken());
                    SP.getInstance().setUserAccount(accountBean.getUserAccount());
                    SP.getInstance().setUserId(accountBean.getId());
                    SP.getInstance().setUserType(accountBean.getStatus());
                    getDeviceList(accountBean.getId());
                    return;
                }
            }
            dismissDialog();
        }

        // The bind-phone branch skips super.onFail, so only the other failures reach the base
        // handling.
        @Override
        public <T> void onFail(T data) {
            if (data != null && data instanceof LoginHttpBean) {

                String status = ((LoginHttpBean) data).getStatus();
                // Either of these two status codes replaces login with BindPhoneActivity: this
                // screen finishes and the binding screen opens.
                if ("9903".equals(status) || "9303".equals(status)) {
                    L.i("微信登录:使用第三方登录就去绑定手机号");
                    dismissDialog();
                    finish();
                    startActivity(new Intent(mContext, BindPhoneActivity.class));
                    return;
                }
            }
            super.onFail(data);
            dismissDialog();

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void uiHandlerMessage(Message msg) {

    }

    @Override
    protected void initView() {
        mTvLoginPrivacy = findViewById(R.id.tv_login_privacy);
        mTvLoginPhone = findViewById(R.id.tv_login_phone);
        mImgLoginPrivacy = findViewById(R.id.img_login_privacy);
        mLlWechatLoginOk = findViewById(R.id.ll_wechat_login_ok);
        TextView tvAppIcp = findViewById(R.id.tv_app_icp);
        tvAppIcp.setText("粤ICP备20028711号-14A");

    }

    @Override
    protected void initListener() {
        mLlWechatLoginOk.setOnClickListener(this);
        mImgLoginPrivacy.setOnClickListener(this);
        mTvLoginPhone.setOnClickListener(this);
    }

    /**
     * The consent state is stored both as the icon and as a Boolean view tag. onClick reads the
     * tag, so it must be set before any click arrives, or the unboxing cast fails on null.
     */
    @Override
    protected void initData() {
        mAppHttpUtils = new AppHttpUtils();
        // Consent persists under "LOGIN_PRIVACY" and defaults to false, so a first launch shows
        // the unchecked icon.
        boolean privacy = (boolean) SP.getInstance().get("LOGIN_PRIVACY", false);
        if (privacy) {
            mImgLoginPrivacy.setImageResource(R.mipmap.money_device_welcome_icon2);
        } else {
            mImgLoginPrivacy.setImageResource(R.mipmap.money_device_welcome_icon);
        }
        mImgLoginPrivacy.setTag(privacy);

        initPrivacy();

    }


    /**
     * Builds the consent sentence as prefix + service agreement + "and" text + privacy policy,
     * then styles and links the two agreement ranges.
     */
    private void initPrivacy() {
        String string = mContext.getString(R.string.login_agreement);
        int length = string.length();
        String serviceAgreement = mContext.getString(R.string.service_agreement);
        int serviceAgreementLength = serviceAgreement.length();
        String privacyPolicy = mContext.getString(R.string.privacy_policy);
        int privacyPolicyLength = privacyPolicy.length();
        String andTxt = mContext.getString(R.string.and_txt);
        int andTxtLength = andTxt.length();
        // Offsets follow that concatenation order. With prefix 5, service 4, and-text 1 and policy
        // 4 characters, the service range is [5,9) and privacyPolicyEndIndex is 14, so the policy
        // range is [10,14).
        int serviceAgreementEndIndex = serviceAgreementLength + length;
        int privacyPolicyEndIndex = serviceAgreementLength + length + privacyPolicyLength + andTxtLength;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(string + serviceAgreement + andTxt + privacyPolicy);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.colorAccent));
        spannableStringBuilder.setSpan(foregroundColorSpan, length, serviceAgreementEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(foregroundColorSpan, privacyPolicyEndIndex - privacyPolicyLength, privacyPolicyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置文字下划线
        UnderlineSpan mUnderlineSpan = new UnderlineSpan();
        spannableStringBuilder.setSpan(mUnderlineSpan, length, serviceAgreementEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(mUnderlineSpan, privacyPolicyEndIndex - privacyPolicyLength, privacyPolicyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Each link opens the URL held in SP, falling back to the literal default, in the web
        // privacy screen titled with the same string resource.
        ClickableSpan mServiceAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //监听事件
                String serviceUrl = SP.getInstance().getAppServiceAgreement("http://res.app.vendor.example/agreement/collectmoney/service_agreement.html");
                AppStart.startWebPrivacy(mContext, mContext.getString(R.string.service_agreement), serviceUrl);
            }

            // Turns off the underline ClickableSpan draws by default.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }


        };

        ClickableSpan mPrivacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //监听事件
                String privacyUrl = SP.getInstance().getAppPrivacyAgreement("http://res.app.vendor.example/agreement/collectmoney/privacypolicy.html");
                AppStart.startWebPrivacy(mContext, mContext.getString(R.string.privacy_policy), privacyUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // EXCLUSIVE_EXCLUSIVE keeps the spans from growing if text is inserted at their edges.
        spannableStringBuilder.setSpan(mServiceAgreementSpan, length, serviceAgreementEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(mPrivacyPolicySpan, privacyPolicyEndIndex - privacyPolicyLength, privacyPolicyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what sends taps on the TextView to the ClickableSpan onClick
        // handlers. Without it the links would not respond.
        mTvLoginPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        mTvLoginPrivacy.setText(spannableStringBuilder);
    }

    /**
     * Toggling the icon flips the tag and the stored preference together. Both login buttons check
     * the tag first and, when consent is off, shake the consent text instead of proceeding.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_login_privacy) {
            if (mImgLoginPrivacy != null) {
                boolean select = (boolean) mImgLoginPrivacy.getTag();
                if (!select) {
                    mImgLoginPrivacy.setImageResource(R.mipmap.money_device_welcome_icon2);
                } else {
                    mImgLoginPrivacy.setImageResource(R.mipmap.money_device_welcome_icon);
                }
                mImgLoginPrivacy.setTag(!select);
                // Stores the new value so initData restores the same state next time.
                SP.getInstance().set("LOGIN_PRIVACY", !select);
            }

        } else if (id == R.id.ll_wechat_login_ok) {
            boolean select = (boolean) mImgLoginPrivacy.getTag();
            if (select) {
                thirdLogin();
            } else {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.anim_shake); //加载动画资源文件
                mTvLoginPrivacy.startAnimation(shake); //给组件播放动画效果
            }
        } else if (id == R.id.tv_login_phone) {
            //电话登录
            boolean select = (boolean) mImgLoginPrivacy.getTag();
            // A result code is used so this screen can close after a successful phone login.
            if (select) {
                startActivityForResult(new Intent(mContext, PhoneLoginNewActivity.class), PHONE_LOGIN_FINISH);
            } else {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.anim_shake); //加载动画资源文件
                mTvLoginPrivacy.startAnimation(shake); //给组件播放动画效果
            }

        }
    }

    /**
     * Any non-OK result, such as the user backing out, leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        if (PHONE_LOGIN_FINISH == requestCode) {//跳转登录
            finish();
        }
    }

    /**
     * 三方登录
     */
    private void thirdLogin() {
        // Stops early with a toast when WeChat is not installed, so no dialog is shown and no
        // listener is registered.
        boolean wxAppInstalled = ThirdSDK.getInstance().isWXAppInstalled();
        if (!wxAppInstalled) {
            MyToast.makeText(mContext, getString(R.string.no_wechat), Toast.LENGTH_SHORT);
            return;
        }
        showDialog();
        // The listener is registered on the shared ThirdLoginShare instance before wxLogin runs,
        // so the login result goes to this callback.
        ThirdLoginShare.getInstance().setListener(new PlatformActionListener<ThirdBean>() {
            @Override
            public void onComplete(ThirdBean bean) {
                // A null bean is treated as a completed share rather than a login and only logged.
                if (bean == null) {
                    L.i("第三方分享成功");
                    return;
                }
                String unionId = bean.getOpenId();
                L.i("微信登录:" + unionId);
                SP.getInstance().setOpenId(unionId);
                String versionName = AppPhoneInfoUtils.getVersionName(mContext);
                String phoneInfo = AppPhoneInfoUtils.getPhoneInfo();
                String phoneVersion = AppPhoneInfoUtils.getPhoneVersion();
                L.i("手机信息:appVersion=" + versionName +
                        " ,||phoneInfo=" + phoneInfo +
                        " ,||phoneVersion=" + phoneVersion);
                // Device info is semicolon-joined: versionName "1.0" gives "V1.0;" followed by
                // phone info, ";" and phone version.
                String deviceInfo = "V" + versionName +
                        ";" + phoneInfo +
                        ";" + phoneVersion;

                mAppHttpUtils.postThirdLogin(unionId, deviceInfo, mOnResponseListenerIm);
            }

            @Override
            public void onError(int errCode) {
                dismissDialog();
            }

            @Override
            public void onCancel(int errCode) {
                dismissDialog();
            }
        });
        ThirdLoginShare.getInstance().wxLogin();
    }

    /**
     * 获取设备信息
     *
     * @param userId
     */

    private void getDeviceList(long userId) {
        // Called only after a successful login has written the user id and token. Its success path
        // is what leaves the login screen.
        mAppHttpUtils.postDeviceList(userId, new OnResponseListenerIm() {

            @Override
            public <T> void onSuccess(T data) {
                super.onSuccess(data);
                // The dialog is dismissed on every response, before the payload is checked.
                dismissDialog();
                if (data instanceof DeviceListHttpBean) {
                    DeviceListHttpBean.DataEntity dataEntity = ((DeviceListHttpBean) data).getData();
                    List<DeviceBean> list = dataEntity != null ? dataEntity.getList() : null;
                    // Only the first device in the list is stored. An empty or missing list clears
                    // the saved device data instead.
                    if (list != null && !list.isEmpty()) {
                        DeviceBean deviceBean = list.get(0);
                        L.iwJson(deviceBean, DeviceBean.class);
                        int id = deviceBean.getId();
                        String deviceSN = deviceBean.getDeviceSN();
                        String deviceICCID = deviceBean.getDeviceICCID();
                        String deviceFirmware = deviceBean.getDeviceFirmware();
                        String remark = deviceBean.getRemark();
                        String deviceMac = DeviceTypeInfoUtils.getDeviceMac(deviceSN);
                        int deviceCid = DeviceTypeInfoUtils.getDeviceCid(deviceSN);
                        // Cid values at or below 1 are stored as 1. For example, 0 or -1 becomes
                        // 1.
                        if (deviceCid <= 1) {
                            deviceCid = 1;
                        }
                        SP.getInstance().setDeviceCid(deviceCid);
                        SP.getInstance().setDeviceId(id);
                        SP.getInstance().setDeviceVersion(deviceFirmware);
                        SP.getInstance().setDeviceSn(deviceSN);
                        SP.getInstance().setDeviceIccid(deviceICCID);
                        SP.getInstance().setDeviceMac(deviceMac);
                        SP.getInstance().setDeviceSsid(remark);

                        L.iJson(deviceBean, DeviceBean.class);
                    } else {
                        SP.getInstance().clearDevice();
                    }
                    // The push alias is userId + "_" + token, read back from SP after the login
                    // step wrote them.
                    AliPushUtils.getInstance().addAlias(SP.getInstance().getUserId() + "_" + SP.getInstance().getToken(), null);
                    Intent broadIntent = new Intent(BroadcastConfig.APP_LOGIN);
                    broadIntent.putExtra(BroadcastConfig.APP_LOGIN, SP.getInstance().getDeviceId());
                    // The broadcast carries the device id just stored, or whatever getDeviceId
                    // returns after clearDevice. With no context, nothing is sent and the screen
                    // stays open.
                    if (mContext != null) {
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadIntent);

                        myFinish();
                        startActivity(new Intent(mContext, MainActivity.class));
                    }
                    L.iJson(data, DeviceListHttpBean.class);

                }
            }

            // Failure hides the dialog and stays on this screen, while the account written during
            // login remains in SP.
            @Override
            public <T> void onFail(T data) {
                super.onFail(data);
                dismissDialog();
            }
        });
    }


    /**
     * Reuses the existing fragment when there is one.
     */
    private void showDialog() {
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading))
            ;
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    /**
     * Does nothing if showDialog never ran.
     */
    private void dismissDialog() {
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();

        }
    }
}
