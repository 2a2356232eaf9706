/*
 * Shows alarm entries in a RecyclerView, each row with a time as HH:mm, a remark and an on/off
 * switch. Binding turns the stored time into hours and minutes and attaches a new switch listener
 * each time. Row clicks and long clicks are wired once in the holder. All three events report a
 * position to the one OnItemClickListener given to the constructor. The list is held by reference,
 * so the caller edits it and notifies the adapter.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.bean.AlarmClockBean;

import java.util.List;
import java.util.Locale;

public class AlarmListDataAdapter extends RecyclerView.Adapter<AlarmListDataAdapter.ViewHolder> {
    /**
     * Backing rows; read on each bind and by getItemCount, never changed here.
     */
    private List<AlarmClockBean> mList;
    private Context mContext;
    private OnItemClickListener listener;

    public AlarmListDataAdapter(Context context, List<AlarmClockBean> list, OnItemClickListener listener) {
        this.mList = list;
        this.listener = listener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public AlarmListDataAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_alarm_info, viewGroup, false);
        return new AlarmListDataAdapter.ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmListDataAdapter.ViewHolder holder, int position) {
        AlarmClockBean alarmClockBean = mList.get(position);
        // The value is treated as seconds: dividing by 60 gives minutes, which are then split.
        // Example: 27000 gives 450 minutes, hour 7 and minute 30, shown as "07:30".
        int time = alarmClockBean.getTime();
        time = time / 60; //时间换算成分钟
        int hour = time / 60;//小时
        // Locale.US keeps the digits ASCII on any device locale, and %02d pads to two places.
        String hourStr = String.format(Locale.US, "%02d", hour);
        int minute = time % 60;
        String minuteStr = String.format(Locale.US, "%02d", minute);
        holder.tv_item_alarm_time.setText(hourStr + ":" + minuteStr);
        holder.tv_item_alarm_remarks.setText(alarmClockBean.getRemarks());
        // setChecked runs while the listener from an earlier bind is still attached to this
        // recycled switch; the isPressed check below keeps that call from being reported.
        holder.sw_alarm_status.setChecked(alarmClockBean.isAlarmStatus());
        holder.sw_alarm_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only a toggle made by the user's press counts; programmatic changes during
                // binding are not pressed and end here.
                if (!compoundButton.isPressed()) {
                    return;
                }
                // NO_POSITION comes back when the item was removed or the layout is pending, so no
                // callback is sent then.
                int currentPosition = holder.getAdapterPosition();
                if (listener != null && currentPosition != RecyclerView.NO_POSITION) {
                    // The position is looked up at the moment of the toggle, so it stays correct
                    // when items move.
                    listener.onCheckedChanged(currentPosition, isChecked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_item_alarm_time;                //闹钟时间
        TextView tv_item_alarm_remarks;             //闹钟描述
        Switch sw_alarm_status;                     //开关

        ViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            tv_item_alarm_time = itemView.findViewById(R.id.tv_item_alarm_time);
            tv_item_alarm_remarks = itemView.findViewById(R.id.tv_item_alarm_remarks);
            sw_alarm_status = itemView.findViewById(R.id.sw_alarm_status);
            //点击
            itemView.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onItemClick(getLayoutPosition());
                }
            });
            //长按
            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onItemLongClick(getLayoutPosition());
                }
                // Returning true consumes the long press, so the ordinary click is not delivered
                // after it.
                return true;
            });


        }
    }

    /**
     * Every position passed here indexes the list given to the adapter.
     */
    public interface OnItemClickListener {

        void onItemClick(int position);
        void onItemLongClick(int position);
        void onCheckedChanged(int position, boolean isChecked);
    }
}
