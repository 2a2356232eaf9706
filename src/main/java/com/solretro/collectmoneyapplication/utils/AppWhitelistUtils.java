/*
 * Identifies the device brand by comparing fixed lowercase names with Build.BRAND and
 * Build.MANUFACTURER, ignoring case; each public check lists the names that count as that brand.
 */
package com.solretro.collectmoneyapplication.utils;

import android.os.Build;

/**
 * 手机品牌判断(后台白名单设置各品牌不同)
 */
public class AppWhitelistUtils {

    private static boolean isBrand(String... brands) {
        for (String brand : brands) {
            // A match on either field is enough; for example, a brand of "Redmi" makes isXiaomi
            // true whatever the manufacturer is.
            if (brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHuawei() {
        return isBrand("huawei", "honor");
    }

    /**
     * 华为nzone系列
     */
    public static boolean isNZONE() {
        return isBrand("nzone");
    }

    public static boolean isXiaomi() {
        return isBrand("xiaomi", "redmi");
    }

    public static boolean isOPPO() {
        return isBrand("oppo");
    }

    public static boolean isVIVO() {
        return isBrand("vivo");
    }

    public static boolean isMeizu() {
        return isBrand("meizu");
    }

    public static boolean isSamsung() {
        return isBrand("samsung");
    }
}
