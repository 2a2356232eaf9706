/*
 * Renders a view into a new ARGB_8888 bitmap of the view's size, painting white first so
 * transparent areas come out white.
 */
package com.solretro.collectmoneyapplication.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * 屏幕相关
 */
public class ScreenUtils {

    /**
     * 把view绘制成图片(白色背景)
     */
    public static Bitmap getViewBitmap(View view) {
        // createBitmap throws on a zero width or height, as for a view not yet laid out. The
        // max(1, …) turns such a view into a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }
}
