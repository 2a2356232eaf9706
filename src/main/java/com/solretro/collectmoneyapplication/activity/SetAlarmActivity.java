/*
 * Lets the user create a new alarm or edit one from the stored alarm list, then sends the list to
 * a device and saves it once the device confirms. initData loads the list from SP, takes the entry
 * at the intent's position if there is one, and fills the hour and minute wheels and the remark
 * field. The OK button writes the chosen time as seconds plus the remark into the entry, then
 * updates or appends it in mList. It then shows a loading dialog and sends mList. A local
 * broadcast receiver waits for the device's alarm report, then stores mList and finishes with
 * RESULT_OK.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.AlarmClockBean;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.RegularUtils;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.collectmoneyapplication.view.wheel.OnWheelScrollListener;
import com.solretro.collectmoneyapplication.view.wheel.WheelView;
import com.solretro.collectmoneyapplication.view.wheel.adapter.WheelTextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SetAlarmActivity extends AppBaseActivity {
    /**
     * These are colour resource ids, not colour values, and go to the wheel adapters for the
     * centred entry and the other entries.
     */
    private int mSelectedColor = R.color.colorAccent;
    private int mUnselectedColor = R.color.lightGrayTextColor;


    private WheelView mWvChangeSelectHour;
    private WheelView mWvChangeSelectMinute;

    private ArrayList<String> mListHour;
    private ArrayList<String> mListMinute;

    private WheelTextAdapter mHourAdapter;
    private WheelTextAdapter mMinuteAdapter;

    /**
     * Chosen hour (0..23) and minute (0..59). initData seeds them, a wheel updates its value when
     * it stops scrolling, and the OK button reads them.
     */
    private int mSelectHour = 0;
    private int mSelectMinute = 0;

    private String mRemarksData = "";
    private EditText mEtAlarmRemarks;
    private TextView mTvSetAlarmOk;

    private List<AlarmClockBean> mList;
    private AlarmClockBean mAlarmClockBean;
    /**
     * Index of the alarm being edited in mList. -1, the default when the intent has no
     * ALARM_POSITION, means a new alarm is appended.
     */
    private int mPosition = -1;

    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    private DeviceStateReceiver mDeviceStateReceiver = null;

    @Override
    protected void uiHandlerMessage(Message msg) {

    }

    @Override
    protected void initListener() {
        mTvSetAlarmOk.setOnClickListener(v -> {
            if (mAlarmClockBean == null) mAlarmClockBean = new AlarmClockBean();
            // Stores the alarm as seconds since midnight, e.g. 07:30 gives (7 * 60 + 30) * 60 =
            // 27000.
            int seconds = (mSelectHour * 60 + mSelectMinute) * 60;
            mAlarmClockBean.setTime(seconds);
            String remarks = mEtAlarmRemarks.getText().toString().trim();
            mAlarmClockBean.setRemarks(remarks);
            mAlarmClockBean.setAlarmStatus(true);
            // A valid position replaces that entry, and any other value, including -1, appends.
            // When editing, mAlarmClockBean is the object already at that index, so set puts the
            // same updated object back.
            if (mPosition >= 0 && mList.size() > mPosition) {
                mList.set(mPosition, mAlarmClockBean);
            } else {
                mList.add(mAlarmClockBean);
            }

            // The whole list, not only this alarm, goes to the device. It is saved to SP only
            // after the device replies.
            sendAlarmInfo();
        });

        mEtAlarmRemarks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String contentStr = editable.toString().trim();
                // Commas are removed. setText fires this watcher again, but the new text has no
                // comma, so the second pass changes nothing. The text is also trimmed, and the
                // cursor is moved to the end because setText resets it.
                if (contentStr.contains(",")) {
                    mEtAlarmRemarks.setText(contentStr.replaceAll(",", ""));
                    mEtAlarmRemarks.setSelection(mEtAlarmRemarks.getText().length());
                }
            }
        });

        int deviceCid = SP.getInstance().getDeviceCid();
        // The input filter applies only when the stored device cid is neither 0 nor 1.
        if (deviceCid != 1 && deviceCid != 0)
            mEtAlarmRemarks.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
                String chinese = RegularUtils.getLetter();
                Pattern pattern = Pattern.compile(chinese);
                // Characters matched by the pattern from RegularUtils.getLetter() are deleted, and
                // the rest is trimmed, before the length check.
                String s = pattern.matcher(source.toString().trim()).replaceAll("").trim();
                if (!TextUtils.isEmpty(dest)) {
                    // Caps the remark at 10 characters, counting the current text. With 7
                    // characters present and "abcde" typed, only "abc" is kept. At 10 or more,
                    // input is rejected by returning "".
                    if (dest.length() < 10) {
                        return s.substring(0, Math.min(10 - dest.length(), s.length()));
                    } else {
                        return "";
                    }
                } else {
                    return s.substring(0, Math.min(10, s.length()));
                }
            }});


        mWvChangeSelectHour.addChangingListener((wheel, oldValue, newValue) -> {
            // Moves the highlight while the wheel is still moving. The selected hour itself
            // changes only when scrolling finishes.
            String currentText = (String) mHourAdapter.getItemText(wheel.getCurrentItem());
            mHourAdapter.setSelectedText(currentText);

        });
        mWvChangeSelectHour.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) mHourAdapter.getItemText(wheel.getCurrentItem());
                try {
                    // Wheel items are "00".."23", so parsing gives the hour directly. If parsing
                    // fails, the previous hour is kept.
                    mSelectHour = Integer.parseInt(currentText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                mHourAdapter.setSelectedText(currentText);
            }
        });
        mWvChangeSelectMinute.addChangingListener((wheel, oldValue, newValue) -> {
            String currentText = (String) mMinuteAdapter.getItemText(wheel.getCurrentItem());
            mMinuteAdapter.setSelectedText(currentText);
        });
        mWvChangeSelectMinute.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) mMinuteAdapter.getItemText(wheel.getCurrentItem());
                try {
                    mSelectMinute = Integer.parseInt(currentText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                mMinuteAdapter.setSelectedText(currentText);
            }
        });
    }

    private void sendAlarmInfo() {
        // The loading dialog stays up until the device reply closes the screen through
        // dismissDialog.
        showDialog();
        new SendMessageUtils().sendAlarmClock(mContext, mList);
    }

    @Override
    protected void initData() {
        if (mToolbar != null) mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        if (mTvTopTitle != null) mTvTopTitle.setText(R.string.home_alarm_set);

        // Without the extra, the position is -1, which marks a new alarm.
        mPosition = getIntent().getIntExtra("ALARM_POSITION", -1);
        mList = SP.getInstance().getAlarmListInfo();
        // Bounds check before reading. An out-of-range position leaves mAlarmClockBean null, so
        // the defaults below are used.
        if (mList.size() > mPosition && mPosition >= 0) {
            mAlarmClockBean = mList.get(mPosition);
        }

        if (mAlarmClockBean == null) {
            mRemarksData = "";
            // A new alarm starts at the current hour and minute from TimeUtil.
            mSelectHour = TimeUtil.getHour();
            mSelectMinute = TimeUtil.getMinute();
        } else {
            mRemarksData = mAlarmClockBean.getRemarks();
            // Reverses the OK button's encoding: 27000 / 60 / 60 = 7 hours, and 27000 / 60 % 60 =
            // 30 minutes.
            mSelectHour = mAlarmClockBean.getTime() / 60 / 60;
            mSelectMinute = mAlarmClockBean.getTime() / 60 % 60;
        }

        // 通过WheelView的方式实现时间的选择
        mListHour = new ArrayList<>();
        mListMinute = new ArrayList<>();
        // Both lists start at 0 with step 1, so each item's index equals its value.
        // setCurrentItem(mSelectHour) and setCurrentItem(mSelectMinute) rely on this.
        initWheelViewDataTime(mListHour, 0, 23, 1);
        initWheelViewDataTime(mListMinute, 0, 59, 1);

        mHourAdapter = new WheelTextAdapter(mContext, mListHour, mSelectHour, mSelectedColor, mUnselectedColor);
        mHourAdapter.setTextSize(R.dimen.skin_max_size_big, R.dimen.skin_max_size);
        mWvChangeSelectHour.setVisibleItems(3);
        mWvChangeSelectHour.setViewAdapter(mHourAdapter);
        mWvChangeSelectHour.setCurrentItem(mSelectHour);


        mMinuteAdapter = new WheelTextAdapter(mContext, mListMinute, mSelectMinute, mSelectedColor, mUnselectedColor);
        mMinuteAdapter.setTextSize(R.dimen.skin_max_size_big, R.dimen.skin_max_size);
        mWvChangeSelectMinute.setVisibleItems(3);
        mWvChangeSelectMinute.setViewAdapter(mMinuteAdapter);
        mWvChangeSelectMinute.setCurrentItem(mSelectMinute);

        mEtAlarmRemarks.setText(mRemarksData);

        initReceiver();
    }

    private void initReceiver() {
        try {
            // Registers only once. onDestroy unregisters the receiver and sets the field back to
            // null.
            if (mDeviceStateReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                mDeviceStateReceiver = new DeviceStateReceiver();

                intentFilter.addAction(BroadcastConfig.DEVICE_RETURN_BROADCAST);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeviceStateReceiver,
                        intentFilter);
            }
        } catch (IllegalArgumentException e) {
            L.e("注册广播失败:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 初始化动态时间选择器
     *
     * @param models 时间集合
     * @param from   开始值
     * @param end    结束值
     * @param step   间隔值
     */
    private void initWheelViewDataTime(ArrayList<String> models, int from, int end, int step) {
        // Clears first so repeated calls do not append duplicates. Step must be positive, or the
        // loop never ends.
        models.clear();

        while (from <= end) {
            // Zero-pads to two digits with Locale.US so the digits are ASCII and parse back with
            // Integer.parseInt, e.g. 5 becomes "05".
            String str = String.format(Locale.US, "%02d", from);
            models.add(str);

            from += step;
        }
    }

    @Override
    protected void initView() {
        mWvChangeSelectHour = findViewById(R.id.wv_change_select_hour);
        mWvChangeSelectMinute = findViewById(R.id.wv_change_select_minute);
        mEtAlarmRemarks = findViewById(R.id.et_alarm_remarks);
        mTvSetAlarmOk = findViewById(R.id.tv_set_alarm_ok);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_alarm;
    }

    private void showDialog() {
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment =
                    LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissDialog() {
        if (mLoadingScheduleDialogFragment != null) mLoadingScheduleDialogFragment.dismiss();
        // Besides closing the dialog, reports RESULT_OK to the caller and closes this screen.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDeviceStateReceiver != null) {
            // Unregistering here matches the single registration in initReceiver, so no receiver
            // outlives the screen.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeviceStateReceiver);
            mDeviceStateReceiver = null;
        }
    }


    //================================广播观察者模式===================================================
    private class DeviceStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null == action) return;
            // 设备返回
            if (action.equals(BroadcastConfig.DEVICE_RETURN_BROADCAST)) {
                String data = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_DATA);
                String topic = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_TOPIC);
                if (!TextUtils.isEmpty(topic) && !TextUtils.isEmpty(data)) {
                    // A reply counts as confirmation only when it has a non-empty topic and its
                    // data starts with the alarm report prefix. Then the edited list is saved and
                    // the screen closes.
                    if (data.startsWith("CMD:Device:Report:Alarm:")) {
                        SP.getInstance().setAlarmListInfo(mList);
                        dismissDialog();
                    }
                }
            }
        }
    }
    //================================广播观察者模式===================================================
}
