/*
 * Shows the list of alarms and keeps it in step with the device. Items can be added (at most
 * five), edited in SetAlarmActivity, deleted after a confirmation dialog, or switched on and off.
 * Every change sends the whole of mList through SendMessageUtils and shows a loading dialog. The
 * list is written back with SP.getInstance().setAlarmListInfo only after a matching device report
 * arrives on the local broadcast. The adapter holds the same mList instance, so refreshes refill
 * that list in place.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.AlarmListDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.AlarmClockBean;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 闹钟列表界面
 */
public class AlarmListActivity extends AppBaseActivity implements AlarmListDataAdapter.OnItemClickListener {

    public static final int SET_ALARM_ACTIVITY = 101;
    private RecyclerView mRvAlarmList;
    private AlarmListDataAdapter mAdapter;
    /**
     * This instance is handed to the adapter in initData, so refreshAlarmList clears and refills
     * it rather than assigning a new list; a new list would leave the adapter showing the old one.
     */
    private volatile List<AlarmClockBean> mList = new ArrayList<>();
    private ImageView img_add_alarm;
    /**
     * Set to true when a list is sent and cleared by the first alarm report that follows; only
     * that report saves mList and closes the loading dialog, so reports with no pending send
     * change nothing.
     */
    private boolean mSendAlarm = false;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;

    @Override
    protected void uiHandlerMessage(final Message msg) {
    }

    @Override
    protected void initListener() {
        //添加闹钟
        img_add_alarm.setOnClickListener(v -> {
            // The cap counts the in-memory list: with five alarms shown, the click only shows a
            // toast and SetAlarmActivity is not opened.
            if (mList.size() < 5) {
                Intent intent = new Intent(mContext, SetAlarmActivity.class);
                startActivityForResult(intent, SET_ALARM_ACTIVITY);
            } else {
                MyToast.makeText(mContext, getString(R.string.set_alarm_max_number), Toast.LENGTH_SHORT);
            }
        });
    }


    @Override
    public void onItemClick(final int position) {
        // Guards against a position past the end, for example a click that arrives after a
        // deletion has shrunk the list.
        if (mList.size() > position) {
            AlarmClockBean bean = mList.get(position);
            //设置闹钟
            Intent intent = new Intent(mContext, SetAlarmActivity.class);
            // An edit passes the alarm's time, remarks and index; the add button in initListener
            // starts the same activity with no extras.
            intent.putExtra("TIME_INT", bean.getTime());
            intent.putExtra("REMARKS_DATA", bean.getRemarks());
            intent.putExtra("ALARM_POSITION", position);
            startActivityForResult(intent, SET_ALARM_ACTIVITY);
        }
    }

    @Override
    public void onItemLongClick(final int position) {
        HintDataDialogFragment.newInstance().setTitle(mContext.getString(R.string.tips_title), View.VISIBLE).setContent(mContext.getString(R.string.delete_hint), true).setCancel(mContext.getString(R.string.cancel_bt), View.VISIBLE).setOk(mContext.getString(R.string.ok_bt), View.VISIBLE).setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
            @Override
            public void onSucceedListener(final View view) {
                // The position is the one captured at the long press; the adapter is refreshed
                // before the shortened list is sent.
                mList.remove(position);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                //发送数据
                sendAlarmInfo();
            }
        }).show(getSupportFragmentManager());
    }

    @Override
    public void onCheckedChanged(final int position, final boolean isChecked) {
        // Only the in-memory bean changes here; the saved copy is updated once the device reports
        // back.
        mList.get(position).setAlarmStatus(isChecked);
        //发送数据
        sendAlarmInfo();
    }

    /**
     * 发送闹钟列表数据
     */
    private void sendAlarmInfo() {
        // The dialog goes up before the flag is set and the message is sent; it is closed only in
        // DeviceStateReceiver when the device's alarm report arrives.
        showDialog();
        mSendAlarm = true;
        SendMessageUtils utils = new SendMessageUtils();
        utils.sendAlarmClock(mContext, mList);
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.home_alarm_set);
        }
        //获取SP 里面保存的闹钟数据
        refreshAlarmList();
        mAdapter = new AlarmListDataAdapter(mContext, mList, this);
        // mRvAlarmList comes from initView, so that method must already have run.
        mRvAlarmList.setAdapter(mAdapter);
        //注册广播信息
        initReceiver();
    }


    /**
     * 注册广播
     */
    private void initReceiver() {
        try {
            // The null check keeps a second call from registering a second receiver; onDestroy
            // sets the field back to null after unregistering.
            if (mDeviceStateReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                mDeviceStateReceiver = new DeviceStateReceiver();
                intentFilter.addAction(BroadcastConfig.DEVICE_RETURN_BROADCAST);
                // 本地广播用lbm
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeviceStateReceiver, intentFilter);
            }
        } catch (IllegalArgumentException e) {
            L.e("注册广播失败:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 获取SP 里面保存的闹钟数据
     */
    private void refreshAlarmList() {
        if (mList == null) {
            mList = new ArrayList<>();
        }
        mList.clear();
        // Items come from SP, not from any result Intent, so the list shows whatever SP holds at
        // this point.
        List<AlarmClockBean> alarmListInfo = SP.getInstance().getAlarmListInfo();
        mList.addAll(alarmListInfo);
        // On the first load in initData the adapter does not exist yet, and its constructor
        // receives the filled list instead.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void initView() {
        mRvAlarmList = findViewById(R.id.rv_alarm_list);
        img_add_alarm = findViewById(R.id.img_add_alarm);
        mRvAlarmList.setLayoutManager(new LinearLayoutManager(mContext));
        mRvAlarmList.addItemDecoration(new MyItemDecoration(mContext, LinearLayout.VERTICAL, 2, this.getResources().getColor(R.color.public_bg)));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alarm_list;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled SetAlarmActivity leaves the list as it is; only RESULT_OK reloads it.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case SET_ALARM_ACTIVITY:
                refreshAlarmList();
                break;
            default:
                break;
        }
    }


    private void showDialog() {
        // A single dialog fragment is created lazily and reused for every send.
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


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDeviceStateReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeviceStateReceiver);
            mDeviceStateReceiver = null;
        }
    }

    private DeviceStateReceiver mDeviceStateReceiver = null;

    /**
     * 广播监听
     */
    private class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BroadcastConfig.DEVICE_RETURN_BROADCAST:
                    String data = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_DATA);
                    String topic = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_TOPIC);
                    // The topic only has to be non-empty; its value is not compared. The data must
                    // start with the alarm report prefix, so other device reports are ignored.
                    if (!TextUtils.isEmpty(topic) && !TextUtils.isEmpty(data) && data.startsWith("CMD:Device:Report:Alarm:")) {
                        //闹钟数据
                        if (mSendAlarm) {
                            mSendAlarm = false;
                            // Saves the list as it is now, which includes every change sent since
                            // the flag was set.
                            SP.getInstance().setAlarmListInfo(mList);
                            dismissDialog();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
