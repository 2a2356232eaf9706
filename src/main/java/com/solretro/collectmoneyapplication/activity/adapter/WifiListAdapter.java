/*
 * Shows scanned Wi-Fi networks. Each row shows the SSID, a password marker that appears only when
 * a password is stored, and a signal icon. The icon is chosen from four strength bands, each with
 * an open and a locked variant. Clicks and long clicks report the layout position through
 * OnItemClickListener.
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

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.bean.WifiInfoDataBean;

import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.ViewHolder> {

    private List<WifiInfoDataBean> mList;
    private OnItemClickListener listener;
    private Context mContext;

    public WifiListAdapter(Context context, List<WifiInfoDataBean> list, OnItemClickListener listener) {
        this.mList = list;
        this.listener = listener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_wifi_list, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WifiInfoDataBean wifiInfoDataBean = mList.get(position);
        holder.tv_item_wifi_ssid.setText(wifiInfoDataBean.getSsid());
        // Taking the absolute value turns, for example, an RSSI of -55 into 55.
        int rssi = Math.abs(wifiInfoDataBean.getRssi());//正数
        // TextUtils.isEmpty treats null and "" alike, so a missing password also hides the marker.
        if (TextUtils.isEmpty(wifiInfoDataBean.getPassword())) {
            holder.tv_item_wifi_pwd.setVisibility(View.GONE);
        } else {
            holder.tv_item_wifi_pwd.setVisibility(View.VISIBLE);
        }
        int imgID = 0;
        int encryptionType = wifiInfoDataBean.getEncryptionType();
        //rssi绝对值越大，信号越弱
        if (rssi < 60) {
            if (encryptionType == 0) {
                //无密码的wifi
                imgID = R.mipmap.money_wifi_ble_wifi_signal_icon7;
            } else {
                //有密码的wifi
                imgID = R.mipmap.money_wifi_ble_wifi_signal_icon8;
            }
        } else if (rssi < 80) {
            if (encryptionType == 0) {
                //无密码的wifi
                imgID = R.mipmap.money_wifi_ble_wifi_signal_icon5;
            } else {
                //有密码的wifi
                imgID = R.mipmap.money_wifi_ble_wifi_signal_icon6;
            }
        } else if (rssi < 100) {
            if (encryptionType == 0) {
                //无密码的wifi
                imgID = R.mipmap.money_wifi_ble_wifi_signal_icon3;
            } else {
                //有密码的wifi
                imgID = R.mipmap.money_wifi_ble_wifi_signal_icon4;
            }
        } else {
            if (encryptionType == 0) {
                //无密码的wifi
                imgID = R.mipmap.money_wifi_ble_wifi_signal_icon1;
            } else {
                //有密码的wifi
                imgID = R.mipmap.money_wifi_ble_wifi_signal_icon2;
            }
        }
        // Every branch sets a non-zero icon, so a reused row always gets its icon replaced.
        holder.img_item_wifi_rssi.setImageResource(imgID);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Declared static, so the holder keeps no reference to the adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_item_wifi_rssi;
        TextView tv_item_wifi_ssid;
        TextView tv_item_wifi_pwd;

        ViewHolder(View view, final OnItemClickListener listener) {
            super(view);
            img_item_wifi_rssi = view.findViewById(R.id.img_item_wifi_rssi);
            tv_item_wifi_ssid = view.findViewById(R.id.tv_item_wifi_ssid);
            tv_item_wifi_pwd = view.findViewById(R.id.tv_item_wifi_pwd);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(getLayoutPosition());
                }
            });
            view.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onItemLongClick(getLayoutPosition());
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
