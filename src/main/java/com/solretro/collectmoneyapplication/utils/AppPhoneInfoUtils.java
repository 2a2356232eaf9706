/*
 * Static helpers that read facts about the device and the app: version name and code, manufacturer
 * and model, vendor system version, phone number, installed packages, running process and
 * services, and battery level. Vendor system versions come from getSystemProperty, which runs the
 * getprop command and reads its first line of output. The getSystemVersion and
 * getSystemVersionString methods choose which property to read by matching the manufacturer name.
 * Most methods catch failures and return a fixed fallback value, such as null, an empty string,
 * false or a default version, instead of throwing. The class only holds static methods and cannot
 * be created.
 */
package com.solretro.collectmoneyapplication.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class AppPhoneInfoUtils {

    private AppPhoneInfoUtils() {
        // Throws even when called through reflection, so no instance can exist.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 获取versionName
     */
    public static String getVersionName(Context context) {
        // Falls back to "1.0.0" when the package lookup fails, so callers always get a value.
        PackageInfo packageInfo = getPackageInfo(context.getApplicationContext());
        if (null != packageInfo) {
            return packageInfo.versionName;
        }
        return "1.0.0";
    }

    /**
     * 获取versionCode
     */
    public static int getVersionCode(Context context) {
        // Falls back to 1 when the package lookup fails.
        PackageInfo packageInfo = getPackageInfo(context.getApplicationContext());
        if (null != packageInfo) {
            return packageInfo.versionCode;
        }

        return 1;
    }

    /**
     * 获取包信息
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Looks up this app's own package; any failure is printed and null is returned, which
            // makes the two version getters use their defaults.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取系统版本信息
     */
    public static String getSystemVersion() {
        String result;
        try {
            // The brand is matched on Build.MANUFACTURER and not on Build.BRAND, and without
            // regard to case.
            if (getPhoneBrand().toLowerCase().equalsIgnoreCase("xiaomi")) {
                result = getMIUI();
            } else if (getPhoneBrand().toLowerCase().equalsIgnoreCase("huawei") || getPhoneBrand().toLowerCase().equals("honor")) {
                result = getEMUI();
            } else if (getPhoneBrand().toLowerCase().equalsIgnoreCase("vivo")) {
                String[] vivoStr = getVivo();
                // The vivo result is built only when the version splits into at least two parts,
                // joined as first_second; otherwise it is empty.
                if (vivoStr != null && vivoStr.length > 1)
                    result = vivoStr[0] + "_" + vivoStr[1];
                else
                    result = "";
            } else if (getPhoneBrand().toLowerCase().equalsIgnoreCase("oppo")) {
                result = getOppo();
            } else {
                // Any manufacturer not listed gets a fixed message string instead of a version.
                result = "不是HMOV,没有做解析";
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This fixed error string is returned only when an exception escapes the brand checks.
        return "解析错误";
    }


    /**
     * 获取系统的版本号系统版本号
     */
    public static String getSystemVersionString() {
        // Unlike getSystemVersion, this returns the raw property value without trimming, and it
        // also treats realme like oppo.
        String result;
        try {
            if (getPhoneBrand().toLowerCase().equalsIgnoreCase("xiaomi")) {
                result = getSystemProperty("ro.miui.ui.version.name");
            } else if (getPhoneBrand().toLowerCase().equalsIgnoreCase("huawei") || getPhoneBrand().toLowerCase().equals("honor")) {
                result = getSystemProperty("ro.build.version.emui");
            } else if (getPhoneBrand().toLowerCase().equalsIgnoreCase("vivo")) {
                result = getSystemProperty("ro.vivo.os.build.display.id");
            } else if (getPhoneBrand().toLowerCase().equalsIgnoreCase("oppo") || getPhoneBrand().toLowerCase().equals("realme")) {
                result = getSystemProperty("ro.build.version.opporom");
            } else {
                result = "不是HMOV,没有做解析";
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "解析错误";
    }

    /**
     * 获取华为系统版本号
     */
    public static String getEMUI() {
        String result = "";
        try {
            result = getSystemProperty("ro.build.version.emui");
            if (result != null) {
                // Keeps the text after the first underscore; with no underscore, indexOf gives -1,
                // so the whole trimmed value is kept. For example "EmotionUI_10.0.0" gives
                // "10.0.0".
                result = result.substring(result.indexOf("_") + 1).trim();
            } else {
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取小米系统版本号
     */
    public static String getMIUI() {
        String verName = "";
        try {
            verName = getSystemProperty("ro.miui.ui.version.name");
            if (verName != null) {
                // Keeps the text after the first capital V, so "V12" gives "12"; with no V the
                // whole value is returned trimmed.
                verName = verName.substring(verName.indexOf("V") + 1).trim();
            } else {
                verName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * 获取VIVO系统版本号
     */
    public static String[] getVivo() {
        String[] result = null;
        try {
            String brand = getSystemProperty("ro.vivo.os.build.display.id");
            if (brand != null) {
                // Spaces act as separators only when there is no underscore; "A B" becomes "A_B"
                // and then splits into ["A", "B"].
                if (!brand.contains("_")) {
                    brand = brand.replace(" ", "_");
                }
                result = brand.split("_");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取OPPO系统版本号
     */
    public static String getOppo() {
        String verName = "";
        try {
            verName = getSystemProperty("ro.build.version.opporom");
            if (verName != null) {
                // Same rule as getMIUI: the text after the first V, or the whole trimmed value
                // when there is none.
                verName = verName.substring(verName.indexOf("V") + 1).trim();
            } else {
                verName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verName;
    }

    public static String getSystemProperty(String name) {
        String line = null;
        BufferedReader input = null;
        Process p = null;
        try {
            // The property name is appended to a shell command line, so only the first output line
            // is read and nothing from stderr.
            p = Runtime.getRuntime().exec("getprop " + name);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // readLine returns null when getprop prints nothing, so callers must handle null as
            // well as an empty string.
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            // The reader may be closed a second time here; closing again has no effect, and the
            // process is always destroyed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return line;
    }

    /**
     * 获取手机厂商及型号
     */
    public static String getPhoneInfo() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /*获取手机品牌*/
    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    /*获取手机厂商*/
    public static String getPhoneBrand() {
        return android.os.Build.MANUFACTURER;
    }

    /*获取手机型号*/
    public static String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获取手机安卓操作系统版本
     */
    public static String getPhoneVersion() {
        return "android " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取设备标识(返回本地保存的UUID)
     *
     * @return 设备标识
     */
    public static String getIMEI(Context context) {
        // The value is the UUID saved in SP, not a hardware IMEI.
        return SP.getInstance().getUUID();
    }

    /**
     * 获取手机号码(需要“android.permission.READ_PHONE_STATE”权限)
     */
    @SuppressLint("MissingPermission")
    public static String getPhoneNumber(Context ctx) {
        String phoneNumber = "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // 如果SIM未准备好,将返回null
            phoneNumber = tm.getLine1Number();
            // Only the +86 country prefix is stripped; numbers with other prefixes are returned as
            // they are.
            if (phoneNumber.startsWith("+86"))
                phoneNumber = phoneNumber.substring(3);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return phoneNumber;
    }


    /**
     * 检测地图是否安装
     */
    public static boolean checkMapAppsIsExist(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            // Flag 0 asks only for basic package info; a missing package throws, and the method
            // returns false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
            packageInfo = null;
        }

        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 安装APK
     */
    public static void install(Context context, Uri data) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer be started from any context, not just from an activity.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {///表明系统为7.0以上
            // From Android 7.0 on, the installer needs read permission for the content URI it is
            // given.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        install.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(install);
    }


    /**
     * 获取当前进程名
     */
    public static String getProcessName(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processInfoList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

        if (processInfoList == null)
            return null;

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            // Matches this process by its pid and skips entries whose name is null; it returns
            // null if the list is null or has no match.
            if (processInfo.pid == android.os.Process.myPid() && processInfo.processName != null) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * 判断服务是否在运行
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean result = false;
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Checks at most 2000 running services and compares full class names exactly; a
            // SecurityException is printed and leaves the result false.
            List<ActivityManager.RunningServiceInfo> runningServiceInfo = activityManager.getRunningServices(2000);
            if (runningServiceInfo.size() <= 0) {
                return false;
            }
            for (int i = 0; i < runningServiceInfo.size(); i++) {
                String cls = runningServiceInfo.get(i).service.getClassName();
                if (cls.equals(className)) {
                    result = true;
                    break;
                }
            }

        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取手机的电量, 返回0-100
     */
    public static int getSystemBattery(Context context) {
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // broadcast.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales the level to a percentage with integer division: level 45 on scale 50 gives 45 *
        // 100 / 50 = 90.
        return level * 100 / scale;
    }
}
