/*
 * Shows the about screen: a fixed version label, a new-version badge driven by a boolean "DATA"
 * extra, links to the service agreement and privacy policy pages, and a manual update check.
 * Tapping the version row calls checkUpdateApp, which creates one AppUpdateUtils and passes this
 * activity in as the listener. onUpdateApp then builds the update dialog, and accepting it starts
 * a download whose progress, failure and success come back through onSchedule, onDownloadFail and
 * onDownloadSuccess. These callbacks share the single update dialog and the timestamp of the last
 * accepted download.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.HintDataProgressDialogFragment;
import com.solretro.collectmoneyapplication.http.AppConfigurationInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppPhoneInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.AppStartMarketUtils;
import com.solretro.collectmoneyapplication.utils.AppUpdateUtils;
import com.solretro.collectmoneyapplication.utils.FileProvider7;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.view.MyImageTextHintImage;
import com.solretro.httplibrary.app.bean.AppUpdateBean;

import java.io.File;

/**
 * Implements both update listener interfaces so the same instance can be handed to AppUpdateUtils
 * for the check and for the download.
 */
public class AboutUsActivity extends AppBaseActivity implements View.OnClickListener, AppUpdateUtils.OnCheckUpdateListener
        , AppUpdateUtils.OnDownloadFileListener {


    private MyImageTextHintImage mLlAboutAppVersion;
    /**
     * Read once in initData from the "DATA" extra and used only to set the badge visibility there;
     * a missing extra counts as false.
     */
    private boolean mShowNewVersion = false;
    private ImageView mImgAppVersionStatus;
    /**
     * Created on the first version-row tap and reused afterwards; the dialog listeners below
     * dereference it, which works because the dialog only exists after checkUpdateApp has created
     * this object.
     */
    private AppUpdateUtils mAppUpdateUtils;
    /**
     * Built on the first update response and kept for the life of the activity, so later responses
     * show the same content, buttons, url and version captured the first time; the download
     * callbacks update its progress and OK button.
     */
    private HintDataProgressDialogFragment mHintDataProgressDialogFragmentUpdateApp;
    /**
     * Time in milliseconds when the user last accepted a download; it starts at 0, so the first
     * tap always passes the 60-second check in onClick.
     */
    private long mOldUpdateDeviceTime;
    private MyImageTextHintImage mLlAboutServiceAgreement;
    private MyImageTextHintImage mLlAboutPrivacyPolicy;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initListener() {
        mLlAboutPrivacyPolicy.setOnClickListener(this);
        mLlAboutServiceAgreement.setOnClickListener(this);
        mLlAboutAppVersion.setOnClickListener(this);
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.ll_about_app_version) {
            long nowTime = System.currentTimeMillis();
            // Throttles checks after an accepted download: accepted at time t, a tap at t+30000
            // only shows the "too frequently" toast and returns, while a tap at t+60000 runs the
            // check again.
            if (nowTime - mOldUpdateDeviceTime < 60000) {
                if (mContext != null) {
                    MyToast.makeText(mContext, R.string.operation_too_frequently, Toast.LENGTH_SHORT);
                }
                return;
            }
            checkUpdateApp(true);
        } else if (id == R.id.ll_about_service_agreement) {
            // SP is asked for the stored agreement address with a built-in address as the
            // argument, and the result opens in the in-app web page titled with the agreement
            // string.
            String appServiceAgreement = SP.getInstance().getAppServiceAgreement("http://res.app.vendor.example/agreement/collectmoney/service_agreement.html");
            AppStart.startWebPrivacy(mContext, mContext.getString(R.string.service_agreement), appServiceAgreement);
        } else if (id == R.id.ll_about_privacy_policy) {
            String appPrivacyAgreement = SP.getInstance().getAppPrivacyAgreement("http://res.app.vendor.example/agreement/collectmoney/privacypolicy.html");
            AppStart.startWebPrivacy(mContext, mContext.getString(R.string.privacy_policy), appPrivacyAgreement);
        }
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.about_user);
        }

        // The version text is a fixed string here, not read from the installed package.
        mLlAboutAppVersion.setTextHint("V2.7.07");
        Intent mIntent = getIntent();
        if (mIntent != null) {
            mShowNewVersion = mIntent.getBooleanExtra("DATA", false);
            L.i("当前是否有新版本:" + mShowNewVersion);
        }

        if (mShowNewVersion) {
            mImgAppVersionStatus.setVisibility(View.VISIBLE);
        } else {
            mImgAppVersionStatus.setVisibility(View.GONE);
        }

        // Both agreement entries are refreshed on every open; the clicks above read whatever SP
        // holds at the moment of the click.
        AppConfigurationInfoUtils appConfigurationInfoUtils = new AppConfigurationInfoUtils();
        appConfigurationInfoUtils.refreshPrivacyAgreement();
        appConfigurationInfoUtils.refreshServiceAgreement();
    }


    /**
     * Passes the flag through to AppUpdateUtils unchanged, with this activity as the listener for
     * the result.
     */
    public void checkUpdateApp(boolean check) {
        if (mAppUpdateUtils == null) {
            mAppUpdateUtils = new AppUpdateUtils(mContext);
        }
        mAppUpdateUtils.checkUpdateApp(check, this);
    }

    @Override
    public void onUpdateApp(AppUpdateBean updateBean) {
        // A null bean is treated as no update: the badge is hidden and no dialog is shown.
        if (updateBean == null) {
            if (mImgAppVersionStatus != null) {
                mImgAppVersionStatus.setVisibility(View.GONE);
            }
            return;
        }
        // Only a value of exactly 1 selects the forced dialog; any other value, such as 0 or 2,
        // gives the optional dialog with a cancel button.
        boolean upload = updateBean.getMustUpload() == 1;
        final String url = updateBean.getDownloadUrl();
        String content = updateBean.getUpdateContent();
        final String versionStr = updateBean.getVersion();
        // An empty update description is replaced by the mandatory-update text, in the optional
        // branch as well.
        if (TextUtils.isEmpty(content)) {
            content = mContext.getString(R.string.mandatory_update);
        }
        String newVersionStr = getString(R.string.update_bt);

        // The forced branch gives the dialog no cancel text, while the optional branch sets a
        // cancel label.
        if (upload) {
            if (mHintDataProgressDialogFragmentUpdateApp == null) {
                mHintDataProgressDialogFragmentUpdateApp = HintDataProgressDialogFragment.newInstance()
                        .setTitle(mContext.getString(R.string.app_update), 0)
                        .setContent(content, true)
                        .setCancel(null, 0)
                        .setOk(newVersionStr, 0)
                        .setOnDialogListener(new HintDataProgressDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                // Stamping the time here starts the 60-second throttle only once
                                // the user has accepted a download, not when the check itself
                                // runs.
                                mOldUpdateDeviceTime = System.currentTimeMillis();
                                mAppUpdateUtils.updateDownloadApp(url, versionStr, AboutUsActivity.this);
                            }
                        });
            }
        } else {
            if (mHintDataProgressDialogFragmentUpdateApp == null) {
                mHintDataProgressDialogFragmentUpdateApp = HintDataProgressDialogFragment.newInstance()
                        .setTitle(getString(R.string.app_update), 0)
                        .setContent(content, true)
                        .setCancel(null, 0)
                        .setCancel(getString(R.string.cancel_bt), 0)
                        .setOk(newVersionStr, 0)
                        .setOnDialogListener(new HintDataProgressDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                mOldUpdateDeviceTime = System.currentTimeMillis();
                                // The optional branch also tells the user that the download
                                // continues in the background.
                                MyToast.makeText(mContext,
                                        getString(R.string.background_download_update), Toast.LENGTH_SHORT);
                                mAppUpdateUtils.updateDownloadApp(url, versionStr, AboutUsActivity.this);

                            }
                        });
            }
        }
        // Shown on every non-null response, including a reused dialog from an earlier response.
        mHintDataProgressDialogFragmentUpdateApp.show(getSupportFragmentManager());
    }

    @Override
    public void onDownloadFail() {
        // Dialog work is wrapped in runOnUiThread so it happens on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHintDataProgressDialogFragmentUpdateApp != null) {
                    // Relabels the OK button to "try again"; its listener is still the one that
                    // calls updateDownloadApp, so tapping it restarts the download.
                    mHintDataProgressDialogFragmentUpdateApp.setOk(getString(R.string.try_again_txt), 0);
                }

                // A separate dialog also offers to open the app's market detail page through
                // AppStartMarketUtils when OK is tapped.
                HintDataDialogFragment hintDataDialogFragment = HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.update_app_fail_content) + getString(R.string.app_name), true)
                        .setCancel("", 0)
                        .setOk(getString(R.string.ok_bt), 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View view) {
                                AppStartMarketUtils.launchAppDetail(mContext);
                            }
                        });
                hintDataDialogFragment.show(getSupportFragmentManager());

            }
        });
    }

    @Override
    public void onSchedule(final float percentage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHintDataProgressDialogFragmentUpdateApp != null) {
                    // The cast truncates toward zero, so 42.9 percent shows as 42.
                    mHintDataProgressDialogFragmentUpdateApp.setSchedule((int) percentage);
                }
            }
        });
    }

    @Override
    public void onDownloadSuccess(final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The downloaded path is turned into a content Uri through FileProvider7 and
                // installation is launched at once.
                Uri fileUri = FileProvider7.getUriForFile(mContext, new File(path));
                AppPhoneInfoUtils.install(mContext, fileUri);
                // Replaces the OK label and listener so further taps repeat the install of the
                // same file instead of downloading again.
                mHintDataProgressDialogFragmentUpdateApp.setOk(getString(R.string.install_app), 0);
                mHintDataProgressDialogFragmentUpdateApp.setOnDialogListener(new HintDataProgressDialogFragment.onDialogListener() {
                    @Override
                    public void onSucceedListener(View view) {
                        AppPhoneInfoUtils.install(mContext, FileProvider7.getUriForFile(mContext, new File(path)));
                    }
                });
            }
        });

    }

    @Override
    protected void initView() {
        mLlAboutAppVersion = findViewById(R.id.ll_about_app_version);
        mImgAppVersionStatus = findViewById(R.id.img_app_version_status);
        mLlAboutServiceAgreement = findViewById(R.id.ll_about_service_agreement);
        mLlAboutPrivacyPolicy = findViewById(R.id.ll_about_privacy_policy);

        TextView tv_app_icp = findViewById(R.id.tv_app_icp);
        tv_app_icp.setText("粤ICP备20028711号-14A");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
