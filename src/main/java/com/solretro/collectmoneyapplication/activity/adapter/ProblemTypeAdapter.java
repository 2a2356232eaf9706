/*
 * Shows a single-choice list of problem types in which exactly the row at mSelectPosition is
 * highlighted. onBindViewHolder paints the selected row with a yellow background and white text,
 * and every other row gray with black text. A click stores the new index in mSelectPosition, tells
 * the listener, and then redraws every row so the old highlight is cleared. ProblemTypeBean pairs
 * a name with an int type, and only the name is displayed here.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;

import java.util.List;

public class ProblemTypeAdapter extends RecyclerView.Adapter<ProblemTypeAdapter.ProblemTypeViewHolder> {

    private List<ProblemTypeBean> mList;
    private OnItemClickListener listener;
    private Context mContext;
    /**
     * The initial selection comes from the constructor. A value that matches no row, such as -1,
     * leaves every row unhighlighted.
     */
    private int mSelectPosition;

    public ProblemTypeAdapter(List<ProblemTypeBean> list, int selectPosition, OnItemClickListener listener, Context context) {
        this.mList = list;
        this.listener = listener;
        this.mContext = context;
        this.mSelectPosition = selectPosition;
    }

    @NonNull
    @Override
    public ProblemTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_problem_type, parent, false);
        return new ProblemTypeViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ProblemTypeViewHolder holder, int position) {
        ProblemTypeBean problemTypeBean = mList.get(position);
        holder.tv_item_problem_title.setText(problemTypeBean.getName());
        // Both branches set the background and the text colour, because a reused holder may still
        // carry the other style.
        if (position == mSelectPosition) {
            holder.tv_item_problem_title.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_yellow);
            holder.tv_item_problem_title.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
        } else {
            holder.tv_item_problem_title.setTextColor(ContextCompat.getColor(mContext, R.color.blackTextColor));
            holder.tv_item_problem_title.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_gray);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ProblemTypeViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_item_problem_title;

        ProblemTypeViewHolder(View view, final OnItemClickListener listener) {
            super(view);
            tv_item_problem_title = view.findViewById(R.id.tv_item_problem_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition() can return RecyclerView.NO_POSITION (-1) while an
                        // update is pending. Such a click is ignored.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The index is stored before the listener is called, so the listener and
                        // the next bind see the same selection.
                        ProblemTypeAdapter.this.mSelectPosition = position;
                        listener.onItemClick(mSelectPosition);
                        // Every row is rebound, since the previously selected row must lose its
                        // highlight as well.
                        ProblemTypeAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * A static bean holding a display name and an int type; the adapter reads only the name.
     */
    public static class ProblemTypeBean {
        int mType;
        String mName;

        public ProblemTypeBean(String name, int type) {
            this.mName = name;
            this.mType = type;
        }

        public ProblemTypeBean() {
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public int getType() {
            return mType;
        }

        public void setType(int type) {
            this.mType = type;
        }
    }
}
