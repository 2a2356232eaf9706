/*
 * Shows help entries as a list of titles. Each row binds only getAppTitle, and a click reports the
 * row's layout position to the listener given at construction, which the caller maps back to its
 * own list.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.bean.AppHelpInfoBean;

import java.util.List;

public class FaqInfoDataAdapter extends RecyclerView.Adapter<FaqInfoDataAdapter.ViewHolder> {
    private List<AppHelpInfoBean> mList;
    private Context mContext;
    /**
     * This can be null; the click handler checks for null before calling it.
     */
    private OnItemClickListener listener;

    public FaqInfoDataAdapter(Context context, List<AppHelpInfoBean> list, OnItemClickListener listener) {
        this.mList = list;
        this.listener = listener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public FaqInfoDataAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_faq, viewGroup, false);
        return new FaqInfoDataAdapter.ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull FaqInfoDataAdapter.ViewHolder holder, int position) {
        AppHelpInfoBean appHelpInfoBean = mList.get(position);
        // Only the title is shown; every other field of the bean is left to whoever handles the
        // click.
        holder.tv_item_title.setText(appHelpInfoBean.getAppTitle());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_item_title;

        ViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            tv_item_title = itemView.findViewById(R.id.tv_item_title);
            //点击
            itemView.setOnClickListener((v) -> {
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
