/*
 * Draws adapter-supplied item views directly onto its own canvas instead of holding them as
 * children. onDraw lays out the current item and a window of neighbours, each shifted by its index
 * distance from mCurrentItem times mItemHeight, plus mScrollingOffset. Touch moves go through
 * doScroll, which changes mCurrentItem each time the offset passes a whole row. On release,
 * justify animates the leftover offset through the same doScroll. Item views are cached per index
 * and, once outside the window or after a data change, moved to mRecycled for the adapter to
 * reuse.
 */
package com.solretro.collectmoneyapplication.view.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solretro.collectmoneyapplication.view.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器: 上下拖动滚动, 松手后停在最近的一项. 当前项改变时通知 OnWheelChangedListener,
 * 拖动开始/停稳时通知 OnWheelScrollListener.
 */
public class WheelView extends View {

    private static final int DEF_VISIBLE_ITEMS = 5;

    private WheelViewAdapter mViewAdapter;
    private int mCurrentItem;
    private int mVisibleItems = DEF_VISIBLE_ITEMS;
    /**
     * The height of one row in px, set by onMeasure. It is either the exact height divided by
     * mVisibleItems or the measured height of the current item.
     */
    private int mItemHeight;
    /** 当前项相对中心线的偏移(像素), 正数表示内容向下移动 */
    private int mScrollingOffset;
    /**
     * True from the first ACTION_MOVE until a justify animation ends without being cancelled. A
     * drag that interrupts the settle animation therefore doesn't report a second start.
     */
    private boolean mScrolling;
    private float mLastY;
    private ValueAnimator mJustifyAnimator;

    /**
     * Views currently bound to an item index. After onDraw only indices inside the drawing window
     * remain.
     */
    private final SparseArray<View> mItemViews = new SparseArray<>();
    /**
     * Views handed back to the adapter as the convert view, taken from the end.
     */
    private final List<View> mRecycled = new ArrayList<>();
    /** 只作为适配器 inflate 时的 parent */
    private final FrameLayout mItemsParent;
    private final Paint mLinePaint = new Paint();

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel(true);
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mItemsParent = new FrameLayout(context);
        mLinePaint.setColor(0xFFE5E5E5);
        // Divider lines are 1 dp thick.
        mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        // The cached views came from the previous adapter, so they are discarded rather than
        // recycled. mItemViews is cleared before invalidateWheel, so nothing is carried over into
        // mRecycled.
        mRecycled.clear();
        mItemViews.clear();
        invalidateWheel(true);
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * 选中某一项, 超出范围则忽略
     */
    public void setCurrentItem(int index) {
        if (mViewAdapter == null || index < 0 || index >= mViewAdapter.getItemsCount()) {
            return;
        }
        if (index != mCurrentItem) {
            // The offset is reset so the new item is drawn centred. doScroll relies on this and
            // writes its remaining offset back afterwards. Listeners fire only for a real change,
            // and during a drag they fire once for each row passed.
            mScrollingOffset = 0;
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, mCurrentItem);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    /**
     * 重绘; clearCaches 为 true 时重新向适配器取每一项的内容
     */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            for (int i = 0; i < mItemViews.size(); i++) {
                mRecycled.add(mItemViews.valueAt(i));
            }
            mItemViews.clear();
            mScrollingOffset = 0;
            // If the list shrank past the current item, the last item is selected, or 0 when the
            // list is empty, without notifying listeners. For example, current 7 with a new count
            // of 5 becomes 4.
            if (mViewAdapter != null && mCurrentItem >= mViewAdapter.getItemsCount()) {
                mCurrentItem = Math.max(0, mViewAdapter.getItemsCount() - 1);
            }
            // A layout pass is needed because in wrap-content mode mItemHeight comes from
            // measuring an item view.
            requestLayout();
        }
        invalidate();
    }

    private View getItemView(int index) {
        View view = mItemViews.get(index);
        if (view == null && mViewAdapter != null && index >= 0 && index < mViewAdapter.getItemsCount()) {
            // The most recently recycled view is offered for reuse. A null result isn't cached, so
            // the next lookup asks the adapter again.
            View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
            view = mViewAdapter.getItem(index, convert, mItemsParent);
            if (view != null) {
                mItemViews.put(index, view);
            }
        }
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            // Each row gets an equal share of the exact height: 250 px over 5 rows gives 50 px.
            // Any remainder is split above and below, because onDraw centres the rows.
            mItemHeight = height / Math.max(1, mVisibleItems);
        } else {
            mItemHeight = 0;
            // The current item is measured at full width with unbounded height, and that height is
            // used for every row.
            View item = getItemView(mCurrentItem);
            if (item != null) {
                item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                mItemHeight = item.getMeasuredHeight();
            }
            if (mItemHeight <= 0) {
                // Falls back to 40 dp when there is no item or it measured 0 high.
                mItemHeight = (int) (40 * getResources().getDisplayMetrics().density);
            }
            int wanted = mItemHeight * mVisibleItems;
            // AT_MOST caps the wanted height at the parent's limit, while UNSPECIFIED takes it
            // whole. Five 48 px rows want 240 px, which AT_MOST 200 caps to 200.
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewAdapter == null || mItemHeight <= 0) {
            return;
        }
        // The window spans one more item on each side than fits, so a row sliding in during a drag
        // is already drawn. With 5 visible items it covers current−3 to current+3.
        int half = mVisibleItems / 2 + 1;
        int first = mCurrentItem - half;
        int last = mCurrentItem + half;
        // 不在可见范围内的项回收复用
        for (int i = mItemViews.size() - 1; i >= 0; i--) {
            int key = mItemViews.keyAt(i);
            if (key < first || key > last) {
                mRecycled.add(mItemViews.valueAt(i));
                mItemViews.removeAt(i);
            }
        }
        int width = getWidth();
        int centerTop = (getHeight() - mItemHeight) / 2;
        for (int i = first; i <= last; i++) {
            // getItemView returns null for indices outside 0 to count−1, so those rows stay blank
            // at the ends.
            View view = getItemView(i);
            if (view == null) {
                continue;
            }
            // These views aren't laid out by any parent here, so each one is measured and laid out
            // every frame and then positioned by translating the canvas.
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, mItemHeight);
            canvas.save();
            // For example, with a row height of 50 and a view height of 250, centerTop is 100. The
            // item two below the current one, at offset 10, is drawn at 100 + 100 + 10 = 210.
            canvas.translate(0, centerTop + (i - mCurrentItem) * mItemHeight + mScrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }
        // The two lines mark the top and bottom of the centre row.
        canvas.drawLine(0, centerTop, width, centerTop, mLinePaint);
        canvas.drawLine(0, centerTop + mItemHeight, width, centerTop + mItemHeight, mLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled or empty leaves the gesture to the parent.
        if (!isEnabled() || mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A cancelled animator still calls onAnimationEnd, but the mCanceled flag skips
                // the finish step. mScrolling therefore stays true, and even a tap then runs
                // justify on release.
                if (mJustifyAnimator != null) {
                    mJustifyAnimator.cancel();
                }
                mLastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                // Only whole pixels are applied, and mLastY advances by the same whole amount.
                // Fractions thus carry into later moves instead of being lost.
                int delta = (int) (event.getY() - mLastY);
                doScroll(delta);
                mLastY += delta;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    // A tap with no move never sets mScrolling, so no settle animation runs.
                    justify();
                }
                break;
        }
        return true;
    }

    /**
     * 拖动 delta 像素: 每越过一项高度就切换当前项, 两端最多拉出半项
     */
    private void doScroll(int delta) {
        // Example with row height 50, current 5, offset 0 and delta 120: the offset becomes 120,
        // count is 2 and pos is 3. The remaining offset is 120 − 2×50 = 20, so item 3 becomes
        // current and is drawn 20 px below centre. A downward drag moves to lower indices.
        mScrollingOffset += delta;
        // Integer division truncates toward zero, so the remainder keeps the drag's sign.
        int count = mScrollingOffset / mItemHeight;
        int pos = mCurrentItem - count;
        int itemsCount = mViewAdapter.getItemsCount();
        if (pos < 0) {
            pos = 0;
        } else if (pos >= itemsCount) {
            pos = itemsCount - 1;
        }
        int offset = mScrollingOffset - (mCurrentItem - pos) * mItemHeight;
        // setCurrentItem zeroes mScrollingOffset when the index changes. That is why the offset is
        // computed before the call and stored after it.
        setCurrentItem(pos);
        int limit = mItemHeight / 2;
        // At either end the offset is capped at half a row. For example, at pos 0 with a row
        // height of 50, a 200 px overdrag leaves +25 px.
        if (pos == 0 && offset > limit) {
            offset = limit;
        } else if (pos == itemsCount - 1 && offset < -limit) {
            offset = -limit;
        }
        mScrollingOffset = offset;
        invalidate();
    }

    /**
     * 松手后滚动到最近的一项, 停稳后通知 onScrollingFinished
     */
    private void justify() {
        int itemsCount = mViewAdapter.getItemsCount();
        // The default is to slide back by the whole offset. Past half a row with a neighbour
        // present, the wheel goes to that neighbour instead: with height 50 and offset 30, the
        // distance is 20. The offset then reaches 50, which doScroll turns into the previous item
        // at offset 0.
        int distance = -mScrollingOffset;
        if (mScrollingOffset > mItemHeight / 2 && mCurrentItem > 0) {
            distance = mItemHeight - mScrollingOffset;
        } else if (mScrollingOffset < -mItemHeight / 2 && mCurrentItem < itemsCount - 1) {
            distance = -mItemHeight - mScrollingOffset;
        }
        mJustifyAnimator = ValueAnimator.ofInt(0, distance);
        mJustifyAnimator.setDuration(200);
        // The array holds the previous animated value, so each update passes only the increment to
        // doScroll. The increments add up exactly to the distance.
        final int[] last = {0};
        mJustifyAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            doScroll(value - last[0]);
            last[0] = value;
        });
        mJustifyAnimator.addListener(new AnimatorListenerAdapter() {
            // cancel() is followed by onAnimationEnd, so the end handler needs this per-animator
            // flag to skip the finish step.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled) {
                    return;
                }
                // Clears any leftover offset, ends the scroll session and notifies listeners once
                // the wheel is at rest.
                mScrollingOffset = 0;
                mScrolling = false;
                invalidate();
                for (OnWheelScrollListener listener : mScrollingListeners) {
                    listener.onScrollingFinished(WheelView.this);
                }
            }
        });
        mJustifyAnimator.start();
    }
}
