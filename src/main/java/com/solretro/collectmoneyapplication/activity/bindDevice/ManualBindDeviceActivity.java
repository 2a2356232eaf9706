/*
 * Binds a device by hand: the user types an IMEI, the server is asked whether that device exists
 * and who owns it, and for an unowned device a confirm dialog sends a four-digit random code to
 * the device as a spoken message. The user then types the code back, and a match opens the result
 * screen. A code is drawn into mPendingCodeInt on each send tap, captured by getDeviceId and
 * copied into mCodeInt only when the confirm dialog is accepted, so a code must be sent before OK
 * can succeed. A 60-second resend countdown runs through handler messages, and the last send time
 * is kept in MyApplication so the countdown carries over when the screen is reopened.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.MyApplication;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.FaqActivity;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManualBindDeviceActivity extends AppBaseActivity implements View.OnClickListener {

    private EditText et_manual_bind_sn;//设备IMEI
    private EditText et_manual_bind_code;//验证码
    private TextView tv_manual_bind_hint2;//错误三次后的提示
    private TextView tv_manual_bind_sn_err_hint;//IMEI 错误信息
    private TextView tv_send_code;//发送验证码
    private TextView tv_manual_bind_ok;//按钮

    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;//加载小圈圈

    private SendMessageUtils mSendMessageUtils;
    private AppHttpUtils mAppHttpUtils;//http请求对象

    /**
     * Resend lock in seconds; initData subtracts the time already elapsed since the last send
     * before restarting the countdown.
     */
    private final int SEND_TIME_INTERVAL = 60;//发送验证码间隔为60秒,计时
    private static final int SEND_TIME_KEY = 2;//发送验证码间隔消息Key
    private int mSendTime = 0;//验证码间隔倒计时
    /**
     * The hint appears only when the miss count is greater than this, that is from the fourth
     * wrong entry on.
     */
    private final int VERIFY_ERR_NUMBER = 3;//超过3次验证码错误时,显示提示语
    /**
     * Not reset when a new code is sent, which only hides the hint, so after four misses the next
     * miss shows it again at once.
     */
    private int mVerifyErrNumber = 0;//验证码输入错误的次数
    private String mSendVerifyPrefix = "绑定设备验证码:";//发送验证码消息前缀
    private String mImei;//记录IMEI

    /**
     * The code the user must type; null until a confirm dialog is accepted, and OK is refused
     * while null.
     */
    private int[] mCodeInt = null;//记录随机码
    /**
     * Drawn on every accepted send tap, even when the lookup later fails or the dialog is
     * cancelled.
     */
    private int[] mPendingCodeInt = null;//待发送的随机码
    private Map<String, String> mMap = new HashMap<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_manual_bind_device;
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
        // Each tick takes one second off and reposts itself after 1000 ms; from 3 the label reads
        // 2S, 1S, 0S, and the tick after 0 restores the send text.
        if (msg.what == SEND_TIME_KEY) {
            if (mSendTime > 0) {
                mSendTime--;
                tv_send_code.setText(mSendTime + "S");
                mHandler.sendEmptyMessageDelayed(SEND_TIME_KEY, 1000);
            } else {
                tv_send_code.setText(getString(R.string.send_code));
            }
        }
    }

    @Override
    protected void initListener() {
        tv_manual_bind_ok.setOnClickListener(this);
        tv_send_code.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_manual_bind_ok:
                //手动绑定,校验验证码
                String code = et_manual_bind_code.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    MyToast.makeText(mContext, getString(R.string.input_code), Toast.LENGTH_LONG);
                    return;
                }
                // The expected text is the digits joined with no separator, so {0,5,5,9} must be
                // typed as "0559".
                StringBuilder builder = new StringBuilder();
                if (mCodeInt == null) {
                    L.iw("手动绑定,请先发送验证码");
                    MyToast.makeText(mContext, getString(R.string.send_code_err), Toast.LENGTH_LONG);
                    return;
                } else {
                    for (int i : mCodeInt) {
                        builder.append(i);
                    }
                }
                if (code.equalsIgnoreCase(builder.toString())) {
                    L.iw("手动绑定,验证码正常,绑定成功");
                    //显示结果页面
                    Intent i3 = new Intent();
                    i3.setClass(mContext, BindDeviceResultActivity.class);
                    // The IMEI is passed on under "DEVICE_IMEI_MAC", as an empty string when none
                    // was recorded.
                    i3.putExtra("DEVICE_IMEI_MAC", mImei == null ? "" : mImei);
                    startActivityForResult(i3, 3);
                    finish();
                } else {
                    L.iw("手动绑定,验证码错误");
                    MyToast.makeText(mContext, getString(R.string.http_err_9907), Toast.LENGTH_LONG);
                    mVerifyErrNumber++;
                    // From the fourth wrong code on, the extra hint stays visible until a new code
                    // is sent.
                    if (mVerifyErrNumber > VERIFY_ERR_NUMBER) {
                        tv_manual_bind_hint2.setVisibility(View.VISIBLE);
                    } else {
                        tv_manual_bind_hint2.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.tv_send_code:
                // Taps are ignored while the resend countdown is running.
                if (mSendTime > 0) {
                    return;
                }
                mImei = et_manual_bind_sn.getText().toString().trim();
                // Accepted only when it is 15 characters long and starts with "86"; anything else
                // shows the IMEI error and sends nothing.
                if (TextUtils.isEmpty(mImei) || mImei.length() != 15 || !mImei.startsWith("86")) {
                    tv_manual_bind_sn_err_hint.setVisibility(View.VISIBLE);
                    return;
                }
                tv_manual_bind_sn_err_hint.setVisibility(View.GONE);
                tv_manual_bind_hint2.setVisibility(View.GONE);
                //发送验证码
                mPendingCodeInt = getRandom();
                // The message is the prefix followed by the digits separated by commas, e.g.
                // {3,0,7,1} gives the prefix then "3,0,7,1" once the trailing comma is removed.
                builder = new StringBuilder(mSendVerifyPrefix);
                for (int i : mPendingCodeInt) {
                    builder.append(i);
                    builder.append(",");
                }
                if (builder.length() > 1) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                getDeviceId(mImei, builder.toString());
                L.iw("手动绑定,发送验证码");
                break;
        }
    }

    /**
     * 获取四个随机数
     */
    private int[] getRandom() {
        // Four independent digits from 0 to 9 drawn with SecureRandom; digits may repeat and a
        // leading 0 is kept.
        int[] b = new int[4];
        SecureRandom rand = new SecureRandom();
        for (int i = 0; i < b.length; i++) {
            int j = rand.nextInt(10);//生成0~9之间的随机数
            b[i] = j;
        }
        return b;
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        mAppHttpUtils = new AppHttpUtils();
        mSendMessageUtils = new SendMessageUtils();
        // The countdown is restored from the stored send time; if 20 s have passed, mSendTime
        // becomes 40 and the first tick after 10 ms shows 39S.
        long lastSendTime = MyApplication.getInstance().getSendCodeTime();
        long currentTime = System.currentTimeMillis();
        int time = (int) ((currentTime - lastSendTime) / 1000);
        if (time < SEND_TIME_INTERVAL) {
            mSendTime = SEND_TIME_INTERVAL - time;
            mHandler.sendEmptyMessageDelayed(SEND_TIME_KEY, 10);
        }
    }

    /**
     * 通过手动输入的IMEI码获取ID
     *
     * @param sn
     */
    private synchronized void getDeviceId(String sn, String message) {
        // Looks up the device by IMEI, hides the loading dialog on any reply, and picks one of
        // three dialogs: not registered, unowned (offer to send the code), or owned by another
        // user.
        L.iw("手动绑定,通过IMEI查询ID:" + sn);
        showDialog();
        // The code is captured now, so a later send tap cannot change what this request's dialog
        // will commit.
        final int[] pendingCode = mPendingCodeInt;
        String imei;
        // Colons are removed before the lookup, e.g. "86:1234" becomes "861234".
        if (sn.contains(":")) {
            imei = sn.replaceAll(":", "");
        } else {
            imei = sn;
        }
        mAppHttpUtils.postDeviceList(imei, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T result) {
                super.onSuccess(result);
                dismissDialog();
                if (result instanceof DeviceListHttpBean) {
                    DeviceListHttpBean bean = (DeviceListHttpBean) result;
                    DeviceListHttpBean.DataEntity data = bean.getData();
                    // A reply with no data closes the loading dialog and shows nothing.
                    if (data == null) {
                        return;
                    }
                    List<DeviceBean> deviceBeans = data.getList();
                    // A null or empty list means the device is unknown; the dialog's content opens
                    // the FAQ screen titled with the same message.
                    if (deviceBeans == null || deviceBeans.size() <= 0) {
                        L.iw("设备不存在,未注册");
                        HintDataDialogFragment.newInstance()
                                .setTitle(getString(R.string.tips_title), 0)
                                .setContent(bindDeviceHelp(getString(R.string.binding_failed_no_device)), true)
                                .setOk("", View.VISIBLE)
                                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                    @Override
                                    public void onContentListener(View v, HintDataDialogFragment dialog) {
                                        Intent it = new Intent(mContext, FaqActivity.class);
                                        it.putExtra("ACTIVITY_TITLE", getString(R.string.binding_failed_no_device));
                                        startActivity(it);
                                    }
                                })
                                .show(getSupportFragmentManager());
                        return;
                    }
                    L.iw("设备存在,校验设备是否在线");
                    // Only the first matching device is used.
                    DeviceBean deviceBean = deviceBeans.get(0);
                    // An owner id of 0 is treated as unbound; the code is committed only if the
                    // user presses OK.
                    if (deviceBean.getCreateUserId() == 0) {
                        //未被绑定
                        HintDataDialogFragment.newInstance()
                                .setTitle(getString(R.string.tips_title), 0)
                                .setContent(getString(R.string.send_bind_device_code_tips), true)
                                .setCancel("", View.VISIBLE)
                                .setOk("", View.VISIBLE)
                                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                    @Override
                                    public void onSucceedListener(View v) {
                                        // The code is committed and the send time saved before the
                                        // message goes out, so the countdown and the OK check
                                        // match what was sent.
                                        mCodeInt = pendingCode;
                                        MyApplication.getInstance().setSendCodeTime(System.currentTimeMillis());
                                        mSendTime = SEND_TIME_INTERVAL;
                                        tv_send_code.setText(mSendTime + "S");
                                        mHandler.sendEmptyMessageDelayed(SEND_TIME_KEY, 1000);
                                        // Sends the code text to the device as a spoken message,
                                        // followed by a heartbeat to the same device id.
                                        mSendMessageUtils.sendTTSMessage(mContext, deviceBean.getId(), message);
                                        //发送设备心跳包
                                        mSendMessageUtils.sendHeartbeatMessage(mContext, deviceBean.getId());
                                    }
                                }).show(getSupportFragmentManager());
                    } else {
                        //设备已经被其他用户绑定
                        L.iw("设备被其他用户绑定");
                        // The device has another owner; the dialog's content opens the FAQ screen
                        // for that error.
                        HintDataDialogFragment.newInstance()
                                .setTitle(getString(R.string.tips_title), 0)
                                .setContent(bindDeviceHelp(getString(R.string.bind_device_err) + "," + getString(R.string.first_unbind)), true)
                                .setOk("", View.VISIBLE)
                                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                    @Override
                                    public void onContentListener(View v, HintDataDialogFragment dialog) {
                                        Intent it = new Intent(mContext, FaqActivity.class);
                                        it.putExtra("ACTIVITY_TITLE", getString(R.string.bind_device_err));
                                        startActivity(it);
                                    }
                                })
                                .show(getSupportFragmentManager());
                    }
                } else {
                    // Any other result type is reported as a network error.
                    L.iw("绑定设备,网络返回的对象异常");
                    MyToast.makeText(mContext, getString(R.string.network_err), Toast.LENGTH_LONG);
                }
            }

            @Override
            public <T> void onFail(T t) {
                // On failure only the loading dialog is hidden here; the pending code is not
                // committed.
                super.onFail(t);
                dismissDialog();
            }
        });
    }

    private SpannableStringBuilder bindDeviceHelp(String str) {
        // Two characters are added and an image span covers the last two, so a 6-character text
        // gives a 8-character span with the help icon over positions 6 to 8.
        String defaultStr = str + "帮助";
        int length = defaultStr.length();
        SpannableStringBuilder span = new SpannableStringBuilder(defaultStr);
        ImageSpan imgSpan2 = new ImageSpan(mContext, R.drawable.ic_baseline_help_outline_24);
        span.setSpan(imgSpan2, length - 2, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return span;
    }

    private DeviceStateReceiver mDeviceStateReceiver;//设备状态广播过滤器

    private void initReceiver() {
        try {
            // Registers at most once with the local broadcast manager; a registration error is
            // logged rather than thrown.
            if (mDeviceStateReceiver == null) {
                IntentFilter filter = new IntentFilter();
                mDeviceStateReceiver = new DeviceStateReceiver();
                filter.addAction(BroadcastConfig.DEVICE_RETURN_BROADCAST);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeviceStateReceiver, filter);
            }

        } catch (IllegalArgumentException e) {
            L.e("注册广播失败:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设备广播过滤处理
     */
    private class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only device return broadcasts carrying both a topic and data are looked at;
            // everything else returns early.
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (BroadcastConfig.DEVICE_RETURN_BROADCAST.equals(action)) {//数据返回
                String topic = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_TOPIC);
                String data = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_DATA);
                if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(data)) {
                    return;
                }
                if (data.startsWith("HEART:Device:Power:")) {
                    //心跳
                }
            }
        }
    }

    @Override
    protected void initView() {
        et_manual_bind_sn = (EditText) findViewById(R.id.et_manual_bind_sn);
        et_manual_bind_code = (EditText) findViewById(R.id.et_manual_bind_code);
        tv_manual_bind_sn_err_hint = (TextView) findViewById(R.id.tv_manual_bind_sn_err_hint);
        tv_manual_bind_hint2 = (TextView) findViewById(R.id.tv_manual_bind_hint2);
        tv_send_code = (TextView) findViewById(R.id.tv_send_code);
        tv_manual_bind_ok = (TextView) findViewById(R.id.tv_manual_bind_ok);
    }

    private void showDialog() {
        // The loading dialog is built once and reused for every lookup.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
