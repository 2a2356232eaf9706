/*
 * Shows commodities as rows with a Glide-loaded image, the name followed by a coloured price, and
 * a selection marker. The marker appears on the row whose bean id equals a stored selected id.
 * That id comes from the constructor and can be replaced through setSelectId. Binding compares the
 * id against each row's bean, so rows only redraw after the caller notifies the adapter. Clicks
 * are wired once per holder and report the row view and its layout position.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;
import com.solretro.collectmoneyapplication.utils.TextForegroundColorUtils;

import java.util.List;

public class CommodityListAdapter extends RecyclerView.Adapter<CommodityListAdapter.ViewHolder> {
    private List<CommodityInfoBean> mList;
    private Context mContext;
    private OnItemClickListener listener;
    /**
     * Only the row whose getId equals this value shows the marker; an id matching no bean marks no
     * row.
     */
    private long mSelectId;

    public CommodityListAdapter(Context context, List<CommodityInfoBean> list, long selectId, OnItemClickListener listener) {
        this.mList = list;
        this.mSelectId = selectId;
        this.listener = listener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public CommodityListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_commodity_info, viewGroup, false);
        return new CommodityListAdapter.ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull CommodityListAdapter.ViewHolder holder, int position) {
        CommodityInfoBean commodityInfoBean = mList.get(position);
        String name = commodityInfoBean.getName();               //名称
        String money;
        int colorId;
        int moneyInt = commodityInfoBean.getMoney();
        // A price of zero shows the free text in black, and any other price is shown in red.
        if (moneyInt == 0) {
            colorId = R.color.blackTextColor;
            money = "¥ " + mContext.getString(R.string.free);
        } else {
            // Division binds tighter than concatenation, so the money is divided by 100 before it
            // joins the string. The result is an integer: 1999 shows as "¥ 19".
            money = "¥ " + moneyInt / 100;
            colorId = R.color.publicWarningRed;
        }
        String moneyStr = name + "(" + money + ")";
        // The colour span runs from the first "(" to the end, so only the bracketed price is
        // coloured. For "Tea(¥ 5)" that is index 3 to 8. A name that itself contains "(" would
        // start the colour there.
        SpannableStringBuilder spannableString = TextForegroundColorUtils.getColorSpannableString(moneyStr,
                moneyStr.indexOf("("), moneyStr.length(), ContextCompat.getColor(mContext, colorId));

        String path = commodityInfoBean.getShowUrlPath();
        Glide.with(mContext)
                .load(path)
                .into(holder.img_commodity_info);
        holder.tv_commodity_name.setText(spannableString);
        // Both markers are hidden first because a recycled holder may still show them from an
        // earlier row; only a match turns them back on.
        holder.view_commodity_select_status.setVisibility(View.GONE);
        holder.img_commodity_select_status.setVisibility(View.GONE);
        if (mSelectId == commodityInfoBean.getId()) {
            holder.img_commodity_select_status.setVisibility(View.VISIBLE);
            holder.view_commodity_select_status.setVisibility(View.VISIBLE);
        }


    }

    /**
     * This method does not notify the adapter, so the caller must trigger a rebind for the markers
     * to move.
     */
    public void setSelectId(long selectId) {
        mSelectId = selectId;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_commodity_select_status;
        View view_commodity_select_status;
        ImageView img_commodity_info;
        TextView tv_commodity_name;

        ViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            img_commodity_select_status = itemView.findViewById(R.id.img_commodity_select_status);
            view_commodity_select_status = itemView.findViewById(R.id.view_commodity_select_status);
            img_commodity_info = itemView.findViewById(R.id.img_commodity_info);
            tv_commodity_name = itemView.findViewById(R.id.tv_commodity_name);
            //点击
            itemView.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onItemClick(itemView, getLayoutPosition());
                }
            });
        }
    }

    public interface OnItemClickListener {

        void onItemClick(View view, int position);
    }
}
