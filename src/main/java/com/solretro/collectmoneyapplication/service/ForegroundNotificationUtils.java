/*
 * Builds the notification for the foreground service, picking its text from an integer type.
 * createNotification(Context, int) drops repeats, resolves the type against the previous one and
 * maps it to a string. createNotification(Context, String) then builds a silent, low-priority
 * notification that opens MainActivity, using a low-importance channel on O and above.
 * mOldForegroundType carries state between calls. A null result means nothing changed or the build
 * failed.
 */
package com.solretro.collectmoneyapplication.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.MainActivity;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.oss.bean.SimRechargeInfoBean;

/**
 * <p>Description  : ForegroundNotificationUtils.
 */
public class ForegroundNotificationUtils {

    /**
     * The last type shown, or -1 before any notification has been built.
     */
    private int mOldForegroundType = -1;

    public Notification createNotification(Context context, int foregroundType) {
        // Requesting the same type again returns null, except type 1, which is always rebuilt. For
        // example, previous 3 and requested 3 gives null.
        if (foregroundType == mOldForegroundType && foregroundType != 1) {
            L.i("当前显示的通知没变化");
            return null;
        } else if (foregroundType <= 0) {
            foregroundType = mOldForegroundType;
        } else if (foregroundType == 5
                && mOldForegroundType == 7) {
            foregroundType = 7;
        } else if (foregroundType == 5
                && mOldForegroundType == 8) {
            foregroundType = 8;
        }

        // The type is recorded before building, so a build that fails still counts as shown for
        // the next repeat check.
        mOldForegroundType = foregroundType;
        String value = "";
        switch (foregroundType) {
            case 1:
                value = context.getString(R.string.goto_main_activity);
                break;
            case 2:
                value = context.getString(R.string.network_err_disconnect);
                break;
            case 3:
                value = context.getString(R.string.mqtt_reconnect);
                break;
            case 4:
                value = context.getString(R.string.notification_err_reset);
                break;
            case 5:
                value = context.getString(R.string.notification_device_offline);
                break;
            case 6:
                value = context.getString(R.string.notify_info_err);
                break;
            case 7:
                // Type 7 text depends on AppConfig.isStopPay(). Otherwise it uses the stop tips
                // from the SIM config, falling back to device_expired when there is no config.
                if (AppConfig.isStopPay()) {
                    value = context.getString(R.string.goto_main_activity);
                } else {
                    SimRechargeInfoBean simConfig = SP.getInstance().getSimConfig();
                    value = simConfig != null ? simConfig.getStopPlayTips() : context.getString(R.string.device_expired);
                }
                break;
            case 8:
                value = context.getString(R.string.app_backstage_network_anomaly);
                break;
            default:
                break;
        }
        return createNotification(context, value);
    }

    public Notification createNotification(Context context, String contentText) {
        // The stored permanent-status flag feeds setOngoing below. When it is true, the user
        // cannot swipe the notification away.
        boolean status = SP.getInstance().getNotificationPermanentStatus();
        try {
            L.iw("startForeground显示的内容:" + contentText + " ||mForegroundType=" + mOldForegroundType);
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    0, intent, 0);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.money_startup)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(contentText)
                    .setVibrate(null)
                    .setSound(null)
                    .setLights(0, 0, 0)
                    .setPriority(Notification.PRIORITY_LOW);

            //禁止用户点击删除按钮删除
            builder.setOngoing(status);
            //只提醒一次
            builder.setOnlyAlertOnce(true);
            //点击后不自动取消
            builder.setAutoCancel(false);
            // From O onward a notification must name a channel. Creating a channel that already
            // exists with the same id is accepted by the platform, so repeating this on every call
            // is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "com.solretro.collectmoneyapplication";
                String channelName = channelId + "_name";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.enableLights(false);//如果使用中的设备支持通知灯，则说明此通知通道是否应显示灯
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(channelId);
            }
            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when a step above threw. The exception is printed and null is returned.
        return null;
    }
}
