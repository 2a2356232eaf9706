/*
 * Opens this app's details page in an installed app store, choosing the store from a fixed
 * priority list of store package names. launchAppDetail gathers the installed candidates in list
 * order and passes the first to launchApp, which sends a market details intent bound to that
 * store.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AppStartMarketUtils {
    /**
     * 跳转到应用市场
     * @param context
     */
    public static boolean launchAppDetail(Context context) {
        // List order is the priority: the first listed store that is installed wins, whatever
        // order getInstalledPackages returns.
        List<String> pkgs=new ArrayList<>();
        pkgs.add("com.tencent.android.qqdownloader");//应用宝
        pkgs.add("com.huawei.appmarket");//华为应用商店
        pkgs.add("com.xiaomi.market");//小米应用商店
        pkgs.add("com.bbk.appstore");// 步步高
        pkgs.add("com.oppo.market");//OPPO
        pkgs.add("com.meizu.mstore");//魅族商店
        pkgs.add("com.wandoujia.phoenix2");//豌豆荚
        pkgs.add("com.taobao.appcenter");//淘宝手机助手
        pkgs.add("com.hiapk.marketpho");//安卓市场
        pkgs.add("cn.goapk.market");//安卓市场
        pkgs.add("com.qihoo.appstore");//奇虎360
        pkgs.add("com.baidu.appsearch");//百度手机助手
        List<String> marketList=new ArrayList<>();
        if (context == null || pkgs.size() == 0) {
            return false;
        }
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        int count = packageInfos.size();
        // Each candidate stops scanning at its first match ignoring case, so it is added at most
        // once; if the 2nd and 5th candidates are installed, marketList is [2nd, 5th] and the 2nd
        // is used.
        for (int j = 0; j < pkgs.size(); j++) {
            for (int i = 0; i < count; i++) {
                String pkgName = pkgs.get(j).trim();
                String pgName="";
                // A package whose applicationInfo is missing throws here; the name stays empty and
                // the entry is skipped.
                try {
                     pgName = packageInfos.get(i).applicationInfo.packageName.trim();
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(pgName)){
                    if(pgName.equalsIgnoreCase(pkgName)){
                        marketList.add(pgName);
                        break;
                    }
                }
            }
        }
        // true means a store was found and a launch tried; launchApp swallows its own failures, so
        // true does not prove the store opened.
        if(!marketList.isEmpty()){
            launchApp(context,context.getPackageName(),marketList.get(0));
            return true;
        }
        return false;
    }

    private static void launchApp(Context context, String pkgName, String marketPkgName) {
        try {
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            Uri uri = Uri.parse("market://details?id=" + pkgName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkgName)) {
                // setPackage binds the intent to the chosen store, so no chooser appears.
                intent.setPackage(marketPkgName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
