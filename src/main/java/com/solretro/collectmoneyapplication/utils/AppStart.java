/*
 * Static helpers that build and fire Android intents: opening the in-app web view for help, FAQ,
 * video and privacy pages, jumping to system settings screens (app details, power, location,
 * accessibility, Bluetooth, notification access, battery optimization), pinning or removing
 * launcher shortcuts, posting a notification, copying text to the clipboard and starting the
 * background collection service. Each method stands alone and keeps no state between calls; the
 * only shared values are the log tag and the broadcast actions used for shortcuts before Android
 * O. Help and FAQ addresses come from the SP settings store with a built-in default, and the help
 * page also receives a JSON payload that describes the device.
 */
package com.solretro.collectmoneyapplication.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.HelpWebViewActivity;
import com.solretro.collectmoneyapplication.activity.WebViewActivity;
import com.solretro.collectmoneyapplication.bean.HelpJsonBean;
import com.solretro.collectmoneyapplication.service.CollectMoneyService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AppStart {
    private static String TAG = AppStart.class.getName();
    /**
     * Launcher broadcast actions are used only below Android O, where shortcuts are added or
     * removed by broadcast instead of through ShortcutManager.
     */
    private static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_REMOVE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";


    /**
     * The empty address makes the overload below build the two-field HelpJsonBean.
     */
    public static void startAppHelp(Context context) {
        startAppHelp(context, "");
    }

    /**
     * Builds the help page's JSON from a one-letter device code, the truncated stored device
     * version and an optional address, then opens WebViewActivity with that JSON under
     * "JS_STR_DATA" and jsCode 2.
     */
    public static void startAppHelp(Context context, String address) {
        String jsonStr = "";
        String type = "";
        // The first matching vendor check picks the letter; on any other device type stays empty,
        // so the payload carries an empty type, not null.
        if (AppWhitelistUtils.isHuawei() || AppWhitelistUtils.isNZONE()) {
            type += "H";
        } else if (AppWhitelistUtils.isXiaomi()) {
            type += "M";
        } else if (AppWhitelistUtils.isVIVO()) {
            type += "V";
        } else if (AppWhitelistUtils.isOPPO()) {
            type += "O";
        }
        // An empty or null stored version skips truncation and reaches the bean unchanged.
        String version = SP.getInstance().getDeviceVersion();
        if (!TextUtils.isEmpty(version)) {
            // A non-empty stored version is cut to at most 6 characters; shorter ones stay whole.
            // For example, "1.2.3.4567" is cut to "1.2.3.".
            version = version.substring(0, Math.min(6, version.length()));
        }

        // An empty or null address selects the two-argument bean; Gson then serialises whichever
        // bean was built.
        if (TextUtils.isEmpty(address)) {
            jsonStr = new Gson().toJson(new HelpJsonBean(type, version));
        } else {
            jsonStr = new Gson().toJson(new HelpJsonBean(type, version, address));
        }
        // A stored help address wins; the literal argument is only the fallback returned when none
        // is saved.
        String url = SP.getInstance().getAppUseHelp("https://inet-iot-resource.oss-cn-shenzhen.aliyuncs.com/collectMoney/help/collectMoney_help.html");

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", context.getString(R.string.user_help));
        intent.putExtra("jsCode", 2);
        intent.putExtra("JS_STR_DATA", jsonStr);
        context.startActivity(intent);
    }

    /**
     * 使用说明
     *
     * @param context
     * @param url
     */
    public static void startAppFaq(Context context, String url, String suggest, int type) {
        // Only an empty or null url falls back to the stored FAQ address, which has the same
        // default as the help page; a url from the caller is used as is.
        if (TextUtils.isEmpty(url)) {
            url = SP.getInstance().getAppFaq("https://inet-iot-resource.oss-cn-shenzhen.aliyuncs.com/collectMoney/help/collectMoney_help.html");
        }
        // suggest and type go untouched to HelpWebViewActivity under SUGGEST_TITLE and
        // SUGGEST_TYPE.
        Intent intent = new Intent(context, HelpWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("SUGGEST_TITLE", suggest);
        intent.putExtra("SUGGEST_TYPE", type);
        intent.putExtra("title", context.getString(R.string.user_faq));
        context.startActivity(intent);
    }

    /**
     * 视频使用说明
     *
     * @param context
     * @param url
     */
    public static void startAppVideoHelp(Context context, String url) {
        // Without a url there is nothing to show, so no activity starts.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", context.getString(R.string.user_video_help));
        context.startActivity(intent);
    }

    /**
     * Privacy pages use the generic web view path with jsCode fixed at 1.
     */
    public static void startWebPrivacy(Context context, String title, String url) {
        startWeb(context, title, url, 1);
    }

    public static void startWeb(Context context, String title, String url, int jsCode) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("jsCode", jsCode);
        context.startActivity(intent);
    }

    public static void startUseSetActivity(Context context) {
        // Defaults to this app's own package.
        startUseSetActivity(context, context.getPackageName());
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows calls from a context that is not an Activity; the package URI
     * selects which app's details screen opens.
     */
    public static void startUseSetActivity(Context context, String packageName) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", packageName, null));
        context.startActivity(localIntent);
    }

    /**
     * Same intent as startUseSetActivity, but the caller must supply the package name.
     */
    public static void startAppSetActivity(Context context, String packageName) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", packageName, null));
        context.startActivity(localIntent);
    }

    public static void startPowerActivity(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
            // resolveActivity returns null when no screen handles the power-usage action, so the
            // jump is skipped instead of throwing; any other failure is logged and ignored.
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo != null) {
                context.startActivity(intent);//能解析到该界面则直接跳
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 判断通知权限是否打开
     *
     * @return
     */
    @SuppressLint("NewApi")
    public static boolean getNotificationStatus(Context context) {
        // Reports whether the user lets this app post notifications at all, not whether
        // notification-listener access is granted (see isNotificationStatus).
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        return manager.areNotificationsEnabled();
    }


    /**
     * 设置界面
     *
     * @param context
     */
    public static void startSetActivity(Context context) {
        // Opens the top-level system settings; NEW_TASK allows calls from a context that is not an
        // Activity.
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public static boolean isLocServiceEnable(Context context) {
        // Location counts as on when either the GPS or the network provider is enabled; gives
        // false only when both are off.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * 跳转到位置界面
     */
    public static void startLocationActivity(Activity context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Resolving first guards against devices without a location settings screen; when none
        // resolves nothing starts and no result arrives for requestCode.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            context.startActivityForResult(intent, requestCode);
        }
    }

    public static void startSysWeb(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // The scheme is always prepended, so url must be passed as a bare host and path without a
        // scheme.
        Uri content_url = Uri.parse("http://" + url);
        intent.setData(content_url);
        context.startActivity(intent);
    }


    public static void startAccessibilityService(Context context) {
        try {
            // If the accessibility settings screen cannot be started, the general settings screen
            // opens instead; an exception from that fallback is not caught.
            Intent accessibleIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            context.startActivity(accessibleIntent);
        } catch (Exception e) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            e.printStackTrace();
        }
    }

    // 创建快捷方式
    public static void createShortCut(Context context, Class<?> cls, int iconId, String shortcutName) {
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent shortcutIntent = Intent.makeMainActivity(new ComponentName(context.getPackageName(),context.getPackageName() + ".activity.MainActivity"));


        // On Android O and later the pin goes through ShortcutManager; if the launcher does not
        // support pinning, nothing is created and no broadcast is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                // The id is always "1", so every pin request from either overload uses the same
                // shortcut id.
                String shortcutId = String.valueOf(1);
                // 创建快捷方式的具体操作
                ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                        .setShortLabel(shortcutName)
                        .setIcon(Icon.createWithResource(context, iconId))
                        .setIntent(shortcutIntent)
                        .build();

                // The result intent is wrapped in a broadcast PendingIntent that is fired once the
                // user confirms the pin; request code 0 with FLAG_UPDATE_CURRENT shares one
                // PendingIntent across calls.
                Intent pinnedShortcutCallbackIntent =
                        shortcutManager.createShortcutResultIntent(shortcut);
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                        pinnedShortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                shortcutManager.requestPinShortcut(shortcut,
                        successCallback.getIntentSender());
            }
        } else {
            // Older launchers take an INSTALL_SHORTCUT broadcast; duplicate=false asks the
            // launcher not to add a second icon with the same name.
            Intent shortCutIntent = new Intent(ACTION_ADD_SHORTCUT);
            Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), iconId);
            shortCutIntent.putExtra("duplicate", false);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            context.getApplicationContext().sendBroadcast(shortCutIntent);
        }
        L.i(TAG, "创建快捷键");
    }

    // 创建快捷方式
    public static void createShortCut(Context context, Class<?> cls, Bitmap bitmap, String shortcutName) {
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent shortcutIntent = Intent.makeMainActivity(new ComponentName(context.getPackageName(), context.getPackageName() + ".activity.main.MainActivity"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                String shortcutId = String.valueOf(1);
                // 创建快捷方式的具体操作
                Icon icon = Icon.createWithAdaptiveBitmap(bitmap);
                ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                        .setShortLabel(shortcutName)
                        .setIcon(icon)
                        .setIntent(shortcutIntent)
                        .build();

                Intent pinnedShortcutCallbackIntent =
                        shortcutManager.createShortcutResultIntent(shortcut);
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                        pinnedShortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                shortcutManager.requestPinShortcut(shortcut,
                        successCallback.getIntentSender());
            }
        } else {
            Intent shortCutIntent = new Intent(ACTION_ADD_SHORTCUT);
            shortCutIntent.putExtra("duplicate", false);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            // Launchers before O receive the raw bitmap as a parcelable extra instead of a
            // resource reference.
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

            context.getApplicationContext().sendBroadcast(shortCutIntent);
        }
        L.i(TAG, "创建快捷键");
    }


    // 删除快捷方式
    public static void removeShortcut(Context context, Intent componentName, long shortcutId,
                                      String shortcutName) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                // 移除快捷方式的具体操作
                String shortcutIdText = String.valueOf(shortcutId);
                List<String> shortcutIds = new ArrayList<String>();
                shortcutIds.add(shortcutIdText);
                shortcutManager.removeDynamicShortcuts(shortcutIds);
            }
        } else {
            Intent shortCutIntent = new Intent(ACTION_REMOVE_SHORTCUT);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, componentName);
            context.getApplicationContext().sendBroadcast(shortCutIntent);
        }
        L.i(TAG, "删除快捷键");
    }

    /**
     * 判断通知权限是否打开
     *
     * @return
     */
    public static boolean isNotificationStatus(Context context) {
        // Listener access is granted when this package appears in the secure setting
        // enabled_notification_listeners, a colon-separated list of flattened component names; for
        // example "a.b/.L1:c.d/.L2" splits into two entries and gives true only when pkgName is
        // a.b or c.d.
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // A malformed entry unflattens to null and is skipped without failing the whole
                // check.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        } else {
            // An empty or missing setting means no listener is enabled, so the result is false.
            L.iw("通知权限读取出来是空");
        }
        return false;
    }


    /**
     * Opens notification-listener access settings; if no activity handles that action, it
     * addresses the settings app's notification-access screen directly by component and fragment
     * name, and a failure there is only logged.
     */
    public static void startNotificationSetting(Activity activity) {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= 22) {
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            } else {
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity"));
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * 获取全部已安装应用
     *
     * @param context
     * @return
     */
    public static List<PackageInfo> getAllInstallApps(Context context) {
        // Returns every installed package the platform exposes, system and user alike; from
        // Android 11 the list is limited by package-visibility rules. The loop only logs system
        // packages whose name contains "incallui" and does not filter the list.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // FLAG_SYSTEM is one bit of applicationInfo.flags, so a non-zero AND marks a
            // preinstalled system app.
            if ((ApplicationInfo.FLAG_SYSTEM & packageInfo.applicationInfo.flags) > 0) {
                if (packageInfo.packageName.toLowerCase().contains("incallui".toLowerCase())) {
                    Log.i("TAG", packageInfo.packageName);
                }
            }
        }
        return packages;
    }


    /**
     * Tapping opens the package's ".activity.main.MainActivity"; request code 0 with
     * FLAG_UPDATE_CURRENT makes every call share and update one PendingIntent.
     */
    public static void showNotification(Context context, String title, String content, int icon) {
        String pck = context.getApplicationContext().getPackageName();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, Intent.makeMainActivity(new ComponentName(pck, pck + ".activity.main.MainActivity")), PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, pendingIntent, title, content, icon);
    }

    public static void showNotification(Context context, PendingIntent pendingIntent, String title, String content, int icon) {
        // From O on a notification needs an existing channel, so "remind" is created on each call;
        // creating a channel whose id already exists is allowed by the platform.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "remind",
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, "remind");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // Priority only counts before O; from O on, the channel's IMPORTANCE_DEFAULT decides.
        builder.setPriority(Notification.PRIORITY_DEFAULT);//设置版本高了可以是：NotificationCompat.PRIORITY_MAX
        builder.setSmallIcon(icon);
        builder.setAutoCancel(true);
        builder.setContentText(content);
        builder.setContentTitle(title);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // DEFAULT_ALL, set on the built Notification, adds the default sound, vibration and
        // lights.
        notification.defaults = Notification.DEFAULT_ALL;
        if (notificationManager != null) {
            // The id is always 0, so each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(0, notification);
        }
    }

    /**
     * 忽略电池优化
     */
    @SuppressLint({"BatteryLife", "ObsoleteSdkInt"})
    public static void ignoreBatteryOptimization(Activity activity) {

        // Battery optimization exemptions exist only from Android M; below that the method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                //判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。
                boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
                if (!hasIgnored) {
                    // The system prompt is requested only while the app is not yet exempt, so
                    // calls after the user grants it do nothing; any failure is logged and
                    // ignored.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    public static void copyTextToSystem(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text doubles as the clip's label; when no clipboard service is returned nothing is
        // copied.
        ClipData clip = ClipData.newPlainText(text, text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    public static void openBluetoothSetting(Context context) {
        try {
            // Failures such as a missing Bluetooth settings screen are logged and ignored.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动app系统service
     */
    public static void startMainService(Context context) {
        // The one-argument form always applies the auto-start consent check.
        startMainService(context, true);
    }
    /**
     * 启动app系统service
     */
    public static void startMainService(Context context,boolean isAgreeNetworkPrivacy) {
        // With the check on, the service starts only when SP is available and its auto-start hint
        // equals "0" ignoring case; any other value returns early with a log line. Passing false
        // skips both checks.
        if (isAgreeNetworkPrivacy) {
            if (SP.getInstance() == null) {
                return;
            }
            if (!SP.getInstance().getAutoStartAppHint().equalsIgnoreCase("0")){
                L.i("待用户同意自启动");
                return;
            }
        }

        // A service already running under this class name is not started again. From O on,
        // startForegroundService is used, and the platform then requires the service to call
        // startForeground within a short time.
        if (!AppPhoneInfoUtils.isServiceRunning(context,CollectMoneyService.class.getName())) {
            try {
                Intent intent = new Intent(context,CollectMoneyService.class);
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
                    context.startForegroundService(intent);
                }else {
                    context.startService(intent);
                }
            }catch (Exception e){
                L.i("启动服务异常");
                e.printStackTrace();
            }
        }else {
            L.i(TAG, "服务已启动!");
        }
    }
}
