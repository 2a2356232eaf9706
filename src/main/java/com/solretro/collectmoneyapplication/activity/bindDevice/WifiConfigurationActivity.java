/*
 * Shows the Wi-Fi network picked for the device, lets the user enter its password, and hands
 * everything to WifiConfigurationResultActivity. initView finds the views, and initData fills them
 * from the WIFI_INFO, DEVICE_IMEI_MAC and WIFI_CONFIG extras. The OK button writes the typed
 * password into the same bean, then forwards the three extras under the same keys.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.MoneyInfoDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.WifiInfoDataBean;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.L;

/**
 * wifi配置界面
 */
public class WifiConfigurationActivity extends AppBaseActivity implements MoneyInfoDataAdapter.OnItemClickListener, View.OnClickListener {


    private TextView mTvCurrentWifiSsid;
    private TextView mTvWifiConfigMove;
    private EditText mEdCurrentWifiPwd;
    private TextView mTvWifiConfigOk;
    private WifiInfoDataBean mWifiInfoDataBean;
    private String mMac;
    private final int REFRESH_DATA = 1;
    private boolean mWifiConfig;
    private LinearLayout mLlWifiPwd;

    @Override
    protected void uiHandlerMessage(Message msg) {
        switch (msg.what) {
        }
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    protected void initListener() {
        mTvWifiConfigMove.setOnClickListener(this);
        mTvWifiConfigOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The move button just closes this screen, without forwarding anything or setting a
        // result.
        if (id == R.id.tv_wifi_config_move) {
            finish();
        } else if (id == R.id.tv_wifi_config_ok) {
            // Without a WIFI_INFO bean, the OK button does nothing.
            if(mWifiInfoDataBean!=null){
                // RESULT_OK is set before any prompt. It stays set even if the user dismisses the
                // empty-password prompt and then leaves with the move button.
                setResult(RESULT_OK);
                String wifiPwd = mEdCurrentWifiPwd.getText().toString().trim();
                // The trimmed password is stored in the bean before the check, so an empty one is
                // forwarded as empty.
                mWifiInfoDataBean.setPassword(wifiPwd);
                // An empty password triggers the prompt only when the password row is visible,
                // that is, when the encryption type is above zero. A network with type 0 goes
                // straight to the result screen.
                if(TextUtils.isEmpty(wifiPwd)&&mLlWifiPwd.getVisibility()==View.VISIBLE){
                     HintDataDialogFragment.newInstance().setTitle(getString(R.string.tips_title),0)
                            .setContent(getString(R.string.bind_device_wifi_ble_no_pwd_tips), true)
                            .setCancel("", 0)
                            .setOk("", 0)
                            .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                                @Override
                                public void onSucceedListener(View v) {
                                    // Confirming the prompt continues with the empty password. The
                                    // cancel callback does nothing, so this screen stays open for
                                    // editing.
                                    finish();
                                    Intent wifiIntent = new Intent(mContext, WifiConfigurationResultActivity.class);
                                    wifiIntent.putExtra("WIFI_INFO",mWifiInfoDataBean);
                                    wifiIntent.putExtra("DEVICE_IMEI_MAC",mMac);
                                    wifiIntent.putExtra("WIFI_CONFIG",mWifiConfig);
                                    startActivity(wifiIntent);
                                }

                                @Override
                                public void onCancelListener(View v) {

                                }
                            }).show(getSupportFragmentManager());
                }else{

                    // finish() only schedules this activity to close, so the result screen still
                    // starts after it and this screen does not stay on the back stack.
                    finish();
                    Intent wifiIntent = new Intent(mContext, WifiConfigurationResultActivity.class);
                    wifiIntent.putExtra("WIFI_INFO",mWifiInfoDataBean);
                    wifiIntent.putExtra("DEVICE_IMEI_MAC",mMac);
                    wifiIntent.putExtra("WIFI_CONFIG",mWifiConfig);
                    startActivity(wifiIntent);
                }
            }
        }
    }

    @Override
    protected void initData() {
        if(mToolbar!=null){
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if(mTvTopTitle!=null){
            mTvTopTitle.setText(R.string.wifi_config);
        }
        Intent intent = getIntent();
        if (intent != null) {
            mWifiInfoDataBean = (WifiInfoDataBean) intent.getSerializableExtra("WIFI_INFO");
            mMac = intent.getStringExtra("DEVICE_IMEI_MAC");
            mWifiConfig = intent.getBooleanExtra("WIFI_CONFIG", false);
            // The device key is required; without it the screen closes at once, before any view is
            // filled.
            if(TextUtils.isEmpty(mMac)){
                L.e("mMac==null");
                finish();
                return;
            }
            if (mWifiInfoDataBean != null) {
                // The form, including the spoken prompt, is filled only when initView has found
                // the SSID view.
                if(mTvCurrentWifiSsid!=null) {
                    AppTTSUtils.getInstance(mContext).startTTS("请将设备靠近路由器.");
                    mTvCurrentWifiSsid.setText(mWifiInfoDataBean.getSsid());
                    mEdCurrentWifiPwd.setText(mWifiInfoDataBean.getPassword());
                    // An encryption type of zero or below hides the password row, e.g. a type of 0
                    // shows only the SSID.
                    if (mWifiInfoDataBean.getEncryptionType() <= 0) {
                        mLlWifiPwd.setVisibility(View.GONE);
                    } else {
                        mLlWifiPwd.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected void initView() {
        mTvCurrentWifiSsid =  findViewById(R.id.tv_current_wifi_ssid);
        mTvWifiConfigMove =  findViewById(R.id.tv_wifi_config_move);
        mEdCurrentWifiPwd =  findViewById(R.id.ed_current_wifi_pwd);
        mTvWifiConfigOk =  findViewById(R.id.tv_wifi_config_ok);
        mLlWifiPwd =  findViewById(R.id.ll_wifi_pwd);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi_config;
    }

}
