/*
 * Shows toasts through one static Toast that each new call cancels and replaces, so quick
 * successive messages don't queue up. Both overloads return silently on a null context. The show
 * step runs at once on the main thread, or is posted to the main looper from any other thread.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示框, 新的提示替换旧的提示, 可在子线程调用
 */
public class MyToast {
    /**
     * Read and written only inside the show runnable, which always runs on the main thread, so it
     * needs no locking.
     */
    private static Toast sToast;

    public static void makeText(Context context, int resId, int duration) {
        if (context == null) {
            return;
        }
        makeText(context, context.getString(resId), duration);
    }

    public static void makeText(Context context, CharSequence text, int duration) {
        if (context == null) {
            return;
        }
        // The application context is used so the Toast kept in the static field doesn't keep an
        // Activity reachable.
        Context appContext = context.getApplicationContext();
        Runnable show = () -> {
            if (sToast != null) {
                sToast.cancel();
            }
            sToast = Toast.makeText(appContext, text, duration);
            sToast.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
