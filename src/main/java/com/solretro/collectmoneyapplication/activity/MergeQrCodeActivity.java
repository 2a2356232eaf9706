/*
 * Lets the user pick a commodity, scan up to two payment codes into two slots (type 1 "wx", type 2
 * "zfb"), then pay for an order that merges those codes into one. A slot tap runs
 * checkCameraPermissions, then startScanCode; onActivityResult posts the scan text through the
 * handler to uiHandlerMessage, and showQrCode accepts it by storing the URL as the image view's
 * tag and the bitmap as the delete view's tag. Confirming copies the tags into
 * mSelectCommodityInfoBean and calls gotoOrder, which creates a paid or free order. The paid path
 * launches external payment and sets mGotoPay, so the next onResume asks the user and calls
 * checkOrderStatus; the free path calls checkOrderStatus after a delay. checkOrderStatus leads to
 * mergeQrCode, then moveOrder, which resets the screen and opens the edit screen; each network
 * step has its own retry counter, and all steps share one loading dialog.
 */
package com.solretro.collectmoneyapplication.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.viewpager.widget.ViewPager;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.CommodityListPagerAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.http.AppConfigurationInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.FileUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.BaseStringHttpBean;
import com.solretro.httplibrary.app.bean.AppConfigurationInfoBean;
import com.solretro.httplibrary.bean.CommodityOrderBean;
import com.solretro.httplibrary.bean.CommodityOrderListBean;
import com.solretro.httplibrary.bean.OrderInfoBean;
import com.solretro.httplibrary.utils.EncryptUtils;
import com.solretro.httplibrary.utils.SPHttp;
import com.solretro.thirdlibrary.ThirdLoginShare;
import com.solretro.zxinglibrary.util.CodeUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Overrides the base activity's hooks for layout, views, listeners, data and handler messages, and
 * is itself the click listener for every view wired in initListener.
 */
public class MergeQrCodeActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Passed to startActivityForResult in startScanCode and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_SCAN = 1;
    /**
     * Message code that onActivityResult sends and uiHandlerMessage matches to route a scan result
     * to showQrCode.
     */
    private static final int REFRESH_QR_CODE = 0x0002;
    /**
     * Commodities copied from AppConfig and shared by all three list fragments; element 0 is the
     * default selection after initData and after a successful move.
     */
    private ArrayList<CommodityInfoBean> mInfoBeanList;
    private List<CommodityListFragment> mCommodityListFragments;

    private TabLayout tabLayout;
    private ViewPager vp_commodity_list;

    private CommodityListPagerAdapter mCommodityListPagerAdapter;
    /**
     * Working clone of the chosen commodity: confirming writes the codes and name into it, and the
     * order calls fill in id, order id and create time, which later steps read back.
     */
    private CommodityInfoBean mSelectCommodityInfoBean;
    private TextView tv_help_merge_qrcode;
    private TextView tv_merge_wx_qrcode_help;
    private TextView tv_merge_zfb_qrcode_help;
    private ImageView img_merge_wx_qrcode;
    private ImageView img_merge_zfb_qrcode;
    private TextView tv_merge_wx_qrcode_delete;
    private TextView tv_merge_zfb_qrcode_delete;
    private TextView tv_merge_qrcode_ok;
    private EditText et_qr_code_name;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    /**
     * Set once a paid order is created and payment is launched; showPayResult consumes it on the
     * next onResume.
     */
    private boolean mGotoPay;
    private AppHttpUtils mAppHttpUtils;
    private Gson mGson;
    /**
     * Consecutive failed merge attempts, counting both failed requests and empty merge URLs; reset
     * whenever a merge path is set.
     */
    private int mMergeQrCodeErrNumber;

    /**
     * Set when a slot image or delete button is tapped, so the later scan result lands in the slot
     * the user chose.
     */
    private int mSelectType = 0;//0：什么都没选择，1：微信二维码，2：支付宝二维码

    /**
     * Default help pages; initHelpUrl replaces each one when the stored configuration holds a
     * matching entry.
     */
    private String mMergeQrCodeHelp = "https://help-resource.example/collectMoney/help/qr_code/merge_qr_code_help.html";
    private String mWxQrCodeHelp = "https://help-resource.example/collectMoney/help/qr_code/wx_qr_code_help.html";
    private String mZfbQrCodeHelp = "https://help-resource.example/collectMoney/help/qr_code/zfb_qr_code_help.html";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_merge_qr_code;
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
        // Only scan-result messages are handled; arg1 carries the slot type and obj carries the
        // scanned text.
        if (msg.what == REFRESH_QR_CODE) {
            String res = (String) msg.obj;
            int type = msg.arg1;
            showQrCode(type, res);
        }
    }

    /**
     * A non-empty res is rendered as a 150 dp code with the slot's icon and accepted only if it
     * starts with that slot's expected prefix. A rejected prefix shows a hint dialog and leaves
     * the slot's earlier content in place. A null or empty res resets the slot to its default
     * image with an empty tag. Types other than 1 and 2 do nothing.
     */
    private void showQrCode(int type, String res) {
        if (!TextUtils.isEmpty(res)) {
            if (type == 1) {
                //拼接展示图片
                Bitmap code = CodeUtils.createQRCode(res, dp2px(150), BitmapFactory.decodeResource(getResources(), R.mipmap.money_code_wechat_icon));
                // The bitmap is stored only when the code is accepted into the slot.
                if (code == null) {
                    // A failed render clears the slot, and the empty tag makes the confirm step
                    // treat it as empty.
                    img_merge_wx_qrcode.setImageResource(R.mipmap.money_code_wechat_icon_default);
                    img_merge_wx_qrcode.setTag("");
                    tv_merge_wx_qrcode_delete.setVisibility(View.GONE);
                } else {
                    // Only text with this prefix is accepted into the type 1 slot; anything else
                    // keeps the old tag and shows an error hint.
                    if (res.startsWith("https://payapp.weixin.qq.com")) {
                        // upLoadWxQrCode later reads the bitmap back from this tag.
                        tv_merge_wx_qrcode_delete.setTag(code);
                        img_merge_wx_qrcode.setImageBitmap(code);
                        img_merge_wx_qrcode.setTag(res);
                        tv_merge_wx_qrcode_delete.setVisibility(View.VISIBLE);
                    } else {
                        //二维码不正确
                        HintDataDialogFragment.newInstance()
                                .setTitle(getString(R.string.tips_title), 0)
                                .setContent(getString(R.string.wx_qr_code_err_tips), true)
                                .setCancel(null, 0)
                                .setOk(getString(R.string.ok_bt), 0)
                                .show(getSupportFragmentManager());
                    }
                }
            } else if (type == 2) {
                // The type 2 slot follows the same render, prefix check and accept steps as type
                // 1.
                Bitmap code = CodeUtils.createQRCode(res, dp2px(150), BitmapFactory.decodeResource(getResources(), R.mipmap.money_code_zhifubao_icon));
                tv_merge_zfb_qrcode_delete.setTag(code);
                if (code == null) {
                    img_merge_zfb_qrcode.setImageResource(R.mipmap.money_code_zhifubao_icon_default);
                    img_merge_zfb_qrcode.setTag("");
                    tv_merge_zfb_qrcode_delete.setVisibility(View.GONE);
                } else {
                    // Prefix check for the type 2 slot; a mismatch shows an error dialog.
                    if (res.startsWith("https://qr.alipay.com")) {
                        img_merge_zfb_qrcode.setImageBitmap(code);
                        img_merge_zfb_qrcode.setTag(res);
                        tv_merge_zfb_qrcode_delete.setVisibility(View.VISIBLE);
                    } else {
                        //二维码不正确
                        HintDataDialogFragment.newInstance()
                                .setTitle(getString(R.string.tips_title), 0)
                                .setContent(getString(R.string.zfb_qr_code_err_tips), true)
                                .setCancel(null, 0)
                                .setOk(getString(R.string.ok_bt), 0)
                                .show(getSupportFragmentManager());
                    }
                }
            }
        } else {
            // The null/empty branch is used by the delete buttons and by moveOrder to clear both
            // slots.
            if (type == 1) {
                img_merge_wx_qrcode.setImageResource(R.mipmap.money_code_wechat_icon_default);
                img_merge_wx_qrcode.setTag("");
                tv_merge_wx_qrcode_delete.setVisibility(View.GONE);
            } else if (type == 2) {
                img_merge_zfb_qrcode.setImageResource(R.mipmap.money_code_zhifubao_icon_default);
                tv_merge_zfb_qrcode_delete.setVisibility(View.GONE);
                img_merge_zfb_qrcode.setTag("");
            }
        }
    }

    @Override
    protected void initListener() {
        // Every view here is dereferenced, so initView must already have found them.
        tv_help_merge_qrcode.setOnClickListener(this);
        tv_merge_wx_qrcode_help.setOnClickListener(this);
        tv_merge_zfb_qrcode_help.setOnClickListener(this);
        img_merge_wx_qrcode.setOnClickListener(this);
        img_merge_zfb_qrcode.setOnClickListener(this);
        tv_merge_wx_qrcode_delete.setOnClickListener(this);
        tv_merge_zfb_qrcode_delete.setOnClickListener(this);
        tv_merge_qrcode_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The help entries open whatever URL each field holds, which initHelpUrl may have
        // replaced.
        if (id == R.id.tv_help_merge_qrcode) {
            AppStart.startWeb(mContext, getString(R.string.product_description), mMergeQrCodeHelp, 0);
        } else if (id == R.id.tv_merge_wx_qrcode_help) {
            AppStart.startWeb(mContext, getString(R.string.wx_collection_code_tutorial), mWxQrCodeHelp, 0);
        } else if (id == R.id.tv_merge_zfb_qrcode_help) {
            AppStart.startWeb(mContext, getString(R.string.zfb_collection_code_tutorial), mZfbQrCodeHelp, 0);
        } else if (id == R.id.tv_merge_wx_qrcode_delete) {
            // Deleting passes null to showQrCode, which resets the slot and hides its delete
            // button.
            mSelectType = 1;
            showQrCode(mSelectType, null);
        } else if (id == R.id.tv_merge_zfb_qrcode_delete) {
            mSelectType = 2;
            showQrCode(mSelectType, null);
        } else if (id == R.id.img_merge_wx_qrcode) {
            // The scan result only comes back later in onActivityResult, so setting mSelectType
            // after this call still happens before it is read.
            checkCameraPermissions();
            mSelectType = 1;
        } else if (id == R.id.img_merge_zfb_qrcode) {
            checkCameraPermissions();
            mSelectType = 2;
        } else if (id == R.id.tv_merge_qrcode_ok) {
            // The tags are unset (null) until a slot is first rendered or cleared;
            // TextUtils.isEmpty treats null and "" alike.
            String wxQrCode = (String) img_merge_wx_qrcode.getTag();
            String zfbQrCode = (String) img_merge_zfb_qrcode.getTag();
            String name = et_qr_code_name.getText().toString().trim();
            // Only both slots empty is rejected; one empty slot is allowed, and mergeQrCode then
            // uses the other URL as it is.
            if (TextUtils.isEmpty(wxQrCode) && TextUtils.isEmpty(zfbQrCode)) {
                MyToast.makeText(mContext, getString(R.string.qr_code_empty_tips), Toast.LENGTH_LONG);
                return;
            }
            // Every route through mergeQrCode overwrites this path before moveOrder sends the
            // bean.
            mSelectCommodityInfoBean.setMergeUrlPath("http://merge-manage.example/");
            mSelectCommodityInfoBean.setWxPlayUrl(wxQrCode);
            mSelectCommodityInfoBean.setZfbPlayUrl(zfbQrCode);
            mSelectCommodityInfoBean.setName(name);

            // Integer division, so a money value of 2500 shows 25, and any remainder below 100 is
            // dropped from the displayed price.
            int price = mSelectCommodityInfoBean.getMoney() / 100;
            String show = String.format(getString(R.string.qr_code_price_info), price);
            // Only the OK action continues to gotoOrder; nothing else happens if the dialog is
            // cancelled.
            HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.tips_title), 0)
                    .setContent(show, true)
                    .setCancel("", 0)
                    .setOk(getString(R.string.goto_pay), 0)
                    .setCancelBlank(false)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View view) {
                            gotoOrder(mSelectCommodityInfoBean);
                        }
                    })
                    .show(getSupportFragmentManager());
        }
    }

    /**
     * 跳转去购买界面
     */
    private void gotoOrder(CommodityInfoBean commodityInfoBean) {
        // The loading dialog stays up across the whole order, status, merge and move chain until
        // one of those steps dismisses it.
        showDialog();
        if (mGson == null) {
            mGson = new Gson();
        }
        // The serialized bean, with its codes and name, becomes the order request body.
        String json = mGson.toJson(commodityInfoBean);

        int money = commodityInfoBean.getMoney();
        // The order path is looked up by the money value as a string key, e.g. 2500 looks up
        // "2500", for both the paid and free branches.
        String orderPath = AppConfig.QR_CODE_PRICE_ORDER.get(String.valueOf(money));
        // A positive amount takes the paid route; zero or below takes the signed free route.
        if (money > 0) {
            mAppHttpUtils.postAddOrder(orderPath, json, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T jsonStr) {
                    super.onSuccess(jsonStr);
                    // Only a CommodityOrderBean response is used; its id, device serial and create
                    // time are copied into the selection for the status, merge and move calls.
                    if (jsonStr instanceof CommodityOrderBean) {
                        OrderInfoBean orderInfoBean = ((CommodityOrderBean) jsonStr).getData();
                        mSelectCommodityInfoBean.setId(orderInfoBean.getId());
                        mSelectCommodityInfoBean.setOrderId(orderInfoBean.getDeviceSn());
                        mSelectCommodityInfoBean.setCreateTime(orderInfoBean.getCreateTime());
                        // Raised before payment is launched so that the activity's next onResume
                        // shows the payment result dialog.
                        mGotoPay = true;
                        //跳转支付
                        ThirdLoginShare.getInstance().wxAppletsQrCode(orderInfoBean.getDeviceSn(), "" + orderInfoBean.getId());
                    }
                    // The dialog is dismissed whether or not the response had the expected type.
                    dismissDialog();
                }

                @Override
                public <T> void onFail(T response) {
                    super.onFail(response);
                    dismissDialog();
                }
            });
        } else {
            //获取当前时间
            long dateDefault = System.currentTimeMillis();
            // The sign is built from this date string, the stored token and the random value
            // below; the random value is also sent with the request.
            String date = TimeUtil.getDateDefaultMin(dateDefault);
            String token = SPHttp.getInstance().getToken();
            // Random string from EncryptUtils with the bounds 1 and 1000000.
            String random = EncryptUtils.getRandom(1, 1000000);
            int sign = mAppHttpUtils.getSign(date, token, random);

            mAppHttpUtils.postAddOrderFree(sign, random, orderPath, json, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T jsonStr) {
                    super.onSuccess(jsonStr);
                    if (jsonStr instanceof CommodityOrderBean) {
                        OrderInfoBean orderInfoBean = ((CommodityOrderBean) jsonStr).getData();
                        mSelectCommodityInfoBean.setId(orderInfoBean.getId());
                        mSelectCommodityInfoBean.setOrderId(orderInfoBean.getDeviceSn());
                        mSelectCommodityInfoBean.setCreateTime(orderInfoBean.getCreateTime());
                        //查询订单的状态
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkOrderStatus(mSelectCommodityInfoBean, false);
                            }
                        }, 1000);
                    }
                }

                @Override
                public <T> void onFail(T response) {
                    super.onFail(response);
                    dismissDialog();
                }
            });
        }
    }

    /**
     * Runs on a new thread: reads the type 1 bitmap from the delete view's tag, encodes it to
     * Base64 and uploads it under the user and order id; e.g. user 7 and order 42 give
     * "app/pays/7/42/wechatPay.jpg". The response goes to a default listener, so the result does
     * not affect the merge.
     */
    private void upLoadWxQrCode(long orderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //上传图片
                if (mAppHttpUtils != null) {
                    Bitmap bitmap = (Bitmap) tv_merge_wx_qrcode_delete.getTag();
                    String uploadImg = FileUtils.getInstance().bitmapToBase64(bitmap);
                    String path = "app/pays/" + SP.getInstance().getUserId() + "/" + orderId + "/wechatPay.jpg";
                    mAppHttpUtils.postUploadImg(path, uploadImg, new OnResponseListenerIm());
                }
            }
        }).start();
    }

    /**
     * Consecutive failed status requests; any success resets it.
     */
    private int mCheckOrderStatusNumber = 0;

    /**
     * isPay is true when the user said the payment succeeded: then a missing order shows a dialog
     * that offers the log screen, while false only shows a toast.
     */
    private void checkOrderStatus(CommodityInfoBean commodityInfoBean, boolean isPay) {
        showDialog();
        if (mGson == null) {
            mGson = new Gson();
        }
        mAppHttpUtils.postOrderStatus(commodityInfoBean.getId(), new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T response) {
                super.onSuccess(response);
                // Any successful response ends the failure streak, whether or not an order is
                // found.
                mCheckOrderStatusNumber = 0;
                if (response instanceof CommodityOrderListBean) {
                    // A non-empty data list means the order exists, so the merge starts while the
                    // loading dialog stays visible.
                    if (((CommodityOrderListBean) response).getData().size() > 0) {
                        //有订单则调用合码接口
                        mergeQrCode(commodityInfoBean);
                    } else {
                        //没有订单
                        dismissDialog();
                        if (isPay) {
                            HintDataDialogFragment.newInstance()
                                    .setTitle(getString(R.string.tips_title), 0)
                                    .setContent(getString(R.string.commodity_pay_check_err_content), true)
                                    .setOk(getString(R.string.ok_bt), 0)
                                    .setCancel(getString(R.string.cancel_bt), 0)
                                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {

                                        @Override
                                        public void onSucceedListener(View view) {
                                            // Accepting opens the merge log screen through
                                            // onClickRight.
                                            onClickRight();
                                        }
                                    }).show(getSupportFragmentManager());
                        } else {
                            MyToast.makeText(mContext, getString(R.string.commodity_pay_check_err_content), Toast.LENGTH_LONG);
                        }
                    }
                } else {
                    //没有订单
                    dismissDialog();
                    // A response of any other type is treated as "no order" and handled the same
                    // way as an empty list.
                    if (isPay) {
                        HintDataDialogFragment.newInstance()
                                .setTitle(getString(R.string.tips_title), 0)
                                .setContent(getString(R.string.commodity_pay_check_err_content), true)
                                .setOk(getString(R.string.ok_bt), 0)
                                .setCancel(getString(R.string.cancel_bt), 0)
                                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {

                                    @Override
                                    public void onSucceedListener(View view) {
                                        onClickRight();
                                    }
                                }).show(getSupportFragmentManager());
                    } else {
                        MyToast.makeText(mContext, getString(R.string.commodity_pay_check_err_content), Toast.LENGTH_LONG);
                    }
                }
            }

            @Override
            public <T> void onFail(T response) {
                // Failures 1 to 3 retry at once; the fourth pushes the counter past 3, so there
                // are at most four attempts before it resets and reports the failure.
                mCheckOrderStatusNumber++;
                if (mCheckOrderStatusNumber > 3) {
                    mCheckOrderStatusNumber = 0;
                    dismissDialog();
                    super.onFail(response);
                } else {
                    checkOrderStatus(commodityInfoBean, isPay);
                }
            }
        });
    }

    /**
     * The name falls back to the merchant string. With one URL empty, no merge request is made and
     * the other URL becomes the merge path: wx "" and zfb "X" give "X". With both set, the type 1
     * image is uploaded and the server merges the two.
     */
    private void mergeQrCode(CommodityInfoBean commodityInfoBean) {
        String name = commodityInfoBean.getName();
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.merchant);
        }
        String wxPlayUrl = commodityInfoBean.getWxPlayUrl();
        String zfbPlayUrl = commodityInfoBean.getZfbPlayUrl();
        String urlPath = "";
        if (TextUtils.isEmpty(wxPlayUrl) || TextUtils.isEmpty(zfbPlayUrl)) {
            if (TextUtils.isEmpty(wxPlayUrl)) {
                urlPath = zfbPlayUrl;
            } else {
                urlPath = wxPlayUrl;
            }
            // No merge request is made on this route, so the failure streak is cleared before
            // moving the order.
            mMergeQrCodeErrNumber = 0;
            commodityInfoBean.setMergeUrlPath(urlPath);
            moveOrder(commodityInfoBean);
        } else {

            // The upload starts on every merge attempt, retries included, and runs apart from the
            // merge request.
            upLoadWxQrCode(commodityInfoBean.getId());

            mAppHttpUtils.postMergerQrCode(commodityInfoBean.getId(), name, commodityInfoBean.getWxPlayUrl(), commodityInfoBean.getZfbPlayUrl(), new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T response) {
                    super.onSuccess(response);
                    // The response data is the merged URL; an empty one counts as a failure.
                    if (response instanceof BaseStringHttpBean) {
                        String url = ((BaseStringHttpBean) response).getData();
                        if (!TextUtils.isEmpty(url)) {
                            mMergeQrCodeErrNumber = 0;
                            commodityInfoBean.setMergeUrlPath(url);
                            moveOrder(commodityInfoBean);
                        } else {
                            // Empty URLs and request failures share one counter, so there are at
                            // most four attempts in total before the operation-failed toast.
                            mMergeQrCodeErrNumber++;
                            if (mMergeQrCodeErrNumber > 3) {
                                mMergeQrCodeErrNumber = 0;
                                dismissDialog();
                                MyToast.makeText(mContext, getString(R.string.operation_failed), Toast.LENGTH_LONG);
                            } else {
                                mergeQrCode(commodityInfoBean);
                            }
                        }
                    }
                }

                @Override
                public <T> void onFail(T response) {
                    mMergeQrCodeErrNumber++;
                    if (mMergeQrCodeErrNumber > 3) {
                        mMergeQrCodeErrNumber = 0;
                        dismissDialog();
                        super.onFail(response);
                    } else {
                        mergeQrCode(commodityInfoBean);
                    }
                }
            });
        }
    }

    /**
     * Consecutive failed move requests; reset only by a successful move.
     */
    private int mMoveOrderErrNumber;

    /**
     * 移动订单
     */
    private void moveOrder(CommodityInfoBean commodityInfoBean) {
        // Sends the final bean, with its merge path, as the move request body for the order id.
        if (mGson == null) {
            mGson = new Gson();
        }

        String json = mGson.toJson(commodityInfoBean);
        L.iw("合码成功:" + json);
        mAppHttpUtils.postMoveOrder(commodityInfoBean.getId(), json, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T response) {
                super.onSuccess(response);
                // A successful move ends the chain: it hides the dialog, resets the selection to
                // the first commodity, clears both slots and the name, then opens the edit screen.
                dismissDialog();
                //刷新选中的商品
                mSelectCommodityInfoBean = mInfoBeanList.get(0).clone();
                refreshFragmentSelectCommodityInfoBean(mSelectCommodityInfoBean);
                showQrCode(1, null);
                showQrCode(2, null);
                et_qr_code_name.setText("");
                mMoveOrderErrNumber = 0;

                Intent intent = new Intent(mContext, MergeQrCodeEditActivity.class);
                // Passes the parameter, which still holds the order id and merge path, because the
                // field now points at a fresh clone.
                intent.putExtra("COMMODITY_INFO", commodityInfoBean);
                startActivity(intent);
            }

            @Override
            public <T> void onFail(T response) {
                // Retries until the counter passes 10, so there are up to eleven failed moves
                // before giving up.
                mMoveOrderErrNumber++;
                if (mMoveOrderErrNumber > 10) {
                    dismissDialog();
                    super.onFail(response);
                } else {
                    moveOrder(commodityInfoBean);
                }
            }
        });
    }

    @Override
    protected void onClickRight() {
        super.onClickRight();
        Intent intent = new Intent(mContext, MergeQrCodeLogActivity.class);
        startActivity(intent);
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }

        mAppHttpUtils = new AppHttpUtils();

        mCommodityListFragments = new ArrayList<>();
        mInfoBeanList = new ArrayList<>();
        mInfoBeanList.addAll(AppConfig.getCommodityList());

        mCommodityListFragments.add(CommodityListFragment.newInstance(1, mInfoBeanList));
        mCommodityListFragments.add(CommodityListFragment.newInstance(2, mInfoBeanList));
        mCommodityListFragments.add(CommodityListFragment.newInstance(3, mInfoBeanList));

        mCommodityListPagerAdapter = new CommodityListPagerAdapter(mContext,
                getSupportFragmentManager(), mCommodityListFragments);
        tabLayout.setupWithViewPager(vp_commodity_list);
        vp_commodity_list.setAdapter(mCommodityListPagerAdapter);


        // Cloned so that edits to the selection never reach the shared list entry.
        mSelectCommodityInfoBean = mInfoBeanList.get(0).clone();
        refreshFragmentSelectCommodityInfoBean(mSelectCommodityInfoBean);

        initHelpUrl();
    }

    //刷新使用帮助链接
    private void initHelpUrl() {
        try {
            AppConfigurationInfoUtils appConfigurationInfoUtils = new AppConfigurationInfoUtils();
            appConfigurationInfoUtils.refreshUseHelp();

            String mergeQrCodeUseHelp = SP.getInstance().getMergeQrCodeUseHelp("");
            if (!TextUtils.isEmpty(mergeQrCodeUseHelp)) {
                Gson gson = new Gson();
                List<AppConfigurationInfoBean> list = gson.fromJson(mergeQrCodeUseHelp, new TypeToken<ArrayList<AppConfigurationInfoBean>>() {
                }.getType());
                if (list != null && list.size() > 0) {
                    for (AppConfigurationInfoBean infoBean : list) {
                        // Labels are compared without regard to case; if two entries share a
                        // label, the later one wins.
                        if (infoBean.getAppShowLocation().equalsIgnoreCase("合并收款码使用帮助")) {
                            mMergeQrCodeHelp = infoBean.getAppContext();
                        } else if (infoBean.getAppShowLocation().equalsIgnoreCase("微信收款码使用帮助")) {
                            mWxQrCodeHelp = infoBean.getAppContext();
                        } else if (infoBean.getAppShowLocation().equalsIgnoreCase("支付宝收款码使用帮助")) {
                            mZfbQrCodeHelp = infoBean.getAppContext();
                        }
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择商品
     */
    public void selectCommodity(CommodityInfoBean infoBean) {
        mSelectCommodityInfoBean = infoBean.clone();
        refreshFragmentSelectCommodityInfoBean(mSelectCommodityInfoBean);
        L.i("当前选中的商品:" + mSelectCommodityInfoBean.toString());
    }

    /**
     * Stores the bean as the selection and pushes its id to each fragment, keeping all three pages
     * in step with the current choice.
     */
    private void refreshFragmentSelectCommodityInfoBean(CommodityInfoBean infoBean) {
        mSelectCommodityInfoBean = infoBean;
        for (CommodityListFragment commodityListFragment : mCommodityListFragments) {
            commodityListFragment.setSelectId(mSelectCommodityInfoBean.getId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.public_toolbar_menu, menu);
        // The shared toolbar menu's right item gets the record icon; returning true shows the
        // menu.
        MenuItem item = menu.findItem(R.id.img_public_right);
        if (item != null) {
            item.setIcon(R.mipmap.money_code_record_icon);
        }
        return true;
    }

    @Override
    protected void initView() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        vp_commodity_list = (ViewPager) findViewById(R.id.vp_commodity_list);
        tv_help_merge_qrcode = (TextView) findViewById(R.id.tv_help_merge_qrcode);
        tv_merge_wx_qrcode_help = (TextView) findViewById(R.id.tv_merge_wx_qrcode_help);
        tv_merge_zfb_qrcode_help = (TextView) findViewById(R.id.tv_merge_zfb_qrcode_help);
        img_merge_wx_qrcode = (ImageView) findViewById(R.id.img_merge_wx_qrcode);
        img_merge_zfb_qrcode = (ImageView) findViewById(R.id.img_merge_zfb_qrcode);
        tv_merge_wx_qrcode_delete = (TextView) findViewById(R.id.tv_merge_wx_qrcode_delete);
        tv_merge_zfb_qrcode_delete = (TextView) findViewById(R.id.tv_merge_zfb_qrcode_delete);
        tv_merge_qrcode_ok = (TextView) findViewById(R.id.tv_merge_qrcode_ok);
        et_qr_code_name = (EditText) findViewById(R.id.et_qr_code_name);
    }

    @Override
    protected void onResume() {
        // showPayResult runs on every resume but acts only when a payment was launched.
        super.onResume();
        showPayResult();
    }

    /**
     * 显示支付结果
     */
    private void showPayResult() {
        // The flag is cleared before the dialog, so the result question is asked only once per
        // payment.
        if (mGotoPay) {
            mGotoPay = false;
            HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.tips_title), 0)
                    .setContent(getString(R.string.payment_successful), true)
                    .setOk(getString(R.string.successful_operation), 0)
                    .setCancel(getString(R.string.operation_failed), 0)
                    .setCancelBlank(false)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View view) {
                            // OK means the user reports success (isPay true); cancel still checks,
                            // but only toasts if no order is found.
                            checkOrderStatus(mSelectCommodityInfoBean, true);
                        }

                        @Override
                        public void onCancelListener(View view) {
                            checkOrderStatus(mSelectCommodityInfoBean, false);
                        }
                    })
                    .show(getSupportFragmentManager());
        }
    }


    /**
     * 检查打开相机的权限
     */
    @AfterPermissionGranted(1)
    private void checkCameraPermissions() {
        // The AfterPermissionGranted(1) annotation makes EasyPermissions call this method again
        // once request code 1 is granted, so the scan starts after approval.
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            startScanCode();
        } else {
            HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.tips_title), 0)
                    .setContent(getString(R.string.shooting_permission), true)
                    .setOk(getString(R.string.ok_bt), 0)
                    .setCancel(getString(R.string.cancel_bt), 0)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {

                        @Override
                        public void onSucceedListener(View view) {
                            // Request code 1 must match the annotation value for the automatic
                            // rerun to happen.
                            EasyPermissions.requestPermissions(MergeQrCodeActivity.this, getString(R.string.shooting_permission), 1, perms);
                        }
                    }).show(getSupportFragmentManager());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the annotated method after a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 扫描二维码
     */
    public void startScanCode() {
        ActivityOptionsCompat optionsCompat;
        // The scan screen opens with custom enter and exit animations; its result comes back in
        // onActivityResult under REQUEST_CODE_SCAN.
        optionsCompat = ActivityOptionsCompat.makeCustomAnimation(mContext, R.anim.in, R.anim.out);
        Intent intent = new Intent(mContext, QrCodeScanActivity.class);
        intent.putExtra("SCAN_TYPE_BIND_DEVICE", false);
        startActivityForResult(intent, REQUEST_CODE_SCAN, optionsCompat.toBundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed scans are ignored, and so is a null result intent.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        if (REQUEST_CODE_SCAN == requestCode) {
            if (data != null) {
                // Non-empty text is sent through the handler with the current slot type, so
                // rendering runs in uiHandlerMessage; empty text shows an error toast.
                String result = data.getStringExtra("SCAN_RESULT");
                if (!TextUtils.isEmpty(result)) {
                    Message msg = Message.obtain();
                    msg.arg1 = mSelectType;
                    msg.obj = result;
                    msg.what = REFRESH_QR_CODE;
                    mHandler.sendMessage(msg);
                } else {
                    MyToast.makeText(mContext, getString(R.string.check_img_qr_code_err), Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * 根据手机的分辨率从dp的单位转换成px,保证尺寸大小不变
     */
    private int dp2px(float dp) {
        // Scales by screen density and truncates: 150 dp at density 2.0 gives 300 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }

    private void showDialog() {
        // One loading dialog is created lazily and reused; retries call show again on the same
        // instance.
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance()
                    .setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissDialog() {
        // Calling this before any showDialog does nothing.
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }
}
