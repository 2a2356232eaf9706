/*
 * Shows a settings screen with two switches, one for a persistent notification and one for a
 * floating window, plus a help dialog opened from the notification title. The notification switch
 * saves its state through SP and tells other components by sending a local broadcast of
 * BroadcastConfig.REFRESH_NOTIFICATION that carries the new value. Turning either switch off first
 * asks for confirmation in a HintDataDialogFragment. The floating switch saves nothing itself: it
 * hands off to MyAccessibilityServiceUtils, and onResume resets it from checkFloatingPermission,
 * so the switch shows the real permission state after the user comes back.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.service.accessibility.MyAccessibilityServiceUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;

/**
 * 播报助手
 */
public class BroadcastAssistantActivity extends AppBaseActivity {

    /**
     * Loading dialog, created lazily by showLoading and reused on later calls, and released in
     * onDestroy.
     */
    private LoadingScheduleDialogFragment mDialogFragment;
    private Switch sw_notification_status;
    private Switch sw_floating_status;
    private TextView tv_notification_title;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_broadcast_assistant;
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.set_broadcast_assistant);
        }
        // The "DATA" boolean extra is only logged; nothing else on this screen depends on it.
        Intent intent = getIntent();
        if (intent != null) {
            boolean booleanExtra = intent.getBooleanExtra("DATA", false);
            L.i("当前是否有新版本:" + booleanExtra);
        }

        // Restores the saved notification state. This setChecked call happens without a touch, so
        // the isPressed guard in the listener ignores it.
        boolean notificationPermanentStatus = SP.getInstance().getNotificationPermanentStatus();
        sw_notification_status.setChecked(notificationPermanentStatus);
    }

    @Override
    protected void initView() {
        tv_notification_title = findViewById(R.id.tv_notification_title);
        sw_notification_status = findViewById(R.id.sw_notification_status);
        sw_floating_status = findViewById(R.id.sw_floating_status);
    }

    @Override
    protected void initListener() {

        // setChecked calls made in code also fire this listener, including those inside the
        // listener, in the dialog callbacks and in onResume. isPressed is true only while the user
        // is touching the switch, so those calls stop here instead of saving again, broadcasting
        // again or reopening the dialog.
        sw_notification_status.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!buttonView.isPressed()) {
                return;
            }
            // The same intent serves both branches and carries the new checked value. When
            // switching off, it is sent only after the user confirms.
            Intent intent = new Intent(BroadcastConfig.REFRESH_NOTIFICATION);
            intent.putExtra(BroadcastConfig.REFRESH_NOTIFICATION, isChecked);
            if (isChecked) {
                sw_notification_status.setChecked(true);
                SP.getInstance().setNotificationPermanentStatus(true);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } else {
                // Switching off only takes effect once the dialog is answered. Confirm saves false
                // and broadcasts; cancel turns the switch back on and saves true without
                // broadcasting.
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.broadcast_assistant_close_tips), true)
                        .setOk("", 0)
                        .setCancel("", 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View v) {
                                sw_notification_status.setChecked(false);
                                SP.getInstance().setNotificationPermanentStatus(false);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }

                            @Override
                            public void onCancelListener(View v) {
                                sw_notification_status.setChecked(true);
                                SP.getInstance().setNotificationPermanentStatus(true);
                            }
                        }).show(getSupportFragmentManager());
            }

        });

        sw_floating_status.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!buttonView.isPressed()) {
                return;
            }
            // The switch shows on at once, but the actual permission result appears only when
            // onResume reads checkFloatingPermission again.
            if (isChecked) {
                sw_floating_status.setChecked(true);
                MyAccessibilityServiceUtils.getInstance(mContext).getFloatingPermission(mContext);
            } else {
                // Confirming off also goes through getFloatingPermission instead of clearing the
                // switch, so onResume decides the final state. Cancel restores the on state.
                HintDataDialogFragment.newInstance()
                        .setTitle(getString(R.string.tips_title), 0)
                        .setContent(getString(R.string.broadcast_assistant_close_tips), true)
                        .setOk("", 0)
                        .setCancel("", 0)
                        .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                            @Override
                            public void onSucceedListener(View v) {
                                MyAccessibilityServiceUtils.getInstance(mContext).getFloatingPermission(mContext);
                            }

                            @Override
                            public void onCancelListener(View v) {
                                sw_floating_status.setChecked(true);
                            }
                        }).show(getSupportFragmentManager());
            }
        });

        // Opens an info dialog with a picture, no title and no cancel text.
        tv_notification_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HintDataDialogFragment.newInstance()
                        .setTitle(null, 0)
                        .setContent(getString(R.string.notify_broadcast_assistant_content), true)
                        .setCancel(null, 0)
                        .setOk("", 0)
                        .setContentImage(R.mipmap.money_me_problem_pic)
                        .show(getSupportFragmentManager());
            }
        });

    }

    @Override
    protected void uiHandlerMessage(Message msg) {
    }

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
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which covers the return from whatever getFloatingPermission
        // opened. The switch is not pressed here, so its listener ignores this change.
        sw_floating_status.setChecked(MyAccessibilityServiceUtils.getInstance(mContext).checkFloatingPermission(mContext));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDialogFragment = null;
    }
}
