/*
 * Shows one month's money collection records as a list grouped by day, with a day header row
 * carrying each day's total, and the month's income above the list. initData picks the current
 * month and calls loadCollectionLogData, the single entry point for swipe refresh, scrolling to
 * the bottom for the next page and picking a month in the date dialog. When CollectionLogUtils
 * reports its download complete, records and total come from the local database; otherwise they
 * come from the server in pages of mPageSize, with the month's total requested separately. Every
 * batch goes through addAllMoneyInfoBean, which rebuilds mList in a task posted to mHandler and
 * redraws the adapter through a REFRESH_DATA message.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.MoneyInfoDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.MoneyInfoBean;
import com.solretro.collectmoneyapplication.db.TableUtils;
import com.solretro.collectmoneyapplication.dialog.DateSelectDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.CollectionLogUtils;
import com.solretro.collectmoneyapplication.utils.DataVerificationUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;
import com.solretro.daolibrary.bean.RecordTable;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.CollectionLogsBean;
import com.solretro.httplibrary.bean.CollectionLogsHttpBean;
import com.solretro.httplibrary.bean.CollectionLogsOfDayBean;
import com.solretro.httplibrary.bean.DeviceLogHttpBean;
import com.solretro.httplibrary.listener.OnResponseListenerBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class MoneyLogActivity extends AppBaseActivity implements MoneyInfoDataAdapter.OnItemClickListener, View.OnClickListener {

    private TextView mTvMoneyLogDate;
    private TextView mTvMoneyLogStatistics;
    private TextView mTvMoneyLogIncome;
    private RecyclerView mRvMoneyLog;
    private SwipeRefreshLayout mSwipeRefreshLog;
    private MoneyInfoDataAdapter mAdapter;
    /**
     * Message code that uiHandlerMessage answers by redrawing the whole list.
     */
    private final int REFRESH_DATA = 1;
    private ArrayList<MoneyInfoBean> mList = new ArrayList<>();
    /**
     * Time of the last load that passed the throttle in loadCollectionLogData; 0 lets the first
     * load through, and setting it to 1 makes the gap far larger than REFRESH_INTERVAL, so the
     * next load is not throttled.
     */
    private long mOldRefreshTime = 0L;
    /**
     * Minimum gap of 10,000 ms between two loads; a swipe inside it only stops the spinner.
     */
    private static final long REFRESH_INTERVAL = 10 * 1000L;
    private AppHttpUtils mAppHttpUtils;
    /**
     * Largest getMaxId among the server records loaded for the month; 0 means none is known. Once
     * above 0, a swipe refresh asks only for records after it.
     */
    private long mRecordMaxId = 0L;
    /**
     * Server page number, starting at 1; page 1 replaces the list, later pages append to it.
     */
    private int mStart = 1;
    /**
     * Records per server page, and also the list size scrolling needs before it asks for another
     * page.
     */
    private int mPageSize = 20;
    /**
     * Month total from the server, already divided by 100; a value below 0 means it is not loaded,
     * which makes refreshData request it again.
     */
    private double mMoneyAll = -1L;
    /**
     * Month and year being shown, set from the current date in initData and changed by the date
     * dialog.
     */
    private int mSelectMonth;
    private int mSelectYear;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;

    @Override
    protected void initView() {
        mRvMoneyLog = findViewById(R.id.rv_money_log);
        mSwipeRefreshLog = findViewById(R.id.swipe_refresh_log);
        mTvMoneyLogDate = findViewById(R.id.tv_money_log_date);
        mTvMoneyLogIncome = findViewById(R.id.tv_money_log_income);
        mTvMoneyLogStatistics = findViewById(R.id.tv_money_log_statistics);
        mRvMoneyLog.setLayoutManager(new LinearLayoutManager(mContext));
        mRvMoneyLog.addItemDecoration(new MyItemDecoration(mContext, 1, 1, getResources().getColor(R.color.public_bg)));
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
        if (msg.what == REFRESH_DATA) {
            // Drops pending duplicates, so several batches sent close together cause one redraw.
            mHandler.removeMessages(REFRESH_DATA);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    protected void initListener() {
        mSwipeRefreshLog.setOnRefreshListener(() -> {
            // Marks the total for reloading but keeps mStart, so with a known mRecordMaxId
            // refreshData fetches only newer records instead of a page. A swipe within
            // REFRESH_INTERVAL of the last load only stops the spinner.
            mMoneyAll = -1L;
            loadCollectionLogData(mStart);
        });
        mRvMoneyLog.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean slideToBottom = isSlideToBottom(recyclerView);
                // Pages only once at least a full page is listed, and not while a page is loading:
                // onScrolled fires repeatedly at the bottom, and the throttle bypass here would
                // otherwise request a further page on each call.
                if (slideToBottom && mList.size() >= mPageSize && (mLoadingScheduleDialogFragment == null || !mLoadingScheduleDialogFragment.isShow())) {
                    mOldRefreshTime = 1L;
                    // The page number moves forward before the request; refreshData's onFail moves
                    // it back, so a failed page is asked for again. mList also holds day header
                    // rows, so the size check above counts them with the records.
                    mStart++;
                    loadCollectionLogData(mStart);
                }
            }
        });
        mTvMoneyLogDate.setOnClickListener(this);
        mTvMoneyLogStatistics.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_money_log_date) {
            // The date dialog opens only once every record is downloaded locally; until then a
            // click starts the download and shows the loading dialog, which onDownloadOk dismisses
            // and a failure leaves open.
            boolean allOk = CollectionLogUtils.getInstance().isDownloadCollectionLogAllOk();
            if (allOk) {
                // The year range starts 6 years back, never before 2020, and spans 6 more years; a
                // computed start of 2017, for example, is raised to 2020.
                int year = TimeUtil.getYear() - 6;
                if (year < 2020) {
                    year = 2020;
                }
                DateSelectDialogFragment.newInstance()
                        .setStartYear(year)
                        .setAddYear(6)
                        .setSelectYearMonth(mSelectYear, mSelectMonth)
                        .setOnDialogListener(new DateSelectDialogFragment.onDialogListener() {
                            @Override
                            public void okListener(View v, String year, String month) {
                                mSelectMonth = (int) DataVerificationUtils.getNumber(month);
                                mSelectYear = (int) DataVerificationUtils.getNumber(year);
                                // Resets paging, total and newest id for the new month and
                                // bypasses the throttle so the load runs at once; the label shows
                                // the dialog's year and month strings joined as given.
                                mOldRefreshTime = 1L;
                                mMoneyAll = -1L;
                                mRecordMaxId = 0L;
                                mStart = 1;
                                loadCollectionLogData(mStart);
                                if (mTvMoneyLogDate != null) {
                                    mTvMoneyLogDate.setText(year + month);
                                }
                            }
                        })
                        .show(getSupportFragmentManager());
            } else {
                L.iw("正在加载数据...");
                showDialog();
                CollectionLogUtils.getInstance().downloadCollectionLogData(0L, 0L, new CollectionLogUtils.onDownloadCollectionLogListener() {
                    @Override
                    public void onDownloadOk() {
                        dismissDialog();
                    }

                    @Override
                    public void onDownloadFailure() {

                    }
                });
            }
        } else if (id == R.id.tv_money_log_statistics) {
            Intent intent = new Intent(mContext, MoneyLedgerActivity.class);
            // The ledger screen receives the month currently shown.
            intent.putExtra("TIME_YEAR_INT", mSelectYear);
            intent.putExtra("TIME_MONTH_INT", mSelectMonth);
            startActivity(intent);
        }
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.money_log);
        }
        // This list object is handed to the adapter, and addAllMoneyInfoBean later changes its
        // contents in place rather than replacing it.
        mList = new ArrayList<>();
        mAdapter = new MoneyInfoDataAdapter(mContext, mList, this);
        mRvMoneyLog.setAdapter(mAdapter);
        mAppHttpUtils = new AppHttpUtils();
        mSelectYear = TimeUtil.getYear();
        mSelectMonth = TimeUtil.getMonth();
        // Month padded to two digits, so 3 becomes 03, placed between the localized year and month
        // words.
        String selectMonth = String.format(Locale.US, "%02d", mSelectMonth);
        mTvMoneyLogDate.setText(mSelectYear + mContext.getString(R.string.time_year) + selectMonth + mContext.getString(R.string.time_month));
        mTvMoneyLogIncome.setText(getString(R.string.log_income_money, "0.0"));
        loadCollectionLogData(mStart);
    }

    private void loadCollectionLogData(int start) {
        long refreshTime = System.currentTimeMillis();
        // When throttled or not ready, the method keeps the page number passed in and only stops
        // the swipe spinner.
        if (refreshTime - mOldRefreshTime < REFRESH_INTERVAL || mAppHttpUtils == null) {
            if (mSwipeRefreshLog != null) {
                mSwipeRefreshLog.setRefreshing(false);
            }
            mStart = start;
            return;
        }
        mOldRefreshTime = refreshTime;
        // Bounds of the selected month, used directly for the local query and as date strings for
        // the server.
        long startTime = TimeUtil.getMonthStartTime(mSelectYear, mSelectMonth);
        long endTime = TimeUtil.getMonthStopTime(mSelectYear, mSelectMonth);
        long userId = SP.getInstance().getUserId();
        boolean allOk = CollectionLogUtils.getInstance().isDownloadCollectionLogAllOk();
        if (allOk) {
            L.iw("收款记录下载完成,使用本地统计");
            refreshLocalData(userId, startTime, endTime);
        } else {
            L.iw("收款记录未下载完成,使用服务器加载记录");
            refreshData(userId, startTime, endTime);
        }
    }

    private void refreshLocalData(long userId, long startTime, long endTime) {
        double allNumber = DBHelper.getInstance().getPeriodRecordNumber(userId, startTime, endTime);
        // The stored sum is divided by 100, so 12345 shows as 123.45; building the BigDecimal from
        // the double's string shows that short text rather than the double's full binary value.
        double allMoney = allNumber / 100;

        if (mTvMoneyLogIncome != null) {
            mTvMoneyLogIncome.setText(getString(R.string.log_income_money, new BigDecimal(String.valueOf(allMoney))));
        }

        List<RecordTable> recordTable = DBHelper.getInstance().getPeriodRecordTable(userId, startTime, endTime);
        // Resetting the day grouping makes the next batch replace the list; a null result from the
        // database leaves the shown rows as they were.
        clearMoneyInfoBean();
        if (recordTable != null) {
            addAllMoneyInfoBean(recordTable);
        }
        if (mSwipeRefreshLog != null) {
            mSwipeRefreshLog.setRefreshing(false);
        }
    }

    private void refreshData(long userId, long startTime, long endTime) {
        String time1 = TimeUtil.getDateDefault(startTime);
        String time2 = TimeUtil.getDateDefault(endTime);
        showDialog();
        // The month total is requested only after a reset, when mMoneyAll is below 0; one of the
        // list requests below runs either way.
        if (mMoneyAll < 0) {
            mAppHttpUtils.postSysCollectionLogsOfDay(time1, time2, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T t) {
                    super.onSuccess(t);
                    if (t instanceof CollectionLogsOfDayBean) {
                        List<CollectionLogsBean> data = ((CollectionLogsOfDayBean) t).getData();
                        long allNumber = 0L;
                        // Each day's amount is summed as a whole number before one division by
                        // 100, so days of 1500 and 250 give 17.5.
                        for (CollectionLogsBean bean : data) {
                            allNumber += bean.getAmountNum();
                        }
                        mMoneyAll = (double) allNumber / 100;
                        if (mTvMoneyLogIncome != null) {
                            mTvMoneyLogIncome.setText(getString(R.string.log_income_money, new BigDecimal(String.valueOf(mMoneyAll))));
                        }
                    }
                }

                @Override
                public <T> void onFail(T t) {
                    super.onFail(t);
                }
            });
        }
        // Only a reset with a known newest id, as after a swipe refresh following earlier loads,
        // fetches records after mRecordMaxId and puts them at the top. Picking a month sets the id
        // to 0 and so takes the page path.
        if (mRecordMaxId > 0L && mMoneyAll < 0) {
            L.iw("加载最新记录:" + mRecordMaxId);
            mAppHttpUtils.postCollectionLogList(userId, mRecordMaxId, new OnResponseListenerBase() {
                @Override
                public <T> void onSuccess(T t) {
                    if (t instanceof CollectionLogsHttpBean) {
                        CollectionLogsHttpBean.DataEntity data = ((CollectionLogsHttpBean) t).getData();
                        if (data != null) {
                            List<DeviceLogHttpBean> list = data.getList();
                            if (list != null && !list.isEmpty()) {
                                List<RecordTable> recordTables = TableUtils.getRecordTable(list);
                                for (RecordTable recordTable : recordTables) {
                                    // Keeps the newest id, so the next swipe asks only for records
                                    // after these.
                                    if (recordTable.getMaxId() > mRecordMaxId) {
                                        mRecordMaxId = recordTable.getMaxId();
                                    }
                                }
                                if (mList != null) {
                                    // Index 0 groups this batch on its own and places it ahead of
                                    // the current rows.
                                    addAllMoneyInfoBean(0, recordTables);
                                }
                            }
                        }
                    }
                    dismissDialog();
                }

                @Override
                public <T> void onFail(T t) {
                    dismissDialog();
                }
            });
        } else {
            mAppHttpUtils.postCollectionLogList(userId, mStart, mPageSize, time1, time2, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T t) {
                    super.onSuccess(t);
                    if (t instanceof CollectionLogsHttpBean) {
                        CollectionLogsHttpBean.DataEntity data = ((CollectionLogsHttpBean) t).getData();
                        if (data != null) {
                            List<DeviceLogHttpBean> list = data.getList();
                            // Page 1 resets the day grouping, so this batch replaces the list
                            // instead of joining it.
                            if (mStart == 1) {
                                clearMoneyInfoBean();
                            }
                            if (list != null && !list.isEmpty()) {
                                List<RecordTable> recordTables = TableUtils.getRecordTable(list);
                                for (RecordTable recordTable : recordTables) {
                                    if (recordTable.getMaxId() > mRecordMaxId) {
                                        mRecordMaxId = recordTable.getMaxId();
                                    }
                                }
                                addAllMoneyInfoBean(recordTables);
                            } else if (mStart == 1) {
                                // A month with no records still replaces the list shown before.
                                addAllMoneyInfoBean(new ArrayList<RecordTable>());
                            }
                        }
                    }
                    dismissDialog();
                }

                @Override
                public <T> void onFail(T t) {
                    super.onFail(t);
                    // A failed later page steps mStart back, so the next scroll requests the same
                    // page again.
                    if (mStart > 1) {
                        mStart--;
                    }
                    dismissDialog();
                }
            });
        }
    }

    private void addAllMoneyInfoBean(@NonNull Collection<? extends RecordTable> list) {
        // -1 appends to the list, or replaces it when the grouping was reset.
        addAllMoneyInfoBean(-1, list);
    }

    /**
     * Builds the list items on the UI thread, in the order the batches arrive, inserting a day
     * header carrying the day's total before each group of records from the same day.
     */
    private void addAllMoneyInfoBean(int index, @NonNull Collection<? extends RecordTable> list) {
        // The result is built in a copy and swapped into mList. The adapter is told to redraw only
        // through the handler message.
        mHandler.post(() -> {

            // A non-negative index groups the batch on its own, in its order, and puts it at that
            // index of the current list. A negative index appends to the current list, unless the
            // grouping was reset (page 1).
            boolean isAdd = index >= 0;
            // The list's last day, kept so it can be restored after a batch is inserted at an
            // index.
            String listDayTime = mOldDayTime;
            if (isAdd) {
                mOldDayTime = "";
            }
            ArrayList<MoneyInfoBean> tempList;
            // An empty mOldDayTime starts from an empty list, so the rows built here replace the
            // whole list.
            if (!TextUtils.isEmpty(mOldDayTime)) {
                tempList = new ArrayList<>(mList);
            } else {
                tempList = new ArrayList<>();
            }

            MoneyInfoBean dayInfoBean = null;
            long dayMoneyAll = 0L;
            int dayPosition = 0;
            // An appended batch takes the last listed day's header back out. Records that go on
            // with that day add to its total, and the header goes back in at the same place below.
            for (int i = tempList.size() - 1; i >= 0 && dayInfoBean == null; i--) {
                // Header rows are told apart from records by a non-negative day total.
                if (tempList.get(i).getAmountNumDayAll() >= 0) {
                    dayPosition = i;
                    dayInfoBean = tempList.remove(i);
                    dayMoneyAll = dayInfoBean.getAmountNumDayAll();
                }
            }

            // Example: the list is [header day A 300, 100, 200] and the batch is [50 on day A, 70
            // on day B]. The header comes out holding 300, the 50 raises it to 350, and the day B
            // record puts it back at 0 and opens a new header after the 50, giving [A 350, 100,
            // 200, 50, B 70, 70].
            for (RecordTable table : list) {
                Long amountNum = table.getAmountNum();
                String dateMonthDay = TimeUtil.getDateMonthDay(table.getCreateTime());
                MoneyInfoBean infoBean = new MoneyInfoBean();
                infoBean.setAmountNum(amountNum);
                infoBean.setCreateTime(table.getCreateTime());
                infoBean.setLocalTime(table.getLocalTime());
                infoBean.setSourceType(table.getSourceType());
                infoBean.setDeviceId(table.getDeviceId());
                // mOldDayTime carries over between appended batches. A batch whose first record
                // is on the same day as the last batch's adds to the header taken back out above.
                if (TextUtils.isEmpty(mOldDayTime)) {
                    dayInfoBean = new MoneyInfoBean();
                    dayInfoBean.setCreateTime(table.getCreateTime());
                    mOldDayTime = dateMonthDay;
                    // A header is inserted only once its day ends, at the position recorded here,
                    // so it sits above its records.
                    dayPosition = tempList.size();
                } else if (!mOldDayTime.equalsIgnoreCase(dateMonthDay)) {
                    if (dayInfoBean != null) {
                        dayInfoBean.setAmountNumDayAll(dayMoneyAll);
                        tempList.add(dayPosition, dayInfoBean);
                    }
                    dayInfoBean = new MoneyInfoBean();
                    dayPosition = tempList.size();
                    dayInfoBean.setCreateTime(table.getCreateTime());
                    mOldDayTime = dateMonthDay;
                    dayMoneyAll = 0L;
                }
                tempList.add(infoBean);
                // A null amount counts as 0 in the day total.
                dayMoneyAll += amountNum == null ? 0 : amountNum;
            }
            // The last day's header, or the header taken out when the batch is empty, goes back in
            // here.
            if (dayInfoBean != null) {
                dayInfoBean.setAmountNumDayAll(dayMoneyAll);
                tempList.add(dayPosition, dayInfoBean);
            }
            if (isAdd) {
                // The batch goes before the rows at index. When it ends on the day whose header
                // follows it, that header's total joins the batch's last header.
                ArrayList<MoneyInfoBean> below = new ArrayList<>(mList);
                // For example, a batch of 30 on day A placed at 0 above a day A header holding 100
                // leaves one header with 130, and the old header is dropped.
                if (dayInfoBean != null && below.size() > index
                        && mOldDayTime.equalsIgnoreCase(TimeUtil.getDateMonthDay(below.get(index).getCreateTime()))) {
                    dayInfoBean.setAmountNumDayAll(dayMoneyAll + below.remove(index).getAmountNumDayAll());
                }
                below.addAll(index, tempList);
                tempList = below;
                // Later pages go on from the day that ends the list.
                if (!TextUtils.isEmpty(listDayTime)) {
                    mOldDayTime = listDayTime;
                }
            }
            // The list is cleared and refilled in place inside the posted task, then one
            // REFRESH_DATA message redraws the adapter.
            mList.clear();
            mList.addAll(tempList);
            mHandler.sendEmptyMessage(REFRESH_DATA);
        });
    }

    /**
     * Day key of the last header built; empty means the next appended batch starts a fresh list
     * instead of continuing the current one.
     */
    private String mOldDayTime = "";

    /**
     * Only resets the grouping; the rows stay until the next batch is built and replaces them.
     */
    private void clearMoneyInfoBean() {
        if (mList == null) {
            mList = new ArrayList<>();
        }
        mOldDayTime = "";
    }

    /**
     * Row clicks are ignored.
     */
    @Override
    public void onItemClick(int position) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_money_log;
    }

    /**
     * One dialog instance is created and reused, and its timeout is set again on each show.
     */
    private void showDialog() {
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance()
                    .setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.setTimeOut(60);
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    /**
     * Also stops the swipe spinner, so a finished page request ends the refresh indicator as well.
     */
    private void dismissDialog() {
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
        if (mSwipeRefreshLog != null) {
            mSwipeRefreshLog.setRefreshing(false);
        }
    }

    /**
     * The list counts as at the bottom when the visible extent plus the scroll offset reaches the
     * content range, e.g. 800 + 1200 >= 2000.
     */
    private boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        boolean result = recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange();
        return result;
    }
}
