/*
 * Keeps one shared, in-memory list of announcement beans and one bound banner view, and shows at
 * most one announcement at a time. Every call that adds, removes or clears entries, and every
 * banner click, ends in refreshAnnouncementInfoData, which picks the entry with the lowest
 * priority number and shows its content on the banner, or hides the banner when nothing qualifies.
 * The list lives in the singleton, so it survives when the banner is unbound with clear and bound
 * again with init.
 */
package com.solretro.collectmoneyapplication.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.solretro.collectmoneyapplication.activity.AccessibilityServiceActivity;
import com.solretro.collectmoneyapplication.activity.MainActivity;
import com.solretro.collectmoneyapplication.activity.bindDevice.WifiListActivity;
import com.solretro.collectmoneyapplication.bean.AppAnnouncementInfoBean;
import com.solretro.collectmoneyapplication.view.MyImageTextHintImage;

import java.util.ArrayList;
import java.util.Iterator;

public class AppAnnouncementInfoUtils {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance; only the first caller that finds it null inside the lock creates it.
     */
    private static volatile AppAnnouncementInfoUtils sAnnouncementInfoUtils = null;
    /**
     * 数据列表
     */
    private ArrayList<AppAnnouncementInfoBean> mList = new ArrayList<>();
    /**
     * Null until init and again after clear; while it is null, refreshing only changes the list
     * and touches no view.
     */
    private MyImageTextHintImage mLlAppAnnouncementInfo;

    public static AppAnnouncementInfoUtils getInstance() {
        if (sAnnouncementInfoUtils == null) {
            synchronized (AppAnnouncementInfoUtils.class) {
                if (sAnnouncementInfoUtils == null) {
                    sAnnouncementInfoUtils = new AppAnnouncementInfoUtils();
                }
            }
        }
        return sAnnouncementInfoUtils;
    }

    /**
     * Binds the banner and draws it at once from entries that may have been added while no view
     * was bound.
     */
    public void init(MyImageTextHintImage mLlAppAnnouncementInfo) {
        this.mLlAppAnnouncementInfo = mLlAppAnnouncementInfo;
        refreshAnnouncementInfoData();
    }


    private AppAnnouncementInfoUtils() {
    }

    public void onClick(Activity activity, AppAnnouncementInfoBean appAnnouncementInfoBean) {
        if (appAnnouncementInfoBean != null) {
            // The clicked entry is removed before its action runs, so it does not show again
            // unless it is added back.
            mList.remove(appAnnouncementInfoBean);
            switch (appAnnouncementInfoBean.getType()) {
                case 3:
                    //跳转配网页面
                    String deviceMac = SP.getInstance().getDeviceMac();
                    // With no stored device address the Wi-Fi list screen is not opened, but the
                    // entry is still removed.
                    if(!TextUtils.isEmpty(deviceMac)){
                        Intent intent = new Intent(activity, WifiListActivity.class);
                        intent.putExtra("DEVICE_IMEI_MAC",deviceMac);
                        activity.startActivity(intent);
                    }
                    break;
                case 5:
                    // The recharge jump only works from MainActivity; from any other activity this
                    // case just drops the entry.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).gotoRecharge(true);
                    }
                    break;
                case 2:
                    AppStart.startNotificationSetting(activity);
                    break;
                case 4:
                    // Request code 101 returns the result to the calling activity's
                    // onActivityResult.
                    activity.startActivityForResult(new Intent(activity, AccessibilityServiceActivity.class), 101);
                    break;
                default:
                    // Any type with no built-in case falls back to the bean's own listener, if one
                    // is set.
                    AppAnnouncementInfoBean.OnClickAnnouncementListener onClickAnnouncementListener = appAnnouncementInfoBean.getOnClickAnnouncementListener();
                    if (onClickAnnouncementListener != null) {
                        onClickAnnouncementListener.onClickAnnouncement(appAnnouncementInfoBean);
                    }
                    break;
            }
        }
        refreshAnnouncementInfoData();
    }

    public void refreshAnnouncementInfoData() {
        if (mLlAppAnnouncementInfo != null) {
            AppAnnouncementInfoBean appAnnouncementInfoBean = null;
            for (int i = 0; i < mList.size(); i++) {
                AppAnnouncementInfoBean infoBean = mList.get(i);
                // A strict greater-than keeps the earliest entry on ties and the lowest number
                // overall; for priorities [3, 1, 1] the entry at index 1 is chosen.
                if (appAnnouncementInfoBean == null || appAnnouncementInfoBean.getPriority() > infoBean.getPriority()) {
                    appAnnouncementInfoBean = infoBean;
                }
            }
            // The chosen entry is hidden rather than shown empty when its content is blank, even
            // if other entries have content.
            if (appAnnouncementInfoBean == null || TextUtils.isEmpty(appAnnouncementInfoBean.getContent())) {
                mLlAppAnnouncementInfo.setVisibility(View.GONE);
            } else {
                mLlAppAnnouncementInfo.setTextTitle(appAnnouncementInfoBean.getContent(), true);
                // The bean is stored as the view's tag so that a click handler can read it back
                // and pass it to onClick.
                mLlAppAnnouncementInfo.setTag(appAnnouncementInfoBean);
                mLlAppAnnouncementInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    public void addAnnouncementInfoData(AppAnnouncementInfoBean appAnnouncementInfoBean) {
        if (mList != null) {
            // Duplicates are judged by the bean's equals, so adding an equal bean twice keeps one
            // copy but still redraws.
            if (!mList.contains(appAnnouncementInfoBean)) {
                mList.add(appAnnouncementInfoBean);
            }
        }
        refreshAnnouncementInfoData();
    }

    public void removeAnnouncementInfoData(int type) {
        // Type 0 is ignored; any other type removes every entry of that type, and the iterator
        // lets entries be removed during the loop.
        if (mList != null && type != 0) {
            Iterator<AppAnnouncementInfoBean> iterator = mList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getType() == type) {
                    iterator.remove();
                }
            }
        }
        refreshAnnouncementInfoData();
    }


    public void removeAnnouncementInfoData(String content) {
        if (mList != null && !TextUtils.isEmpty(content)) {
            // Stops at the first entry whose equals check against the content string succeeds, so
            // at most one entry is removed.
            for (int i = 0; i < mList.size(); i++) {
                AppAnnouncementInfoBean infoBean = mList.get(i);
                if (infoBean != null && infoBean.equals(content)) {
                    mList.remove(i);
                    break;
                }
            }
        }
        refreshAnnouncementInfoData();
    }


    public void clearAnnouncementInfoData() {
        if (mList != null) {
            mList.clear();
        }
        refreshAnnouncementInfoData();
    }

    public void clear() {
        // Only the view reference is dropped, which lets the view be released; queued entries stay
        // for the next init.
        mLlAppAnnouncementInfo = null;
    }
}
