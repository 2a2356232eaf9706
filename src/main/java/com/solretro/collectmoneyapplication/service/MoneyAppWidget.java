/*
 * A home-screen widget showing today's counts and sums for two record types, 1 (wx) and 2 (zfb),
 * read from DBHelper. Both onUpdate and the UPDATE_APP_WIDGET broadcast rebuild widgets, starting
 * one thread per widget id. updateAppWidget reads the user id, title and show flags, queries
 * today's range, fills a RemoteViews with text and click intents, and pushes it to
 * AppWidgetManager.
 */
package com.solretro.collectmoneyapplication.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.MainActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.daolibrary.db.DBHelper;

/**
 * <p>Description  : MoneyAppWidget.APP小组件,显示当天账单统计数据
 */
public class MoneyAppWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so AppWidgetProvider still dispatches its standard actions, such as
        // onUpdate. The custom action then refreshes every id bound to this provider, and a null
        // action is ignored.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(BroadcastConfig.UPDATE_APP_WIDGET)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final ComponentName provider = new ComponentName(context, MoneyAppWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
            for (int appWidgetId : appWidgetIds) {
                // onReceive runs on the main thread, so the database queries in updateAppWidget
                // are moved to a worker thread, one per widget.
                new Thread(() -> updateAppWidget(context, appWidgetManager, appWidgetId)).start();
            }
        }
    }

    //更新小组件的函数，在这里处理小组件的点击事件什么的;会在添加和更新的时候调用
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            new Thread(() -> updateAppWidget(context, appWidgetManager, appWidgetId)).start();
        }
    }

    //小组件删除时调用函数
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        L.i("小组件被删除");
    }

    //第一次添加桌面小组件时调用，可以指定多个不同规格的小组件时，每添加一个规格的小组件时都调用一次。
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        L.i("小组件被添加");
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        L.i("小组件大小改变");
    }


    /**
     * Runs on a worker thread. It builds the RemoteViews there and hands the finished views to
     * AppWidgetManager.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        L.i("小组件更新布局");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_app_widget);
        long userId = SP.getInstance().getUserId();
        String widgetTitle = SP.getInstance().getAppWidgetDataMessage();
        //1、设置标题
        remoteViews.setTextViewText(R.id.tv_widget_title, TextUtils.isEmpty(widgetTitle) ? context.getString(R.string.app_name) : widgetTitle);
        //2、获取系统显示的日期数据
        String systemDay = TimeUtil.getDateDay(System.currentTimeMillis());
        // The date string is split on "-" and parts 0, 1 and 2 are parsed as year, month and day
        // integers.
        int nowYear = Integer.parseInt(systemDay.split("-")[0]);
        int nowMonth = Integer.parseInt(systemDay.split("-")[1]);
        int nowDay = Integer.parseInt(systemDay.split("-")[2]);
        //2.1、需要查询的报表时间
        long startTime = TimeUtil.getDayStartTime(nowYear, nowMonth, nowDay);
        long stopTime = TimeUtil.getDayStopTime(nowYear, nowMonth, nowDay);
        //3、获取配置数据
        String showValue = SP.getInstance().getAppWidgetData();
        if (TextUtils.isEmpty(showValue)) {
            // The stored value is two fields joined by ";", one for wx and one for zfb, where "1"
            // means show. The default "1;1" is saved so later reads find it.
            showValue = "1;1";
            SP.getInstance().setAppWidgetData(showValue);
        }
        String[] split = showValue.split(";");
        //"1"代表显示数据
        boolean isShowWx = split[0].equals("1");
        boolean isShowZfb = split[1].equals("1");
        //1、设置微信的钱
        if (isShowWx) {
            long wxTotal = DBHelper.getInstance().getLocalRecordCount(userId, startTime, stopTime, 1);
            // The sum is divided by 100.0f and printed as a float. For example, 12345 gives
            // "123.45" and 100 gives "1.0".
            String wxFreeMoney = String.valueOf(DBHelper.getInstance().getPeriodRecordNumber(userId, startTime, stopTime, 1) / 100.0f);
            remoteViews.setTextViewText(R.id.tv_widget_wx, wxFreeMoney);
            remoteViews.setTextViewText(R.id.tv_widget_wx_number, "共" + wxTotal + "笔");
            remoteViews.setImageViewResource(R.id.img_widget_wx_status, R.mipmap.money_yanjing_icon_2);
        } else {
            // A hidden side shows masks instead of numbers, and a different status icon.
            remoteViews.setTextViewText(R.id.tv_widget_wx, "****");
            remoteViews.setTextViewText(R.id.tv_widget_wx_number, "共**笔");
            remoteViews.setImageViewResource(R.id.img_widget_wx_status, R.mipmap.money_yanjing_icon_1);
        }
        if (isShowZfb) {
            long zfbTotal = DBHelper.getInstance().getLocalRecordCount(userId, startTime, stopTime, 2);
            String zfbFreeMoney = String.valueOf(DBHelper.getInstance().getPeriodRecordNumber(userId, startTime, stopTime, 2) / 100.0f);
            remoteViews.setTextViewText(R.id.tv_widget_zfb, zfbFreeMoney);
            remoteViews.setTextViewText(R.id.tv_widget_zfb_number, "共" + zfbTotal + "笔");
            remoteViews.setImageViewResource(R.id.img_widget_zfb_status, R.mipmap.money_yanjing_icon_2);
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_zfb, "****");
            remoteViews.setTextViewText(R.id.tv_widget_zfb_number, "共**笔");
            remoteViews.setImageViewResource(R.id.img_widget_zfb_status, R.mipmap.money_yanjing_icon_1);
        }
        //设置点击事件，点击任意数据均可跳到App主页
        PendingIntent wxMainPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        PendingIntent zfbMainPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_wx, wxMainPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_zfb, zfbMainPendingIntent);
        //点击图标发送广播
        Intent createWxIntent = new Intent(BroadcastConfig.APP_WIDGET_MESSAGE);
        createWxIntent.putExtra(BroadcastConfig.UPDATE_APP_WIDGET_DATA, 1);
        PendingIntent wxConfigPendingIntent = PendingIntent.getBroadcast(context, 0, createWxIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_wx_status, wxConfigPendingIntent);

        Intent createZfbIntent = new Intent(BroadcastConfig.APP_WIDGET_MESSAGE);
        createZfbIntent.putExtra(BroadcastConfig.UPDATE_APP_WIDGET_DATA, 2);
        PendingIntent zfbConfigPendingIntent = PendingIntent.getBroadcast(context, 1, createZfbIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_zfb_status, zfbConfigPendingIntent);
        //5、丢给系统更新
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

}
