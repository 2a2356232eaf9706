/*
 * Animates by saving the current text in startAnim, after which a self-reposting runnable rewrites
 * the text every INTERVAL ms from that saved text plus 0 to mAnimNumber dots. stopAnim removes the
 * runnable and restores the saved text, and detaching from the window calls it too. A setText made
 * while animating is overwritten on the next tick.
 */
package com.solretro.collectmoneyapplication.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 文字后面循环追加 "." 的等待动画, 例如 "配网中" → "配网中." → "配网中.." → "配网中..."
 */
public class AnimationTextView extends AppCompatTextView {

    private static final long INTERVAL = 500;
    private int mAnimNumber = 3;
    private int mDots;
    private boolean mAnim;
    private CharSequence mBaseText;

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Cycles from 0 to mAnimNumber. With the default 3 the dots go 1, 2, 3, 0, 1, …, so
            // the bare text shows on every fourth tick.
            mDots = (mDots + 1) % (mAnimNumber + 1);
            StringBuilder sb = new StringBuilder(mBaseText);
            for (int i = 0; i < mDots; i++) {
                sb.append('.');
            }
            setText(sb);
            postDelayed(this, INTERVAL);
        }
    };

    public AnimationTextView(Context context) {
        super(context);
    }

    public AnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isAnim() {
        return mAnim;
    }

    /**
     * 最多追加几个点
     */
    public void setAnimNumber(int number) {
        // The value is clamped to at least 1. The modulo reads it on every tick, so a change
        // applies from the next tick.
        mAnimNumber = Math.max(1, number);
    }

    public void startAnim() {
        // Stopping first keeps a repeated start from posting a second runnable. It also restores
        // the text, so the new snapshot doesn't already carry dots.
        stopAnim();
        // toString drops any spans from the saved text.
        mBaseText = getText().toString();
        mDots = 0;
        mAnim = true;
        postDelayed(mRunnable, INTERVAL);
    }

    public void stopAnim() {
        if (mAnim) {
            mAnim = false;
            removeCallbacks(mRunnable);
            setText(mBaseText);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }
}
