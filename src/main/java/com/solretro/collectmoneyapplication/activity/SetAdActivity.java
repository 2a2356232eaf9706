/*
 * Edits the advertisement texts a device shows (up to five entries), an optional daily display
 * window and an optional rotation interval, then sends them through SendMessageUtils. initData
 * reads the stored ad string from SP, fills four wheels and the entry list, and sends "N" when the
 * stored switch status is on. Pressing OK sends the settings with "Y", shows a loading dialog and
 * posts a 10-second timeout. StateReceiver then waits for a device heartbeat: a fifth field of "Y"
 * saves the settings to SP and closes the screen, while any other value or the timeout reports
 * failure through uiHandlerMessage.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.MoneyInfoDataAdapter;
import com.solretro.collectmoneyapplication.activity.adapter.SetAdDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.SendMessageUtils;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;
import com.solretro.collectmoneyapplication.view.wheel.OnWheelScrollListener;
import com.solretro.collectmoneyapplication.view.wheel.WheelView;
import com.solretro.collectmoneyapplication.view.wheel.adapter.WheelTextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * onItemClick is left empty, so tapping an entry does nothing; only the delete callback from the
 * list does work.
 */
public class SetAdActivity extends AppBaseActivity implements MoneyInfoDataAdapter.OnItemClickListener, View.OnClickListener, SetAdDataAdapter.OnItemClickListener {
    private RecyclerView mRvSetAdData;
    private Switch mSwSetAdTime;
    private WheelView mWvChangeSelectOne;
    private WheelView mWvChangeSelectTwo;
    private WheelView mWvChangeSelectThree;
    private WheelView mWvChangeSelectFour;
    private TextView mTvSetAdOk, mTvSetAdTest, mTvSetAdAdd;
    private ConstraintLayout mLlSetAdTime, mLlSetAdInterval;
    private Switch mSwSetAdInterval;
    private SendMessageUtils mMqttMessageUtils;
    private ArrayList<String> mListOne, mListTwo, mListThree, mListFour;
    /**
     * Step in minutes between entries of the start and stop wheels; getItemIndex divides by it, so
     * 08:00 (480 minutes) sits at index 16.
     */
    private int mTimeInterval = 30;
    private int mSelectedColor = R.color.blackTextColor;
    private int mUnselectedColor = R.color.lightGrayTextColor;
    private WheelTextAdapter mOneAdapter, mTwoAdapter, mThreeAdapter, mFourAdapter;

    /**
     * Default window is 08:00 to 20:00, held as minutes since midnight (480 and 1200).
     */
    private final int mStartTime = 8 * 60;
    private final int mStopTime = 20 * 60;
    private int mStartTimeMin = mStartTime;
    private int mStopTimeMin = mStopTime;
    /**
     * First minute listed on the stop wheel. The stop list is rebuilt to begin at the start time,
     * so a stop earlier than the start cannot be picked.
     */
    private int mStopTimeStart = mStartTime;
    private int mIntervalMin = 0;
    private int mIntervalSecond = 6;
    /**
     * First second listed on the seconds wheel: 6 while the minutes wheel reads 0, otherwise 0.
     * This gives a shortest picked interval of 6 seconds.
     */
    private int mIntervalSecondStart = 0;
    private boolean mSwitchTime = false;
    private boolean mSwitchInterval = false;

    /**
     * Switch status decoded from the stored ad string; it decides what initData and myFinish send.
     */
    private boolean mAdAllSwitch = true;
    /**
     * Holds the stored message part at first; after OK it holds the string returned by
     * sendAdMessage, which is written to SP only once the device confirms.
     */
    private String mAdDataAllStr = "";
    private List<String> mAdDataList;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    /**
     * True only between pressing OK and a device reply or the timeout; StateReceiver ignores
     * broadcasts while it is false.
     */
    private boolean mSetAdStatus = false;
    private StateReceiver mStateReceiver = null;
    private SetAdDataAdapter mAdapter;


    /**
     * Handler code for a failed set, posted 10 s after OK as a timeout or at once on a negative
     * device reply.
     */
    private static final int SET_AD_STATUS = 2;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_ad;
    }

    @Override
    protected void initView() {
        mRvSetAdData = findViewById(R.id.rv_set_ad_data);
        mSwSetAdTime = findViewById(R.id.sw_set_ad_time);
        mWvChangeSelectOne = findViewById(R.id.wv_change_select_one);
        mWvChangeSelectTwo = findViewById(R.id.wv_change_select_two);
        mWvChangeSelectThree = findViewById(R.id.wv_change_select_three);
        mWvChangeSelectFour = findViewById(R.id.wv_change_select_four);
        mLlSetAdTime = findViewById(R.id.ll_set_ad_time);
        mSwSetAdInterval = findViewById(R.id.sw_set_ad_interval);
        mLlSetAdInterval = findViewById(R.id.ll_set_ad_interval);
        mTvSetAdOk = findViewById(R.id.tv_set_ad_ok);
        mTvSetAdTest = findViewById(R.id.tv_set_ad_test);
        mTvSetAdAdd = findViewById(R.id.tv_set_ad_add);
        mRvSetAdData.setLayoutManager(new LinearLayoutManager(mContext));
        mRvSetAdData.addItemDecoration(new MyItemDecoration(mContext, LinearLayoutManager.VERTICAL
                , 1
                , getResources().getColor(R.color.public_bg)));
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
        // Clears the waiting flag and closes the dialog. It also drops any copy still queued, so a
        // pending timeout cannot report the failure a second time.
        if (msg.what == SET_AD_STATUS) {
            L.i("广告状态");
            mSetAdStatus = false;
            MyToast.makeText(mContext, R.string.operation_failed, Toast.LENGTH_SHORT);
            dismissDialog();
            mHandler.removeMessages(SET_AD_STATUS);
        }
    }

    @Override
    protected void initListener() {
        mTvSetAdOk.setOnClickListener(this);
        mTvSetAdTest.setOnClickListener(this);
        mTvSetAdAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null) {
                    // Caps the list at five entries; any further add only shows a toast.
                    if (mAdapter.getList().size() < 5) {
                        mAdapter.addAd();
                    } else {
                        MyToast.makeText(mContext, getString(R.string.max_ad_hint), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        // Tracks the start time while the wheel moves by parsing the item text "HH:MM", e.g.
        // "08:30" gives 8*60+30 = 510. The stop list is not rebuilt until scrolling stops.
        mWvChangeSelectOne.addChangingListener((wheel, oldValue, newValue) -> {
            String timeStr = (String) mOneAdapter.getItemText(wheel.getCurrentItem());
            try {
                if (timeStr.contains(":")) {
                    String[] item = timeStr.split(":");
                    mStartTimeMin = Integer.parseInt(item[0]) * 60 + Integer.parseInt(item[1]);
                    mStopTimeStart = mStartTimeMin;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            mOneAdapter.setSelectedText(timeStr);
        });
        mWvChangeSelectOne.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String timeStr = (String) mOneAdapter.getItemText(wheel.getCurrentItem());
                try {
                    if (timeStr.contains(":")) {
                        String[] item = timeStr.split(":");
                        mStartTimeMin = Integer.parseInt(item[0]) * 60 + Integer.parseInt(item[1]);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Rebuilds the stop list from the new start, then clamps the stop. Example: moving
                // the start to 21:00 while the stop is 20:00 makes the stop list 21:00 to 24:00,
                // and the stop becomes 21:00 at item 0.
                mStopTimeStart = mStartTimeMin;
                initWheelViewDataTime(mListTwo, mStopTimeStart, mTimeInterval);
                refreshStopTimeUI();
                mOneAdapter.setSelectedText(timeStr);
            }
        });
        // The stop wheel only records its value. Its range is set by the start wheel, so nothing
        // else needs rebuilding here.
        mWvChangeSelectTwo.addChangingListener((wheel, oldValue, newValue) -> {
            String timeStr = (String) mTwoAdapter.getItemText(wheel.getCurrentItem());
            try {
                if (timeStr.contains(":")) {
                    String[] item = timeStr.split(":");
                    mStopTimeMin = Integer.parseInt(item[0]) * 60 + Integer.parseInt(item[1]);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            mTwoAdapter.setSelectedText(timeStr);
        });
        mWvChangeSelectTwo.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String timeStr = (String) mTwoAdapter.getItemText(wheel.getCurrentItem());
                try {
                    if (timeStr.contains(":")) {
                        String[] item = timeStr.split(":");
                        mStopTimeMin = Integer.parseInt(item[0]) * 60 + Integer.parseInt(item[1]);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                mTwoAdapter.setSelectedText(timeStr);
            }
        });
        // The minute items are "00" to "99" and start at zero, so the parsed text equals the item
        // index.
        mWvChangeSelectThree.addChangingListener((wheel, oldValue, newValue) -> {
            String timeStr = (String) mThreeAdapter.getItemText(wheel.getCurrentItem());
            try {
                mIntervalMin = Integer.parseInt(timeStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            mThreeAdapter.setSelectedText(timeStr);
        });
        mWvChangeSelectThree.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String timeStr = (String) mThreeAdapter.getItemText(wheel.getCurrentItem());
                try {
                    mIntervalMin = Integer.parseInt(timeStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                mThreeAdapter.setSelectedText(timeStr);
                // Crossing into or out of zero minutes changes where the seconds list starts, so
                // it is rebuilt here.
                refreshIntervalTimeUI();
            }
        });

        // The seconds are parsed from the text rather than taken from the index, because the list
        // may start at "06" instead of "00".
        mWvChangeSelectFour.addChangingListener((wheel, oldValue, newValue) -> {
            String timeStr = (String) mFourAdapter.getItemText(wheel.getCurrentItem());
            try {
                mIntervalSecond = Integer.parseInt(timeStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            mFourAdapter.setSelectedText(timeStr);
        });
        mWvChangeSelectFour.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String timeStr = (String) mFourAdapter.getItemText(wheel.getCurrentItem());
                try {
                    mIntervalSecond = Integer.parseInt(timeStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                mFourAdapter.setSelectedText(timeStr);
            }
        });
        mSwSetAdTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Ignores changes that do not come from a touch. This includes the setChecked calls in
            // initData, which set the flags and visibility themselves.
            if (!buttonView.isPressed()) {
                return;
            }
            mSwitchTime = isChecked;
            if (isChecked) {
                mLlSetAdTime.setVisibility(View.VISIBLE);
            } else {
                mLlSetAdTime.setVisibility(View.GONE);
            }
        });
        mSwSetAdInterval.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!buttonView.isPressed()) {
                return;
            }
            mSwitchInterval = isChecked;
            if (isChecked) {
                mLlSetAdInterval.setVisibility(View.VISIBLE);
            } else {
                mLlSetAdInterval.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onItemDelete(int pos) {
        // Asks for confirmation before removing the entry; the cancel button gets an empty label.
        HintDataDialogFragment.newInstance()
                .setTitle(getString(R.string.tips_title), 0)
                .setContent(getString(R.string.delete_hint), true)
                .setCancel("", 0)
                .setOk(getString(R.string.ok_bt), 0)
                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                    @Override
                    public void onSucceedListener(View view) {
                        if (mAdapter != null) {
                            // Removes from the same list object that was handed to
                            // SetAdDataAdapter, guarding against a position past its end.
                            if (mAdDataList.size() > pos) {
                                mAdDataList.remove(pos);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .show(getSupportFragmentManager());
    }

    @Override
    public void onClick(View v) {
        if (mAdapter == null) {
            return;
        }
        List<String> list = mAdapter.getList();
        // Joins the non-empty entries, trimmed, each followed by "#&#"; ["Hi", "", " Sale "] gives
        // "Hi#&#Sale#&#". initAdData splits this format back.
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (!TextUtils.isEmpty(s)) {
                sb.append(s.trim());
                sb.append("#&#");
            }
        }
        if (TextUtils.isEmpty(sb)) {
            MyToast.makeText(mContext, getString(R.string.input_ad_data), Toast.LENGTH_SHORT);
            return;
        }

        // With the window switched off, the whole day is sent (0 to 1440 minutes). The wheel
        // values held in the fields stay, for a later send with the switch on.
        int startTimeMin = mStartTimeMin;
        int stopTimeMin = mStopTimeMin;
        int intervalMin = mIntervalMin;
        int intervalSecond = mIntervalSecond;
        if (!mSwitchTime) {
            startTimeMin = 0;
            stopTimeMin = 1440;
        }
        if (!mSwitchInterval) {
            intervalMin = 0;
            // With the interval switched off, a fixed 5-second interval is sent.
            intervalSecond = 5;
        }
        // The device values are in seconds: 08:00 to 20:00 becomes 28800 to 72000, and 1 minute 6
        // seconds becomes 66.
        int startTimeSecond = startTimeMin * 60;
        int stopTimeSecond = stopTimeMin * 60;
        int intervalTimeSecond = intervalMin * 60 + intervalSecond;


        switch (v.getId()) {
            case R.id.tv_set_ad_ok:
                // The "Y" send waits for confirmation: it sets the flag StateReceiver checks and
                // arms the 10-second timeout. A zero interval is sent as 1.
                setResult(RESULT_OK);
                mSetAdStatus = true;
                mAdDataAllStr = mMqttMessageUtils.sendAdMessage(mContext, "Y", startTimeSecond, stopTimeSecond, intervalTimeSecond == 0 ? 1 : intervalTimeSecond, sb.toString());
                showDialog();
                mHandler.sendEmptyMessageDelayed(SET_AD_STATUS, 10000);
                break;
            case R.id.tv_set_ad_test:
                // The "T" send only shows a toast and neither waits for a reply nor saves
                // anything.
                MyToast.makeText(mContext, R.string.set_ad_test, Toast.LENGTH_SHORT);
                mMqttMessageUtils.sendAdMessage(mContext, "T", startTimeSecond, stopTimeSecond, intervalTimeSecond == 0 ? 1 : intervalTimeSecond, sb.toString());
                break;
        }
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.set_ad_data);
        }
        mMqttMessageUtils = new SendMessageUtils();
        String deviceAd = SP.getInstance().getDeviceAd();
        mAdAllSwitch = SendMessageUtils.getAdSwitchStatus(deviceAd);
        // The stored string needs more than four fields. Fields 1 and 2 are start and stop in
        // seconds, field 3 is the interval in seconds (125 gives 2 minutes 5 seconds), and field 4
        // is the joined messages.
        String[] adStringAll = SendMessageUtils.getAdStringAll(deviceAd);
        if (adStringAll != null) {
            try {
                if (adStringAll.length > 4) {
                    mStartTimeMin = Integer.parseInt(adStringAll[1]) / 60;
                    mStopTimeMin = Integer.parseInt(adStringAll[2]) / 60;

                    mIntervalMin = Integer.parseInt(adStringAll[3]) / 60;
                    mIntervalSecond = Integer.parseInt(adStringAll[3]) % 60;

                    mAdDataAllStr = adStringAll[4];
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        mSwitchTime = SP.getInstance().getDeviceAdTime();
        // With the window switch off, the stored start and stop are ignored and the wheels open at
        // 08:00 to 20:00.
        if (!mSwitchTime) {
            mStartTimeMin = 8 * 60;
            mStopTimeMin = 20 * 60;
        }
        mSwitchInterval = SP.getInstance().getDeviceAdInterval();
        mListOne = new ArrayList<>();
        mListTwo = new ArrayList<>();
        mListThree = new ArrayList<>();
        mListFour = new ArrayList<>();
        mAdDataList = new ArrayList<>();
        mStopTimeStart = mStartTimeMin;
        // The start list covers 00:00 to 24:00 in 30-minute steps (49 items), so a time's index is
        // its minutes divided by 30.
        initWheelViewDataTime(mListOne, 0, mTimeInterval);
        initWheelViewDataTime(mListTwo, mStopTimeStart, mTimeInterval);
        initWheelViewDataInterval(mListThree, 0, 99);
        initWheelViewDataInterval(mListFour, 0, 59);
        mOneAdapter = new WheelTextAdapter(mContext, mListOne, getItemIndex(mStartTimeMin), mSelectedColor, mUnselectedColor);
        mWvChangeSelectOne.setVisibleItems(3);
        mWvChangeSelectOne.setViewAdapter(mOneAdapter);
        mWvChangeSelectOne.setCurrentItem(getItemIndex(mStartTimeMin));
        // This index counts from 00:00, but the stop list begins at mStopTimeStart;
        // refreshStopTimeUI below shifts it to the right item.
        mTwoAdapter = new WheelTextAdapter(mContext, mListTwo, getItemIndex(mStopTimeMin), mSelectedColor, mUnselectedColor);
        mWvChangeSelectTwo.setVisibleItems(3);
        mWvChangeSelectTwo.setViewAdapter(mTwoAdapter);
        mWvChangeSelectTwo.setCurrentItem(getItemIndex(mStopTimeMin));
        mThreeAdapter = new WheelTextAdapter(mContext, mListThree, mIntervalMin, mSelectedColor, mUnselectedColor);
        mWvChangeSelectThree.setVisibleItems(3);
        mWvChangeSelectThree.setViewAdapter(mThreeAdapter);
        mWvChangeSelectThree.setCurrentItem(mIntervalMin);
        // The seconds list starts at 00 here; refreshIntervalTimeUI below rebuilds it from 06 when
        // the minutes are zero.
        mFourAdapter = new WheelTextAdapter(mContext, mListFour, mIntervalSecond, mSelectedColor, mUnselectedColor);
        mWvChangeSelectFour.setVisibleItems(3);
        mWvChangeSelectFour.setViewAdapter(mFourAdapter);
        mWvChangeSelectFour.setCurrentItem(mIntervalSecond);

        initAdData(mAdDataAllStr);
        mAdapter = new SetAdDataAdapter(mContext, mAdDataList, this);
        mRvSetAdData.setAdapter(mAdapter);
        mSwSetAdTime.setChecked(mSwitchTime);
        mSwSetAdInterval.setChecked(mSwitchInterval);
        if (mSwitchTime) {
            mLlSetAdTime.setVisibility(View.VISIBLE);
        } else {
            mLlSetAdTime.setVisibility(View.GONE);
        }
        if (mSwitchInterval) {
            mLlSetAdInterval.setVisibility(View.VISIBLE);
        } else {
            mLlSetAdInterval.setVisibility(View.GONE);
        }
        refreshStopTimeUI();
        refreshIntervalTimeUI();

        if (mAdAllSwitch) {
            // Sends "N" while this screen is open if the stored status is on; myFinish sends the
            // stored string again on leaving.
            mMqttMessageUtils.sendAdMessage(mContext, "N");
        }
        initReceiver();
    }

    private void initReceiver() {
        try {
            // The receiver is registered at most once and released in onDestroy; a registration
            // error is only logged.
            if (mStateReceiver == null) {
                IntentFilter filter = new IntentFilter();
                mStateReceiver = new StateReceiver();
                filter.addAction(BroadcastConfig.DEVICE_RETURN_BROADCAST);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mStateReceiver, filter);
            }
        } catch (IllegalArgumentException e) {
            L.e("注册广播失败:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(BroadcastConfig.DEVICE_RETURN_BROADCAST)) {
                if (mSetAdStatus) {
                    String returnStr = intent.getStringExtra(BroadcastConfig.DEVICE_RETURN_DATA);
                    // Only heartbeats beginning "HEART:Device:Power:" count. The part after the
                    // last colon is split on commas, and the fifth field decides success.
                    if (!TextUtils.isEmpty(returnStr) && returnStr.startsWith("HEART:Device:Power:")) {
                        String data = returnStr.substring(returnStr.lastIndexOf(":") + 1);
                        if (data.contains(",")) {
                            String[] dataAll = data.split(",");
                            // A reply with fewer than five fields is ignored and leaves the
                            // timeout pending. A full reply cancels the timeout first.
                            if (dataAll.length > 4) {
                                mHandler.removeMessages(SET_AD_STATUS);
                                if (dataAll[4].equalsIgnoreCase("Y")) {
                                    mSetAdStatus = false;
                                    // Saves the sent string and both switch states only after the
                                    // device confirms, so a failed set leaves SP unchanged.
                                    SP.getInstance().setDeviceAd(mAdDataAllStr);
                                    SP.getInstance().setDeviceAdTime(mSwitchTime);
                                    SP.getInstance().setDeviceAdInterval(mSwitchInterval);
                                    dismissDialog();
                                    finish();
                                } else {
                                    mHandler.sendEmptyMessage(SET_AD_STATUS);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void initAdData(String str) {
        // An empty string still yields one blank entry, so the list always shows a row to type
        // into.
        if (TextUtils.isEmpty(str)) {
            mAdDataList.add("");
        } else {
            if (!str.contains("#&#")) {
                mAdDataList.add(str);
            } else {
                // String.split drops trailing empty strings, so the separator ending each joined
                // entry adds no blank row.
                String[] split = str.split("#&#");
                for (String s : split) {
                    if (!TextUtils.isEmpty(s)) {
                        mAdDataList.add(s);
                    }
                }
            }
        }
    }

    /**
     * 停止时间
     */
    private void refreshStopTimeUI() {
        // Both times are compared as wheel indices. The stop item is the stop's index minus the
        // start's, e.g. stop 20:00 (40) with start 08:00 (16) gives item 24.
        int stopTimeValue = getItemIndex(mStopTimeMin);
        int stopTimeStartValue = getItemIndex(mStopTimeStart);
        // A stop time before the start time is shown, and then sent, as the start time.
        if (stopTimeValue <= stopTimeStartValue) {
            stopTimeValue = stopTimeStartValue;
            mStopTimeMin = mStopTimeStart;
        }
        if (mWvChangeSelectTwo != null) {
            mWvChangeSelectTwo.setCurrentItem(stopTimeValue - stopTimeStartValue);
            mTwoAdapter.setCurrentIndex(stopTimeValue - stopTimeStartValue);
            mWvChangeSelectTwo.invalidateWheel(true);
        }
    }

    /**
     * 间隔时间
     */
    private void refreshIntervalTimeUI() {
        // Zero minutes makes the seconds list start at 06. With minutes set and the list already
        // starting at 00, nothing needs rebuilding, so the method returns early.
        if (mIntervalMin == 0) {
            mIntervalSecondStart = 6;
        } else {
            if (mIntervalSecondStart == 0) {
                return;
            }
            mIntervalSecondStart = 0;
        }
        // Raises a seconds value below the new first item, e.g. 3 becomes 6. The wheel item is the
        // value minus the start, so 10 with start 6 is item 4.
        if (mIntervalSecond < mIntervalSecondStart) {
            mIntervalSecond = mIntervalSecondStart;
        }
        initWheelViewDataInterval(mListFour, mIntervalSecondStart, 59);
        if (mWvChangeSelectFour != null) {
            mWvChangeSelectFour.setCurrentItem(mIntervalSecond - mIntervalSecondStart);
            mFourAdapter.setCurrentIndex(mIntervalSecond - mIntervalSecondStart);
            mWvChangeSelectFour.invalidateWheel(true);
        }
    }

    /**
     * 时间
     */
    private void initWheelViewDataTime(ArrayList<String> list, int startValue, int interval) {
        list.clear();
        // The end 24:00 is included; starting at 1260 with step 30 gives 21:00 up to 24:00, seven
        // items.
        for (int i = startValue; i <= 60 * 24; i += interval) {
            int hour = 0;
            int minute = 0;
            // Minute values are formatted with two digits each, so 510 gives "08:30".
            if (i > 0) {
                hour = i / 60;
                minute = i % 60;
            }
            String hourStr = String.format(Locale.US, "%02d", hour);
            String minuteStr = String.format(Locale.US, "%02d", minute);
            list.add(hourStr + ":" + minuteStr);
        }
    }

    /**
     * 获取索引
     */
    private int getItemIndex(int time) {
        int index;
        // Integer division snaps times between steps down: 500 minutes gives index 16, and 1440
        // gives 48, the last item "24:00".
        if (time == 60 * 24) {
            time = time + 1;
        }
        index = time / mTimeInterval;
        return index;
    }

    /**
     * 时间间隔
     */
    private void initWheelViewDataInterval(ArrayList<String> list, int startValue, int maxValue) {
        list.clear();
        // Both ends are included, each as two digits: 0 to 59 gives "00" to "59".
        for (int i = startValue; i <= maxValue; i++) {
            String s = String.format(Locale.US, "%02d", i);
            list.add(s);
        }
    }

    @Override
    protected void myFinish() {
        // If the stored status is on, the string currently in SP is sent again, which is the new
        // one after a confirmed set. Otherwise "N" is sent.
        if (mAdAllSwitch) {
            String deviceAd = SP.getInstance().getDeviceAd();
            mMqttMessageUtils.sendAdMessage(mContext, deviceAd);
        } else {
            mMqttMessageUtils.sendAdMessage(mContext, "N");
        }
        super.myFinish();
    }

    private void showDialog() {
        // The loading dialog is created once and reused for later sends.
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance()
                    .setLoadData(getString(R.string.loading));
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
        // Unregisters the receiver so heartbeats arriving after the screen closes do not reach it.
        if (mStateReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStateReceiver);
            mStateReceiver = null;
        }
    }
}
