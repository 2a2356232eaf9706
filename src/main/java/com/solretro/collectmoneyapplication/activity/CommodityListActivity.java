/*
 * Lets the user pick a new commodity style from three tabbed pages and pay for it, then returns
 * the ordered item to the calling screen. Each CommodityListFragment page filters the shared list
 * and forwards item taps to selectCommodity. After the price is confirmed, gotoOrder creates the
 * order. For a positive price it uses postAddOrder and then calls ThirdLoginShare.wxAppletsQrCode,
 * and onResume then asks the user how payment went. For a zero or negative price it uses a signed
 * postAddOrderFree. Both paths end in checkOrderStatus, which finishes the screen with RESULT_OK
 * once the server reports the order.
 */
package com.solretro.collectmoneyapplication.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.CommodityListPagerAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.CommodityOrderBean;
import com.solretro.httplibrary.bean.CommodityOrderListBean;
import com.solretro.httplibrary.bean.OrderInfoBean;
import com.solretro.httplibrary.utils.EncryptUtils;
import com.solretro.httplibrary.utils.SPHttp;
import com.solretro.thirdlibrary.ThirdLoginShare;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表
 */
public class CommodityListActivity extends AppBaseActivity {

    private TabLayout tabLayout;
    private ViewPager vp_commodity_list;
    private CommodityListPagerAdapter mCommodityListPagerAdapter;
    /**
     * Three pages, for types 1, 2 and 3. Each page receives the full list and keeps only its own
     * type.
     */
    private List<CommodityListFragment> mCommodityListFragments;

    private ArrayList<CommodityInfoBean> mInfoBeanList;
    private AppHttpUtils mAppHttpUtils;
    /**
     * Set after a paid order hands off to ThirdLoginShare. onResume reads it and clears it, so the
     * payment question appears only once after the user returns.
     */
    private boolean mGotoPay;
    /**
     * The item being ordered. Order callbacks write the server id, device SN and creation time
     * into it, and checkOrderStatus later reads its id.
     */
    private CommodityInfoBean mSelectCommodityInfoBean;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    /**
     * The style the caller passed in as COMMODITY_INFO. Choosing a style with the same background
     * path is refused.
     */
    private CommodityInfoBean mCurrentCommodityInfoBean;
    private Gson mGson;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_commodity_list;
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        mAppHttpUtils = new AppHttpUtils();
        mCommodityListFragments = new ArrayList<>();
        mInfoBeanList = new ArrayList<>();
        // Copies the configured list into an ArrayList, which the fragments need for
        // Bundle.putParcelableArrayList.
        mInfoBeanList.addAll(AppConfig.getCommodityList());
        mCommodityListFragments.add(CommodityListFragment.newInstance(1, mInfoBeanList));
        mCommodityListFragments.add(CommodityListFragment.newInstance(2, mInfoBeanList));
        mCommodityListFragments.add(CommodityListFragment.newInstance(3, mInfoBeanList));
        mCommodityListPagerAdapter = new CommodityListPagerAdapter(mContext, getSupportFragmentManager(), mCommodityListFragments);
        tabLayout.setupWithViewPager(vp_commodity_list);
        vp_commodity_list.setAdapter(mCommodityListPagerAdapter);
        Intent intent = getIntent();
        // Null when the caller passed no COMMODITY_INFO. selectCommodity checks for null before
        // comparing.
        mCurrentCommodityInfoBean = intent.getParcelableExtra("COMMODITY_INFO");
    }

    /**
     * Entry point for item taps on the pages. It rejects the style already in use, comparing
     * background paths without regard to case, and otherwise asks the user to confirm the price
     * before any order is made.
     */
    public void selectCommodity(CommodityInfoBean commodityInfoBean) {
        if (mCurrentCommodityInfoBean != null && mCurrentCommodityInfoBean.getBgUrlPath().equalsIgnoreCase(commodityInfoBean.getBgUrlPath())) {
            MyToast.makeText(mContext, getString(R.string.select_style_same), Toast.LENGTH_LONG);
            return;
        }
        // Integer division drops any remainder, so 1990 is shown as 19 and 50 as 0.
        int price = commodityInfoBean.getMoney() / 100;
        String format = String.format(getString(R.string.qr_code_price_info), price);
        HintDataDialogFragment.newInstance()
                .setTitle(getString(R.string.tips_title), 0)
                .setContent(format, true)
                .setCancel("", 0)
                .setOk(getString(R.string.goto_pay), 0)
                .setCancelBlank(false)
                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                    @Override
                    public void onSucceedListener(View v) {
                        // Stored before the request starts so that the asynchronous callbacks have
                        // an object to fill in.
                        mSelectCommodityInfoBean = commodityInfoBean;
                        gotoOrder(commodityInfoBean);
                    }
                }).show(getSupportFragmentManager());
    }

    private void gotoOrder(CommodityInfoBean commodityInfoBean) {
        showDialog();
        if (mGson == null) {
            mGson = new Gson();
        }
        String json = mGson.toJson(commodityInfoBean);
        int money = commodityInfoBean.getMoney();
        // Looks the amount up as a string key, for example "1990" for money 1990. The id is null
        // when the map has no entry for that amount.
        String id = AppConfig.QR_CODE_PRICE_ORDER.get(String.valueOf(money));

        // A positive amount goes to the paid endpoint. Zero or a negative amount goes to the free
        // endpoint, which needs a signature.
        if (money > 0) {
            mAppHttpUtils.postAddOrder(id, json, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T t) {
                    super.onSuccess(t);
                    if (t instanceof CommodityOrderBean) {
                        CommodityOrderBean commodityOrderBean = (CommodityOrderBean) t;
                        OrderInfoBean data = commodityOrderBean.getData();

                        mSelectCommodityInfoBean.setId(data.getId());
                        mSelectCommodityInfoBean.setOrderId(data.getDeviceSn());
                        mSelectCommodityInfoBean.setCreateTime(data.getCreateTime());

                        // Set before the hand-off so that the next onResume shows the payment
                        // question.
                        mGotoPay = true;
                        ThirdLoginShare.getInstance().wxAppletsQrCode(data.getDeviceSn(), String.valueOf(data.getId()));
                    }
                    dismissDialog();
                }

                @Override
                public <T> void onFail(T t) {
                    super.onFail(t);
                    dismissDialog();
                }
            });
        } else {
            // The sign is computed by getSign from three values: the current time formatted to the
            // minute, the stored token, and a random value from EncryptUtils.getRandom(1,
            // 1000000). The random value is sent along with the sign.
            String date = TimeUtil.getDateDefaultMin(System.currentTimeMillis());
            String token = SPHttp.getInstance().getToken();
            String random = EncryptUtils.getRandom(1, 1000000);
            int sign = mAppHttpUtils.getSign(date, token, random);
            mAppHttpUtils.postAddOrderFree(sign, random, id, json, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T t) {
                    super.onSuccess(t);
                    if (t instanceof CommodityOrderBean) {
                        CommodityOrderBean commodityOrderBean = (CommodityOrderBean) t;
                        OrderInfoBean data = commodityOrderBean.getData();
                        mSelectCommodityInfoBean.setId(data.getId());
                        mSelectCommodityInfoBean.setOrderId(data.getDeviceSn());
                        mSelectCommodityInfoBean.setCreateTime(data.getCreateTime());
                        // On success the loading dialog stays open. After 1000 ms,
                        // checkOrderStatus runs without the failure alert, and either finishes the
                        // screen or dismisses the dialog.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkOrderStatus(mSelectCommodityInfoBean, false);
                            }
                        }, 1000);
                    }

                }

                @Override
                public <T> void onFail(T t) {
                    super.onFail(t);
                    dismissDialog();
                }
            });


        }

    }

    /**
     * Counts consecutive failed status requests across recursive calls. It resets on any success
     * and after giving up.
     */
    private int mCheckOrderStatusNumber = 0;

    /**
     * Asks the server for the status of the order with this item's id. A non-empty data list means
     * the order is found. An empty list or an unexpected response type shows the error dialog only
     * when alertPayResult is true, and that dialog's confirm button calls onClickRight.
     */
    private void checkOrderStatus(CommodityInfoBean commodityInfoBean, boolean alertPayResult) {
        showDialog();
        if (mGson == null) {
            mGson = new Gson();
        }
        mAppHttpUtils.postOrderStatus(commodityInfoBean.getId(), new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                mCheckOrderStatusNumber = 0;
                if (t instanceof CommodityOrderListBean) {
                    CommodityOrderListBean bean = (CommodityOrderListBean) t;
                    if (bean.getData().size() > 0) {
                        // Reuses the launching intent as the result, so it keeps the original
                        // extras, with COMMODITY_INFO replaced by the ordered item and its new id,
                        // order id and creation time.
                        Intent intent = getIntent();
                        intent.putExtra("COMMODITY_INFO", commodityInfoBean);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        dismissDialog();
                        if (alertPayResult) {
                            HintDataDialogFragment.newInstance()
                                    .setTitle(getString(R.string.tips_title), 0)
                                    .setContent(getString(R.string.commodity_pay_check_err_content), true)
                                    .setOk(getString(R.string.ok_bt), 0)
                                    .setCancel(getString(R.string.cancel_bt), 0)
                                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                        @Override
                                        public void onSucceedListener(View v) {
                                            onClickRight();
                                        }
                                    }).show(getSupportFragmentManager());
                        }

                    }
                } else {
                    dismissDialog();
                    if (alertPayResult) {
                        HintDataDialogFragment.newInstance()
                                .setTitle(getString(R.string.tips_title), 0)
                                .setContent(getString(R.string.commodity_pay_check_err_content), true)
                                .setOk(getString(R.string.ok_bt), 0)
                                .setCancel(getString(R.string.cancel_bt), 0)
                                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                    @Override
                                    public void onSucceedListener(View v) {
                                        onClickRight();
                                    }
                                }).show(getSupportFragmentManager());
                    }
                }
            }

            @Override
            public <T> void onFail(T t) {
                // Retries immediately. The 1st, 2nd and 3rd failures raise the count to 1, 2 and 3
                // and retry. The 4th failure makes it 4, which is greater than 3, so it resets,
                // dismisses the dialog and reports the failure. That makes four requests in total.
                mCheckOrderStatusNumber++;
                if (mCheckOrderStatusNumber > 3) {
                    mCheckOrderStatusNumber = 0;
                    dismissDialog();
                    super.onFail(t);
                } else {
                    checkOrderStatus(commodityInfoBean, alertPayResult);
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, but it only acts when mGotoPay is set.
        showPayResult();
    }

    private void showPayResult() {
        if (mGotoPay) {
            mGotoPay = false;
            // Either answer checks the order status. Only the successful_operation button alerts
            // if no order is found; the operation_failed button checks silently.
            HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.tips_title), 0)
                    .setContent(getString(R.string.payment_successful), true)
                    .setOk(getString(R.string.successful_operation), 0)
                    .setCancel(getString(R.string.operation_failed), 0)
                    .setCancelBlank(false)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onCancelListener(View v) {
                            checkOrderStatus(mSelectCommodityInfoBean, false);
                        }

                        @Override
                        public void onSucceedListener(View v) {
                            checkOrderStatus(mSelectCommodityInfoBean, true);
                        }
                    }).show(getSupportFragmentManager());


        }

    }

    @Override
    protected void initView() {
        tabLayout = findViewById(R.id.tabLayout);
        vp_commodity_list = findViewById(R.id.vp_commodity_list);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
    }

    /**
     * A single loading dialog instance is reused for every request on this screen.
     */
    private void showDialog() {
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
