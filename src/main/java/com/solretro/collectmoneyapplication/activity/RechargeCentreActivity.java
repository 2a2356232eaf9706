/*
 * Shows the signed-in account and lets the user toggle a recharge package and the WeChat pay
 * option before confirming. Each toggle's on/off state lives in its view's tag as a Boolean. Both
 * tags are set to true in initData, and onClick flips them and updates the matching highlight.
 * Confirming checks the package first, then the pay option, shows a toast for the first one that
 * is off, and calls toRechargeAndPay only when both are on. The toolbar image opens the recharge
 * history.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;

public class RechargeCentreActivity extends AppBaseActivity implements View.OnClickListener {

    private TextView mTvUserAccount;
    private ConstraintLayout mClRechargeCentreData;
    private ConstraintLayout mClRechargeCentrePayWechat;
    private TextView mTvRechargeCentreOk;
    private ImageView mImgRechargeCentreStatus;
    private String mUserAccount;

    @Override
    protected void initListener() {
        mTvRechargeCentreOk.setOnClickListener(this);
        mClRechargeCentrePayWechat.setOnClickListener(this);
        mClRechargeCentreData.setOnClickListener(this);
    }

    private int mSelectPayType = 0;
    /**
     * Device serial and ICCID, loaded from SP in initData.
     */
    private String mImei;
    private String mIccid;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Toggles package selection, with a gray background when off and red when on.
            case R.id.cl_recharge_centre_data:
                // Requires the Boolean tag that initData stores, because this cast cannot handle a
                // missing tag.
                boolean clickAble = (boolean) mClRechargeCentreData.getTag();
                if (clickAble) {
                    mClRechargeCentreData.setTag(false);
                    mClRechargeCentreData.setBackgroundResource(R.drawable.bg_btn_line_rectangle_min_gray_light);
                } else {
                    mClRechargeCentreData.setTag(true);
                    mClRechargeCentreData.setBackgroundResource(R.drawable.bg_btn_line_rectangle_min_red_light);

                }
                break;
            // Toggles the WeChat option by flipping its tag and showing or hiding the check image.
            case R.id.cl_recharge_centre_pay_wechat:
                boolean clickAble1 = (boolean) mClRechargeCentrePayWechat.getTag();
                if (clickAble1) {
                    mClRechargeCentrePayWechat.setTag(false);
                    mImgRechargeCentreStatus.setVisibility(View.GONE);
                } else {
                    mClRechargeCentrePayWechat.setTag(true);
                    mImgRechargeCentreStatus.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_recharge_centre_ok:
                // Checks run in a fixed order, so with both options off only the package toast
                // appears.
                boolean chargeSetMeal = (boolean) mClRechargeCentreData.getTag();
                if (!chargeSetMeal) {
                    MyToast.makeText(mContext, getString(R.string.recharge_set_meal_type), Toast.LENGTH_SHORT);
                    return;
                }
                boolean clickAbleType = (boolean) mClRechargeCentrePayWechat.getTag();
                if (!clickAbleType) {
                    MyToast.makeText(mContext, getString(R.string.recharge_pay_type), Toast.LENGTH_SHORT);
                    return;
                }
                toRechargeAndPay();
                break;

        }

    }

    /**
     * Tapping the toolbar image, made visible in initData, opens the recharge history.
     */
    @Override
    protected void onClickImageView() {
        startActivity(new Intent(mContext, RechargeLogActivity.class));
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.user_recharge);
        }

        if (mImgType != null) {
            mImgType.setVisibility(View.VISIBLE);
            mImgType.setImageResource(R.mipmap.money_me_topup_icon2);
        }
        mUserAccount = SP.getInstance().getUserAccount();
        mImei = SP.getInstance().getDeviceSn();
        mIccid = SP.getInstance().getDeviceIccid();
        mTvUserAccount.setText(mUserAccount);
        // Both toggles start selected so confirm works without any taps. These tags must exist
        // before any click, since onClick casts them directly.
        mClRechargeCentreData.setTag(true);
        mClRechargeCentreData.setBackgroundResource(R.drawable.bg_btn_line_rectangle_min_red_light);

        mClRechargeCentrePayWechat.setTag(true);
        mImgRechargeCentreStatus.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initView() {
        mTvUserAccount = (TextView) findViewById(R.id.tv_user_account);
        mClRechargeCentreData = (ConstraintLayout) findViewById(R.id.cl_recharge_centre_data);
        mClRechargeCentrePayWechat = (ConstraintLayout) findViewById(R.id.cl_recharge_centre_pay_wechat);
        mTvRechargeCentreOk = (TextView) findViewById(R.id.tv_recharge_centre_ok);
        mImgRechargeCentreStatus = (ImageView) findViewById(R.id.img_recharge_centre_status);
    }

    @Override
    protected void uiHandlerMessage(Message msg) {

    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge_centre;
    }

    private void toRechargeAndPay() {

    }
}
