/*
 * Checks a remote version service for a newer build of this app or of an attached device, and
 * downloads an update file while showing its progress in a notification. checkUpdateApp and
 * checkUpdateDevice either answer from the result of the last successful query, if it is recent,
 * or pick a key and secret pair and call checkUpdate. checkUpdate stores the query time, key and
 * newest entry in fields that later checks read. updateDownloadApp uses a flag to refuse
 * overlapping downloads, passes whole-percent progress to startForeground and to the listener,
 * then writes the body to disk. Listeners receive a null bean when no update applies.
 */
package com.solretro.collectmoneyapplication.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.MainActivity;
import com.solretro.httplibrary.BaseHttpBean;
import com.solretro.httplibrary.app.AppInfoHttpUtils;
import com.solretro.httplibrary.app.AppRetrofitUtils;
import com.solretro.httplibrary.app.bean.AppUpdateBean;
import com.solretro.httplibrary.app.bean.AppUpdateListHttpBean;
import com.solretro.httplibrary.listener.OnResponseDownloadListener;
import com.solretro.httplibrary.utils.DownloadFileUtils;

import java.util.List;

import okhttp3.ResponseBody;

public class AppUpdateUtils {
    private Context mContext;
    private AppInfoHttpUtils mAppInfoHttpUtils;
    /**
     * Time in ms of the last successful response. It starts at zero, so the first check always
     * queries. Only onSuccess sets it, so a failed request does not start the reuse window.
     */
    private long mOldUpdateAppTime;
    /**
     * Newest entry from the last query that was newer than the version checked, or null; cached
     * checks return it.
     */
    private AppUpdateBean mOldAppUpdateBean = null;
    /**
     * Key used by the last successful query; only checkUpdateApp compares it before reusing the
     * cached entry.
     */
    private String mOldAppKey;
    /**
     * True while a download is running; every success and failure path of updateDownloadApp sets
     * it back to false.
     */
    private boolean mDownloadApp = false;
    /**
     * Last whole percent reported, so repeated progress values do not refresh the notification or
     * the listener.
     */
    private int mOldSchedule = 0;

    public AppUpdateUtils(Context context) {
        this.mContext = context;
        mAppInfoHttpUtils = new AppInfoHttpUtils();
    }

    /**
     * isHint only decides whether "latest version" toasts are shown; the result goes to the
     * listener.
     */
    public void checkUpdateApp(boolean isHint, final OnCheckUpdateListener listener) {
        String currentVersion = AppPhoneInfoUtils.getVersionName(mContext);
        // A version name containing "beta" returns here without calling the listener, with at most
        // a toast.
        if (currentVersion.contains("beta")) {
            if (isHint)
                MyToast.makeText(mContext, mContext.getString(R.string.latest_version), Toast.LENGTH_SHORT);
            return;
        }
        //60秒内只访问一次，避免频繁访问接口
        if (System.currentTimeMillis() - mOldUpdateAppTime < 60 * 1000 && TextUtils.equals(AppRetrofitUtils.APP_KEY, mOldAppKey)) {
            if (mOldAppUpdateBean == null) {
                if (listener != null)
                    listener.onUpdateApp(null);
            } else if (currentVersion.equalsIgnoreCase(mOldAppUpdateBean.getVersion())) {
                if (listener != null)
                    listener.onUpdateApp(null);
            } else {
                if (listener != null)
                    listener.onUpdateApp(mOldAppUpdateBean);
            }
            return;
        }
        checkUpdate(AppRetrofitUtils.APP_KEY, AppRetrofitUtils.APP_SECRET, currentVersion, isHint, listener);
    }

    /**
     * The version argument is the device's version string. The 29 s cache window is checked
     * without comparing keys, so any recent result, from either kind of check, is compared here.
     */
    public void checkUpdateDevice(String version, boolean isHint, final OnCheckUpdateListener listener) {
        //29秒内只访问一次，避免频繁访问接口
        if (System.currentTimeMillis() - mOldUpdateAppTime < 29 * 1000) {
            if (mOldAppUpdateBean == null) {
                if (listener != null)
                    listener.onUpdateApp(null);
                return;
            }
            String newVersion = mOldAppUpdateBean.getVersion();
            if (version.equalsIgnoreCase(newVersion)) {
                if (listener != null)
                    listener.onUpdateApp(null);
                return;
            } else {
                if (!TextUtils.isEmpty(newVersion)) {
                    if (listener != null) {
                        // The first five characters act as a device prefix. "LM04_1.2" against a
                        // cached "LM04_1.3" both give "LM04_", so the cached entry is returned. A
                        // different prefix, an empty cached version or a null listener falls
                        // through to a fresh query.
                        String newDeviceName = newVersion.substring(0, Math.min(5, newVersion.length()));
                        String oldDeviceName = version.substring(0, Math.min(5, version.length()));
                        if (newDeviceName.equalsIgnoreCase(oldDeviceName)) {
                            listener.onUpdateApp(mOldAppUpdateBean);
                            return;
                        }
                    }
                }
            }
        }

        // The LM04 pair is the default, so every version that does not start with "LM02B" uses the
        // LM04 credentials.
        String key = AppRetrofitUtils.DEVICE_LM04_KEY_OTA;
        String secret = AppRetrofitUtils.DEVICE_LM04_SECRET_OTA;
        if (version.startsWith("LM04")) {
            key = AppRetrofitUtils.DEVICE_LM04_KEY_OTA;
            secret = AppRetrofitUtils.DEVICE_LM04_SECRET_OTA;
        } else if (version.startsWith("LM02B")) {
            key = AppRetrofitUtils.DEVICE_LM02B_KEY_OTA;
            secret = AppRetrofitUtils.DEVICE_LM02B_SECRET_OTA;
        }
        checkUpdate(key, secret, version, isHint, listener);
    }

    public void checkUpdate(String appKey, String secretKey, String version, boolean isHint, final OnCheckUpdateListener listener) {
        final String finalVersion = version;
        final boolean finalIsHint = isHint;
        mAppInfoHttpUtils.postGetSysAppVersionPage(appKey, secretKey, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T response) {
                super.onSuccess(response);
                // Time and key are recorded before the response is parsed, so even a response that
                // fails to parse starts the reuse window.
                try {
                    mOldUpdateAppTime = System.currentTimeMillis();
                    mOldAppKey = appKey;

                    if (response instanceof AppUpdateListHttpBean) {
                        AppUpdateListHttpBean appUpdateListHttpBean = (AppUpdateListHttpBean) response;
                        List<AppUpdateBean> appUpdateBeanList = appUpdateListHttpBean.getData().getList();
                        if (appUpdateBeanList != null && !appUpdateBeanList.isEmpty()) {
                            // Only the first list entry is examined; it is treated as the newest
                            // release.
                            AppUpdateBean appUpdateBean = appUpdateBeanList.get(0);
                            if (appUpdateBean != null) {
                                String newVersion = appUpdateBean.getVersion();
                                // An equal version clears the cache and returns without calling
                                // the listener.
                                if (newVersion.equalsIgnoreCase(finalVersion)) {
                                    mOldAppUpdateBean = null;
                                    if (finalIsHint) {
                                        MyToast.makeText(mContext, mContext.getString(R.string.latest_version), Toast.LENGTH_SHORT);
                                    }
                                    return;
                                }

                                int newV, newOldV;
                                // With an underscore, only the number after it is compared. New
                                // "2.0.5_1211" against old "2.0.4_1210" gives 1211 > 1210, so it
                                // is an update. An old version without "_" throws here, and the
                                // catch below ends the call with no listener callback.
                                if (newVersion.contains("_")) {
                                    String[] newArray = newVersion.split("_");//"2.0.5_1211"
                                    String[] oldArray = finalVersion.split("_");
                                    newV = Integer.parseInt(newArray[1]);
                                    newOldV = Integer.parseInt(oldArray[1]);
                                } else {
                                    // compareVersion returns -1, 0 or 1, which is compared with 0.
                                    // "1.10" against "1.9" gives 1, so it counts as newer.
                                    newV = compareVersion(newVersion, finalVersion);
                                    newOldV = 0;
                                }
                                // A version that is not newer clears the cache but does not notify
                                // the listener.
                                if (newV <= newOldV) {
                                    L.i("新版本小于等于旧版本");
                                    mOldAppUpdateBean = null;
                                    if (finalIsHint) {
                                        MyToast.makeText(mContext, mContext.getString(R.string.latest_version), Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    L.iw("发现新版本:old=" + finalVersion + "  || new=" + newVersion);
                                    if (listener != null) {
                                        // The new entry is cached only when a listener exists to
                                        // receive it.
                                        mOldAppUpdateBean = appUpdateBean;
                                        listener.onUpdateApp(mOldAppUpdateBean);
                                    }
                                }
                            } else {
                                L.i("没有新版本");
                                if (finalIsHint) {
                                    MyToast.makeText(mContext, mContext.getString(R.string.latest_version), Toast.LENGTH_SHORT);

                                }
                                if (listener != null) {
                                    mOldAppUpdateBean = null;
                                    listener.onUpdateApp(null);
                                }
                            }
                        } else {
                            L.i("没有新版本");
                            if (finalIsHint) {
                                MyToast.makeText(mContext, mContext.getString(R.string.latest_version), Toast.LENGTH_SHORT);
                            }
                            if (listener != null) {
                                mOldAppUpdateBean = null;
                                listener.onUpdateApp(null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public <T> void onFail(T response) {
                L.i("更新接口异常");
                if (response instanceof BaseHttpBean) {
                    BaseHttpBean baseHttpBean = (BaseHttpBean) response;
                    String status = baseHttpBean.getStatus();
                    // Status "6004" is treated as "no update" rather than an error; other failures
                    // reach the parent's handling only when hinting.
                    if (status != null && status.equals("6004")) {
                        if (finalIsHint) {
                            MyToast.makeText(mContext, mContext.getString(R.string.latest_version), Toast.LENGTH_SHORT);
                        }
                        if (listener != null) {
                            mOldAppUpdateBean = null;
                            listener.onUpdateApp(null);
                        }
                        return;
                    }
                }
                if (finalIsHint)
                    super.onFail(response);
            }
        });
    }

    public void updateDownloadApp(String baseUrl, final String path, OnDownloadFileListener listener) {
        L.i("请求下载apk:" + baseUrl);
        // A second request during a download is dropped silently; its listener gets no callback.
        if (mDownloadApp) {
            L.iw("已经在下载apk");
            return;
        }
        mDownloadApp = true;
        // The target path is resolved once and reused to delete partial files on each failure
        // path.
        String finalPath = FileUtils.getInstance().getByFilePath(path);

        mAppInfoHttpUtils.downloadFile(baseUrl, new OnResponseDownloadListener() {
            @Override
            public <T> void onSuccess(T response) {
                L.i("请求下载完成");
                if (listener != null) {
                    // Progress 1 is reported as soon as the response arrives, before the body is
                    // written.
                    listener.onSchedule(1);
                }
                if (!(response instanceof ResponseBody)) {
                    mDownloadApp = false;
                    FileUtils.getInstance().deleteFilePath(finalPath);
                    if (listener != null)
                        listener.onDownloadFail();
                    return;
                }
                // The writer reports an empty or null path when saving failed; in that case the
                // partial file is deleted.
                new DownloadFileUtils().writeResponseBodyToDisk((ResponseBody) response, finalPath, savePath -> {
                    mDownloadApp = false;
                    if (!TextUtils.isEmpty(savePath)) {
                        L.iw("保存完成的地址1:" + savePath);
                        if (listener != null)
                            listener.onDownloadSuccess(savePath);
                    } else {
                        L.e("下载app失败");
                        FileUtils.getInstance().deleteFilePath(finalPath);
                        if (listener != null)
                            listener.onDownloadFail();
                    }
                });
            }

            @Override
            public <T> void onFail(T response) {
                mDownloadApp = false;
                MyToast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT);
                FileUtils.getInstance().deleteFilePath(finalPath);
                if (listener != null)
                    listener.onDownloadFail();

            }

            @Override
            public <T> void schedule(float schedule) {
                // Casting truncates, so 42.7 becomes 42. Only a change in the whole percent
                // updates the notification and the listener, at most about 101 updates per
                // download.
                int intSchedule = (int) schedule;
                if (mOldSchedule != intSchedule) {
                    L.i("更新进度:" + schedule + "%");
                    mOldSchedule = intSchedule;
                    startForeground(mContext.getString(R.string.downloading_title), mOldSchedule, false);
                    if (listener != null) {
                        listener.onSchedule(mOldSchedule);
                    }
                }
            }
        });
    }

    /**
     * Shows or updates notification 3 with a progress bar out of 100; with finish set it cancels
     * that same notification instead.
     */
    public void startForeground(String content, int schedule, boolean finish) {
        try {
            Intent intent = new Intent(mContext, MainActivity.class);
            // Tapping the notification opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setContentIntent(pendingIntent)//设置点击通知后的响应事件为打开app
                    .setSmallIcon(R.mipmap.money_startup)
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(content)
                    .setVibrate(null)
                    .setSound(null)
                    .setLights(0, 0, 0)
                    .setPriority(Notification.PRIORITY_LOW);//设置优先级，下拉列表的通知排序是根据优先级和通知时间决定，优先级值在[-2,2]之间。

            builder.setOngoing(false);  //不是常驻通知
            builder.setOnlyAlertOnce(true);//进度更新时只提醒一次
            builder.setAutoCancel(false);//设置点击后是否消失，true为消失
            // Notification channels exist only from API 26. The channel is created with low
            // importance and no lights, vibration or sound, and it is created again on every
            // progress update.
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ONE_ID = "com.solretro.collectmoneyapplication";
                String CHANNEL_ONE_NAME = "com.solretro.collectmoneyapplication_name";
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);//不使用指示灯
                notificationChannel.enableVibration(false);//不振动
                notificationChannel.setSound(null, null);
                manager.createNotificationChannel(notificationChannel);
                builder.setChannelId(mContext.getPackageName());
            }
            // The maximum of 100 matches the whole-percent values passed from schedule.
            builder.setProgress(100, schedule, false);
            if (finish)
                manager.cancel(3);
            else {
                manager.notify(3, builder.build());
            }
        } catch (Exception e) {
            // Any notification error is only printed, so the download continues.
            e.printStackTrace();
        }
    }

    /**
     * Compares dot-separated numeric segments from left to right, treating missing segments as 0.
     * "1.2" against "1.2.0" gives 0, and "1.3" against "1.2.9" gives 1. A non-numeric segment
     * throws NumberFormatException.
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    public interface OnCheckUpdateListener {
        /**
         * Called with null when there is no update, and with the newer entry otherwise.
         */
        void onUpdateApp(AppUpdateBean appUpdateBean);
    }

    public interface OnDownloadFileListener {
        /**
         * Receives 1 when the response arrives, then whole percents.
         */
        default void onSchedule(float schedule) {

        }

        default void onDownloadSuccess(String savePath) {

        }
        /**
         * The only method implementers must supply; it is called on every failed download path.
         */
        void onDownloadFail();
    }
}
