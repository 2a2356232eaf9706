/*
 * Guides the user to turn on the app's accessibility service. Each onResume checks
 * MyAccessibilityService.isStart(): if it is running, a confirmation dialog shows floating tips,
 * returns RESULT_OK and finishes; if not, the button text changes and, on Android N and newer, the
 * floating-window permission is checked 500 ms later. The open button either reports that the
 * device lacks support and finishes, shows a brand-specific guide leading to system accessibility
 * settings, or repeats the confirmation. The video button maps the device brand to a help page
 * query value. myFinish intercepts leaving, shows a reminder limited by two SP values, and clears
 * the TTS instance started in initData.
 */
package com.solretro.collectmoneyapplication.activity;

import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.service.accessibility.AccessibilityPhoneStep;
import com.solretro.collectmoneyapplication.service.accessibility.MyAccessibilityService;
import com.solretro.collectmoneyapplication.service.accessibility.MyAccessibilityServiceUtils;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.AppWhitelistUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;

public class AccessibilityServiceActivity extends AppBaseActivity implements View.OnClickListener {


    private TextView mTvOpenSetOk;
    private TextView mTvVideoHelp;
    /**
     * Floating-window permission dialog, built once on first need; it is the only dialog that
     * onDestroy dismisses.
     */
    private HintDataDialogFragment mHintDataDialogFragment;
    /**
     * Guide dialog built once, so its brand image is fixed at the first build.
     */
    private HintDataDialogFragment mHintDataDialogFragmentNotify;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_accessibility_service;
    }

    @Override
    protected void initListener() {
        mTvOpenSetOk.setOnClickListener(this);
        mTvVideoHelp.setOnClickListener(this);
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_open_set_ok) {

            // Without accessibility support the activity finishes without setting a result, so the
            // caller gets Android's default RESULT_CANCELED.
            if (!AccessibilityPhoneStep.isSupportAccessibility()) {
                MyToast.makeText(mContext, getString(R.string.current_phone_no_accessibility), Toast.LENGTH_SHORT);
                finish();
                return;
            }
            if (!MyAccessibilityService.isStart()) {
                showHint();
            } else {

                // This local variable shadows the field, so onDestroy does not dismiss this
                // dialog.
                HintDataDialogFragment mHintDataDialogFragment = HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setCancel("", 0)
                        .setContent(getString(R.string.auto_config_tips), true)
                        .setOk("", 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                MyAccessibilityServiceUtils.getInstance(mContext).showAccessibilityTips(
                                        getString(R.string.accessibility_not_open));
                                // RESULT_OK goes back to whichever activity started this one for a
                                // result.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                mHintDataDialogFragment.show(getSupportFragmentManager());
            }

        } else if (id == R.id.tv_open_video) {
            // Setting the error count to 3 makes myFinish skip its reminder dialog, because that
            // dialog is shown only while the count is below 3.
            SP.getInstance().setAccessibilityErr(3);
            //启动帮助视频
            String phone = "";
            // The first matching brand wins; Huawei and NZONE share the "huawei" value, and every
            // other brand leaves phone empty and stops at the toast below.
            if (AppWhitelistUtils.isXiaomi()) {
                phone = "xiaomi";
            } else if (AppWhitelistUtils.isHuawei() || AppWhitelistUtils.isNZONE()) {
                phone = "huawei";
            } else if (AppWhitelistUtils.isOPPO()) {
                phone = "oppo";
            } else if (AppWhitelistUtils.isVIVO()) {
                phone = "vivo";
            } else if (AppWhitelistUtils.isMeizu()) {
                phone = "meizu";
            } else if (AppWhitelistUtils.isSamsung()) {
                phone = "samsung";
            }
            if (TextUtils.isEmpty(phone)) {
                L.iw("暂不支持当前手机型号:" + Build.BRAND);
                MyToast.makeText(mContext, getString(R.string.background_protection_not_support_tips), Toast.LENGTH_SHORT);
                return;
            }
            // The brand value is appended as the phone query parameter of the help page address.
            String url = "https://resource.vendor.example/collectMoney/help/Background_protection_video/index.html" +
                    "?phone=" + phone;
            AppStart.startAppVideoHelp(mContext, url);

        }

    }

    private void showHint() {
        int drawableImage;
        // Any brand other than OPPO, vivo or Xiaomi, including Samsung and Meizu, falls back to
        // the Huawei image.
        if (AppWhitelistUtils.isOPPO()) {
            drawableImage = R.mipmap.oppo_pic_1;
        } else if (AppWhitelistUtils.isVIVO()) {
            drawableImage = R.mipmap.vivo_pic_1;
        } else if (AppWhitelistUtils.isXiaomi()) {
            drawableImage = R.mipmap.xiaomi_pic_1;
        } else {
            drawableImage = R.mipmap.huawei_pic_1;
        }

        // Stops before building or showing a dialog on an activity that is already destroyed.
        if (isDestroyed()) return;

        if (mHintDataDialogFragmentNotify == null) {
            mHintDataDialogFragmentNotify = HintDataDialogFragment.newInstance()
                    .setContent(getString(R.string.accessibility_service_tips_title), true)
                    .setContentImage(drawableImage)
                    .setOk(getString(R.string.goto_open), 0)
                    .setCancel(null, 0)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View view) {
                            // A spoken hint plays before the system accessibility settings open,
                            // using the TTS instance set up in initData.
                            AppTTSUtils.getInstance(mContext).startTTS("开启无障碍服务,系统可能会例行风险提醒,点击确认即可.");
                            AppStart.startAccessibilityService(mContext);
                        }
                    });

        }
        mHintDataDialogFragmentNotify.show(getSupportFragmentManager());

    }

    @Override
    protected void myFinish() {

        // The reminder applies only when the device supports accessibility and the service is
        // still off; in every other case the else branch just clears TTS and finishes.
        if (AccessibilityPhoneStep.isSupportAccessibility() && !MyAccessibilityService.isStart()) {
            //当前版本未提示过且错误少于3次时才提示
            int accessibilityVersion = SP.getInstance().getAccessibilityVersion();
            int accessibilityErr = SP.getInstance().getAccessibilityErr();
            // For example, a version flag of 1 or an error count of 3 closes quietly: TTS is
            // cleared, the floating tips are removed and the activity finishes.
            if (isDestroyed() || accessibilityVersion == 1 || accessibilityErr >= 3) {
                AppTTSUtils.getInstance(mContext).clear();
                MyAccessibilityServiceUtils.getInstance(mContext).closeAccessibilityTips();
                finish();
                return;
            }

            HintDataDialogFragment mHintDataDialogFragment = HintDataDialogFragment.newInstance()
                    .setTitle(mContext.getString(R.string.tips_title), 0)
                    .setContent(getString(R.string.accessibility_finish_tips), true)
                    .setCancel("", 0)
                    .setOk("", 0)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View view) {
                            AppTTSUtils.getInstance(mContext).clear();
                            finish();
                            MyAccessibilityServiceUtils.getInstance(mContext).closeAccessibilityTips();
                            // After the user confirms the reminder, the count is set to 3 so later
                            // exits skip this dialog.
                            SP.getInstance().setAccessibilityErr(3);
                        }
                    });
            mHintDataDialogFragment.show(getSupportFragmentManager());
        } else {
            AppTTSUtils.getInstance(mContext).clear();
            finish();
        }
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.accessibility_service_tips_title);
        }
        // TTS is set up here and cleared on the myFinish paths.
        AppTTSUtils.getInstance(mContext).init();

    }

    private void checkCameraPermissions() {
        // Acts only when MyAccessibilityServiceUtils reports that the floating-window permission
        // is missing.
        if (!MyAccessibilityServiceUtils.getInstance(mContext).checkFloatingPermission(mContext)) {
            if (mHintDataDialogFragment == null) {
                mHintDataDialogFragment = HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.floating_window_permission), true)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setCancel(getString(R.string.cancel_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                // The dialog is dismissed before the permission request is
                                // started.
                                mHintDataDialogFragment.dismiss();
                                MyAccessibilityServiceUtils.getInstance(mContext).getFloatingPermission(mContext);
                            }

                            @Override
                            public void onCancelListener(View view) {
                                // Declining the permission closes the activity.
                                finish();
                            }
                        });

            }
            mHintDataDialogFragment.show(getSupportFragmentManager());
        }
    }

    @Override
    protected void initView() {
        mTvOpenSetOk = findViewById(R.id.tv_open_set_ok);
        mTvVideoHelp = findViewById(R.id.tv_open_video);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the return from system settings, so turning the
        // service on there leads straight to the confirmation dialog.
        if (MyAccessibilityService.isStart()) {
            HintDataDialogFragment mHintDataDialogFragment = HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.tips_title), 0)
                    .setCancel("", 0)
                    .setContent(getString(R.string.auto_config_tips), true)
                    .setOk("", 0)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View view) {
                            MyAccessibilityServiceUtils.getInstance(mContext).showAccessibilityTips(
                                    getString(R.string.accessibility_not_open));
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
            mHintDataDialogFragment.show(getSupportFragmentManager());

            mTvOpenSetOk.setText(R.string.open_set);
        } else {
            mTvOpenSetOk.setText(R.string.auto_config);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The permission check is posted to the base class handler with a 500 ms delay,
                // and only on Android N and newer.
                mHandler.postDelayed(this::checkCameraPermissions, 500);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHintDataDialogFragment != null) {
            mHintDataDialogFragment.dismiss();
        }
    }
}
