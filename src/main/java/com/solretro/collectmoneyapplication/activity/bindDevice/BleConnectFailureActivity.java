/*
 * Shows a Bluetooth connection failure screen with OK and cancel buttons. OK either opens
 * WifiListActivity for the MAC from the launching intent or, with no MAC, returns RESULT_OK to the
 * caller. Both buttons close the screen.
 */
package com.solretro.collectmoneyapplication.activity.bindDevice;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.MoneyInfoDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;

public class BleConnectFailureActivity extends AppBaseActivity implements MoneyInfoDataAdapter.OnItemClickListener, View.OnClickListener {

    private String mMac;
    /**
     * Read from the launching intent and passed on unchanged to WifiListActivity; false when the
     * extra is absent.
     */
    private boolean mWifiConfig;
    private TextView mTvBleConnectFailureCancel;
    private TextView mTvBleConnectFailureOk;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ble_connect_failure;
    }

    @Override
    protected void initListener() {
        mTvBleConnectFailureOk.setOnClickListener(this);
        mTvBleConnectFailureCancel.setOnClickListener(this);
    }

    @Override
    protected void uiHandlerMessage(Message msg) {

    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_ble_connect_failure_ok) {
            // With a MAC, the next screen receives it under DEVICE_IMEI_MAC together with
            // WIFI_CONFIG. Without one, the launching intent is returned with CARD_END_TIME 0 as
            // the result, and finish() runs in both cases.
            if (!TextUtils.isEmpty(mMac)) {
                Intent intent = new Intent(mContext, WifiListActivity.class);
                intent.putExtra("DEVICE_IMEI_MAC", mMac);
                intent.putExtra("WIFI_CONFIG", mWifiConfig);
                startActivity(intent);
            }else {
                Intent intent = getIntent();
                intent.putExtra("CARD_END_TIME", 0);
                setResult(RESULT_OK, intent);
            }
            finish();
        }else if(id == R.id.tv_ble_connect_failure_cancel){
            finish();
        }
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.connect_failure);
        }
        Intent intent = getIntent();
        // A null intent leaves mMac null and mWifiConfig false, so OK then takes the result
        // branch.
        if (intent != null) {
            mMac = intent.getStringExtra("DEVICE_IMEI_MAC");
            mWifiConfig = intent.getBooleanExtra("WIFI_CONFIG", false);
        }
    }

    @Override
    protected void initView() {
        mTvBleConnectFailureOk = findViewById(R.id.tv_ble_connect_failure_ok);
        mTvBleConnectFailureCancel = findViewById(R.id.tv_ble_connect_failure_cancel);
    }
}
