/*
 * Shows a list screen for recharge records with pull-to-refresh, and tracks which page of records
 * is wanted. initView finds the refresh layout and the list, and gives the list a linear layout
 * with dividers. initData sets up the toolbar and creates the empty record list and the HTTP
 * helper. initListener attaches the refresh and scroll listeners, which use those views and that
 * list, so it needs both other steps to have run first. Pulling to refresh sets the page back to
 * 1, and reaching the bottom with at least a full page of records moves it on by one.
 */
package com.solretro.collectmoneyapplication.activity;

import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.MoneyInfoDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;
import com.solretro.daolibrary.bean.RecordTable;
import com.solretro.httplibrary.AppHttpUtils;

import java.util.ArrayList;
import java.util.List;

public class RechargeLogActivity extends AppBaseActivity implements MoneyInfoDataAdapter.OnItemClickListener, View.OnClickListener {

    private SwipeRefreshLayout mSwipeRefreshLog;
    private RecyclerView mRvRechargeLog;
    /**
     * Records on screen. The scroll listener compares its size with mPageSize, so initData must
     * create it before any scroll happens.
     */
    private List<RecordTable> mList;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;

    private String mSearchStartTime;
    private String mSearchStopTime;
    private int mSelectYear;
    private int mSelectMonth;

    private AppHttpUtils mAppHttpUtils;
    private static final long REFRESH_INTERVAL = 10 * 1000;
    private final int REFRESH_DATA = 1;
    /**
     * Page number of the records to request, starting at 1. Pull-to-refresh resets it and the
     * scroll listener advances it.
     */
    private int mStart = 1;
    /**
     * Page size of 100 records. A list shorter than this is treated as having no further page.
     */
    private int mPageSize = 100;
    private long mOldSyncTime = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge_log;
    }

    @Override
    protected void uiHandlerMessage(Message msg) {
        if (msg.what == REFRESH_DATA) {
            // Clears any REFRESH_DATA messages still queued on mHandler once one of them is
            // handled.
            mHandler.removeMessages(REFRESH_DATA);
        }
    }

    @Override
    protected void initListener() {
        // Pull-to-refresh goes back to the first page; page numbers start at 1. Nothing is loaded,
        // so the spinner stops at once.
        mSwipeRefreshLog.setOnRefreshListener(() -> {
            mStart = 1;
            dismissDialog();
        });

        mRvRechargeLog.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with exactly 100 records and the list at its bottom, mStart goes from 1
                // to 2, but with 99 records it stays at 1. Each onScrolled call made while at the
                // bottom adds one more.
                if (isSlideToBottom(recyclerView) && mList.size() >= mPageSize) {
                    mStart++;
                }
            }
        });
    }

    @Override
    protected void initData() {
        if (mToolbar != null) mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        if (mTvTopTitle != null) mTvTopTitle.setText(R.string.recharge_log);

        mList = new ArrayList<>();
        mAppHttpUtils = new AppHttpUtils();
    }

    @Override
    protected void initView() {
        mSwipeRefreshLog = findViewById(R.id.swipe_refresh_log);
        mRvRechargeLog = findViewById(R.id.rv_recharge_log);

        mRvRechargeLog.setLayoutManager(new LinearLayoutManager(mContext));
        mRvRechargeLog.addItemDecoration(new MyItemDecoration(mContext, 1, 1,
                getResources().getColor(R.color.public_bg)));
    }

    private void showDialog() {
        // The dialog is created once and reused on later calls.
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment =
                    LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissDialog() {
        if (mLoadingScheduleDialogFragment != null) mLoadingScheduleDialogFragment.dismiss();
        // Also stops the pull-to-refresh spinner, so one call ends both the dialog and a refresh
        // gesture.
        if (mSwipeRefreshLog != null) mSwipeRefreshLog.setRefreshing(false);
    }

    /**
     * 计算滑动距离，判断是否滑动到底部
     */
    private boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;

        // The bottom is reached when the visible height plus the scrolled distance covers the
        // whole content height, e.g. extent 800 + offset 1200 >= range 2000.
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >=
            recyclerView.computeVerticalScrollRange()) return true;

        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(int position) {

    }
}
