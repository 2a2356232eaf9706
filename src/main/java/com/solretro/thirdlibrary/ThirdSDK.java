/*
 * Shared, lazily created singleton that reports whether the WeChat app is installed. It holds no
 * context: each check fetches the running Application by reflection, and a failure there makes the
 * check answer false.
 */
package com.solretro.thirdlibrary;

import android.content.Context;
import android.content.pm.PackageManager;

import com.solretro.thirdlibrary.utils.ThirdLog;

/**
 * 三方SDK状态
 */
public class ThirdSDK {
    /**
     * 微信包名
     */
    private static final String WX_PACKAGE = "com.tencent.mm";
    private static volatile ThirdSDK sThirdSDK;

    public static ThirdSDK getInstance() {
        if (sThirdSDK == null) {
            synchronized (ThirdSDK.class) {
                if (sThirdSDK == null) {
                    sThirdSDK = new ThirdSDK();
                }
            }
        }
        return sThirdSDK;
    }

    private ThirdSDK() {
    }

    /**
     * 是否安装了微信
     */
    public boolean isWXAppInstalled() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which is the
            // not-installed case.
            context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The app never hands this library a Context, so it takes the running Application.
     */
    private static Context getContext() {
        try {
            // currentApplication is static, so invoke takes null as its target; a null Application
            // also makes isWXAppInstalled return false.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            ThirdLog.i("获取Application失败:" + e);
            return null;
        }
    }
}
