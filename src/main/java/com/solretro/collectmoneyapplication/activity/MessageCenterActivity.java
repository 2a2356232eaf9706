/*
 * Shows system messages page by page in a vertical list, hands a message's text to
 * AppStart.copyTextToSystem on tap, and deletes it after confirmation on long press.
 * refreshMessage fetches page mStart of mPageSize items and appends them to mList. Pull-to-refresh
 * goes back to page 1 and clears the list first, while scrolling to the end asks for the next
 * page. mLoading keeps the scroll listener from starting another page while one is in flight, and
 * every list change is followed by REFRESH_DATA, whose handler redraws and toggles the empty-state
 * text.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.MessageInfoDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.MessageInfoDataBean;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.MessageInfoBean;
import com.solretro.httplibrary.bean.MessageInfoHttpBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心
 */
public class MessageCenterActivity extends AppBaseActivity implements MessageInfoDataAdapter.OnItemClickListener {

    private RecyclerView mRvMessageLog;
    private List<MessageInfoDataBean> mList;
    private MessageInfoDataAdapter mAdapter;
    private AppHttpUtils mAppHttpUtils;
    private SwipeRefreshLayout mSwipeRefreshMessage;
    private LoadingScheduleDialogFragment mDialogFragment;
    private TextView tv_message_is_null;
    private final int REFRESH_DATA = 2;
    /**
     * 1-based number of the page last requested; raised before a load-more and rolled back when
     * that page fails or comes back empty.
     */
    private int mStart = 1;
    /**
     * Also the threshold for paging: the scroll listener asks for more only once mList holds at
     * least this many items.
     */
    private int mPageSize = 100;
    /**
     * Set true when a page request starts and false when it ends, whether it succeeds or fails.
     */
    private boolean mLoading = false;

    @Override
    protected void uiHandlerMessage(Message msg) {
        if (msg.what == REFRESH_DATA) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            // The empty-state text also shows in the gap between a refresh clearing the list and
            // the new page arriving.
            if (mList == null || mList.isEmpty()) {
                tv_message_is_null.setVisibility(View.VISIBLE);
            } else {
                tv_message_is_null.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initListener() {
        mSwipeRefreshMessage.setOnRefreshListener(() -> {
            mStart = 1;
            if (mList != null) {
                mList.clear();
                // Clearing and redrawing at once removes old entries before the first page comes
                // back.
                mAdapter.notifyDataSetChanged();
            }
            mHandler.sendEmptyMessage(REFRESH_DATA);
            refreshMessage();
        });

        mRvMessageLog.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 100 items after page 1, reaching the bottom sets mStart to 2. If
                // page 2 returns nothing, mStart goes back to 1 and the next scroll to the bottom
                // asks for page 2 again.
                if (isSlideToBottom(recyclerView) && mList.size() >= mPageSize && !mLoading) {
                    mStart++;
                    refreshMessage();
                }
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        // A short toast confirms the copy.
        String messageData = mList.get(position).getMsgContent();
        AppStart.copyTextToSystem(mContext, messageData);
        MyToast.makeText(mContext, R.string.copy_successfully, Toast.LENGTH_SHORT);
    }

    @Override
    public void onItemLongClick(int position) {

        // Deletion runs only from the confirm callback; the cancel callback does nothing.
        HintDataDialogFragment.newInstance()
                .setTitle(mContext.getString(R.string.tips_title), 0)
                .setContent(getString(R.string.delete_hint), true)
                .setCancel("", 0)
                .setOk("", 0)
                .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                    @Override
                    public void onSucceedListener(View view) {
                        deleteMessage(position);
                    }

                    @Override
                    public void onCancelListener(View view) {

                    }
                })
                .show(getSupportFragmentManager());

    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.message_center);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The DATA flag is only logged and does not change what this screen loads.
            L.i("当前是否有新版本:" + intent.getBooleanExtra("DATA", false));
        }

        mList = new ArrayList<>();
        mAppHttpUtils = new AppHttpUtils();
        mAdapter = new MessageInfoDataAdapter(mContext, mList, this);
        mRvMessageLog.setAdapter(mAdapter);

        // Loads the first page, since mStart starts at 1.
        refreshMessage();
    }

    private void refreshMessage() {
        // mAppHttpUtils is null until initData runs, so an earlier call does nothing.
        if(mAppHttpUtils != null){
            mLoading = true;
            mAppHttpUtils.postSysMessagePage(mStart, mPageSize, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T response) {
                    super.onSuccess(response);
                    if(response instanceof MessageInfoHttpBean){
                        // Items are appended rather than replaced; the refresh path clears mList
                        // itself before calling here.
                        List<MessageInfoBean> list = ((MessageInfoHttpBean)response).getData().getList();
                        if(!list.isEmpty()){
                            for (MessageInfoBean bean : list){
                                mList.add(new MessageInfoDataBean(bean));
                            }
                            mHandler.sendEmptyMessage(REFRESH_DATA);
                        } else if (mStart > 1) {
                            mStart--;
                        }
                    }

                    // Cleared for any success reply, even one of another type, so paging is not
                    // left blocked.
                    mLoading = false;
                    if (mSwipeRefreshMessage != null) {
                        mSwipeRefreshMessage.setRefreshing(false);
                    }
                }

                @Override
                public <T> void onFail(T response) {
                    super.onFail(response);
                    // On failure, the same rollback lets the next scroll retry that page.
                    if (mStart > 1) {
                        mStart--;
                    }
                    mLoading = false;
                    if (mSwipeRefreshMessage != null) {
                        mSwipeRefreshMessage.setRefreshing(false);
                    }
                }
            });
        }
    }

    private void deleteMessage(final int position){
        // Out-of-range positions and null entries are ignored without any request.
        if(mAppHttpUtils != null && mList.size() > position){
            MessageInfoDataBean bean = mList.get(position);
            if(bean == null){
                return;
            }
            // The loading dialog stays up until the delete reply arrives.
            showLoading();
            mAppHttpUtils.postDeleteMessage(bean.getId(), new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T response) {
                    super.onSuccess(response);
                    // The deleted entry itself is removed because the list may have changed by the
                    // time the reply arrives, for example after a pull-to-refresh cleared it.
                    mList.remove(bean);
                    mHandler.sendEmptyMessage(REFRESH_DATA);
                    dismissLoading();
                }

                @Override
                public <T> void onFail(T response) {
                    super.onFail(response);
                    dismissLoading();
                }
            });
        }
    }

    @Override
    protected void initView() {

        tv_message_is_null = (TextView) findViewById(R.id.tv_message_is_null);
        mRvMessageLog = (RecyclerView) findViewById(R.id.rv_message_log);
        mSwipeRefreshMessage = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_message);

        mRvMessageLog.setLayoutManager(new LinearLayoutManager(mContext));
        MyItemDecoration myItemDecoration = new MyItemDecoration(mContext, 1, 1,
                getResources().getColor(R.color.public_bg));
        mRvMessageLog.addItemDecoration(myItemDecoration);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_center;
    }

    private void showLoading() {
        if (mDialogFragment == null) {
            // Created once without loading text and reused for each delete.
            mDialogFragment = new LoadingScheduleDialogFragment();
        }
        mDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissLoading() {
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
        }
    }

    private boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return false;
        }
        // Same end-of-scroll test: the visible extent plus the offset has reached the total scroll
        // range.
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the dialog reference when the activity is destroyed.
        mDialogFragment = null;
    }
}
