/*
 * Shows the state of the device's SIM card and sends the user to a recharge flow. initData loads a
 * banner, takes a starting SimInfoBean from the intent, and asks the server for fresh card data
 * using the ICCID stored in SP. Each reply that carries data replaces mSimInfoBean and runs
 * initSimInfo, which turns the card's dates and the AppConfig day and month settings into
 * on-screen texts and the mDeviceStop state. onClick reads mDeviceStop to choose between a stop
 * dialog, doing nothing, or opening the WeChat mini program. A successful launch sets
 * mGotoRecharge, so onResume fetches the card data and the recharge config again.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;
import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.GlideApp;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.HttpBaseUtils;
import com.solretro.httplibrary.bean.SimInfoBean;
import com.solretro.httplibrary.bean.SimInfoHttpBean;
import com.solretro.httplibrary.oss.OnOssConfigListener;
import com.solretro.httplibrary.oss.OssConfigUtils;
import com.solretro.httplibrary.oss.bean.OssConfigBean;
import com.solretro.httplibrary.oss.bean.SimRechargeInfoBean;
import com.solretro.thirdlibrary.ThirdLoginShare;
import java.util.Locale;

public class SimInfoActivity extends AppBaseActivity implements View.OnClickListener {
    private ImageView mImgSimLogo;
    private TextView mTvSimIccidNumber, mTvSimCardMaturity, mTvSimCardTips, mTvSimCardRechargeTips, mTvSimGotoRecharge;
    //停机状态
    private int mDeviceStop = -1;
    //是否跳转到充值界面去
    private boolean mGotoRecharge = false;
    /**
     * Starts as the SIM_INFO extra, which is never rendered, and is replaced by each server reply
     * that carries data; the ICCID long-press copies from whichever value it currently holds.
     */
    private SimInfoBean mSimInfoBean;
    /**
     * Counts replies that came back without an MSISDN and is never reset. A retry is scheduled
     * only while the count is below 2, so at most one delayed retry happens per activity instance.
     */
    private int mRefreshSimInfoNumber = 0;
    /**
     * Created in initData; refreshSimInfo uses it without a null check.
     */
    private AppHttpUtils mAppHttpUtils;

    @Override
    protected void initListener() {
        mTvSimGotoRecharge.setOnClickListener(this);
        mImgSimLogo.setOnClickListener(this);
        // Copies the full ICCID from mSimInfoBean and returns true, so no click follows. The toast
        // repeats the label's current text, which includes its "ICCID:" prefix. Nothing happens
        // while mSimInfoBean is null.
        mTvSimIccidNumber.setOnLongClickListener(v -> {
            if (mSimInfoBean != null) {
                String iccid = mSimInfoBean.getIccid();
                AppStart.copyTextToSystem(mContext, iccid);
                MyToast.makeText(mContext, getString(R.string.copy_successfully)+":" + mTvSimIccidNumber.getText().toString(), Toast.LENGTH_SHORT);
            }
            return true;
        });
    }

    @Override
    public void onClick(View v) {
        L.iw("点击去充值.");
        switch (v.getId()) {
            case R.id.tv_sim_goto_recharge:
            case R.id.img_sim_logo:
                // The recharge-centre switch overrides the card state: while pay is stopped,
                // neither the banner nor the button does anything.
                if (AppConfig.isStopPay()) {
                    L.iw("已关闭充值中心");
                    return;
                }
                // mDeviceStop is -1 until initSimInfo has parsed the dates. It is 0 for a usable
                // card, including during the retention period, and 1 once the stop-recharge day
                // has passed without retention.
                if (mDeviceStop == 1) {
                    //停机
                    L.iw("设备已停机,无法充值,请联系客服处理!");
                    HintDataDialogFragment.newInstance()
                            .setTitle(getString(R.string.tips_title), 0)
                            .setContent(getString(R.string.device_stop), true)
                            .setOk("", 0)
                            .show(getSupportFragmentManager());
                } else if (mDeviceStop == -1) {
                    L.iw("sim信息加载未成功");

                } else {
                    //正常
                    String iccid = SP.getInstance().getDeviceIccid();
                    // Uses the ICCID from SP, the same one refreshSimInfo queries. A true result
                    // is kept so onResume refreshes the card when the user comes back.
                    mGotoRecharge = ThirdLoginShare.getInstance().wxAppletsSim(42, 1, 1, iccid);
                    if (!mGotoRecharge) {
                        //跳转失败
                        L.iw("跳转到微信小程序失败:" + iccid);
                        MyToast.makeText(mContext, getString(R.string.start_wechat_err), Toast.LENGTH_SHORT);
                    } else {
                        L.iw("跳转到微信小程序成功:" + iccid);
                        // RESULT_OK is set as soon as the mini program opens, before any payment
                        // is known.
                        setResult(RESULT_OK);
                    }
                }


                break;
            default:
                break;
        }
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.user_recharge);
        }
        Intent intent = getIntent();
        // With no intent there is no card to show, so the screen closes before any request or
        // image load.
        if (intent == null) {
            finish();
            return;
        }
        mAppHttpUtils = new AppHttpUtils();
        String netServerAddress = "https://cdn.example/collectMoney/recharge/banner.png";
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.mipmap.banner);
        // The placeholder image shows while the remote banner loads.
        GlideApp.with(mContext).load(netServerAddress).apply(requestOptions).into(mImgSimLogo);
        // This bean is only used for the ICCID long-press until refreshSimInfo's reply replaces
        // it.
        mSimInfoBean = (SimInfoBean) intent.getSerializableExtra("SIM_INFO");
        refreshSimInfo();
    }

    /**
     * 初始化页面信息
     */
    private void initSimInfo() {
        // Only NumberFormatException is caught. If a date parse fails before mDeviceStop is set,
        // the method stops and mDeviceStop keeps its previous value, which is -1 on the first run,
        // so clicks then only log.
        try {
            L.iw("查询到的卡信息:" + mSimInfoBean.toString());
            L.i("当前服务器时间:" + HttpBaseUtils.mServerTime);

            // Dates are dash-separated strings. Removing the dashes gives numbers such as 20201210
            // that compare in date order.
            String endDate = mSimInfoBean.getEndDate(); //当前到期时间
            String lastRechargeTime = mSimInfoBean.getLastRechargeTime();
            String endDatePredict = mSimInfoBean.getEndDatePredict();//预估停止计费时间
            String retainEndTime = mSimInfoBean.getRetainEndTime();//挽留到期时间
            // Keeps the later of the two dates; longEndDatePredict holds endDate and
            // longLastRechargeTime holds endDatePredict. For example, endDate 2021-03-15
            // (20210315) against a prediction of 2021-02-20 (20210220) keeps 2021-03-15. An empty
            // prediction also falls back to endDate.
            if (TextUtils.isEmpty(endDatePredict)) {
                endDatePredict = endDate;
            } else {
                long longEndDatePredict = Long.parseLong(endDate.replaceAll("-", ""));
                long longLastRechargeTime = Long.parseLong(endDatePredict.replaceAll("-", ""));
                if (longEndDatePredict >= longLastRechargeTime) {
                    endDatePredict = endDate;
                }
            }
            String maturityTime;
            // Keeps the year and month and replaces the day with ADVANCE_DAY, padded to two
            // digits. For example, 2021-03-15 with ADVANCE_DAY 5 gives 2021-03-05, and with 12
            // gives 2021-03-12.
            if (AppConfig.ADVANCE_DAY < 10) {
                maturityTime = endDatePredict.substring(0, endDatePredict.lastIndexOf("-")) + "-" + 0 + AppConfig.ADVANCE_DAY;//  2020-12-10
            } else {
                maturityTime = endDatePredict.substring(0, endDatePredict.lastIndexOf("-")) + "-" + AppConfig.ADVANCE_DAY;//  2020-12-10
            }
            // Saved before the MSISDN check, so SP holds the latest maturity time even when a
            // retry is scheduled.
            SP.getInstance().setSimMaturityTime(maturityTime);
            String msisdn = mSimInfoBean.getMsisdn();
            String iccid = mSimInfoBean.getIccid();


            // A reply without an MSISDN is retried once after 5 seconds through mHandler. From the
            // second such reply on, the page is filled in anyway.
            if (TextUtils.isEmpty(msisdn)) {
                L.iw("没有卡号,5秒后再次查询");
                mRefreshSimInfoNumber++;
                if (mRefreshSimInfoNumber < 2) {
                    mHandler.postDelayed(this::refreshSimInfo, 5000);
                    return;
                }
            }
            mTvSimIccidNumber.setText("ICCID:" + iccid);

            // Default texts: the maturity line in the error colour plus the general recharge tips.
            // The branches below overwrite some of them.
            if (mTvSimCardMaturity != null) {
                mTvSimCardMaturity.setTextColor(ContextCompat.getColor(mContext, R.color.public_err));
                //预计到期时间:
                mTvSimCardMaturity.setText(getString(R.string.estimated_expiration_time) + maturityTime);
                mTvSimCardTips.setText(getString(R.string.sim_recharge_tips));
                mTvSimCardRechargeTips.setText(getString(R.string.recharge_arrive_tips));
            }
            //计算设备到期时间和当前时间之差
            long longEndDate = Long.parseLong(endDate.replaceAll("-", ""));
            long longMaturityTime = Long.parseLong(maturityTime.replaceAll("-", ""));
            // postDateArr is derived from the server time by TimeUtil and compared below with the
            // dash-free date numbers.
            long postDateArr = TimeUtil.getDateArraysStr(HttpBaseUtils.mServerTime);
            long remindPlayDate = TimeUtil.getDateArraysStr(HttpBaseUtils.mServerTime, AppConfig.CARD_REMINDER_MONTH);
            long warnPlayDate = TimeUtil.getDateArraysStr(HttpBaseUtils.mServerTime, AppConfig.CARD_WARN_MONTH);

            String stopRechargeDay = String.format(Locale.US, "%02d", AppConfig.ADVANCE_STOP_RECHARGE_DAY);
            // Builds the stop-recharge day inside endDate's month. For example, 2021-03-15 with
            // ADVANCE_STOP_RECHARGE_DAY 20 gives "2021-03" + "20" = "2021-0320", which parses as
            // 20210320; the missing dash does not matter because dashes are stripped.
            String stopRechargeTime = endDate.substring(0, endDate.lastIndexOf("-")) + stopRechargeDay; // 停止充值时间
            long stopRechargeDate = Long.parseLong(stopRechargeTime.replaceAll("-", ""));

            boolean retainStatus = mSimInfoBean.getRetainStatus() == 1;

            // Same day replacement on the retention end date, keeping the dash: 2021-04-30 with
            // day 20 gives 2021-04-20. A null retention date yields "", which is only parsed when
            // retainStatus is 1.
            String retainEndTimeStr = retainEndTime == null ? "" : retainEndTime.substring(0, retainEndTime.lastIndexOf("-") + 1) + stopRechargeDay; // 预计保留结束时间

            L.iw("保存新的停止播报时间:" + maturityTime + "  停止充值时间:" + stopRechargeDate);
            // Reached only after every required date has parsed. Only the stop branch below
            // changes the value to 1.
            mDeviceStop = 0;
            // Once maturity is reached there are three outcomes. Within retention, retention texts
            // are shown. Past the stop-recharge day without retention, the device is marked
            // stopped. Otherwise the card shows as expired, with a day count between today and the
            // stop-recharge day.
            if (postDateArr >= longMaturityTime) {
                //卡时间到期
                if (postDateArr >= stopRechargeDate) {
                    //添加设备挽留功能
                    if (retainStatus && postDateArr < Long.parseLong(retainEndTimeStr.replaceAll("-", ""))) {
                        //在停机保留期，显示忽略后可继续使用
                        if (mTvSimCardMaturity != null) {
                            mTvSimCardMaturity.setText(getString(R.string.shutdown_retain_tips));
                        }
                        mTvSimCardTips.setText(getString(R.string.shutdown_retain_time_tips, retainEndTimeStr));
                        mTvSimCardRechargeTips.setText(getString(R.string.retain_recharge_tips, retainEndTime));
                        // Returns with mDeviceStop at 0, so recharge still opens during retention.
                        return;
                    }
                    if (mTvSimCardMaturity != null) {
                        mTvSimCardMaturity.setText(getString(R.string.device_down));
                    }
                    // Makes onClick show the stop dialog instead of opening recharge.
                    mDeviceStop = 1;
                    mTvSimCardTips.setText(getString(R.string.device_stop));
                } else {
                    //卡时间到期
                    long dateEx = TimeUtil.getDifferenceDay(String.valueOf(postDateArr), String.valueOf(stopRechargeDate));
                    if (mTvSimCardMaturity != null) {
                        // A difference of 1 or less uses the single-day message; larger values are
                        // inserted as a number.
                        if (dateEx <= 1) {
                            mTvSimCardMaturity.setText(getString(R.string.expired_one_day));
                        } else {
                            mTvSimCardMaturity.setText(getString(R.string.expired, String.valueOf(dateEx)));
                        }
                    }
                    mTvSimCardRechargeTips.setText(getString(R.string.expired_recharge_arrive_tips));
                    mTvSimCardTips.setText(getString(R.string.device_expired));
                }

            } else {
                // Before maturity the only change is the warning tip, shown once the date derived
                // from CARD_WARN_MONTH reaches the maturity date.
                if (warnPlayDate >= longMaturityTime) {
                    mTvSimCardTips.setText(getString(R.string.device_warning));
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新卡信息
     */
    private void refreshSimInfo() {
        // Returns without changing the page when pay is stopped or no ICCID is stored.
        if (AppConfig.isStopPay()) {
            L.iw("已关闭充值中心");
            return;
        }
        String deviceIccid = SP.getInstance().getDeviceIccid();
        if (TextUtils.isEmpty(deviceIccid)) {
            L.iw("卡到期时间:没有设备Iccid码");
            //没有设备
            return;
        }
        // Failures are ignored, so the screen keeps its previous texts and mDeviceStop.
        mAppHttpUtils.postSimInfo(deviceIccid, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T response) {
                super.onSuccess(response);
                if (response instanceof SimInfoHttpBean) {
                    SimInfoBean data = ((SimInfoHttpBean) response).getData();
                    // A reply without data clears the saved maturity time and keeps the previous
                    // mSimInfoBean and texts.
                    if (data == null) {
                        SP.getInstance().setSimMaturityTime("");
                        return;
                    }
                    mSimInfoBean = data;
                    initSimInfo();
                }
            }

            @Override
            public <T> void onFail(T response) {

            }
        });

    }


    @Override
    protected void uiHandlerMessage(Message msg) {

    }

    @Override
    protected void initView() {
        mImgSimLogo = findViewById(R.id.img_sim_logo);
        mTvSimIccidNumber = findViewById(R.id.tv_sim_iccid_number);
        mTvSimCardMaturity = findViewById(R.id.tv_sim_card_maturity);
        mTvSimCardTips = findViewById(R.id.tv_sim_card_tips);
        mTvSimCardRechargeTips = findViewById(R.id.tv_sim_card_recharge_tips);
        mTvSimGotoRecharge = findViewById(R.id.tv_sim_goto_recharge);
        // Button visibility is decided once here; onClick checks the same switch again.
        if (AppConfig.isStopPay()) {
            mTvSimGotoRecharge.setVisibility(View.GONE);
        } else {
            mTvSimGotoRecharge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after a successful jump to recharge. The flag is cleared so later resumes
        // don't repeat the refresh. initSimInfo reads AppConfig when its reply arrives.
        if (mGotoRecharge) {
            refreshSimInfo();
            refreshSimConfig();
            mGotoRecharge = false;
        }
    }

    public void refreshSimConfig() {

        // Applies the saved config to AppConfig at once, then fetches the remote config file.
        // Without a saved config, nothing is applied or fetched.
        SimRechargeInfoBean simConfig = SP.getInstance().getSimConfig();
        if (simConfig == null) {
            return;
        }
        AppConfig.ADVANCE_STOP_RECHARGE_DAY = simConfig.getStopRechargeDay();
        AppConfig.ADVANCE_DAY = simConfig.getStopPlayDay();
        AppConfig.CARD_REMINDER_MONTH = simConfig.getTipsRechargeTime() ;
        AppConfig.CARD_WARN_MONTH = simConfig.getWarnRechargeTime() ;
        AppConfig.STOP_PLAY_TIPS_DAY = simConfig.getStopPlayTipsDay() ;
        AppConfig.STOP_PLAY_TIPS_DAY = simConfig.getStopPlayTipsDay();
        AppConfig.STOP_PAY = simConfig.getStopPay();

        // The remote file's sim section is used when present; otherwise the saved config is
        // applied and stored again. AppConfig and SP change only when a non-null bean arrives.
        OssConfigUtils.getInstance().getOssFileConfig("app/config/app54/defaultConfig.txt", new OnOssConfigListener<OssConfigBean>(){
            @Override
            public void onSuccess(OssConfigBean t) {
                if(t!=null){
                    L.iw("卡配置信息:" + t.toString());
                    SimRechargeInfoBean simInfo = t.getSimInfo();
                    // 新配置缺失时沿用已保存的配置
                    SimRechargeInfoBean newConfig = simInfo != null ? simInfo : simConfig;
                    AppConfig.ADVANCE_STOP_RECHARGE_DAY = newConfig.getStopRechargeDay();
                    AppConfig.ADVANCE_DAY = newConfig.getStopPlayDay();
                    AppConfig.CARD_REMINDER_MONTH = newConfig.getTipsRechargeTime() ;
                    AppConfig.CARD_WARN_MONTH = newConfig.getWarnRechargeTime() ;
                    AppConfig.STOP_PLAY_TIPS_DAY = newConfig.getStopPlayTipsDay();
                    AppConfig.STOP_PAY = newConfig.getStopPay();

                    SP.getInstance().setSimConfig(newConfig);


                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sim_info;
    }
}
