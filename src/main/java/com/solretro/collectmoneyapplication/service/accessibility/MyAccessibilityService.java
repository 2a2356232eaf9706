/*
 * Sets up background protection automatically by clicking screen labels one at a time.
 * startAutoConfig loads the labels from AccessibilityPhoneStep, arms a timeout and opens the
 * settings page. Each accessibility event then looks for the current label, clicks it and moves to
 * the next one. The static instance, present while the service is connected, is how other classes
 * reach it. finishConfig records success or an error count, closes the tips overlay, speaks the
 * result and returns to MainActivity.
 */
package com.solretro.collectmoneyapplication.service.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.solretro.collectmoneyapplication.activity.MainActivity;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;

/**
 * 无障碍服务:自动配置后台保护(在应用详情页按AccessibilityPhoneStep依次点击)
 */
public class MyAccessibilityService extends AccessibilityService {

    /**
     * Each step must succeed within 10 seconds (10 * 1000 ms), otherwise finishConfig(false) runs
     * from the main-thread handler.
     */
    private static final long STEP_TIMEOUT = 10 * 1000;
    private static MyAccessibilityService sService;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStepTimeout = () -> finishConfig(false);
    /**
     * Null while no configuration is running, which makes onAccessibilityEvent return at once;
     * mStep indexes the label to click next.
     */
    private String[] mSteps;
    private int mStep;

    public static boolean isStart() {
        return sService != null;
    }

    /**
     * 开始自动配置
     */
    static void startAutoConfig() {
        MyAccessibilityService service = sService;
        String[] steps = AccessibilityPhoneStep.getSteps();
        if (service == null || steps == null) {
            return;
        }
        service.mSteps = steps;
        service.mStep = 0;
        // Removing first stops a restart from leaving an earlier timeout pending alongside the new
        // one.
        service.mHandler.removeCallbacks(service.mStepTimeout);
        service.mHandler.postDelayed(service.mStepTimeout, STEP_TIMEOUT);
        AppStart.startUseSetActivity(service);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sService = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sService = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo root = mSteps == null ? null : getRootInActiveWindow();
        if (root == null) {
            return;
        }
        // Text matches are often plain labels, so the loop climbs to the nearest clickable
        // ancestor; only the first successful click in an event advances a step.
        for (AccessibilityNodeInfo node : root.findAccessibilityNodeInfosByText(mSteps[mStep])) {
            while (node != null && !node.isClickable()) {
                node = node.getParent();
            }
            if (node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                L.iw("自动配置完成步骤:" + mSteps[mStep]);
                mHandler.removeCallbacks(mStepTimeout);
                // With two labels, the first click moves mStep to 1 and rearms the timeout; the
                // second makes it 2, equal to the length, and finishes.
                if (++mStep >= mSteps.length) {
                    finishConfig(true);
                } else {
                    mHandler.postDelayed(mStepTimeout, STEP_TIMEOUT);
                }
                return;
            }
        }
    }

    private void finishConfig(boolean ok) {
        mSteps = null;
        mHandler.removeCallbacks(mStepTimeout);
        if (ok) {
            SP.getInstance().setAccessibilityVersion(1);
        } else {
            SP.getInstance().setAccessibilityErr(SP.getInstance().getAccessibilityErr() + 1);
        }
        MyAccessibilityServiceUtils.getInstance(this).closeAccessibilityTips();
        AppTTSUtils.getInstance(this).startTTS(ok ? "后台保护配置完成." : "自动配置失败,请手动配置.");
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        sService = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
