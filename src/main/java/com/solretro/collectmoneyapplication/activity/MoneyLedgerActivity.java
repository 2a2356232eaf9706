/*
 * Shows a ledger of collected money for one selected month or one selected year: a count of
 * collections, a total, separate wx and zfb totals, and a scrollable histogram with one bar per
 * day or per month. On start, initData reads the selection from the launching intent and calls
 * showBillStatus. showBillStatus styles the month and year tabs and calls loadCollectionLogData.
 * That method uses local database statistics once CollectionLogUtils reports the full download as
 * finished, and otherwise asks the server. Both paths end in refreshMoneyData, which fills gaps
 * with zero entries, sums amounts and feeds the chart. mSelectYear and mSelectMonth hold the
 * current selection and are read by every step; a month of 0 means a whole year is requested.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.MoneyInfoDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.db.TableUtils;
import com.solretro.collectmoneyapplication.dialog.DateSelectDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.CollectionLogUtils;
import com.solretro.collectmoneyapplication.utils.DataVerificationUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.collectmoneyapplication.view.linechart.AboutScrollHistogramView;
import com.solretro.collectmoneyapplication.view.linechart.ScrollHistogramBean;
import com.solretro.daolibrary.bean.CollectionLogBean;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.CollectionLogsOfDayBean;
import com.solretro.httplibrary.bean.CollectionLogsOfMonthBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Listens to its own tab and date labels. The adapter item-click callback is implemented but does
 * nothing.
 */
public class MoneyLedgerActivity extends AppBaseActivity implements MoneyInfoDataAdapter.OnItemClickListener, View.OnClickListener {
    /**
     * Working list rebuilt on every refresh by refreshMoneyData: the fetched rows plus zero
     * placeholders, ordered from the latest period down to period 1.
     */
    private List<CollectionLogBean> mList;
    private TextView mTvMoneyLedgerMonth;
    private TextView mTvMoneyLedgerYear;
    private TextView mTvMoneyLedgerDate;
    private TextView mTvMoneyLedgerIncome;
    private TextView mTvMoneyLedgerAll;
    private TextView mTvIncomeComparisonTitle;
    private TextView mTvMoneyLedgerDay;
    private AboutScrollHistogramView mAboutIncomeComparison;
    private AppHttpUtils mAppHttpUtils;
    /**
     * Month of the shown data, 1 to 12; kept while in year mode so that switching back to months
     * restores it.
     */
    private int mSelectMonth;
    private int mSelectYear;
    /**
     * Bar colour given to every ScrollHistogramBean, as opposed to the chart's selected colour set
     * in initData.
     */
    private int mSelectColor;
    private boolean mYearBill = false;//账单类型 true 按年  false 按月
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    private TextView mTvMoneyLedgerZfb;
    private TextView mTvMoneyLedgerWx;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_money_ledger;
    }


    @Override
    public void onItemClick(int position) {

    }

    /**
     * These fields are assigned in initView, so initView must have run before this method.
     */
    @Override
    protected void initListener() {
        mTvMoneyLedgerMonth.setOnClickListener(this);
        mTvMoneyLedgerYear.setOnClickListener(this);
        mTvMoneyLedgerDate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already active is ignored, so the same period is not reloaded.
        switch (v.getId()) {
            case R.id.tv_money_ledger_month:
                if (mYearBill) {
                    showBillStatus(false);
                }
                break;
            case R.id.tv_money_ledger_year:
                if (!mYearBill) {
                    showBillStatus(true);
                }
                break;
            case R.id.tv_money_ledger_date:
                // The picker starts six years before the current year, but never earlier than
                // 2020, and offers six more years from there.
                int tmpYearStart = TimeUtil.getYear() - 6;

                if (tmpYearStart < 2020) {
                    tmpYearStart = 2020;
                }

                int startYear = tmpYearStart;
                // In year mode the picker hides the month column, and it opens on the current
                // selection.
                DateSelectDialogFragment.newInstance().setStartYear(startYear).setAddYear(6).setShowMonth(!mYearBill)
                        .setSelectYearMonth(mSelectYear, mSelectMonth).setOnDialogListener(new DateSelectDialogFragment.onDialogListener() {
                    @Override
                    public void okListener(View view, String s, String s1) {
                        // Both picker values are reduced to numbers; in year mode the month comes
                        // back as 0 and loadCollectionLogData takes the whole-year path.
                        int year = (int) DataVerificationUtils.getNumber(s);
                        int month = (int) DataVerificationUtils.getNumber(s1);

                        //判断选中的不是当前年月
                        if ((year == mSelectYear && month == 0) || (year == mSelectYear && month == mSelectMonth)) {
                            return;
                        }
                        //加载选中日期的数据
                        loadCollectionLogData(year, month);
                    }
                }).show(getSupportFragmentManager());
                break;
        }
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        mList = new ArrayList<>();
        Intent intent = getIntent();
        // The current month is read first so it becomes the fallback when the intent carries no
        // month extra; the extras then override both values.
        mSelectMonth = TimeUtil.getMonth();
        mSelectYear = intent.getIntExtra("TIME_YEAR_INT", TimeUtil.getYear());
        mSelectMonth = intent.getIntExtra("TIME_MONTH_INT", mSelectMonth);
        mAppHttpUtils = new AppHttpUtils();
        mSelectColor = ContextCompat.getColor(mContext, R.color.color_light);
        mAboutIncomeComparison.setSelectedColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        // When the histogram scrolls, the day label shows the selected bar's text; with no bar it
        // shows the money mark followed by 0.0.
        mAboutIncomeComparison.setOnScrollListener(bean -> {
            if (bean != null) {
                mTvMoneyLedgerDay.setText(bean.getShowData());
            } else {
                mTvMoneyLedgerDay.setText(mContext.getString(R.string.ledger_money_mark) + "0.0");
            }
        });
        // mYearBill starts false, so the first load is the selected month.
        showBillStatus(mYearBill);
    }

    /**
     * Sets the mode flag, moves the underline and the bright text colour to the active tab, dims
     * the other tab, and then loads data. Year mode passes month 0 so the loaders take their
     * whole-year branch.
     */
    private void showBillStatus(boolean yearBill) {
        mYearBill = yearBill;
        if (yearBill) {
            mTvMoneyLedgerYear.setBackgroundResource(R.drawable.bg_white_line_bottom);
            mTvMoneyLedgerYear.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
            mTvMoneyLedgerMonth.setBackgroundResource(0);
            mTvMoneyLedgerMonth.setTextColor(ContextCompat.getColor(mContext, R.color.public_white_ledger));
            mTvMoneyLedgerDay.setVisibility(View.VISIBLE);
            //刷新选定年数据 下载订单数据
            loadCollectionLogData(mSelectYear, 0);
        } else {
            mTvMoneyLedgerMonth.setBackgroundResource(R.drawable.bg_white_line_bottom);
            mTvMoneyLedgerMonth.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
            mTvMoneyLedgerYear.setBackgroundResource(0);
            mTvMoneyLedgerYear.setTextColor(ContextCompat.getColor(mContext, R.color.public_white_ledger));
            mTvMoneyLedgerDay.setVisibility(View.VISIBLE);
            //刷新当前月数据 下载订单数据
            if (mSelectMonth == 0) {
                mSelectMonth = TimeUtil.getMonth();
            }
            loadCollectionLogData(mSelectYear, mSelectMonth);
        }
    }

    /**
     * Local and server statistics both feed refreshMoneyData. Which one runs depends only on
     * whether the full download of collection logs has finished.
     */
    private void loadCollectionLogData(int selectYear, int selectMonth) {
        if (CollectionLogUtils.getInstance().isDownloadCollectionLogAllOk()) {
            L.iw("收款记录下载完成,使用本地统计");
            refreshLocalData(selectYear, selectMonth);
        } else {
            L.iw("收款记录未下载完成,使用服务器统计");
            refreshData(selectYear, selectMonth);
        }
    }

    /**
     * 刷新账单数据 ( 使用数据库 )
     *
     * @param selectYear  年
     * @param selectMonth 月
     */
    private void refreshLocalData(int selectYear, int selectMonth) {
        // Runs the database query synchronously between showDialog and dismissDialog. The year
        // branch asks for per-month report rows over the year's time span; the month branch asks
        // for per-day rows.
        long userId = SP.getInstance().getUserId();
        showDialog();
        if (selectMonth == 0) {
            //按年显示
            long startMillis = TimeUtil.getYearStartTime(selectYear);
            long endMillis = TimeUtil.getYearStopTime(selectYear);
            //查询指定时间段的数据
            List<CollectionLogBean> collectionLogsReportOfYear = DBHelper.getInstance().getCollectionLogsReportOfMonth(userId, startMillis, endMillis);
            // The selection fields are updated before refreshMoneyData runs, because it reads
            // mSelectYear and mSelectMonth to build placeholders and limits.
            mSelectYear = selectYear;
            //刷新数据以及UI
            if (mTvMoneyLedgerDate != null) {
                refreshMoneyData(collectionLogsReportOfYear, true);
                mTvMoneyLedgerDate.setText(mSelectYear + mContext.getString(R.string.time_year));
            }
        } else {
            //按月显示
            String month = String.format(Locale.US, "%02d", selectMonth);
            long startMillis = TimeUtil.getMonthStartTime(selectYear, selectMonth);
            long endMillis = TimeUtil.getMonthStopTime(selectYear, selectMonth);
            //查询指定时间段的数据
            List<CollectionLogBean> sysCollectionLogsOfDay = DBHelper.getInstance().getSysCollectionLogsOfDay(userId, startMillis, endMillis);
            mSelectMonth = selectMonth;
            mSelectYear = selectYear;
            //刷新数据以及UI
            if (mTvMoneyLedgerDate != null) {
                refreshMoneyData(sysCollectionLogsOfDay, false);
                mTvMoneyLedgerDate.setText(mSelectYear + mContext.getString(R.string.time_year) + month + mContext.getString(R.string.time_month));
            }
        }
        dismissDialog();
    }

    /**
     * 刷新账单数据 ( 使用服务器 )
     *
     * @param selectYear  年
     * @param selectMonth 月
     */
    private void refreshData(int selectYear, int selectMonth) {
        // Server version of refreshLocalData. The request is asynchronous, so the selection fields
        // change only inside the success callback. On failure the dialog is closed and the label
        // and chart keep the previous period.
        showDialog();
        if (selectMonth == 0) {
            //按年显示
            long startMillis = TimeUtil.getYearStartTime(selectYear);
            long endMillis = TimeUtil.getYearStopTime(selectYear);
            String startTime = TimeUtil.getDateDefault(startMillis);
            String endTime = TimeUtil.getDateDefault(endMillis);
            mAppHttpUtils.postSysCollectionLogsOfMonth(startTime, endTime, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T response) {
                    super.onSuccess(response);
                    // The year is stored before the destroyed check, so the selection changes even
                    // if the screen is already gone.
                    mSelectYear = selectYear;
                    // Once the activity is destroyed, the callback returns before touching views
                    // or calling dismissDialog.
                    if (isDestroyed()) {
                        return;
                    }
                    // Any other response type leaves the chart unchanged but still closes the
                    // dialog.
                    if (response instanceof CollectionLogsOfMonthBean) {
                        mList.clear();
                        CollectionLogsOfMonthBean monthBean = (CollectionLogsOfMonthBean) response;
                        // TableUtils converts the server rows into the same CollectionLogBean type
                        // the database path returns, so refreshMoneyData handles both sources
                        // alike.
                        List<CollectionLogBean> logBeanList = TableUtils.getCollectionLog(monthBean.getData());
                        //刷新数据以及UI
                        if (mTvMoneyLedgerDate != null) {
                            refreshMoneyData(logBeanList, true);
                            mTvMoneyLedgerDate.setText(mSelectYear + mContext.getString(R.string.time_year));
                        }
                    }
                    dismissDialog();
                }

                @Override
                public <T> void onFail(T response) {
                    super.onFail(response);
                    dismissDialog();
                }
            });
        } else {
            //按月显示
            String month = String.format(Locale.US, "%02d", selectMonth);
            long startMillis = TimeUtil.getMonthStartTime(selectYear, selectMonth);
            long endMillis = TimeUtil.getMonthStopTime(selectYear, selectMonth);
            String startTime = TimeUtil.getDateDefault(startMillis);
            String endTime = TimeUtil.getDateDefault(endMillis);
            mAppHttpUtils.postSysCollectionLogsOfDay(startTime, endTime, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T response) {
                    super.onSuccess(response);
                    mSelectMonth = selectMonth;
                    mSelectYear = selectYear;
                    if (isDestroyed()) {
                        return;
                    }
                    if (response instanceof CollectionLogsOfDayBean) {
                        mList.clear();
                        CollectionLogsOfDayBean dataBean = (CollectionLogsOfDayBean) response;
                        List<CollectionLogBean> logBeanList = TableUtils.getCollectionLog(dataBean.getData());
                        //刷新数据以及UI
                        if (mTvMoneyLedgerDate != null) {
                            refreshMoneyData(logBeanList, false);
                            mTvMoneyLedgerDate.setText(mSelectYear + mContext.getString(R.string.time_year) + month + mContext.getString(R.string.time_month));
                        }
                    }
                    dismissDialog();
                }

                @Override
                public <T> void onFail(T response) {
                    super.onFail(response);
                    dismissDialog();
                }
            });
        }
    }

    /**
     * Expects each row's reportTime to end in a dash followed by the month (year mode) or day
     * (month mode). Gaps are filled fully only when rows arrive in descending order of that
     * number, because the fill counter only moves downward.
     */
    private void refreshMoneyData(List<CollectionLogBean> collectionLogBeans, boolean year) {
        if (mList != null) {
            mList.clear();
        }
        String[] strings;
        List<ScrollHistogramBean> list = new ArrayList<>();
        // A full year has 12 months, but the current year stops at the current month.
        int month = 12;
        if (year) {
            //按年显示
            if (mSelectYear == TimeUtil.getYear()) {
                month = TimeUtil.getMonth();
            }

            for (CollectionLogBean reportOfMonthBean : collectionLogBeans) {
                strings = reportOfMonthBean.getReportTime().split("-");
                // Trace with month 12 and rows for months 9 and 4: placeholders for 12, 11 and 10
                // are added, then row 9, and the counter becomes 8. Next come placeholders for 8
                // to 5, then row 4, and the counter becomes 3. The tail loop adds 3, 2 and 1,
                // giving 12 entries.
                int tmpMonth = Integer.parseInt(strings[strings.length - 1]);
                while (month > tmpMonth) {
                    mList.add(new CollectionLogBean(1, 0, 0, mSelectYear + "-" + String.format(Locale.US, "%02d", month)));
                    month--;
                }
                mList.add(reportOfMonthBean);
                month = tmpMonth - 1;
            }
            while (month > 0) {
                mList.add(new CollectionLogBean(1, 0, 0, mSelectYear + "-" + String.format(Locale.US, "%02d", month)));
                month--;
            }
        } else {
            //按月显示
            int monthDay;
            // For the current month the list stops at today; any other month runs to its last day.
            if (mSelectMonth == TimeUtil.getMonth() && mSelectYear == TimeUtil.getYear()) {
                //当前月只显示到今天
                monthDay = TimeUtil.getDay();
            } else {
                monthDay = TimeUtil.getMonthLastDay(mSelectYear, mSelectMonth);
            }
            for (CollectionLogBean reportOfDayBean : collectionLogBeans) {
                strings = reportOfDayBean.getReportTime().split("-");
                int day = Integer.parseInt(strings[strings.length - 1]);
                while (monthDay > day) {
                    // Only the last dash-separated part of a placeholder's time is read later, so
                    // the unpadded month in the middle does not change the bar labels.
                    mList.add(new CollectionLogBean(1, 0, 0, mSelectYear + "-" + mSelectMonth + "-" + String.format(Locale.US, "%02d", monthDay)));
                    monthDay--;
                }
                mList.add(reportOfDayBean);
                monthDay = day - 1;
            }
            while (monthDay > 0) {
                mList.add(new CollectionLogBean(1, 0, 0, mSelectYear + "-" + mSelectMonth + "-" + String.format(Locale.US, "%02d", monthDay)));
                monthDay--;
            }
        }

        //年总数
        long totalIncome = 0;
        //年总收入
        long allMoney = 0;
        long wxMoney = 0;
        long zfbMoney = 0;
        //单个月收入
        long singleMonthMoney = 0;
        long maxMoney = 0;
        // Holds the reportTime of the group being summed. Consecutive entries with the same
        // reportTime, for example one per source type, merge into one bar.
        String recodTime = "";
        CollectionLogBean recordLasterBean = null;//上一次历史数据
        for (CollectionLogBean reportOfMonthBean : mList) {

            if (TextUtils.isEmpty(recodTime)) {
                recodTime = reportOfMonthBean.getReportTime();
            }
            long amountNum = reportOfMonthBean.getAmountNum();
            // The chart maximum is taken from single entries, not from the merged bar totals.
            if (maxMoney < amountNum) {
                maxMoney = amountNum;
            }
            // A new reportTime closes the previous group, and its bar is labelled from the last
            // group member: the month number plus the month suffix in year mode, or the bare day
            // number in month mode.
            if (!recodTime.equals(reportOfMonthBean.getReportTime())) {
                if (recordLasterBean != null) {
                    strings = recordLasterBean.getReportTime().split("-");
                    String dataShow = "";
                    if (year) {
                        dataShow = strings[strings.length - 1] + mContext.getString(R.string.time_month);
                    } else {
                        dataShow = strings[strings.length - 1];
                    }
                    // An empty group is given the value 1 instead of 0, while its text still reads
                    // the money mark followed by 0.0.
                    if (singleMonthMoney == 0) {
                        // Amounts are stored in hundredths, so 12345 is shown as 123.45.
                        list.add(new ScrollHistogramBean(mContext.getString(R.string.ledger_money_mark) + singleMonthMoney / 100.0d, 1, mSelectColor, dataShow));
                    } else {
                        list.add(new ScrollHistogramBean(mContext.getString(R.string.ledger_money_mark) + singleMonthMoney / 100.0d, singleMonthMoney, mSelectColor, dataShow));
                    }
                }
                singleMonthMoney = 0;
            }
            recodTime = reportOfMonthBean.getReportTime();
            totalIncome += reportOfMonthBean.getCountNum();
            int sourceType = reportOfMonthBean.getSourceType();
            // Only source types 1 and 2 add to the money totals; entries of any other type count
            // only toward totalIncome.
            switch (sourceType) {
                case 1:
                    singleMonthMoney += amountNum;
                    allMoney += amountNum;
                    wxMoney += amountNum;
                    break;
                case 2:
                    singleMonthMoney += amountNum;
                    allMoney += amountNum;
                    zfbMoney += amountNum;
                    break;
                default:
                    break;
            }
            recordLasterBean = reportOfMonthBean;
        }

        // The loop only closes a group when the time changes, so the final group is added here. An
        // empty mList adds no bars.
        if (recordLasterBean != null) {
            strings = recordLasterBean.getReportTime().split("-");
            String date = "";
            if (year) {
                date = strings[strings.length - 1] + mContext.getString(R.string.time_month);
            } else {
                date = strings[strings.length - 1];
            }
            if (singleMonthMoney == 0) {
                list.add(new ScrollHistogramBean(mContext.getString(R.string.ledger_money_mark) + singleMonthMoney / 100.0d, 1, mSelectColor, date));
            } else {
                list.add(new ScrollHistogramBean(mContext.getString(R.string.ledger_money_mark) + singleMonthMoney / 100.0d, singleMonthMoney, mSelectColor, date));
            }
        }
        double allMoneyValue = (double) allMoney;
        double wxValue = (double) wxMoney;
        double zfbValue = (double) zfbMoney;
        // totalIncome is the sum of countNum over all entries, placeholders included.
        mTvMoneyLedgerIncome.setText(mContext.getString(R.string.ledger_number_of_income, totalIncome));
        mTvMoneyLedgerAll.setText(mContext.getString(R.string.ledger_money_mark) + "" + (allMoneyValue / 100.0));
        mTvMoneyLedgerWx.setText(mContext.getString(R.string.ledger_money_mark) + "" + (wxValue / 100.0));
        mTvMoneyLedgerZfb.setText(mContext.getString(R.string.ledger_money_mark) + "" + (zfbValue / 100.0));

        // Year mode draws wider bars with 8 visible at a time; month mode draws narrower bars with
        // 12 visible.
        if (year) {
            mAboutIncomeComparison.setLineSize(20);
            mAboutIncomeComparison.setShowSize(8);
        } else {
            mAboutIncomeComparison.setLineSize(10);
            mAboutIncomeComparison.setShowSize(12);
        }

        // The maximum is raised to at least 90, so the range top is at least 100. A largest entry
        // of 500 gives a top of 510.
        if (maxMoney <= 90) {
            maxMoney = 90;
        }

        mAboutIncomeComparison.setValueRange(maxMoney + 10, 0f);
        mAboutIncomeComparison.setList(list);
        // Position 0 is the latest period, because the list is built from the latest period down.
        mAboutIncomeComparison.setPosition(0);
    }


    @Override
    protected void initView() {
        mTvMoneyLedgerMonth = (TextView) findViewById(R.id.tv_money_ledger_month);
        mTvMoneyLedgerYear = (TextView) findViewById(R.id.tv_money_ledger_year);
        mTvMoneyLedgerDate = (TextView) findViewById(R.id.tv_money_ledger_date);
        mTvMoneyLedgerIncome = (TextView) findViewById(R.id.tv_money_ledger_income);
        mTvMoneyLedgerAll = (TextView) findViewById(R.id.tv_money_ledger_all);
        mTvIncomeComparisonTitle = (TextView) findViewById(R.id.tv_income_comparison_title);
        mTvMoneyLedgerDay = (TextView) findViewById(R.id.tv_money_ledger_day);
        mAboutIncomeComparison = (AboutScrollHistogramView) findViewById(R.id.about_income_comparison);
        mTvMoneyLedgerZfb = (TextView) findViewById(R.id.tv_money_ledger_zfb);
        mTvMoneyLedgerWx = (TextView) findViewById(R.id.tv_money_ledger_wx);
    }

    /**
     * A single loading dialog is created on first use and reused for every later load.
     */
    private void showDialog() {
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    /**
     * Does nothing if showDialog was never called.
     */
    private void dismissDialog() {
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
    }

    @Override
    protected void uiHandlerMessage(Message message) {

    }

}
