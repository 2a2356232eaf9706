/*
 * Lists commodity order records, each with a creation time, a beneficiary name, an image, and edit
 * and delete actions. Holders only look up views. All three click listeners are set on each bind
 * and capture that bind's position. They route to the one listener given at construction. Captured
 * positions stay correct only until the list changes without a rebind.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;
import com.solretro.collectmoneyapplication.utils.TimeUtil;

import java.util.List;

public class CommodityOrderListAdapter extends RecyclerView.Adapter<CommodityOrderListAdapter.ViewHolder> {
    private List<CommodityInfoBean> mList;
    private Context mContext;
    private OnItemClickListener mListener;

    public CommodityOrderListAdapter(Context context, List<CommodityInfoBean> list, OnItemClickListener listener) {
        this.mList = list;
        this.mListener = listener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public CommodityOrderListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_commodity_info_log, viewGroup, false);
        return new CommodityOrderListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommodityOrderListAdapter.ViewHolder holder, int position) {
        CommodityInfoBean commodityInfoBean = mList.get(position);
        // Formatting the creation time is left to TimeUtil.getDateDefault; the result is shown as
        // given.
        String time = TimeUtil.getDateDefault(commodityInfoBean.getCreateTime());
        holder.tv_commodity_time.setText(time);

        String name = commodityInfoBean.getName();
        // The beneficiary label always comes first; a null or empty name is replaced by the fixed
        // text "无".
        holder.tv_commodity_name.setText(mContext.getString(R.string.beneficiary) + (TextUtils.isEmpty(name) ? "无" : name));
        String path = commodityInfoBean.getShowUrlPath();
        Glide.with(mContext)
                .load(path)
                .into(holder.img_commodity_info);
        // Listeners are replaced on each bind so a recycled holder reports its new row; the
        // captured position is the one at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v, position);
                }
            }
        });
        // Edit and delete each have their own listener and their own callback, separate from the
        // row click.
        holder.tv_commodity_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemEditClick(v, position);
                }
            }
        });
        holder.tv_commodity_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemDeleteClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * The holder only caches views; unlike the other adapters, it takes no listener, because
     * clicks are wired in onBindViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_commodity_info;
        TextView tv_commodity_time;
        TextView tv_commodity_name;
        TextView tv_commodity_edit;
        TextView tv_commodity_delete;

        ViewHolder(View itemView) {
            super(itemView);
            img_commodity_info = (ImageView) itemView.findViewById(R.id.img_commodity_info);
            tv_commodity_time = (TextView) itemView.findViewById(R.id.tv_commodity_time);
            tv_commodity_name = (TextView) itemView.findViewById(R.id.tv_commodity_name);
            tv_commodity_edit = (TextView) itemView.findViewById(R.id.tv_commodity_edit);
            tv_commodity_delete = (TextView) itemView.findViewById(R.id.tv_commodity_delete);
        }
    }

    /**
     * All three callbacks receive the clicked view and the position captured at bind time.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, int position);

        void onItemDeleteClick(View view, int position);

        void onItemEditClick(View view, int position);
    }
}
