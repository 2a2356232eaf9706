/*
 * Runs the account and device settings screen: it shows the signed-in account, the bound device's
 * serial or MAC, device and app version badges, Wi-Fi setup state, SIM expiry and a new-message
 * badge, and sends each row tap to another screen or action. initView binds the views, initData
 * fills in the account and version text and creates the HTTP helper, and initListener routes taps
 * to onClick. Each time the fragment becomes visible, refreshShowView picks which rows to show
 * from the device type code and, at most once a minute, starts a background SIM expiry query and a
 * message check. The SIM path runs refreshSIMTime, then the server or a 10-second cache, then
 * initSimInfo, which sets the row text, announcements, speech and dialogs and stores the
 * SimInfoBean as the row's tag for gotoRecharge to read. Device state is read through
 * SP.getInstance(), and the host activity is cast to MainActivity for navigation, update checks
 * and badges.
 */
package com.solretro.collectmoneyapplication.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.ailipushlibrary.AliPushUtils;
import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseFragment;
import com.solretro.collectmoneyapplication.activity.bindDevice.WifiListActivity;
import com.solretro.collectmoneyapplication.bean.AppAnnouncementInfoBean;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.http.AppConfigurationInfoUtils;
import com.solretro.collectmoneyapplication.http.MessageCenterUtils;
import com.solretro.collectmoneyapplication.utils.AppAnnouncementInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.DeviceTypeInfoUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.collectmoneyapplication.view.MyImageTextHintImage;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.HttpBaseUtils;
import com.solretro.httplibrary.bean.SimInfoBean;
import com.solretro.httplibrary.bean.SimInfoHttpBean;
import com.solretro.thirdlibrary.ThirdSDK;
import java.util.Locale;

public class MeFragment extends AppBaseFragment implements View.OnClickListener {
    /**
     * Request code for AboutUsActivity. onActivityResult has no case for it, so nothing happens
     * when that screen returns.
     */
    private static final int ABOUT_US_ACTIVITY=1;
    /**
     * Request code for WifiListActivity. An OK result makes onActivityResult re-read the stored
     * SSID into the Wi-Fi row.
     */
    private static final int REFRESH_SSID=2;
    /**
     * Request code for SimInfoActivity. An OK result re-runs refreshSIMTime(false), so the expiry
     * row picks up a new recharge without a loader.
     */
    private static final int RECHARGE_RETURN=3;
    private ImageView img_public_type,mImgDeviceVersionStatus,mImgMeAvatar,mImgAppVersionStatus;
    private TextView mTvPublicTitle,mTvMePhone,mTvLogoutOk,mTvPublicTypeNew;
    private MyImageTextHintImage mLlSetUserPwd, mLlSetUserFeedback, mLlSetUserHelp, mLlSetUserRecharge,mLlSetUserAppVersion,mLlSetUserAbout,mLlSetUserDeviceVersion,mLlSetUserWifiConfig,mLlSetUserBindDevice,ll_set_broadcast_assistant,mLlSetUserFaq;
    private ConstraintLayout cl_set_user_recharge,cl_set_user_device_version;
    /**
     * Set by refreshAppVersion and passed to AboutUsActivity as the DATA extra, together with
     * mAppVersion as APP_VERSION.
     */
    private boolean mNewVersion;
    private String mAppVersion;
    /**
     * Id of the newest message reported by refreshMessageStatus. It stays 0 until one arrives, and
     * only a value above 0 lets the message icon tap store it as already seen.
     */
    private long mNewMessageId;
    private AppHttpUtils mAppHttpUtils;
    /**
     * Set to true whenever initSimInfo receives card data. It is set back to false only when the
     * card is far from expiry and has no last recharge time. gotoRecharge opens the recharge
     * screen only while it is true; otherwise it shows validity toasts.
     */
    private boolean mGotoRecharge=false;
    /**
     * Last SIM response from the server. refreshSIMTime reuses it instead of querying again while
     * it is less than 10 seconds old.
     */
    private SimInfoHttpBean mOldSimInfoHttpBean;
    private HintDataDialogFragment mHintDataDialogFragmentRecharge;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    /**
     * Type code from DeviceTypeInfoUtils.getDeviceCid, set in refreshShowView. It is 0 until the
     * fragment is first shown, so updateDeviceVersion takes its default path before then.
     */
    private int mDeviceType;
    private AppConfigurationInfoUtils mAppConfigurationInfoUtils;
    /**
     * Time of the last accepted tap, used by the 500 ms debounce in onClick.
     */
    private long mOldClickTime=0;
    /**
     * Time the last SIM query was sent. It is recorded before the response arrives, so the
     * 10-second cache window starts at the request.
     */
    private long mOldRefreshSimTime=0;
    /**
     * Counts repeated validity toasts in gotoRecharge; every sixth one shows the real end date
     * instead.
     */
    private int mShowTimeNumber=0;
    /**
     * Shared by both throttles in refreshShowView: the background SIM refresh and the message
     * check run only when more than 60 seconds have passed since this time.
     */
    private long mOldRefreshTime=0;
    private MessageCenterUtils mMessageCenterUtils;

    /**
     * Every listed row and the message icon go to the single onClick below. The long-press
     * handlers are separate and do not pass through its debounce.
     */
    @Override
    protected void initListener() {
        mLlSetUserPwd.setOnClickListener(this);
        ll_set_broadcast_assistant.setOnClickListener(this);
        mLlSetUserRecharge.setOnClickListener(this);
        mLlSetUserHelp.setOnClickListener(this);
        mLlSetUserAppVersion.setOnClickListener(this);
        mLlSetUserAbout.setOnClickListener(this);
        mLlSetUserBindDevice.setOnClickListener(this);
        mTvLogoutOk.setOnClickListener(this);
        mLlSetUserDeviceVersion.setOnClickListener(this);
        mLlSetUserFeedback.setOnClickListener(this);
        img_public_type.setOnClickListener(this);
        mLlSetUserFaq.setOnClickListener(this);
        mLlSetUserWifiConfig.setOnClickListener(this);

        // A long press copies the value from getDeviceSn to the clipboard. Returning true consumes
        // the press, so no click follows.
        mLlSetUserBindDevice.setOnLongClickListener(view -> {
            String imei= SP.getInstance().getDeviceSn();
            AppStart.copyTextToSystem(mContext,imei);
            MyToast.makeText(mContext,getString(R.string.copy_successfully),Toast.LENGTH_SHORT);
            return true;
        });
        // A long press copies the stored device version text, consuming the press in the same way.
        mLlSetUserDeviceVersion.setOnLongClickListener(view -> {
            AppStart.copyTextToSystem(mContext,SP.getInstance().getDeviceVersion());
            MyToast.makeText(mContext,getString(R.string.copy_successfully),Toast.LENGTH_SHORT);
            return true;
        });
        // Shows the last server time as a toast. Returning false leaves the long press unconsumed,
        // so the normal click still fires on release and runs the recharge branch.
        mLlSetUserRecharge.setOnLongClickListener(view -> {
            MyToast.makeText(mContext, TimeUtil.getDateDefault(HttpBaseUtils.mServerTime), Toast.LENGTH_SHORT);
            return false;
        });
    }

    @Override
    public void onClick(View view) {
        // Drops taps less than 500 ms after the last accepted one. For example, taps at t=1000 and
        // t=1300 ms open only one screen; a tap at t=1600 is accepted.
        if (System.currentTimeMillis()-mOldClickTime < 500) return;
        mOldClickTime=System.currentTimeMillis();
        // A device counts as bound when it has a server id above 0 or a stored MAC. Devices set up
        // by MAC alone can therefore be bound with an id of 0 or less.
        boolean isBound = SP.getInstance().getDeviceId() > 0 || !TextUtils.isEmpty(SP.getInstance().getDeviceMac());
        int id = view.getId();
        if (id == R.id.ll_set_user_pwd) {
            Intent passwordIntent=new Intent(mContext, ForgetPasswordActivity.class);
            // Opens the password screen with USER_MOVE_PASSWORD set to false for the signed-in
            // change flow.
            passwordIntent.putExtra("USER_MOVE_PASSWORD",false);
            startActivity(passwordIntent);
        } else if (id == R.id.ll_set_broadcast_assistant) {
            startActivity(new Intent(mContext,BroadcastAssistantActivity.class));
        } else if (id == R.id.ll_set_user_recharge) {//充值中心
            // The recharge row ignores taps while AppConfig.isStopPay() is true.
            if(AppConfig.isStopPay())return;
            gotoRecharge(true);
        } else if (id == R.id.ll_set_user_feedback) {//帮助与反馈
            startActivity(new Intent(mContext,HelpAndSuggestActivity.class));
        } else if (id == R.id.ll_set_user_help) {//用户帮助
            AppStart.startAppHelp(mContext);
        } else if (id == R.id.ll_set_user_faq) {//帮助中心
            startActivity(new Intent(mContext,FaqActivity.class));
        } else if (id == R.id.img_public_type) {//消息公告
            // Records the newest id as seen, then clears both the activity badge and the icon's
            // badge before opening the message list.
            if(mNewMessageId>0){
                SP.getInstance().setOldMessageId(mNewMessageId);
                // The host is cast to MainActivity here and in several other places, so this
                // fragment must only be hosted by that activity.
                if(getActivity()!=null)((MainActivity)getActivity()).showNewMessage(false);
                if(mTvPublicTypeNew!=null)mTvPublicTypeNew.setVisibility(View.GONE);
            }
            startActivity(new Intent(mContext,MessageCenterActivity.class));
        } else if (id == R.id.ll_set_user_device_version) {//设备版本
            // Version checks need a bound device. Without one, the user gets a toast and the host
            // switches to the home tab.
            if(!isBound) {
                MyToast.makeText(mContext,R.string.unbound_device_hint,Toast.LENGTH_SHORT);
                if(getActivity()!=null)((MainActivity)getActivity()).showHome();
                return;
            }
            updateDeviceVersion();
        } else if (id == R.id.ll_set_user_app_version) {//检查APP版本
            if(getActivity()!=null) {
                MyToast.makeText(mContext,getString(R.string.check_new_version),Toast.LENGTH_SHORT);
                ((MainActivity)getActivity()).checkUpdateApp(true);
            }
        } else if (id == R.id.ll_set_user_about_us) {//关于我们
            Intent intent = new Intent(mContext, AboutUsActivity.class);
            // The about screen gets the result of the last refreshAppVersion call, which is false
            // and null if it has not run yet.
            intent.putExtra("DATA",mNewVersion);
            intent.putExtra("APP_VERSION",mAppVersion);
            startActivityForResult(intent,ABOUT_US_ACTIVITY);
        } else if (id == R.id.tv_logout_ok) {//注销
            HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.logout), 0)
                    .setContent(getString(R.string.logout_hint),true)
                    .setCancel(getString(R.string.cancel_bt), 0)
                    .setOk(getString(R.string.ok_bt), 0)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View v) {
                            //注销
                            Intent logoutIntent = new Intent(BroadcastConfig.APP_LOGIN_OUT);
                            // The logout broadcast goes out first, while the session data is still
                            // stored, so receivers can still read it.
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(logoutIntent);
                            // The push alias is built from the stored user id and token before
                            // SP.getInstance().clear() runs. Swapping these two lines would build
                            // the alias from cleared values.
                            AliPushUtils.getInstance().removeAlias(SP.getInstance().getUserId() + "_" + SP.getInstance().getToken(),null);
                            SP.getInstance().clear();
                            DBHelper.getInstance().clean();
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK starts the login screen on a fresh task,
                            // removing MainActivity and this fragment from the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            L.iw("\u6ce8\u9500,\u9000\u51fa\u767b\u5f55");
                        }
                    }).show(getChildFragmentManager());
        } else if (id == R.id.ll_set_user_bind_device) {//解绑设备
            if(!isBound){
                if(getActivity()!=null)((MainActivity)getActivity()).showHome();
                MyToast.makeText(mContext,R.string.unbound_device_hint,Toast.LENGTH_SHORT);
                return;
            }
            HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.unbind_device), 0)
                    .setContent(getString(R.string.unbind_device_hint),true)
                    .setCancel(getString(R.string.cancel_bt), 0)
                    .setOk(getString(R.string.ok_bt), 0)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View v) {
                            // Uses the stored device id. unbindDevice handles an id of 0 or less
                            // locally. The announcement refresh runs at once and does not wait for
                            // the server reply.
                            unbindDevice(SP.getInstance().getDeviceId());
                            if(getActivity()!=null)((MainActivity)getActivity()).refreshAnnouncementInfo();
                        }
                    }).show(getChildFragmentManager());
        } else if (id == R.id.ll_set_user_wifi_config) {//配网管理
            // Whether Wi-Fi is already set up is read back from the row's hint text: any hint
            // other than the no_config string counts as set up. The hint rules in refreshShowView
            // and onActivityResult must therefore stay in step with this check.
            boolean wifiConfig = !mLlSetUserWifiConfig.getTextHint().equalsIgnoreCase(getString(R.string.no_config));
            Intent configIntent=new Intent(mContext, WifiListActivity.class);
            configIntent.putExtra("DEVICE_IMEI_MAC",SP.getInstance().getDeviceMac());
            configIntent.putExtra("WIFI_CONFIG",wifiConfig);
            startActivityForResult(configIntent,REFRESH_SSID);
        }
    }

    /**
     * Unbinds the current device and then resets the local device state. An id of 0 or less never
     * reaches the server. A positive id is deleted through postDeleteDevice, and only a successful
     * reply clears local data. Both success paths run the same steps: clear the device, go home,
     * toast, broadcast, and blank the version rows.
     */
    private void unbindDevice(long deviceId) {
        showDialog();
        // Devices known only by MAC have no server id, so they are unbound locally; the loader
        // shown just above closes at once.
        if(deviceId<=0){
            dismissDialog();
            SP.getInstance().clearDevice();
            if(getActivity()!=null)((MainActivity)getActivity()).showHome();
            if(mContext!=null) {
                MyToast.makeText(mContext,R.string.successful_operation,Toast.LENGTH_SHORT);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BroadcastConfig.APP_REFRESH_DEVICE));
                // Sends the same APP_LOGIN_OUT action used by logout, here with the device id as
                // an extra keyed by the action name.
                Intent intentRefreshDevice = new Intent(BroadcastConfig.APP_LOGIN_OUT);
                intentRefreshDevice.putExtra(BroadcastConfig.APP_LOGIN_OUT,deviceId);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentRefreshDevice);
                // Passing null hides the device version badge and blanks the device version and
                // binding rows.
                refreshDeviceVersion(null);
            }
            return;
        }
        // The server delete runs asynchronously. The callbacks check mContext and getActivity()
        // because the fragment may have been detached by the time the reply arrives.
        mAppHttpUtils.postDeleteDevice(deviceId, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                L.iw("\u89e3\u7ed1\u8bbe\u5907\u6210\u529f");
                dismissDialog();
                SP.getInstance().clearDevice();
                if(getActivity()!=null)((MainActivity)getActivity()).showHome();
                if(mContext!=null){
                    MyToast.makeText(mContext,R.string.successful_operation,Toast.LENGTH_SHORT);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BroadcastConfig.APP_REFRESH_DEVICE));
                    Intent intentRefreshDevice = new Intent(BroadcastConfig.APP_LOGIN_OUT);
                    intentRefreshDevice.putExtra(BroadcastConfig.APP_LOGIN_OUT,deviceId);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentRefreshDevice);
                    refreshDeviceVersion(null);
                }
            }

            @Override
            public <T> void onFail(T errorBean) {
                super.onFail(errorBean);
                L.iw("\u89e3\u7ed1\u8bbe\u5907\u5931\u8d25");
                dismissDialog();
                if(mContext!=null){
                    MyToast.makeText(mContext,R.string.operation_failed,Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Chooses the version-check action from mDeviceType. Type 42 is blocked when the stored id is
     * below 0 but a MAC exists. Type 49 only shows its Bluetooth MAC, in upper case, and never
     * checks for updates. Every other type, and 42 when not blocked, asks MainActivity to check
     * for a device update.
     */
    private void updateDeviceVersion() {
        switch (mDeviceType) {
            case 42:
                String deviceMac = SP.getInstance().getDeviceMac();
                if(SP.getInstance().getDeviceId()<0&&!TextUtils.isEmpty(deviceMac)){
                    MyToast.makeText(mContext,getString(R.string.server_unbind_device),Toast.LENGTH_SHORT);
                    return;
                }
                break;
            case 49:
                String mac = SP.getInstance().getDeviceBtMac();
                MyToast.makeText(mContext,"BT="+mac.toUpperCase(),Toast.LENGTH_SHORT);
                return;
        }
        if(getActivity()!=null) {
            MyToast.makeText(mContext,getString(R.string.check_new_version),Toast.LENGTH_SHORT);
            ((MainActivity)getActivity()).checkUpdateDevice(true);
        }
    }

    @Override
    protected void initData() {
        String userAccount = SP.getInstance().getUserAccount();
        mTvMePhone.setText(userAccount);
        // The app version row shows fixed text. refreshAppVersion compares against the same number
        // without the leading V.
        mLlSetUserAppVersion.setTextHint("V2.7.07");
        if(mLlSetUserDeviceVersion!=null)mLlSetUserDeviceVersion.setTextHint(SP.getInstance().getDeviceVersion());
        mAppHttpUtils=new AppHttpUtils();
        if(mAppConfigurationInfoUtils==null) mAppConfigurationInfoUtils=new AppConfigurationInfoUtils();
        // The configuration helper is created only once and reused if initData runs again.
        mAppConfigurationInfoUtils.refreshUseHelp();
    }

    /**
     * Updates the device version state. A null argument means no device: the badge is hidden and
     * the version and binding hints are blanked. A non-null value drives the update badge and,
     * when it differs from the stored version, is persisted and reported to the server.
     */
    public void refreshDeviceVersion(String deviceVersion){
        if (deviceVersion!=null){
            String oldVersion = SP.getInstance().getDeviceVersion();
            String newVersion = SP.getInstance().getDeviceVersionLatest();
            if (mImgDeviceVersionStatus!=null){
                // The update badge shows only when a latest version is known and differs from the
                // reported one, ignoring case. For example, reported 1.2 and latest 1.3 shows it;
                // an empty latest value hides it.
                if(TextUtils.isEmpty(newVersion)||deviceVersion.equalsIgnoreCase(newVersion)){
                    mImgDeviceVersionStatus.setVisibility(View.GONE);
                }else {
                    mImgDeviceVersionStatus.setVisibility(View.VISIBLE);
                }
            }
            // Only a real change is saved and posted through updateDevice, so calling this
            // repeatedly with the same version sends no requests.
            if(!oldVersion.equalsIgnoreCase(deviceVersion)) {
                SP.getInstance().setDeviceVersion(deviceVersion);
                updateDevice(SP.getInstance().getDeviceId(), deviceVersion);
                if(mLlSetUserDeviceVersion!=null)mLlSetUserDeviceVersion.setTextHint(deviceVersion);
            }
        }else{
            if (mImgDeviceVersionStatus!=null)mImgDeviceVersionStatus.setVisibility(View.GONE);
            if(mLlSetUserDeviceVersion!=null)mLlSetUserDeviceVersion.setTextHint("");
            if(mLlSetUserBindDevice!=null)mLlSetUserBindDevice.setTextHint("");
        }
    }

    /**
     * Stores the newest app version. Any non-empty value other than the built-in number sets
     * mNewVersion and shows the badge. For example, "2.7.08" shows it, while null, "" or "2.7.07"
     * hide it.
     */
    public void refreshAppVersion(String version) {
        mAppVersion=version;
        if (!TextUtils.isEmpty(version)&&!version.equalsIgnoreCase("2.7.07")){
            mNewVersion=true;
            mImgAppVersionStatus.setVisibility(View.VISIBLE);
        }else {
            mNewVersion=false;
            mImgAppVersionStatus.setVisibility(View.GONE);
        }
    }


    /**
     * Posts only the id and version, with empty strings for the other fields and no listener, so
     * the reply is ignored.
     */
    private void updateDevice(long deviceId ,String deviceVs){
        new AppHttpUtils().postUpdateDevice(deviceId,"","","",deviceVs,"","",null);
    }

    /**
     * 刷新sim卡到期时间
     */
    public void refreshSIMTime(boolean isRefresh) {
        // isRefresh marks a user-initiated query: it shows the loader, shows toasts and passes
        // failures to the base failure handler. Background calls from refreshShowView and
        // onActivityResult pass false.
        if(isRefresh) showDialog();
        String iccid = SP.getInstance().getDeviceIccid();
        // Without an ICCID there is nothing to query, so the expiry row is blanked.
        if(TextUtils.isEmpty(iccid)){
            L.iw("\u4e0d\u7528\u67e5\u8be2\u5230\u671f\u65f6\u95f4:\u6ca1\u6709\u8bbe\u5907Iccid\u7801");
            if(mLlSetUserRecharge!=null)mLlSetUserRecharge.setTextHint("");
            if(isRefresh)MyToast.makeText(mContext,mContext.getString(R.string.unbound_device_hint),Toast.LENGTH_SHORT);
            dismissDialog();
            return;
        }

        // A stored MAC means a device without a SIM card expiry, so no query is made and the row
        // is blanked.
        if(!TextUtils.isEmpty(SP.getInstance().getDeviceMac())){
            L.iw("WIFI+BLE\u8bbe\u5907,\u4e0d\u7528\u67e5\u8be2\u5230\u671f\u65f6\u95f4");
            if(mLlSetUserRecharge!=null)mLlSetUserRecharge.setTextHint("");
            dismissDialog();
            return;
        }
        // Reuses the cached response if less than 10 seconds have passed. For example, a query at
        // t=0 and a tap at t=4 s reuse the cache; a tap at t=12 s queries again.
        if(System.currentTimeMillis()-mOldRefreshSimTime<10000&&mOldSimInfoHttpBean!=null){
            initSimInfo(mOldSimInfoHttpBean,isRefresh);
            return;
        }
        mOldRefreshSimTime=System.currentTimeMillis();
        mAppHttpUtils.postSimInfo(iccid, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                // Only a SimInfoHttpBean is cached and passed on to initSimInfo.
                if(bean instanceof SimInfoHttpBean){
                    mOldSimInfoHttpBean= (SimInfoHttpBean) bean;
                    initSimInfo(mOldSimInfoHttpBean ,isRefresh);
                }
            }
            @Override
            public <T> void onFail(T errorBean) {
                // Background failures skip the base failure handling and only close the loader.
                if(isRefresh)super.onFail(errorBean);
                dismissDialog();
            }
        });
    }

    /**
     * Turns the card data into the expiry row text, color and follow-up actions. It compares
     * yyyyMMdd numbers taken from the end dates against server-time numbers from TimeUtil, then
     * picks one of five states: retain notice, stopped, stop pending, warning, or reminder/normal.
     * Any exception, such as a date string without a dash, is caught at the end and leaves
     * whatever was already set.
     */
    private void initSimInfo(SimInfoHttpBean bean ,boolean isRefresh) {
        try {
            // When payment is switched off, no expiry state is shown at all.
            if(AppConfig.isStopPay()){
                L.iw("\u5df2\u5173\u95ed\u5145\u503c\u4e2d\u5fc3");
                return;
            }

            dismissDialog();
            if (bean==null) return;
            SimInfoBean simInfoBean = bean.getData();
            // A response without data clears the stored maturity time and the announcement keyed
            // 5, and shows the validity-period text in grey. The row tag is left as before, so
            // gotoRecharge queries again on its next call.
            if(simInfoBean==null){
                if(isRefresh)MyToast.makeText(mContext,getString(R.string.device_valid_period_toast), Toast.LENGTH_SHORT);
                L.iw("\u67e5\u8be2\u5230\u7684\u5361\u4fe1\u606f:\u83b7\u53d6\u5361\u4fe1\u606f\u5931\u8d25:"+SP.getInstance().getDeviceIccid());
                AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(5);
                SP.getInstance().setSimMaturityTime("");
                mLlSetUserRecharge.setTextHintColor(ContextCompat.getColor(mContext, R.color.lightGrayTextColor));
                mLlSetUserRecharge.setShowHint(true);
                mLlSetUserRecharge.setTextHint(getString(R.string.device_valid_period_toast));
                return;
            }
            L.iw("\u67e5\u8be2\u5230\u7684\u5361\u4fe1\u606f:"+simInfoBean.toString());
            L.i("\u5f53\u524d\u670d\u52a1\u5668\u65f6\u95f4:"+ HttpBaseUtils.mServerTime);
            String endTime=simInfoBean.getEndDate();//实际到期时间
            String useTime = simInfoBean.getLastRechargeTime();//最后充值时间
            String endTimeNew=simInfoBean.getEndDatePredict();//新的预测到期时间
            boolean bRetain =  simInfoBean.getRetainStatus() == 1;//是否开启中断保留
            String retainEndTime =  simInfoBean.getRetainEndTime();//中断保留到期时间
            // Pads the configured stop-recharge day to two digits; for example, 3 becomes "03".
            String stopRechargeDay = String.format(Locale.US, "%02d", AppConfig.ADVANCE_STOP_RECHARGE_DAY);
            // Keeps the retain end time up to and including its last dash and puts the padded
            // stop-recharge day after it, so yyyy-MM-dd becomes yyyy-MM-03.
            String strRetainStopDate = retainEndTime == null ? "" : retainEndTime.substring(0, retainEndTime.lastIndexOf("-") + 1) + stopRechargeDay;

            // Picks the later of the actual and predicted end dates by comparing them with dashes
            // removed. For example, 20240520 is less than 20240820, so the predicted date wins. An
            // empty prediction falls back to endTime.
            String replaceEndTime=(!TextUtils.isEmpty(endTimeNew)&&Long.parseLong(endTime.replaceAll("-", ""))<Long.parseLong(endTimeNew.replaceAll("-", "")))? endTimeNew:endTime;
            // The shown stop date is the chosen end month with its day replaced by
            // AppConfig.ADVANCE_DAY padded to two digits. For example, ADVANCE_DAY 5 turns
            // yyyy-MM-dd into yyyy-MM-05.
            String strStopDate = replaceEndTime.substring(0,replaceEndTime.lastIndexOf("-"))+"-"+(AppConfig.ADVANCE_DAY<10?"0"+AppConfig.ADVANCE_DAY:AppConfig.ADVANCE_DAY);
            SP.getInstance().setSimMaturityTime(strStopDate);
            if(mLlSetUserRecharge!=null){
                // The row tag carries the card data to gotoRecharge; a tag that is still null
                // there means no data has been loaded yet.
                mLlSetUserRecharge.setTag(simInfoBean);
                mLlSetUserRecharge.setTextHint(strStopDate+getString(R.string.maturity));
                mLlSetUserRecharge.setShowHint(true);
            }
            long endTimeNum = Long.parseLong(endTime.replaceAll("-", ""));//到期时间
            long stopTimeNum = Long.parseLong(strStopDate.replaceAll("-", ""));//停止播报时间
            // Today and the two look-ahead points come from the server time, not the phone clock.
            // They are compared directly with the dash-stripped date numbers above.
            long currentTimeNum = TimeUtil.getDateArraysStr(HttpBaseUtils.mServerTime);
            long remindTimeNum = TimeUtil.getDateArraysStr(HttpBaseUtils.mServerTime,AppConfig.CARD_REMINDER_MONTH);
            long warnTimeNum = TimeUtil.getDateArraysStr(HttpBaseUtils.mServerTime,AppConfig.CARD_WARN_MONTH);

            // No dash is inserted before ADVANCE_STOP_RECHARGE_DAY, and the dashes are stripped
            // anyway. The day is padded to two digits so stopRechargeTimeNum reads as yyyyMMdd.
            String strStopRechargeDate = endTime.substring(0, endTime.lastIndexOf("-")) + stopRechargeDay;
            long stopRechargeTimeNum = Long.parseLong(strStopRechargeDate.replaceAll("-", ""));
            // Set before the branches, so every state except the final no-recharge-history case
            // lets taps open the recharge screen.
            mGotoRecharge=true;
            L.iw("\u4fdd\u5b58\u65b0\u7684\u505c\u6b62\u64ad\u62a5\u65f6\u95f4:"+strStopDate+"  \u505c\u6b62\u5145\u503c\u65f6\u95f4:"+strStopRechargeDate);
            // Past the actual end date, with the shown stop date still later and a retain end time
            // present: the row shows the retain notice in red and no dialog or speech follows.
            if(currentTimeNum>endTimeNum && endTimeNum<stopTimeNum && mLlSetUserRecharge!=null && !TextUtils.isEmpty(retainEndTime)){
                mLlSetUserRecharge.setTextHintColor(ContextCompat.getColor(mContext,R.color.public_err));
                mLlSetUserRecharge.setTextHint(getString(R.string.retain_time_tips, retainEndTime));
            }else{
                // The stop date has been reached. The row turns red, and the branches below choose
                // the message and dialog; the branches that fall through all end with the dialog
                // shown at the end of this block.
                if(currentTimeNum >= stopTimeNum){//已达到停播时间
                    if(mLlSetUserRecharge!=null) mLlSetUserRecharge.setTextHintColor(ContextCompat.getColor(mContext,R.color.public_err));

                    if (currentTimeNum >= stopRechargeTimeNum) {//达到停止充值时间
                        // The retain service is on and today is before the retain stop date. This
                        // is the only stopped state that returns early, because it opens recharge
                        // directly or shows its own dialog.
                        if (bRetain && currentTimeNum < Long.parseLong(strRetainStopDate.replaceAll("-", ""))) {
                            if (mLlSetUserRecharge != null)
                                mLlSetUserRecharge.setTextHint(getString(R.string.shutdown_retain_tips));

                            AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(new AppAnnouncementInfoBean(getString(R.string.shutdown_retain_tips), 5, 3));
                            // A user-initiated refresh goes straight to recharge instead of
                            // showing the dialog first.
                            if (isRefresh) {
                                gotoRecharge(true);
                            } else {
                                mHintDataDialogFragmentRecharge = HintDataDialogFragment.newInstance()
                                        .setTitle(getString(R.string.tips_title), 0)
                                        .setContent(getString(R.string.shutdown_retain_time_tips, strRetainStopDate), true)
                                        .setOk(getString(R.string.go_to_recharge), 0)
                                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                            @Override
                                            public void onSucceedListener(View v) {
                                                gotoRecharge(true);
                                            }
                                        });
                                mHintDataDialogFragmentRecharge.show(getChildFragmentManager());
                            }
                            return;
                        } else {
                            if (mLlSetUserRecharge != null)
                                mLlSetUserRecharge.setTextHint(getString(R.string.device_down));

                            AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(5);
                            AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(new AppAnnouncementInfoBean(getString(R.string.device_stop), 5, 3));
                            // Past the stop-recharge day without retain: the dialog has empty OK
                            // text and no listener, so it only informs.
                            mHintDataDialogFragmentRecharge = HintDataDialogFragment.newInstance()
                                    .setTitle(getString(R.string.tips_title), 0)
                                    .setContent(getString(R.string.device_stop), true)
                                    .setOk("", 0);
                        }
                    } else {
                        // Days left until the stop-recharge day, computed from the two yyyyMMdd
                        // numbers. One day or less uses the single-day text. Both texts are also
                        // spoken.
                        long days = TimeUtil.getDifferenceDay(String.valueOf(currentTimeNum), String.valueOf(stopRechargeTimeNum));
                        if (mLlSetUserRecharge != null) {
                            if (days <= 1) {
                                mLlSetUserRecharge.setTextHint(getString(R.string.expired_one_day));
                                AppTTSUtils.getInstance(mContext).startTTS(getString(R.string.expired_one_day));
                            } else {
                                mLlSetUserRecharge.setTextHint(getString(R.string.expired, String.valueOf(days)));
                                AppTTSUtils.getInstance(mContext).startTTS(getString(R.string.expired, String.valueOf(days)));
                            }
                        }

                        String hintContent = getString(R.string.device_expired);
                        // A configured template replaces the default text, with every XX replaced
                        // by the day count. For example, "XX days left" with 3 days becomes "3
                        // days left".
                        if (!TextUtils.isEmpty(AppConfig.STOP_PLAY_TIPS_DAY)) {
                            hintContent = AppConfig.STOP_PLAY_TIPS_DAY.replaceAll("XX", String.valueOf(days));
                        }
                        // Removing the entry keyed 5 before adding a new one keeps a single expiry
                        // announcement in the list.
                        AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(5);
                        AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(new AppAnnouncementInfoBean(hintContent, 5, 3));


                        mHintDataDialogFragmentRecharge = HintDataDialogFragment.newInstance()
                                .setTitle(getString(R.string.tips_title), 0)
                                .setContent(hintContent, true)
                                .setOk(getString(R.string.go_to_recharge), 0)
                                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                    @Override
                                    public void onSucceedListener(View v) {
                                        gotoRecharge(true);
                                    }
                                });
                    }
                    // Shows whichever dialog the stop-recharge-day branch or the days-left branch
                    // built above.
                    mHintDataDialogFragmentRecharge.show(getChildFragmentManager());
                }else {//未达到停播时间
                    if (mLlSetUserRecharge != null) mLlSetUserRecharge.setShowHint(true);
                    // The warning point has reached the stop date: the row turns red and the
                    // warning is announced, spoken and shown as a dialog.
                    if (warnTimeNum >= stopTimeNum) {//开始告警
                        if (mLlSetUserRecharge != null) mLlSetUserRecharge.setTextHintColor(ContextCompat.getColor(mContext, R.color.public_err));
                        String lastTime = (String) SP.getInstance().get("SIM_RECHARGE_TIME", "");
                        String currentTime = TimeUtil.getDateDay(System.currentTimeMillis());
                        // The warning repeats at most once per calendar day on the phone clock,
                        // tracked by the SIM_RECHARGE_TIME key, which is set right after the
                        // checks below.
                        if (lastTime.equals(currentTime)) return;
                        AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(5);
                        AppAnnouncementInfoUtils.getInstance().addAnnouncementInfoData(new AppAnnouncementInfoBean(getString(R.string.device_warning), 5, 3));
                        AppTTSUtils.getInstance(mContext).startTTS(getString(R.string.device_warning));

                        SP.getInstance().set("SIM_RECHARGE_TIME", currentTime);
                        mHintDataDialogFragmentRecharge = HintDataDialogFragment.newInstance()
                                .setTitle(getString(R.string.tips_title), 0)
                                .setContent(getString(R.string.device_warning), true)
                                .setOk(getString(R.string.go_to_recharge), 0)
                                .setCancel("", 0)
                                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                    @Override
                                    public void onSucceedListener(View v) {
                                        gotoRecharge(true);
                                    }

                                    @Override
                                    public void onCancelListener(View v) {

                                    }
                                });
                        mHintDataDialogFragmentRecharge.show(getChildFragmentManager());
                    } else if (remindTimeNum >= stopTimeNum) {
                        AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(5);
                        if (mLlSetUserRecharge != null) mLlSetUserRecharge.setTextHintColor(ContextCompat.getColor(mContext, R.color.public_err));
                    } else {
                        AppAnnouncementInfoUtils.getInstance().removeAnnouncementInfoData(5);
                        if (mLlSetUserRecharge != null) {
                            mLlSetUserRecharge.setTextHintColor(ContextCompat.getColor(mContext, R.color.lightGrayTextColor));
                            // Far from expiry with no recharge record: the hint is hidden and taps
                            // only show validity toasts.
                            if (TextUtils.isEmpty(useTime)) {
                                mGotoRecharge = false;
                                mLlSetUserRecharge.setShowHint(false);
                                mLlSetUserRecharge.setTextHint("");
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // Parse and substring failures end here, so the row keeps whatever state was set
            // before the failure.
            e.printStackTrace();
        }

    }

    /**
     * Handles a tap on the expiry row. With no card data tagged on the row, it queries again, and
     * that query may come back here through initSimInfo. When recharge is allowed, it needs the
     * WeChat check to pass and a bound device before opening SimInfoActivity with the card data.
     * Otherwise it shows a validity toast.
     */
    public void gotoRecharge(boolean isToast) {
        SimInfoBean simInfoBean = mLlSetUserRecharge != null ? (SimInfoBean) mLlSetUserRecharge.getTag() : null;
        if(simInfoBean==null){//重新查询充值信息
            refreshSIMTime(isToast);
        }else if(mGotoRecharge){//跳转充值界面
                // The recharge screen is opened only when ThirdSDK reports the app as installed;
                // otherwise it stops here, with a toast if isToast is set.
                if (!ThirdSDK.getInstance().isWXAppInstalled()) {
                    if (isToast)MyToast.makeText(mContext, getString(R.string.no_wechat), Toast.LENGTH_SHORT);
                    L.iw("\u68c0\u6d4b\u7684\u672a\u5b89\u88c5\u5fae\u4fe1");
                    return;
                }
                boolean isBound = SP.getInstance().getDeviceId() > 0 || !TextUtils.isEmpty(SP.getInstance().getDeviceMac());
                if (isBound) {
                    Intent intent = new Intent(mContext, SimInfoActivity.class);
                    intent.putExtra("SIM_INFO", simInfoBean);
                    startActivityForResult(intent,RECHARGE_RETURN);
                }else{
                    if (isToast) MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
                }
        }else{//提示卡有效期
            // The counter runs from 1 to 5 with the generic toast, and the sixth call shows the
            // actual end date and resets to 0. For example, on the 6th tap the end date is shown,
            // and on the 7th the generic text again.
            if (++mShowTimeNumber > 5) {
                mShowTimeNumber=0;
                if (isToast) MyToast.makeText(mContext, simInfoBean.getEndDate(), Toast.LENGTH_SHORT);
            }else {
                if (isToast) MyToast.makeText(mContext, R.string.device_valid_period_toast, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me;
    }

    @Override
    protected void initView(View contentView) {
        // All view fields are bound here. initListener and refreshShowView use several of them
        // without null checks, so this must run before those.
        mImgMeAvatar = contentView.findViewById(R.id.img_me_avatar);
        mTvMePhone = contentView.findViewById(R.id.tv_me_phone);
        mLlSetUserPwd = contentView.findViewById(R.id.ll_set_user_pwd);
        ll_set_broadcast_assistant = contentView.findViewById(R.id.ll_set_broadcast_assistant);
        mLlSetUserHelp = contentView.findViewById(R.id.ll_set_user_help);
        mLlSetUserAppVersion = contentView.findViewById(R.id.ll_set_user_app_version);
        mTvLogoutOk = contentView.findViewById(R.id.tv_logout_ok);
        mLlSetUserBindDevice = contentView.findViewById(R.id.ll_set_user_bind_device);
        mLlSetUserDeviceVersion = contentView.findViewById(R.id.ll_set_user_device_version);
        cl_set_user_device_version = contentView.findViewById(R.id.cl_set_user_device_version);
        mImgDeviceVersionStatus = contentView.findViewById(R.id.img_device_version_status);
        mImgAppVersionStatus = contentView.findViewById(R.id.img_app_version_status);
        mLlSetUserFeedback = contentView.findViewById(R.id.ll_set_user_feedback);
        mLlSetUserAbout = contentView.findViewById(R.id.ll_set_user_about_us);
        mLlSetUserRecharge = contentView.findViewById(R.id.ll_set_user_recharge);
        cl_set_user_recharge = contentView.findViewById(R.id.cl_set_user_recharge);

        mTvPublicTitle = contentView.findViewById(R.id.tv_public_title);
        img_public_type =  contentView.findViewById(R.id.img_public_type);
        mTvPublicTypeNew = contentView.findViewById(R.id.tv_public_type_new);
        mLlSetUserFaq = contentView.findViewById(R.id.ll_set_user_faq);
        mLlSetUserWifiConfig = contentView.findViewById(R.id.ll_set_user_wifi_config);
    }

    @Override
    protected void uiHandlerMessage(Message msg) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes any loader still showing when the fragment resumes, for example one left open
        // when another screen was started.
        this.dismissDialog();
    }

    private void showDialog(){
        L.i("\u663e\u793a\u52a0\u8f7d");
        // The loader fragment is created once and reused for every later showDialog call.
        if(mLoadingScheduleDialogFragment==null)mLoadingScheduleDialogFragment=LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        mLoadingScheduleDialogFragment.show(getChildFragmentManager());
    }
    private void dismissDialog(){
        // Does nothing if the loader was never created.
        if(mLoadingScheduleDialogFragment!=null)mLoadingScheduleDialogFragment.dismiss();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Rows are refreshed only when the fragment becomes visible again after being hidden, not
        // when it is hidden.
        if(!hidden)refreshShowView();
    }

    /**
     * Rebuilds the device-dependent rows from stored values each time the fragment is shown. Every
     * path reads getDeviceMac().toUpperCase(), so a stored MAC string is expected to exist even if
     * empty.
     */
    private void refreshShowView() {
        if(mLlSetUserDeviceVersion!=null){
            String deviceVs = SP.getInstance().getDeviceVersion();
            mLlSetUserDeviceVersion.setTextHint(deviceVs);
        }
        String imei = SP.getInstance().getDeviceSn();
        String mac = SP.getInstance().getDeviceMac().toUpperCase();
        long deviceId = SP.getInstance().getDeviceId();
        // The Wi-Fi and recharge rows start hidden, and only the matching type branch makes them
        // visible again.
        mLlSetUserWifiConfig.setVisibility(View.GONE);
        cl_set_user_recharge.setVisibility(View.GONE);
        // The type is decoded from the serial number and saved in mDeviceType for
        // updateDeviceVersion.
        mDeviceType = DeviceTypeInfoUtils.getDeviceCid(imei);
        switch (mDeviceType) {
            case 1:
                mLlSetUserWifiConfig.setVisibility(View.GONE);
                if(!AppConfig.isStopPay())cl_set_user_recharge.setVisibility(View.VISIBLE);
                mLlSetUserBindDevice.setTextHint(!TextUtils.isEmpty(imei) ? "IMEI: " + imei : "");
                // Type 1 shows the IMEI and, unless payment is off, the recharge row. It refreshes
                // the SIM expiry in the background at most once a minute, using the same timestamp
                // as the message check below.
                if(System.currentTimeMillis()-mOldRefreshTime>60*1000)refreshSIMTime(false);
                break;
            case 49:
                mLlSetUserWifiConfig.setVisibility(View.GONE);
                mLlSetUserBindDevice.setTextHint(!TextUtils.isEmpty(mac) ? "MAC: " + mac : "");
                break;
            case -1:
                // 序列号无法识别类型时按保存的设备类型判断
                int cidMac = SP.getInstance().getDeviceCid();
                if (cidMac == 42 || (cidMac == 71 && !TextUtils.isEmpty(mac))) {
                    String ssid2 = SP.getInstance().getDeviceSsid();
                    mLlSetUserWifiConfig.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(ssid2) || deviceId<=0) {
                        mLlSetUserWifiConfig.setTextHint(getString(R.string.no_config));
                    } else {
                        mLlSetUserWifiConfig.setTextHint(ssid2);
                    }
                    mLlSetUserBindDevice.setTextHint(!TextUtils.isEmpty(mac) ? "MAC: " + mac : "");
                }
                break;
            default:
                String ssid = SP.getInstance().getDeviceSsid();
                mLlSetUserWifiConfig.setVisibility(View.VISIBLE);
                // The SSID is shown only when a server id exists; otherwise the row shows
                // no_config, which is the text the onClick Wi-Fi branch checks against.
                if (TextUtils.isEmpty(ssid) || deviceId <= 0) {
                    mLlSetUserWifiConfig.setTextHint(getString(R.string.no_config));
                } else {
                    mLlSetUserWifiConfig.setTextHint(ssid);
                }
                mLlSetUserBindDevice.setTextHint(!TextUtils.isEmpty(mac) ? "MAC: " + mac : "");
                break;
        }
        // Without a bound device, the version, binding and recharge rows are all hidden, whatever
        // the type branch chose.
        boolean isBound = SP.getInstance().getDeviceId() > 0 || !TextUtils.isEmpty(mac);
        if(isBound){
            cl_set_user_device_version.setVisibility(View.VISIBLE);
            mLlSetUserBindDevice.setVisibility(View.VISIBLE);
        }else{
            cl_set_user_device_version.setVisibility(View.GONE);
            mLlSetUserBindDevice.setVisibility(View.GONE);
            cl_set_user_recharge.setVisibility(View.GONE);
        }
        // mOldRefreshTime starts at 0, so the first showing always runs the message check. For
        // example, showings at t=0 and t=30 s run it once; t=70 s runs it again.
        if(System.currentTimeMillis()-mOldRefreshTime>60*1000) {
            refreshMessageStatus();
            mOldRefreshTime=System.currentTimeMillis();
        }
    }
    /**
     * Checks for new messages and updates both the icon badge and the MainActivity badge. The
     * helper is created once, together with an HTTP helper if initData has not made one yet.
     */
    public void refreshMessageStatus() {
        if(mMessageCenterUtils==null){
            if(mAppHttpUtils==null) mAppHttpUtils=new AppHttpUtils();
            mMessageCenterUtils = new MessageCenterUtils(mAppHttpUtils);
        }
        mMessageCenterUtils.getNewMessage((msgId,hasNew)->{
            if(mTvPublicTypeNew!=null) mTvPublicTypeNew.setVisibility(hasNew?View.VISIBLE:View.GONE);
            if(getActivity()!=null)((MainActivity)getActivity()).showNewMessage(hasNew);
            // The id is updated only when something new arrives, so a later result with nothing
            // new keeps the last id for the icon tap.
            if(hasNew) mNewMessageId=msgId;
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if(resultCode!=Activity.RESULT_OK) return;
        switch (requestCode){
            case REFRESH_SSID:
                if(mLlSetUserWifiConfig!=null){
                    String ssid = SP.getInstance().getDeviceSsid();
                    mLlSetUserWifiConfig.setVisibility(View.VISIBLE);
                    // Uses the same SSID rule as refreshShowView, so the onClick Wi-Fi check reads
                    // a consistent hint.
                    if (TextUtils.isEmpty(ssid)||SP.getInstance().getDeviceId()<=0) {
                        mLlSetUserWifiConfig.setTextHint(getString(R.string.no_config));
                    } else {
                        mLlSetUserWifiConfig.setTextHint(ssid);
                    }
                }
                break;
            case RECHARGE_RETURN:
                refreshSIMTime(false);
                break;

        }
    }
}
