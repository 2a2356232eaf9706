/*
 * Shows a merged payment QR code built from a commodity bean passed in the launching intent. The
 * user can change its logo, its layout style or its WeChat payment link, and can save the rendered
 * card to the gallery. initQrCode is the one redraw path: it inflates a style layout, sets the
 * payment labels, draws the QR code locally and swaps the new view into cl_qr_code. Each edit
 * comes back through onActivityResult, updates the shared mCommodityInfoBean and redraws. A new
 * logo or link also uploads an image on a background thread, and every edit path ends in
 * moveOrder, which posts the whole bean to the server.
 */
package com.solretro.collectmoneyapplication.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.FileUtils;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.PhotoUtils;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.ScreenUtils;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.BaseStringHttpBean;
import com.solretro.zxinglibrary.util.CodeUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MergeQrCodeEditActivity extends AppBaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * 存储权限
     */
    public static final int RC_WRITE_EXTERNAL = 1;
    /**
     * 设置图像的选择截图
     */
    public static final int REQUEST_PIC = 2;
    /**
     * 选择样式
     */
    public static final int REQUEST_STYLE = 3;
    /**
     * 图片编辑
     */
    public static final int REQUEST_PIC_EDIT = 4;
    /**
     * 扫码
     */
    public static final int REQUEST_CODE_SCAN = 1;

    /**
     * Container for the current style view; initQrCode replaces its children, and saveQrCode
     * captures it as the saved image.
     */
    private ConstraintLayout cl_qr_code;

    /**
     * These four references first point at views in the activity layout; initQrCodeStyle repoints
     * them to the newest inflated style view, so later updates go to whatever is on screen.
     */
    private ImageView img_qr_code_bg;
    private ImageView img_qr_code_data;
    private TextView tv_qr_code_wx_logo;
    private TextView tv_qr_code_zfu_logo;
    private TextView tv_qr_code_edit_avatar;
    private TextView tv_qr_code_edit_style;
    private TextView tv_merge_qr_code_ok;
    private TextView tv_qr_code_edit_wx_url;

    /**
     * Created in initData; the background workers check it for null before making any request.
     */
    private AppHttpUtils mAppHttpUtils;
    private CommodityInfoBean mCommodityInfoBean;
    /**
     * Counts consecutive failed moveOrder attempts; any success resets it to zero.
     */
    private int mMoveOrderErrNumber = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_merge_qr_code_edit;
    }

    @Override
    protected void initListener() {
        tv_qr_code_edit_avatar.setOnClickListener(this);
        tv_merge_qr_code_ok.setOnClickListener(this);
        tv_qr_code_edit_style.setOnClickListener(this);
        tv_qr_code_edit_wx_url.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps on the avatar, save, style and link buttons; each starts its own flow whose result
        // returns through onActivityResult or a dialog.
        switch (v.getId()) {
            case R.id.tv_qr_code_edit_avatar:
                // The storage check returns false right after it asks for permission, and
                // onPermissionsGranted is empty, so after granting the user must tap again.
                if (checkCameraPermissions()) {
                    // The caller receives RESULT_OK as soon as an edit flow starts, whether or not
                    // the edit is completed.
                    setResult(Activity.RESULT_OK);
                    Intent intent = PhotoUtils.openPhoto();
                    // The picked image comes back under REQUEST_PIC and is then sent on to
                    // cropping.
                    startActivityForResult(intent, REQUEST_PIC);
                }
                break;
            case R.id.tv_merge_qr_code_ok:
                //保存合并后的二维码到本地图库
                if (checkCameraPermissions()) {
                    saveQrCode();
                }
                break;
            case R.id.tv_qr_code_edit_style: {
                //样式编辑，选择不同的支付样式
                setResult(Activity.RESULT_OK);
                Intent intent = new Intent(mContext, CommodityListActivity.class);
                // The bean returned under REQUEST_STYLE is merged with this one in
                // onActivityResult rather than used as it is.
                intent.putExtra("COMMODITY_INFO", mCommodityInfoBean);
                startActivityForResult(intent, REQUEST_STYLE);
                break;
            }
            case R.id.tv_qr_code_edit_wx_url:
                // Confirming this dialog starts the scanner, whose result returns under
                // REQUEST_CODE_SCAN.
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.wx_qr_code_move_tips), true)
                        .setContentTips("注:因微信限制, 目前只支持微信商业版收款码")
                        .setCancel("", 0)
                        .setOk(getString(R.string.change), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                setResult(Activity.RESULT_OK);
                                startScanCode();
                            }
                        }).show(getSupportFragmentManager());
                break;
        }
    }

    /**
     * 保存二维码到图库
     */
    private void saveQrCode() {
        //将二维码组合图保保存到相册
        Bitmap bitmap = ScreenUtils.getViewBitmap(cl_qr_code);
        // The bitmap is taken from the container view, so the saved image matches the screen,
        // including background and payment labels.
        boolean save = FileUtils.getInstance().saveImageToGallery(mContext, bitmap);
        if (save) {
            MyToast.makeText(mContext, R.string.successful_operation, Toast.LENGTH_LONG);
        } else {
            MyToast.makeText(mContext, R.string.operation_failed, Toast.LENGTH_LONG);
        }
    }

    private Gson mGson;

    /**
     * Serializes the whole bean to JSON and posts it under the bean's id; a failure calls this
     * method again with the same bean.
     */
    private void moveOrder(CommodityInfoBean mCommodityInfoBean) {
        if (mGson == null) {
            mGson = new Gson();
        }
        String bean = mGson.toJson(mCommodityInfoBean);
        mAppHttpUtils.postMoveOrder(mCommodityInfoBean.getId(), bean, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                mMoveOrderErrNumber = 0;
            }

            @Override
            public <T> void onFail(T bean) {
                // Trace: failures 1 through 10 raise the counter to 10 and each retries; the 11th
                // consecutive failure makes it 11, which is over 10, so the failure is passed to
                // the base listener instead of retrying again.
                mMoveOrderErrNumber++;
                if (mMoveOrderErrNumber > 10) {
                    super.onFail(bean);
                } else {
                    moveOrder(mCommodityInfoBean);
                }
            }
        });
    }

    /**
     * Runs on a new thread so that base64 encoding and the request stay off the UI thread; it ends
     * by pushing the bean through moveOrder.
     */
    private void upLoadQrCodeAvatar(long orderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mAppHttpUtils != null) {
                    // The logo is read when the thread runs, so it is the bitmap most recently set
                    // on the bean.
                    Bitmap qrCodeLogo = mCommodityInfoBean.getQrCodeLogo();
                    //将bitmap转换为base64
                    String s = FileUtils.getInstance().bitmapToBase64(qrCodeLogo);
                    //上传二维码logo
                    String substring = "app/pays/" + SP.getInstance().getUserId() + "/" + orderId + "/avatar.jpg";
                    // The upload result is not awaited; the logo path is written into the bean
                    // right after posting, and moveOrder then sends that path.
                    mAppHttpUtils.postUploadImg(substring, s, new OnResponseListenerIm());
                    //设置上传的二维码logo地址
                    mCommodityInfoBean.setQrCodeLogoUrlPath("https://files.example/" + substring);
                    //开始移动订单
                    moveOrder(mCommodityInfoBean);
                }
            }
        }).start();
    }

    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;

    @Override
    protected void initData() {
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.merge_successfully);
        }
        mAppHttpUtils = new AppHttpUtils();
        // The screen cannot work without a bean, so a missing extra closes the activity before
        // anything is drawn.
        mCommodityInfoBean = getIntent().getParcelableExtra("COMMODITY_INFO");
        if (mCommodityInfoBean == null) {
            finish();
            return;
        }
        // The first render uses whatever logo bitmap arrived in the intent; downloadQrCodeLogo may
        // redraw later once a remote logo loads.
        initQrCode(mCommodityInfoBean);
        //根据地址下载对应的头像logo
        downloadQrCodeLogo();
        try {
            // Prepares the crop output file and Uri; if this throws, both stay null, and
            // openZoomAct and the REQUEST_PIC_EDIT branch use them as they are.
            mUserPhotoFile = PhotoUtils.getAvatarImageFile(mContext);
            mUserPhotoUri = PhotoUtils.getFileUri(mContext, mUserPhotoFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Chooses a layout by style type; for example, type 2 inflates the second layout. Any value
     * other than 1, 2 or 3 returns null and leaves the view references unchanged.
     */
    private View initQrCodeStyle(CommodityInfoBean commodityInfoBean) {
        View inflate = null;
        switch (commodityInfoBean.getStyleType()) {
            case 1:
                // attachToRoot is false, so the view stays detached until initQrCode has filled it
                // and swaps it in.
                inflate = LayoutInflater.from(mContext).inflate(R.layout.layout_merge_qr_code_edit_1, cl_qr_code, false);
                break;
            case 2:
                inflate = LayoutInflater.from(mContext).inflate(R.layout.layout_merge_qr_code_edit_2, cl_qr_code, false);
                break;
            case 3:
                inflate = LayoutInflater.from(mContext).inflate(R.layout.layout_merge_qr_code_edit_3, cl_qr_code, false);
                break;
        }
        if (inflate != null) {
            img_qr_code_bg = inflate.findViewById(R.id.img_qr_code_bg);
            img_qr_code_data = inflate.findViewById(R.id.img_qr_code_data);
            tv_qr_code_wx_logo = inflate.findViewById(R.id.tv_qr_code_wx_logo);
            tv_qr_code_zfu_logo = inflate.findViewById(R.id.tv_qr_code_zfu_logo);
        }
        return inflate;
    }

    private void downloadQrCodeLogo() {
        Bitmap qrCodeLogo = mCommodityInfoBean.getQrCodeLogo();
        String qrCodeLogoUrlPath = mCommodityInfoBean.getQrCodeLogoUrlPath();
        // Downloads only when the bean has a logo URL but no bitmap, so a logo that came with the
        // intent or was picked locally is not overwritten.
        if (qrCodeLogo == null && !TextUtils.isEmpty(qrCodeLogoUrlPath)) {
            // Memory and disk caches are skipped, so each call fetches the logo from the network
            // again.
            Glide.with(mContext).asBitmap().load(qrCodeLogoUrlPath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // Redrawing with a non-null logo also reaches the upload branch in initQrCode.
                    mCommodityInfoBean.setQrCodeLogo(resource);
                    initQrCode(mCommodityInfoBean);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }
    }


    /**
     * Every call inflates a fresh style layout in place of the one in cl_qr_code. Any exception is only
     * printed, so a failed render leaves the screen as it was.
     */
    private void initQrCode(CommodityInfoBean mCommodityInfoBean) {
        try {
            // The style view is inflated first, so the setVisibility calls below act on the new
            // view's labels.
            View mQrCodeView = initQrCodeStyle(mCommodityInfoBean);
            // Replacing the field here is how a bean returned from the style screen becomes the
            // working bean.
            this.mCommodityInfoBean = mCommodityInfoBean;
            tv_qr_code_wx_logo.setVisibility(View.VISIBLE);
            tv_qr_code_zfu_logo.setVisibility(View.VISIBLE);
            String bgImgApiImgUrl = mCommodityInfoBean.getBgUrlPath();
            String wechat = mCommodityInfoBean.getWxPlayUrl();
            String zfb = mCommodityInfoBean.getZfbPlayUrl();
            String zxinglibraryQrCode = mCommodityInfoBean.getMergeUrlPath();
            Bitmap qrCodeLogo = mCommodityInfoBean.getQrCodeLogo();
            if (TextUtils.isEmpty(wechat)) {
                tv_qr_code_wx_logo.setVisibility(View.GONE);
            } else {
                tv_qr_code_wx_logo.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(zfb)) {
                tv_qr_code_zfu_logo.setVisibility(View.GONE);
            } else {
                tv_qr_code_zfu_logo.setVisibility(View.VISIBLE);
            }
            /*是否需要显示微信转移按钮*/
            if (TextUtils.isEmpty(wechat) || (!wechat.startsWith("wxp")) || TextUtils.isEmpty(zfb)) {
                tv_qr_code_edit_wx_url.setVisibility(View.GONE);
            } else {
                tv_qr_code_edit_wx_url.setVisibility(View.VISIBLE);
            }
            //加载本地合并后的二维码
            Bitmap codeImg180 = CodeUtils.createQRCode(zxinglibraryQrCode, dp2px(180), qrCodeLogo);
            Glide.with(mContext).load(codeImg180).into(img_qr_code_data);
            //加载在线背景
            Glide.with(mContext).load(bgImgApiImgUrl).into(img_qr_code_bg);
            if (qrCodeLogo != null) {
                // This compares references, not pixels, so an upload runs whenever the bean holds
                // a bitmap object other than mOldQrCodeLogo.
                if (mOldQrCodeLogo != qrCodeLogo) {
                    //上传最新的二维码logo到服务器
                    upLoadQrCodeAvatar(mCommodityInfoBean.getId());
                }
            }
            // The swap happens last, so a failure above leaves the previous view in place.
            if (cl_qr_code != null && mQrCodeView != null) {
                cl_qr_code.removeAllViews();
                cl_qr_code.addView(mQrCodeView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void initView() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        // These lookups cover the activity layout; the style-specific ones are replaced on each
        // render.
        cl_qr_code = findViewById(R.id.cl_qr_code);
        img_qr_code_bg = findViewById(R.id.img_qr_code_bg);
        img_qr_code_data = findViewById(R.id.img_qr_code_data);
        tv_qr_code_wx_logo = findViewById(R.id.tv_qr_code_wx_logo);
        tv_qr_code_zfu_logo = findViewById(R.id.tv_qr_code_zfu_logo);
        //编辑头像
        tv_qr_code_edit_avatar = findViewById(R.id.tv_qr_code_edit_avatar);
        //编辑样式
        tv_qr_code_edit_style = findViewById(R.id.tv_qr_code_edit_style);
        tv_merge_qr_code_ok = findViewById(R.id.tv_merge_qr_code_ok);
        tv_qr_code_edit_wx_url = findViewById(R.id.tv_qr_code_edit_wx_url);
    }

    private Bitmap mOldQrCodeLogo = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below needs RESULT_OK and a non-null Intent; a cancelled picker, cropper,
        // style screen or scanner changes nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (REQUEST_PIC == requestCode && data != null) {
                if (data.getData() != null) {
                    openZoomAct(this, data.getData());
                }
            } else if (REQUEST_PIC_EDIT == requestCode) {
                try {
                    Bitmap bitmap;
                    // On Android 11 and above the crop is read through the content Uri, and below
                    // that through a file Uri; both were prepared in initData for the same output
                    // file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        /*** android 11以上通过Uri读取裁剪后的图片 ***/
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mUserPhotoUri);
                    } else {
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(mUserPhotoFile));
                    }
                    if (mCommodityInfoBean != null) {
                        mCommodityInfoBean.setQrCodeLogo(bitmap);
                    }
                    // The new bitmap makes the redraw start the avatar upload, which then runs
                    // moveOrder.
                    initQrCode(mCommodityInfoBean);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (REQUEST_STYLE == requestCode) {
                // Only fields such as style type and background path come from the returned bean;
                // the lines below copy the payment URLs, logo, merge path, name and logo URL from
                // the current bean so that choosing a style keeps them.
                CommodityInfoBean commodityInfoBean = data.getParcelableExtra("COMMODITY_INFO");
                commodityInfoBean.setZfbPlayUrl(mCommodityInfoBean.getZfbPlayUrl());
                commodityInfoBean.setWxPlayUrl(mCommodityInfoBean.getWxPlayUrl());
                commodityInfoBean.setQrCodeLogo(mCommodityInfoBean.getQrCodeLogo());
                commodityInfoBean.setMergeUrlPath(mCommodityInfoBean.getMergeUrlPath());
                commodityInfoBean.setName(mCommodityInfoBean.getName());
                commodityInfoBean.setQrCodeLogoUrlPath(mCommodityInfoBean.getQrCodeLogoUrlPath());
                // initQrCode adopts the new bean as the working bean before moveOrder sends it.
                initQrCode(commodityInfoBean);
                moveOrder(commodityInfoBean);
            } else if (REQUEST_CODE_SCAN == requestCode) {
                if (data != null) {
                    String result = data.getStringExtra("SCAN_RESULT");
                    if (!TextUtils.isEmpty(result)) {
                        showQrCode(result);
                    } else {
                        MyToast.makeText(mContext, getString(R.string.check_img_qr_code_err), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    private File mUserPhotoFile;
    private Uri mUserPhotoUri;

    /**
     * The crop writes into the output prepared in initData, the Uri on Android 11 and above and
     * the file path below it, and returns under REQUEST_PIC_EDIT; the third argument is passed to
     * PhotoUtils unchanged.
     */
    private void openZoomAct(Activity mAct, Uri data) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            /*** 设置android 11以上的图片缩放 ***/
            intent = PhotoUtils.startPhotoZoom(data, mUserPhotoUri, 70);
        } else {
            intent = PhotoUtils.startPhotoZoom(data, mUserPhotoFile.getPath(), 70);
        }
        mAct.startActivityForResult(intent, REQUEST_PIC_EDIT);
    }


    /**
     * The same permission guards both picking a photo and saving to the gallery.
     */
    private String mPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * 检查存储权限
     *
     * @return 是否已有权限，没有则申请权限并返回false
     */
    private boolean checkCameraPermissions() {
        // Returns true only when the permission is already held; otherwise it starts a request,
        // whose outcome arrives in the EasyPermissions callbacks.
        if (EasyPermissions.hasPermissions(mContext, mPermission)) {
            return true;
        } else {
            //没有存储权限
            EasyPermissions.requestPermissions(this, getString(R.string.save_permission), RC_WRITE_EXTERNAL, mPermission);
            return false;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == RC_WRITE_EXTERNAL) {
            // Android returns true here after a plain denial, so the request is shown again; it
            // returns false after the user chose not to be asked again, and then the dialog below
            // is the only path offered.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, mPermission)) {
                checkCameraPermissions();
            } else {
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.save_permission), true)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setCancel(getString(R.string.cancel_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                // Confirming hands off to AppStart.startUseSetActivity, since a
                                // permanently denied permission can no longer be requested from
                                // the app.
                                AppStart.startUseSetActivity(mContext);
                            }
                        }).show(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 设置回调
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Converts dp to pixels with the current display density and truncates to int; for example,
     * 150 at density 3.0 gives 450.
     */
    private int dp2px(float dpValues) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValues, mContext.getResources().getDisplayMetrics());
    }

    /**
     * 扫码
     */
    public void startScanCode() {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(mContext, R.anim.in, R.anim.out);
        Intent intent = new Intent(mContext, QrCodeScanActivity.class);
        // Launches the scanner in plain scan mode, with custom enter and exit animations.
        intent.putExtra("SCAN_TYPE_BIND_DEVICE", false);
        startActivityForResult(intent, REQUEST_CODE_SCAN, options.toBundle());
    }

    private void showQrCode(String qrCode) {
        // Only codes with the expected link prefix are accepted; any other code shows an error
        // dialog and leaves the bean untouched.
        boolean startsWith = qrCode.startsWith("https://payapp");
        if (!startsWith) {
            HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.tips_title), 0)
                    .setContent(getString(R.string.wx_qr_code_err_tips), true)
                    .setCancel(null, 0)
                    .setOk(getString(R.string.ok_bt), 0)
                    .show(getSupportFragmentManager());
        } else {
            // The URL is stored before the worker starts, because upLoadWxQrCode reads it from the
            // bean.
            mCommodityInfoBean.setWxPlayUrl(qrCode);
            //生成微信二维码的url,并且上传到服务器
            upLoadWxQrCode(mCommodityInfoBean);
        }
    }

    /**
     * 生成新的微信二维码并上传到服务器
     */
    private void upLoadWxQrCode(CommodityInfoBean commodityInfoBean) {
        // The loading dialog is shown on the UI thread before the worker starts, and is dismissed
        // on both the success and failure paths of the merge request.
        showDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mAppHttpUtils != null) {
                    String wechat = commodityInfoBean.getWxPlayUrl();
                    // Renders the WeChat link as a 150 dp QR image with the WeChat icon resource
                    // as its logo.
                    Bitmap codeImg150 = CodeUtils.createQRCode(wechat, dp2px(150), BitmapFactory.decodeResource(getResources(), R.mipmap.money_code_wechat_icon));
                    //将bitmap转换为base64
                    String base64 = FileUtils.getInstance().bitmapToBase64(codeImg150);
                    //上传生成的二维码
                    String substring = "app/pays/" + SP.getInstance().getUserId() + "/" + commodityInfoBean.getId() + "/wechatPay.jpg";
                    // The image upload is not awaited; the merge request is sent right after it.
                    mAppHttpUtils.postUploadImg(substring, base64, new OnResponseListenerIm());
                    //合并二维码
                    String name = commodityInfoBean.getName();
                    // An empty bean name falls back to the merchant string resource, so the merge
                    // request always carries a name.
                    if (TextUtils.isEmpty(name)){
                        name = getString(R.string.merchant);
                    }
                    mAppHttpUtils.postMergerQrCode(commodityInfoBean.getId(), name, commodityInfoBean.getWxPlayUrl(), commodityInfoBean.getZfbPlayUrl(), new OnResponseListenerIm() {
                        @Override
                        public <T> void onSuccess(T bean) {
                            super.onSuccess(bean);
                            dismissDialog();
                            if (bean instanceof BaseStringHttpBean) {
                                String data = ((BaseStringHttpBean) bean).getData();
                                // The server's merged URL replaces the merge path, the bean is
                                // sent through moveOrder, and the redraw then builds the QR code
                                // from the new path.
                                commodityInfoBean.setMergeUrlPath(data);
                                moveOrder(commodityInfoBean);
                                initQrCode(mCommodityInfoBean);
                            }
                        }

                        @Override
                        public <T> void onFail(T bean) {
                            super.onFail(bean);
                            dismissDialog();
                        }
                    });

                }
            }
        }).start();
    }


    @Override
    protected void uiHandlerMessage(Message msg) {

    }

    private void showDialog() {
        // One loading fragment is created on first use and reused for each later show and dismiss.
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    /**
     * 移除Loading加载弹窗
     */
    private void dismissDialog() {
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }
}
