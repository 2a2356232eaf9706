/*
 * Collects a feedback message and a problem category, then submits them with a device log.
 * initView builds the three-column category grid, initData fills four categories and picks the
 * preselected one from the launching intent, and initListener wires the watcher that caps input
 * and toggles the submit button. A Boolean tag on the submit button, written by showBtn, gates
 * onClick. A tap logs a diagnostic snapshot, hands the local log to the OSS uploader and posts the
 * feedback, and the screen closes with RESULT_OK only when the request succeeds.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.MyApplication;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.ProblemTypeAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.service.accessibility.MyAccessibilityServiceUtils;
import com.solretro.collectmoneyapplication.utils.AppNetworkUtils;
import com.solretro.collectmoneyapplication.utils.AppPhoneInfoUtils;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.oss.OssUploadFilesUtils;

import java.util.ArrayList;
import java.util.List;

public class ProblemAndSuggestActivity extends AppBaseActivity implements View.OnClickListener, ProblemTypeAdapter.OnItemClickListener {


    /**
     * Character cap applied to the trimmed text by the watcher and shown as the counter's
     * denominator, e.g. "37/200".
     */
    private int mProblemSize = 200;//意见反馈最大字数
    private EditText mEtSuggestData;
    private TextView et_suggest_data_size;
    private TextView mTvSuggestOk;
    private RecyclerView rv_problem_type_data;
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Enforces the cap after every edit: trimmed text longer than the cap is replaced by its
        // first 200 characters, and the cursor moves to the end. Calling setText here fires this
        // watcher again, but the second pass sees 200 characters and only refreshes the button.
        // Example: pasting 205 characters keeps 200. The stored text is the trimmed string, so
        // surrounding spaces are dropped when truncation happens.
        @Override
        public void afterTextChanged(Editable editable) {
            String s = editable.toString().trim();
            if (s.length() > mProblemSize) {
                mEtSuggestData.setText(s.substring(0, mProblemSize));
                mEtSuggestData.setSelection(mEtSuggestData.getText().length());
            }
            showBtn(mEtSuggestData.getText().toString().trim());
        }
    };
    /**
     * The four category options built in initData; their positions match the adapter's positions,
     * which onItemClick relies on.
     */
    private List<ProblemTypeAdapter.ProblemTypeBean> mProblemTypeBeanList;
    /**
     * Selected category whose type code is sent with the feedback; set from the intent in initData
     * and replaced by onItemClick.
     */
    private ProblemTypeAdapter.ProblemTypeBean mProblemTypeBean;
    private ProblemTypeAdapter mProblemTypeAdapter;
    /**
     * Zero-based index of the preselected category, derived from the 1-based SUGGEST_TYPE extra.
     */
    private int mShowProblemType;
    /**
     * Title passed in by the caller; it only appears in the diagnostic log line.
     */
    private String mSuggestTitle;
    private long appUserId;
    private String mPhone;
    private LoadingScheduleDialogFragment mDialogFragment;
    private OssUploadFilesUtils mOssUploadFilesUtils;
    /**
     * Local log path taken from L.sLogPath and a remote object path derived from the user id. Both
     * go to the uploader, and the remote one also builds the URL sent with the feedback.
     */
    private String mLogPath;
    private String mServerLogPath;


    @Override
    protected void initListener() {
        mTvSuggestOk.setOnClickListener(this);
        mEtSuggestData.addTextChangedListener(mTextWatcher);
        // Runs once at setup so the button state and counter reflect any text already present
        // before the first edit.
        showBtn(mEtSuggestData.getText().toString().trim());
    }

    /**
     * Stores enablement in the button's tag instead of calling setEnabled, so the button still
     * receives clicks and onClick must check the tag. Also refreshes the counter, e.g. 12
     * characters gives "12/200".
     */
    private void showBtn(String string) {
        if (TextUtils.isEmpty(string)) {
            mTvSuggestOk.setTag(false);
            mTvSuggestOk.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_gray);
        } else {
            mTvSuggestOk.setTag(true);
            mTvSuggestOk.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_yellow);
        }
        int size = string.length();
        et_suggest_data_size.setText(size+"/"+mProblemSize);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_suggest_ok:
                // A missing tag counts as disabled, which keeps the unboxing cast from running on
                // null.
                boolean clickAble = mTvSuggestOk.getTag() == null ? false : (boolean) mTvSuggestOk.getTag();
                if (!clickAble) {
                    return;
                }
                String string = mEtSuggestData.getText().toString().trim();
                String deviceSn = SP.getInstance().getDeviceSn();
                String deviceVersion = SP.getInstance().getDeviceVersion();
                int accessibilityErr = SP.getInstance().getAccessibilityErr();
                int accessibilityVersion = SP.getInstance().getAccessibilityVersion();
                int systemBattery = AppPhoneInfoUtils.getSystemBattery(mContext);
                // Writes a diagnostic snapshot of account, device, permission and message-listener
                // state through L before the log is uploaded.
                L.iw("包名:com.solretro.collectmoneyapplication" +
                        "\nApp版本:" + AppPhoneInfoUtils.getVersionName(mContext) +
                        "\n账号:" + SP.getInstance().getUserAccount() +
                        "\n设备版本:" + deviceVersion +
                        "\n设备当前状态:" + MyApplication.getInstance().isDeviceStatus() +
                        "\n设备IMEI:" + deviceSn +
                        "\n设备ICCID:" + SP.getInstance().getDeviceIccid() +
                        "\n手机型号:" + AppPhoneInfoUtils.getPhoneInfo() + "  " + AppPhoneInfoUtils.getBrand() +
                        "\n手机系统:" + AppPhoneInfoUtils.getSystemVersionString() +
                        "\n手机IP:" + AppNetworkUtils.getPhoneIp(mContext) +
                        "\n手机位置:" + AppNetworkUtils.getNetworkLocation(mContext) +
                        "\n是否有通知使用权限:" + AppStart.isNotificationStatus(mContext) +
                        "\n是否有悬浮框权限:" + MyAccessibilityServiceUtils.getInstance(mContext).checkFloatingPermission(mContext) +
                        "\n设备停止播报时间:" + SP.getInstance().getSimMaturityTime() + "  停止充值时间(当天关闭):" + AppConfig.ADVANCE_STOP_RECHARGE_DAY +
                        "\n微信消息(最后一次):" + MyApplication.getInstance().isWechatMessageStatus() +
                        "\n支付宝消息(最后一次):" + MyApplication.getInstance().isZFBMessageStatus() +
                        "\n是否添加小组件(空为未添加,wx;zfb,1可见,0隐藏):" + SP.getInstance().getAppWidgetData() +
                        "\n当前电量:" + systemBattery +
                        "\n无障碍服务版本(当前版本为1):" + accessibilityVersion +
                        "\n无障碍服务错误次数(3次代表全失败或者主动退出):" + accessibilityErr +
                        "\n选择的问题:" + mSuggestTitle +
                        "\n反馈的内容:" + string);
                // The upload starts with no completion callback, and the feedback is posted
                // straight after with a URL built from the same remote path.
                upAvatarOss();
                String url = "http://res.vendor.example/" + mServerLogPath;
                postFeedback(mProblemTypeBean.getType(), string, deviceVersion, url);
                break;
        }
    }

    @Override
    protected void initData() {
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.customize_feedback);
        }
        mProblemTypeBeanList = new ArrayList<>();
        mProblemTypeBeanList.add(new ProblemTypeAdapter.ProblemTypeBean(getResources().getString(R.string.frame_feedback_type_about_app), 1));
        mProblemTypeBeanList.add(new ProblemTypeAdapter.ProblemTypeBean(getResources().getString(R.string.frame_feedback_type_about_device), 4));
        mProblemTypeBeanList.add(new ProblemTypeAdapter.ProblemTypeBean(getResources().getString(R.string.frame_feedback_type_about_Suggestions), 6));
        mProblemTypeBeanList.add(new ProblemTypeAdapter.ProblemTypeBean(getResources().getString(R.string.frame_feedback_type_about_thoers), 5));
        Intent intent = getIntent();
        if (intent != null) {
            // SUGGEST_TYPE is 1-based, so 2 becomes index 1 (type code 4). A missing or zero extra
            // becomes -1, which falls back to the last entry (index 3, type code 5).
            mShowProblemType = intent.getIntExtra("SUGGEST_TYPE", 0);
            mSuggestTitle = intent.getStringExtra("SUGGEST_TITLE");
            mShowProblemType--;
            if (mShowProblemType < 0) {
                mShowProblemType = mProblemTypeBeanList.size() - 1;
            }
        }
        // An index past the list, e.g. SUGGEST_TYPE 6 giving index 5, is logged and initData stops
        // here. The adapter, uploader, user id and log paths are then left unset.
        if (mProblemTypeBeanList.size() <= mShowProblemType) {
            L.e("意见反馈,选中的数据不符合要求:" + mShowProblemType);
            return;
        }
        mProblemTypeBean = mProblemTypeBeanList.get(mShowProblemType);
        mProblemTypeAdapter = new ProblemTypeAdapter(mProblemTypeBeanList, mShowProblemType, this, mContext);
        rv_problem_type_data.setAdapter(mProblemTypeAdapter);
        if (mOssUploadFilesUtils == null) {
            mOssUploadFilesUtils = new OssUploadFilesUtils();
        }
        appUserId = SP.getInstance().getUserId();

        mPhone = SP.getInstance().getUserAccount();
        // mLogPath stays null when external cache storage is unavailable.
        if (getExternalCacheDir() != null) {
            mLogPath = L.sLogPath;
        }
        mServerLogPath = mOssUploadFilesUtils.logPath(appUserId);
    }

    @Override
    protected void initView() {
        mEtSuggestData = findViewById(R.id.et_suggest_data);
        mTvSuggestOk = findViewById(R.id.tv_suggest_ok);
        rv_problem_type_data = findViewById(R.id.rv_problem_type_data);
        // Vertical grid with three categories per row, so the four options wrap onto two rows.
        rv_problem_type_data.setLayoutManager(new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false));
        MyItemDecoration decoration = new MyItemDecoration(mContext, 1, 30, getResources().getColor(R.color.public_white));
        rv_problem_type_data.addItemDecoration(decoration);

        et_suggest_data_size = (TextView) findViewById(R.id.et_suggest_data_size);
    }

    private void upAvatarOss() {
        if (mOssUploadFilesUtils == null) {
            mOssUploadFilesUtils = new OssUploadFilesUtils();
        }
        mOssUploadFilesUtils.upAvatarOss(mContext, mServerLogPath, mLogPath, null);
    }

    /**
     * Shows the loading dialog, then posts through AppHttpUtils with the user id, account, app
     * version and the two trailing arguments as given. On success it returns RESULT_OK to the
     * caller, shows a toast and closes. On failure it only hides the dialog, leaving the text in
     * place for another tap.
     */
    public void postFeedback(int type, String content, String phoneType, String phoneVersion) {
        showLoading();
        new AppHttpUtils().postFeedback(appUserId, mPhone, type, content, AppPhoneInfoUtils.getVersionName(mContext), phoneType, phoneVersion, new OnResponseListenerIm() {

            @Override
            public <T> void onSuccess(T response) {
                super.onSuccess(response);
                setResult(RESULT_OK);
                dismissLoading();
                Toast.makeText(mContext, R.string.successful_operation, Toast.LENGTH_SHORT).show();
                myFinish();
            }

            @Override
            public <T> void onFail(T response) {
                super.onFail(response);
                dismissLoading();
            }
        });
    }


    /**
     * One dialog instance is created lazily here and reused across submissions.
     */
    private void showLoading() {
        if (mDialogFragment == null) {
            mDialogFragment = new LoadingScheduleDialogFragment();
        }
        mDialogFragment.show(getSupportFragmentManager());

    }

    private void dismissLoading() {
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes dismissLoading do nothing if a response arrives after
        // destruction.
        mDialogFragment = null;
    }

    @Override
    protected void uiHandlerMessage(Message message) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_problem_suggest;
    }


    /**
     * Out-of-range positions are ignored, leaving the previous selection in place.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0 && position < mProblemTypeBeanList.size()) {
            mProblemTypeBean = mProblemTypeBeanList.get(position);
        }


    }
}
