/*
 * Wraps the Alibaba cloud push service in one process-wide instance. init configures the push
 * factory with the app key and secret, keeps the application context and registers the device, and
 * mCommonCallback re-registers after failures. addAlias and removeAlias forward alias changes to
 * the same service and pass the outcome to an optional OnAliPushAliasCallback. initNotification
 * only stores notification settings, which showNotification reads when it builds a persistent
 * notification, so init and initNotification must both run before showNotification.
 */
package com.solretro.ailipushlibrary;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class AliPushUtils {
    private String TAG = "alipush推送";
    /**
     * Declared volatile so that the double-checked locking in getInstance hands every thread a
     * fully constructed instance.
     */
    private static volatile AliPushUtils ailiPushUtils;

    public static AliPushUtils getInstance() {
        if (ailiPushUtils == null) {
            synchronized (AliPushUtils.class) {
                if (ailiPushUtils == null) {
                    ailiPushUtils = new AliPushUtils();
                }
            }
        }
        return ailiPushUtils;
    }

    private AliPushUtils() {
    }

    /**
     * Null until init runs; the alias methods check it to detect calls made before initialization.
     */
    private CloudPushService pushService;

    /**
     * Counts failed registrations since the last success. With a cap of 5 retries, one init makes
     * at most 6 register attempts before giving up.
     */
    private int retryCount = 0;

    /**
     * Application context kept from init, used for registration retries and for building
     * notifications.
     */
    private Context mContext;

    /**
     * 阿里推送初始化
     *
     * @param application
     */
    public void init(Application application, String appKey, String appSecret) {
        mContext = application;
        // 在此手动调用初始化
        PushServiceFactory.init(new PushInitConfig.Builder()
                .application(application)
                .appKey(appKey)
                .appSecret(appSecret)
                .build());
        pushService = PushServiceFactory.getCloudPushService();
        // Registration is asynchronous; its result arrives in mCommonCallback, which retries on
        // failure.
        pushService.register(application, mCommonCallback);
    }

    public void addAlias(String alias, OnAliPushAliasCallback listener) {

        // Any exception thrown while the request is submitted is caught and printed, and in that
        // case the listener gets no callback.
        try {
            // An empty alias is handled the same way as a missing initialization: a log entry is
            // written and the listener is never called.
            if (pushService == null || TextUtils.isEmpty(alias)) {
                Log.e(TAG, "未初始化");
                return;
            }
            Log.i(TAG, "添加别名:" + alias);
            pushService.addAlias(alias, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    if (listener!=null) {
                        listener.onSuccess(s);
                    }
                }

                @Override
                public void onFailed(String s, String s1) {
                    Log.e(TAG, "addAlias失败:s="+s+" ,||s1"+s1);
                    if (listener!=null) {
                        listener.onFailed(s,s1);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void removeAlias(String alias, OnAliPushAliasCallback listener) {
        // Unlike addAlias, this does not reject an empty alias and passes it on to the service.
        if (pushService == null) {
            Log.e(TAG, "未初始化");
            return;
        }
        Log.i(TAG, "移除别名");
        pushService.removeAlias(alias, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                if (listener!=null) {
                    listener.onSuccess(s);
                }
            }

            @Override
            public void onFailed(String s, String s1) {
                if (listener!=null) {
                    listener.onFailed(s,s1);
                }
            }
        });
    }


    private CommonCallback mCommonCallback = new CommonCallback() {

        @Override
        public void onSuccess(String response) {
            // Resetting the counter gives a later registration failure a fresh set of retries.
            retryCount = 0;
            Log.i(TAG, "init cloudchannel success");

        }

        @Override
        public void onFailed(String errorCode, String errorMessage) {
            // Once retryCount reaches 5, further failures are only logged and no new register call
            // is made.
            if (retryCount < 5) {
                retryCount++;
                //初始化重试
                if (pushService != null) {
                    pushService.register(mContext, mCommonCallback);
                }
            }
            Log.i(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
        }
    };


    private Class mActivity;
    private String mTitle;
    private String mFlag;
    private int mIconId;

    /**
     * Only stores the values. It must be called before showNotification, which reads them.
     */
    public void initNotification(int icon_id, String title, Class activity) {

        this.mIconId = icon_id;
        this.mTitle = title;
        this.mActivity = activity;
    }

    private void showNotification(String msg) {

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(mContext, mActivity);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);

        Notification notification;
        // On Android O and later a notification needs a channel. Creating the existing "remind"
        // channel again on each call does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager1 = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel1 = new NotificationChannel("remind", "提醒",
                    NotificationManager.IMPORTANCE_MIN);
            manager1.createNotificationChannel(channel1);
            // The notification is marked ongoing, so the user cannot swipe it away.
            notification = new Notification.Builder(mContext, "remind")
                    .setContentIntent(pi)
                    .setSmallIcon(mIconId)
                    .setLargeIcon(Icon.createWithResource(mContext, mIconId))
                    .setContentTitle(mTitle)
                    .setContentText(msg)
                    .setOngoing(true)
                    .build();
        } else {


            notification = new Notification.Builder(mContext)
                    .setContentIntent(pi)
                    .setSmallIcon(mIconId)
                    .setContentTitle(mTitle)
                    .setContentText(msg)
                    .setOngoing(true)
                    .build();

        }
        if (manager != null) {
            // The fixed id 0 makes each new message replace the previous notification instead of
            // stacking a new one.
            manager.notify(0, notification);

        }
    }

}
