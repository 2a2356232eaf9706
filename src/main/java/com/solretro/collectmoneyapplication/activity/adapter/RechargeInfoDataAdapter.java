/*
 * Shows device log records of type DeviceLogHttpBean, one item_recharge_log row each. Each row
 * shows the minute-level create time in two text views, a title and icon chosen by source type,
 * and the amount passed to TimeUtil.holdDecimals with 2. A click reports the layout position to
 * the listener.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.httplibrary.bean.DeviceLogHttpBean;

import java.util.List;

public class RechargeInfoDataAdapter extends RecyclerView.Adapter<RechargeInfoDataAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference, and getItemCount reads its size directly.
     */
    private List<DeviceLogHttpBean> mList;
    private OnItemClickListener listener;
    private Context mContext;

    public RechargeInfoDataAdapter(Context context, List<DeviceLogHttpBean> list, OnItemClickListener listener) {
        this.mList = list;
        this.listener = listener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recharge_log, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceLogHttpBean deviceLogHttpBean = mList.get(position);
        // The time is formatted once, and the same string is written to both time views.
        String dateMinute = TimeUtil.getDateMinute(deviceLogHttpBean.getCreateTime());
        holder.tv_item_log_time_one.setText(dateMinute);
        holder.tv_item_log_time_two.setText(dateMinute);
        String actTitle = "";
        int imgResId = 0;
        // Only source types 1 and 2 set a title and icon. Other values clear the title and icon
        // of the reused row.
        if (deviceLogHttpBean.getSourceType() == 1) {
            actTitle = mContext.getString(R.string.wechat_money);
            imgResId = R.mipmap.money_recording_wachat_ic;
        } else if (deviceLogHttpBean.getSourceType() == 2) {
            actTitle = mContext.getString(R.string.zhifubao_money);
            imgResId = R.mipmap.money_recording_zhifubao_ic;
        }
        holder.tv_item_log_title.setText(actTitle);
        // An imgResId of 0 means no icon was chosen, and setImageDrawable(null) clears the icon
        // the reused row showed before.
        if (imgResId != 0) {
            holder.img_item_log_logo.setImageResource(imgResId);
        } else {
            holder.img_item_log_logo.setImageDrawable(null);
        }
        // The amount is shown with no ledger money mark prefix, unlike payment rows in
        // MoneyInfoDataAdapter.
        holder.tv_item_log_money.setText(TimeUtil.holdDecimals(deviceLogHttpBean.getAmountNum(), 2));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_item_log_logo;
        TextView tv_item_log_title;
        TextView tv_item_log_time_one;
        TextView tv_item_log_time_two;
        TextView tv_item_log_money;

        ViewHolder(View view, final OnItemClickListener listener) {
            super(view);
            img_item_log_logo = view.findViewById(R.id.img_item_log_logo);
            tv_item_log_title = view.findViewById(R.id.tv_item_log_title);
            tv_item_log_time_one = view.findViewById(R.id.tv_item_log_time_one);
            tv_item_log_time_two = view.findViewById(R.id.tv_item_log_time_two);
            tv_item_log_money = view.findViewById(R.id.tv_item_log_money);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    // The layout position is passed to the listener as it stands.
                    listener.onItemClick(getLayoutPosition());
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
