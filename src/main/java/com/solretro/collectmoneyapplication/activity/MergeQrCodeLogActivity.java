/*
 * Lists the current user's merged QR code orders in a two-column grid and lets the user open, edit
 * or delete each one. initData builds the list, adapter and HTTP helper, then refreshData fetches
 * the order page, turns each order's JSON details into a CommodityInfoBean and fills the shared
 * mList. Network callbacks only change mList and then post REFRESH_DATA through mHandler, and
 * uiHandlerMessage does the redraw. A pull-to-refresh, or a RESULT_OK return from the edit screen,
 * reloads the whole list.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.CommodityOrderListAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.dialog.LoadingScheduleDialogFragment;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.CommodityOrderListPageBean;
import com.solretro.httplibrary.bean.OrderInfoBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并二维码调用日志
 */
public class MergeQrCodeLogActivity extends AppBaseActivity implements CommodityOrderListAdapter.OnItemClickListener, View.OnClickListener {

    private SwipeRefreshLayout swipe_qr_code_log;
    private RecyclerView rv_qr_code_log;
    /**
     * Created once in initData and afterwards only cleared, added to and removed from, never
     * reassigned.
     */
    private List<CommodityInfoBean> mList;
    private AppHttpUtils mAppHttpUtils;
    private CommodityOrderListAdapter mCommodityOrderListAdapter;
    /**
     * Handler message code that asks for a redraw of the grid.
     */
    private final int REFRESH_DATA = 1;
    private LoadingScheduleDialogFragment mLoadingScheduleDialogFragment;
    /**
     * Request code for MergeQrCodeEditActivity; onActivityResult reloads only when it sees this
     * code together with RESULT_OK.
     */
    private final int EDIT_QR_CODE = 100;

    @Override
    protected void uiHandlerMessage(Message msg) {
        if (msg.what == REFRESH_DATA) {
            // Dropping any queued REFRESH_DATA messages makes several quick sends collapse into a
            // single notifyDataSetChanged.
            mHandler.removeMessages(REFRESH_DATA);
            if (mCommodityOrderListAdapter != null) {
                mCommodityOrderListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void initListener() {
        // Reloads the full list; dismissDialog then stops the spinner on both success and failure.
        swipe_qr_code_log.setOnRefreshListener(this::refreshData);
    }

    @Override
    public void onItemClick(View view, int position) {
        // A position at or past the end, for example after a delete shrank mList, is ignored.
        if (position < mList.size()) {
            CommodityInfoBean bean = mList.get(position);
            Intent intent = new Intent(mContext, MergeQrCodeEditActivity.class);
            // The bean travels as an Intent extra, so CommodityInfoBean has to be Serializable or
            // Parcelable for putExtra to accept it.
            intent.putExtra("COMMODITY_INFO", bean);
            startActivityForResult(intent, EDIT_QR_CODE);
        }
    }

    @Override
    public void onItemEditClick(View v, int position) {
        if (position < mList.size()) {
            CommodityInfoBean bean = mList.get(position);
            Intent intent = new Intent(mContext, MergeQrCodeEditActivity.class);
            intent.putExtra("COMMODITY_INFO", bean);
            startActivityForResult(intent, EDIT_QR_CODE);
        }
    }

    @Override
    public void onItemDeleteClick(View v, int position) {
        if (position < mList.size()) {
            // Nothing is sent to the server until the user confirms in this dialog.
            HintDataDialogFragment.newInstance()
                    .setTitle(getString(R.string.tips_title), 0)
                    .setContent(getString(R.string.delete_hint), true)
                    .setCancel(getString(R.string.cancel_bt), 0)
                    .setOk(getString(R.string.ok_bt), 0)
                    .setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
                        @Override
                        public void onSucceedListener(View view) {
                            // The item is read at confirm time, using the position captured when
                            // the dialog was opened.
                            CommodityInfoBean bean = mList.get(position);
                            showDialog();
                            // Sends the record id and the orderId, which refreshData filled from
                            // the order's id and device serial.
                            mAppHttpUtils.postDeleteOrder(bean.getId(), bean.getOrderId(), new OnResponseListenerIm() {
                                @Override
                                public <T> void onSuccess(T response) {
                                    super.onSuccess(response);
                                    dismissDialog();
                                    MyToast.makeText(mContext, getString(R.string.successful_operation), Toast.LENGTH_LONG);
                                    // The item is removed locally instead of reloading, so the
                                    // grid updates without a second request.
                                    mList.remove(position);
                                    mHandler.sendEmptyMessage(REFRESH_DATA);
                                }

                                @Override
                                public <T> void onFail(T response) {
                                    super.onFail(response);
                                    // On failure mList is left unchanged; only the loading dialog
                                    // and spinner are closed.
                                    dismissDialog();
                                }

                            });

                        }
                    })
                    .show(getSupportFragmentManager());
        }
    }

    @Override
    protected void initData() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(R.string.merge_qr_code_log);
        }
        mList = new ArrayList<>();
        mAppHttpUtils = new AppHttpUtils();
        mCommodityOrderListAdapter = new CommodityOrderListAdapter(mContext, mList, this);
        rv_qr_code_log.setAdapter(mCommodityOrderListAdapter);
        // Relies on initView having already set rv_qr_code_log, which this method dereferences.
        refreshData();
    }

    private void refreshData() {
        showDialog();
        // The order page is fetched for the user id kept in SP.
        long userId = SP.getInstance().getUserId();
        mAppHttpUtils.postOrderListPage(userId, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T response) {
                super.onSuccess(response);
                dismissDialog();
                if (response instanceof CommodityOrderListPageBean) {
                    CommodityOrderListPageBean.DataEntity data = ((CommodityOrderListPageBean) response).getData();
                    // With no data the old list is kept and no redraw is posted, since clearing
                    // happens only below this check.
                    if (data == null) {
                        return;
                    }
                    List<OrderInfoBean> list = data.getList();
                    // One Gson instance is reused for every order in the page.
                    Gson gson = new Gson();
                    mList.clear();
                    for (OrderInfoBean bean : list) {
                        String orderDetails = bean.getOrderDetails();
                        // Empty details and an empty JSON object are skipped. Example: a page of
                        // three orders whose details are a commodity JSON, "{}" and an empty
                        // string yields one grid item.
                        if (!TextUtils.isEmpty(orderDetails) && !"{}".equalsIgnoreCase(orderDetails)) {
                            try {
                                CommodityInfoBean infoBean = gson.fromJson(orderDetails, CommodityInfoBean.class);
                                // Fields not held in the details JSON are copied from the order;
                                // orderId takes the device serial, and postDeleteOrder later sends
                                // it back.
                                infoBean.setId(bean.getId());
                                infoBean.setOrderId(bean.getDeviceSn());
                                infoBean.setCreateTime(bean.getCreateTime());
                                mList.add(infoBean);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Posted only after the whole page has been parsed, so the grid redraws once
                    // per load.
                    mHandler.sendEmptyMessage(REFRESH_DATA);
                }
            }

            @Override
            public <T> void onFail(T response) {
                super.onFail(response);
                dismissDialog();
            }
        });
    }

    @Override
    protected void initView() {
        swipe_qr_code_log = (SwipeRefreshLayout) findViewById(R.id.swipe_qr_code_log);
        rv_qr_code_log = (RecyclerView) findViewById(R.id.rv_qr_code_log);

        // Two columns, scrolling vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_qr_code_log.setLayoutManager(gridLayoutManager);
        MyItemDecoration decoration = new MyItemDecoration(mContext, 0, 30, getResources().getColor(R.color.public_bg));
        rv_qr_code_log.addItemDecoration(decoration);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling or backing out of the editor leaves the list as it is.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == EDIT_QR_CODE) {
            refreshData();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_merge_qr_code_log;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The loading dialog is built once with the loading text and reused for every request.
     */
    private void showDialog() {
        if (mLoadingScheduleDialogFragment == null) {
            mLoadingScheduleDialogFragment = LoadingScheduleDialogFragment.newInstance().setLoadData(getString(R.string.loading));
        }
        mLoadingScheduleDialogFragment.show(getSupportFragmentManager());
    }

    private void dismissDialog() {
        // Also stops the pull-to-refresh spinner, so one call ends both indicators however the
        // load started.
        if (mLoadingScheduleDialogFragment != null) {
            mLoadingScheduleDialogFragment.dismiss();
        }
        if (swipe_qr_code_log != null) {
            swipe_qr_code_log.setRefreshing(false);
        }
    }

    private boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return false;
        }
        // True once the visible extent plus the scroll offset reaches the total range. Example:
        // extent 800 plus offset 1200 against range 2000 gives true.
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange()) {
            return true;
        }
        return false;
    }
}
