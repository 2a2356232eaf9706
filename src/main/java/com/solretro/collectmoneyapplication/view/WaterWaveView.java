/*
 * Keeps a list of wave start times. A self-reposting runnable appends the current uptime every
 * mSpeed ms while running. onDraw derives each wave's radius and alpha from its age and drops
 * waves older than mDuration. onDraw schedules its own next frame while any wave remains, so after
 * stop() the existing waves finish and drawing then halts.
 */
package com.solretro.collectmoneyapplication.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 水波纹扩散动画: 每隔 speed 毫秒从中心发出一圈, 每圈在 duration 毫秒内扩散到边缘并淡出
 */
public class WaterWaveView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Long> mWaves = new ArrayList<>();
    private long mDuration = 2000;
    private int mSpeed = 500;
    private boolean mRunning;

    private final Runnable mCreateWave = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                mWaves.add(SystemClock.uptimeMillis());
                invalidate();
                postDelayed(this, mSpeed);
            }
        }
    };

    public WaterWaveView(Context context) {
        super(context);
    }

    public WaterWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaterWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setStyle(Paint.Style style) {
        mPaint.setStyle(style);
    }

    /**
     * 一圈波纹从出现到消失的时间(毫秒)
     */
    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * 发出新波纹的间隔(毫秒)
     */
    public void setSpeed(int speed) {
        mSpeed = speed;
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            // The first wave is added synchronously so it appears at once. The mRunning guard
            // keeps a second start from creating a parallel chain of posts.
            mCreateWave.run();
        }
    }

    /**
     * 停止发出新波纹, 已有的波纹播放完
     */
    public void stop() {
        mRunning = false;
        removeCallbacks(mCreateWave);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Waves grow to the inscribed circle: in a 200×300 view the largest radius is 100.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        int color = mPaint.getColor();
        long now = SystemClock.uptimeMillis();
        Iterator<Long> iterator = mWaves.iterator();
        while (iterator.hasNext()) {
            // The wave's age as a fraction of the duration. At 600 ms into a 2000 ms wave this is
            // 0.3, so the radius is 30% of the maximum and the alpha is 70% of the colour's own
            // alpha.
            float fraction = (now - iterator.next()) / (float) mDuration;
            if (fraction >= 1f) {
                iterator.remove();
                continue;
            }
            // setAlpha overwrites the paint colour's alpha. The colour is therefore saved before
            // the loop and restored after it, otherwise each frame would fade from the previous
            // frame's faded value.
            mPaint.setAlpha((int) (Color.alpha(color) * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, mPaint);
        }
        mPaint.setColor(color);
        if (!mWaves.isEmpty()) {
            // Frames are requested every 16 ms only while waves remain. After that, the invalidate
            // in mCreateWave restarts drawing.
            postInvalidateDelayed(16);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
