/*
 * Shows a list of MoneyInfoBean records in a RecyclerView that mixes day-summary rows with
 * single-payment rows. getItemViewType chooses the row kind from getAmountNumDayAll: zero or more
 * gives the day layout and a negative value gives the payment layout. onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills it using the same test, so the two tests must
 * stay in step. Both kinds of row share one ViewHolder class whose views are looked up by id.
 * Clicks are reported through OnItemClickListener by layout position.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.bean.MoneyInfoBean;
import com.solretro.collectmoneyapplication.utils.TimeUtil;

import java.util.List;

public class MoneyInfoDataAdapter extends RecyclerView.Adapter<MoneyInfoDataAdapter.ViewHolder> {

    /**
     * getItemViewType returns one of these two values. onCreateViewHolder inflates the day layout
     * for any value other than SHOW_MONEY_LAYOUT.
     */
    private static final int SHOW_DAY_LAYOUT = 1;
    private static final int SHOW_MONEY_LAYOUT = 0;

    /**
     * The caller's list is kept by reference, and getItemCount reads its size directly.
     */
    private List<MoneyInfoBean> mList;
    private OnItemClickListener listener;
    private Context mContext;

    public MoneyInfoDataAdapter(Context context, List<MoneyInfoBean> list, OnItemClickListener listener) {
        this.mList = list;
        this.listener = listener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == SHOW_MONEY_LAYOUT) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_money_log, parent, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_money_log_day, parent, false);
        }
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MoneyInfoBean moneyInfoBean = mList.get(position);
        long dayAllMoney = moneyInfoBean.getAmountNumDayAll();
        long localTime = moneyInfoBean.getLocalTime();
        long createTime = moneyInfoBean.getCreateTime();
        // A createTime of 0 falls back to localTime, so both timestamps used below always hold a
        // real value.
        if (createTime == 0) {
            createTime = moneyInfoBean.getLocalTime();
        }
        // This is the same test as getItemViewType, so a day row is always bound into the day
        // layout. Its title is the date of createTime, and its amount is the day total passed to
        // holdDecimals with 2.
        if (dayAllMoney >= 0) {
            //显示天数据的布局
            String dateDayChinese = TimeUtil.getDateDayChinese(createTime);
            holder.tv_item_log_title.setText(dateDayChinese);
            holder.tv_item_log_money.setText(TimeUtil.holdDecimals(dayAllMoney, 2));
        } else {
            String time;
            // The gap is compared with 5 * 60 * 1000 = 300000 ms. For example, localTime 1000000
            // and createTime 600000 give a gap of 400000, so the row shows localTime and the
            // added-record text in red. A createTime that was replaced by localTime gives a gap of
            // 0 and the gray branch. Both branches set the colour because held views are reused.
            Long timeInterval = Math.abs(localTime - createTime);
            if (timeInterval > 5 * 60 * 1000) {
                //大于5分钟
                time = TimeUtil.getDateMinute(localTime) + " " + mContext.getString(R.string.add_collection_record);
                holder.tv_item_log_time.setText(time);
                holder.tv_item_log_time.setTextColor(ContextCompat.getColor(mContext, R.color.publicWarningRed));
            } else {
                time = TimeUtil.getDateMonthDayMinute(createTime);
                holder.tv_item_log_time.setText(time);
                holder.tv_item_log_time.setTextColor(ContextCompat.getColor(mContext, R.color.grayTextColor));
            }
            // A source type other than 1, 2 or 3 clears the title and icon, so a reused row does
            // not keep what it showed before.
            String actTitle = "";
            int imgResId = 0;
            if (moneyInfoBean.getSourceType() == 1) {
                actTitle = mContext.getString(R.string.wechat_money);
                imgResId = R.mipmap.money_recording_wachat_ic;
            } else if (moneyInfoBean.getSourceType() == 2) {
                actTitle = mContext.getString(R.string.zhifubao_money);
                imgResId = R.mipmap.money_recording_zhifubao_ic;
            } else if (moneyInfoBean.getSourceType() == 3) {
                actTitle = mContext.getString(R.string.cloud_pay_money);
                imgResId = R.mipmap.money_me_topup_icon;
            }
            holder.tv_item_log_title.setText(actTitle);
            if (imgResId != 0) {
                holder.img_item_log_logo.setImageResource(imgResId);
            } else {
                holder.img_item_log_logo.setImageDrawable(null);
            }
            // The payment amount is prefixed with the ledger money mark string.
            holder.tv_item_log_money.setText(mContext.getString(R.string.ledger_money_mark) + TimeUtil.holdDecimals(moneyInfoBean.getAmountNum(), 2));
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This must agree with the branch test in onBindViewHolder, or a row would be bound into
        // the wrong layout.
        MoneyInfoBean moneyInfoBean = mList.get(position);
        long dayAllMoney = moneyInfoBean.getAmountNumDayAll();
        if (dayAllMoney >= 0) {
            return SHOW_DAY_LAYOUT;
        } else {
            return SHOW_MONEY_LAYOUT;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_item_log_logo;
        TextView tv_item_log_title;
        TextView tv_item_log_time;
        TextView tv_item_log_money;

        ViewHolder(View view, final OnItemClickListener listener) {
            super(view);
            img_item_log_logo = view.findViewById(R.id.img_item_log_logo);
            tv_item_log_title = view.findViewById(R.id.tv_item_log_title);
            tv_item_log_time = view.findViewById(R.id.tv_item_log_time);
            tv_item_log_money = view.findViewById(R.id.tv_item_log_money);
            // The layout position is passed to the listener as it stands.
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(getLayoutPosition());
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
