/*
 * Manages overlay windows and the entry point to automatic setup through one application-wide
 * instance that holds the WindowManager. Overlays need the draw-over-apps permission, which
 * checkFloatingPermission tests and getFloatingPermission requests. Without that permission the
 * 1-pixel view is skipped and tips fall back to a toast. startAccessibilityService either starts
 * configuration on the running service or opens the system accessibility settings. The service
 * calls closeAccessibilityTips when configuration ends.
 */
package com.solretro.collectmoneyapplication.service.accessibility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.MyToast;

/**
 * 悬浮窗权限、1像素前台悬浮窗、自动配置时的提示悬浮窗,以及开启无障碍/自动配置
 */
public class MyAccessibilityServiceUtils {

    private static MyAccessibilityServiceUtils sInstance;
    private final Context mContext;
    private final WindowManager mWindowManager;
    private View mFrontDeskView;
    private TextView mTipsView;

    private MyAccessibilityServiceUtils(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Only the first call builds the instance, storing the application context so no activity is
     * held; context arguments on later calls are ignored.
     */
    public static synchronized MyAccessibilityServiceUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MyAccessibilityServiceUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean checkFloatingPermission(Context context) {
        // Before Android M the overlay permission is granted at install time, so older versions
        // always report true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public void getFloatingPermission(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            AppStart.startUseSetActivity(context);
        }
    }

    /**
     * 1像素悬浮窗,让应用在后台保持前台优先级
     */
    public void showFrontDeskView() {
        // The non-null check stops repeated calls from adding a second 1-pixel view.
        if (mFrontDeskView != null || !checkFloatingPermission(mContext)) {
            return;
        }
        mFrontDeskView = new View(mContext);
        mWindowManager.addView(mFrontDeskView, getLayoutParams(1, 1));
    }

    /**
     * 自动配置过程中显示在顶部的提示
     */
    public void showAccessibilityTips(String tips) {
        if (!checkFloatingPermission(mContext)) {
            MyToast.makeText(mContext, tips, Toast.LENGTH_LONG);
            return;
        }
        // The tips view is added once and reused, so later calls only change its text until
        // closeAccessibilityTips removes it.
        if (mTipsView == null) {
            mTipsView = new TextView(mContext);
            mTipsView.setBackgroundColor(0xCC000000);
            mTipsView.setTextColor(Color.WHITE);
            mTipsView.setPadding(30, 30, 30, 30);
            mWindowManager.addView(mTipsView, getLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mTipsView.setText(tips);
    }

    public void closeAccessibilityTips() {
        if (mTipsView != null) {
            mWindowManager.removeView(mTipsView);
            mTipsView = null;
        }
    }

    /**
     * 无障碍服务已开启则开始自动配置,否则打开系统无障碍设置
     */
    public void startAccessibilityService() {
        if (MyAccessibilityService.isStart()) {
            MyAccessibilityService.startAutoConfig();
        } else {
            mContext.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private WindowManager.LayoutParams getLayoutParams(int width, int height) {
        // Apps cannot use TYPE_PHONE from Android O on, where overlays must be
        // TYPE_APPLICATION_OVERLAY.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable and not touchable, so the overlays take no input and touches reach the
        // screen underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }
}
