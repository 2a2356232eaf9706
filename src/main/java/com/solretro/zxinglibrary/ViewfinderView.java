/*
 * Draws the scanner overlay and exposes the frame rectangle that CaptureHelper uses for cropping.
 * onSizeChanged recomputes a centred square two thirds of the shorter side and resets the laser to
 * its top. onDraw paints the mask around the square, its border, the corner marks and the laser
 * line, then schedules its own redraw 20 ms later, so the animation runs for as long as the view
 * keeps drawing.
 */
package com.solretro.zxinglibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码框: 半透明遮罩, 居中的方形扫描框, 四角和上下移动的扫描线
 */
public class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0x80FFFFFF;
    private static final int CORNER_COLOR = 0xFF1AAD19;
    private static final long ANIMATION_DELAY = 20L;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private Rect mFrame;
    private int mLaserTop;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * 扫描框位置, 布局之前为null
     */
    Rect getFrame() {
        return mFrame;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 1080x1920 view gives size 720, left 180 and top 600, so the frame is (180,
        // 600, 900, 1320).
        int size = Math.min(w, h) * 2 / 3;
        int left = (w - size) / 2;
        int top = (h - size) / 2;
        mFrame = new Rect(left, top, left + size, top + size);
        mLaserTop = top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFrame == null) {
            return;
        }
        Rect frame = mFrame;
        int width = getWidth();
        int height = getHeight();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(MASK_COLOR);
        // Four rectangles cover the areas above, left of, right of and below the frame, leaving
        // the frame itself clear.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, mPaint);

        //四角
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(CORNER_COLOR);
        // Corner arms are a tenth of the frame width, 72 px in the example, and 4 dp thick.
        int len = frame.width() / 10;
        int thick = (int) (4 * mDensity);
        canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + thick, mPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + len, mPaint);
        canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + thick, mPaint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + len, mPaint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + len, frame.bottom, mPaint);
        canvas.drawRect(frame.left, frame.bottom - len, frame.left + thick, frame.bottom, mPaint);
        canvas.drawRect(frame.right - len, frame.bottom - thick, frame.right, frame.bottom, mPaint);
        canvas.drawRect(frame.right - thick, frame.bottom - len, frame.right, frame.bottom, mPaint);

        //扫描线
        canvas.drawRect(frame.left + thick, mLaserTop, frame.right - thick, mLaserTop + mDensity * 2, mPaint);
        // The laser moves 3 dp per frame and wraps to just inside the top once it reaches the
        // bottom corner marks.
        mLaserTop += (int) (3 * mDensity);
        if (mLaserTop >= frame.bottom - thick) {
            mLaserTop = frame.top + thick;
        }
        // Only the frame area is invalidated, since the mask outside it does not change between
        // frames.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
