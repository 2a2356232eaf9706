/*
 * Draws a horizontally scrollable bar chart and keeps one bar, the selected one, under a dashed
 * vertical line at the centre. Each bar's x is the view centre minus its index times the bar
 * spacing, plus the scroll offset mPointX, so higher indices sit further left. A drag moves
 * mPointX directly. On release, a tap selects the bar under the finger; otherwise the view starts
 * a fling or a snap on the Scroller, and computeScroll feeds that motion back into mPointX frame
 * by frame. The selected index mPosition is shared by the touch, scroll, drawing and setter
 * methods, and the listener is told whenever it changes. onSizeChanged must set the spacing before
 * any touch, because the touch and scroll code divide by it.
 */
package com.solretro.collectmoneyapplication.view.linechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.solretro.collectmoneyapplication.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 柱状图控件(可滑动)
 * 有字体居中代码。
 */
public class AboutScrollHistogramView extends View {
    private Scroller mScroller;
    private Context mContext;
    private Paint mPaint;
    private Path mPath;
    private Path mPathLine;
    private List<ScrollHistogramBean> mList;
    private ScrollHistogramBean mBean;
    /**
     * Index of the selected bar. The chart rests with mPointX equal to mPosition times the
     * spacing, which puts this bar at the centre line.
     */
    private int mPosition=0;//当前底部显示第几个
    /**
     * Last index reported to the listener by drawLine, so that a redraw without a change fires no
     * callback.
     */
    private int mPositionOld=0;
    private int mPointPlaceX=0;//x坐标点的间距
    /**
     * Horizontal scroll offset in pixels, added to every bar's x during drawing.
     */
    private int mPointX=0;//x坐标点
    private int mViewWeight;//试图宽
    private int mViewHeight;//试图高度
    private int mTextHeight;//柱状体顶部数字的高度
    private int mDataTextSize;//柱状体顶部数字的大小
    private int mTitleTextSize;//底部文字大小
    private int mTitleHeight;//底部文字占用的高度
    private int mShowSize=32;//底部显示数量
    /**
     * Whole number of bar steps the current drag or fling has covered. It is added to mPosition
     * when the gesture settles and then reset to 0.
     */
    private int position = 0;//用于记录滚动的index
    /**
     * Previous absolute Scroller x. Scroller runs always start from 0, so the difference from this
     * value gives the distance moved in each frame.
     */
    private int lastX = 0;//有fling动作时使用的临时变量
    private boolean mIsFling=false;//UP后是否有fling动作
    private int mLineSize;//矩形的宽度
    private int mTextColor;//文字颜色 和 两边刻度颜色
    private int mSelectedColor;//选中颜色
    private DashPathEffect mDashPathEffect;//虚线样式
    private int margin;//上下预留大小
    private int mLineDp;//指示线宽度
    private VelocityTracker mVelocityTracker;//速度追踪者
    private float xStart;//追踪手指位置
    private onScrollListener mOnScrollListener;
    private static String TAG = AboutScrollHistogramView.class.getName();
    private float mMaxValue = 100;
    private float mMinValue = 0;

    public AboutScrollHistogramView(Context context) {
        this(context, null);
    }

    public AboutScrollHistogramView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AboutScrollHistogramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext=context;
        mScroller =new Scroller(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPath=new Path();
        mPathLine=new Path();
        mList=new ArrayList<>();
        mDataTextSize=dp2px(35);
        mTextHeight=mDataTextSize;
        mTitleTextSize=dp2px(10);
        mTitleHeight=mTitleTextSize*2;
        mLineSize=dp2px(10);
        margin=dp2px(10);
        mLineDp=dp2px(1);
        mDashPathEffect=new DashPathEffect(new float[]{dp2px(3), dp2px(2)}, 0);
        mTextColor= Color.GRAY;
        mSelectedColor=Color.RED;
        if(mList!=null&&!mList.isEmpty()){
            mBean=mList.get(mPosition);
            if(mOnScrollListener!=null){
                mOnScrollListener.selected(mBean);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewHeight=h;
        mViewWeight=w;
        // Spacing between bars. For example, a width of 640 with 32 bars shown gives 20 px.
        mPointPlaceX=w/mShowSize;
        //用于x坐标 x=mViewWeight/2+mPoint-i*mPointPlaceX=w
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBottomZeroLine(canvas);//画底部的刻度
        drawDottedLine(canvas);//画中间的虚线
        drawLine(canvas);//画矩形
    }

    private void drawBottomZeroLine(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(mSelectedColor);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mLineDp);
        // Baseline of the bars, drawn across the full width just above the strip kept for the
        // titles.
        canvas.drawLine(0, mViewHeight-mTitleHeight, mViewWeight, mViewHeight-mTitleHeight, mPaint);
    }

    /**
     * 画矩形
     */
    private void drawLine(Canvas canvas) {
        if(!mList.isEmpty()){
            float max = mMaxValue;
            float min = mMinValue;
            // Vertical room for a full-range bar: the distance from the baseline up to the top of
            // the dashed line, minus one more margin.
            int maxHeight=Math.abs(mTextHeight+margin+margin-(mViewHeight-mTitleHeight));//控件可显示最大高度
            float pd = (max - min);
            // Pixels per unit of value. For example, with max 100, min 0 and 400 px of room, toY
            // is 4, so a value of 25 gives a bar 100 px high.
            float toY = maxHeight / pd;
            mPath.reset();
            mPathLine.reset();
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(mLineSize);//线的粗细
            mBean=mList.get(mPosition);
            for(int i=0;i<mList.size();i++){
                ScrollHistogramBean listBean = mList.get(i);
                if(listBean==mBean){
                    mPaint.setColor(mSelectedColor);//选中颜色
                }else{
                    mPaint.setColor(listBean.getShowDataColor());//矩形颜色
                }
                long num = listBean.getData();//幅度
                // Bars whose value is zero or negative get no bar, no title and no stored x, so a
                // tap cannot select them.
                if(num>0){
                    float barHeight=(num - min)* toY;
                    // With spacing 20, width 640 and mPointX 0, bar 3 lands at 320 - 60 = 260.
                    // Setting mPointX to 3 * 20 moves it to 320, the centre line.
                    float x=(mViewWeight>>1) - mPointPlaceX * (i - 0) + mPointX;
                    listBean.setCoordinateX(x);
                    canvas.drawLine(x, mViewHeight-mTitleHeight, x, mViewHeight-mTitleHeight - barHeight, mPaint);
                    //画底部文字
                    mPaint.setTextSize(mTitleTextSize);//文字大小
                    mPaint.setColor(mTextColor);//文字颜色
                    // Shifts the title left by half its measured width, so the text is centred
                    // under the bar.
                    int drawWidth = (int) x - (getTextWidth(listBean.getTitle(), mPaint) >> 1);
                    canvas.drawText(listBean.getTitle(), drawWidth, mViewHeight-5, mPaint);
                    if(mOnScrollListener!=null){
                        // The check runs inside the loop, but once mPositionOld catches up the
                        // listener fires at most once per frame.
                        if(mPositionOld!=mPosition){
                            mPositionOld=mPosition;
                            mOnScrollListener.selected(mBean);
                        }
                    }
                }
            }
        }

    }

    /**
     * 画中间的虚线
     */
    private void drawDottedLine(Canvas canvas) {
        mPaint.reset();
        mPaint.setStrokeWidth(dp2px(0.5f));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mTextColor);

        float toY=mViewHeight-mTitleHeight;
        mPath.reset();
        mPaint.setAntiAlias(true);
        // The dashed line runs up the horizontal centre from the baseline to the top of the text
        // area and marks the selection point.
        mPath.moveTo(mViewWeight>>1, (float) (toY));
        mPath.lineTo(mViewWeight>>1,mTextHeight+margin);
        mPaint.setPathEffect(mDashPathEffect);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mSelectedColor);//中间虚线的颜色
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // 为VelocityTracker添加MotionEvent 监听
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://手指按下屏幕
                mScroller.forceFinished(true);
                mIsFling = false;
                xStart = event.getX();
                L.i(TAG,"ACTION_DOWN="+event.getX());
                break;
            case MotionEvent.ACTION_MOVE://手指在屏幕上滑动
                float x1 = event.getX();
                L.i(TAG,"ACTION_MOVE="+event.getX());
                int offset = (int) (x1 - xStart);//当前偏移值
                // The drag offset is added to the resting offset of the current selection, so
                // dragging continues from where the chart was.
                mPointX = mPosition * mPointPlaceX + offset;
                // Rounds the drag to the nearest bar step. With spacing 20, an offset of 47 gives
                // 2, because the remainder 7 is not over half a step. An offset of 55 gives 2 plus
                // 1, because the remainder 15 is over 10.
                position = offset / mPointPlaceX;//位移当前偏移到第几个
                // Keeps the offset between one step past the first bar and about one step per bar
                // past the last, so the bars cannot be dragged fully off screen.
                if(mPointX<-mPointPlaceX){
                    mPointX = -mPointPlaceX;//不能超过右部
                }else if(mPointX>(mPointPlaceX+1)*mList.size()){
                    mPointX=(mPointPlaceX+1)*mList.size();//不能超过左脚
                }
                if((Math.abs(offset)%mPointPlaceX>(mPointPlaceX/2f))){
                    if(offset>0){
                        position++;
                    }else{
                        position--;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {//手指抬起
                L.i(TAG,"ACTION_UP="+event.getX());
                float xStop = event.getX();
                // Release within 20 px of the press counts as a tap and selects by hit test,
                // leaving mPosition unchanged by drag distance.
                if(Math.abs(xStop-xStart)<20){
                    selectPosition((int) xStop);
                    invalidate();
                }else{
                    //计算当前的速度
                    mVelocityTracker.computeCurrentVelocity(1000);
                    //得到x轴的速度
                    float xVelocity = mVelocityTracker.getXVelocity();
                    //计算具体应该滚到哪个item
                    mPosition = mPosition + position;
                    // Clamps the new index to the list bounds before any scroll target is computed
                    // from it.
                    if (mPosition >= mList.size()) {
                        mPosition = mList.size() - 1;//不能超过左边
                    } else if (mPosition < 0) {
                        mPosition = 0;//不能超过右部
                    }
                    position = 0;
                    // Velocity is in pixels per second. Above twice the spacing, the Scroller
                    // flings freely and computeScroll snaps when the fling ends. Otherwise the
                    // view glides over 500 ms from the current offset to the selected bar's
                    // resting offset.
                    if (Math.abs(xVelocity) > mPointPlaceX * 2) {
                        mIsFling = true;
                        mScroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
                    } else {
                        int finalX = mPosition * mPointPlaceX;
                        mScroller.startScroll(0, 0, finalX - mPointX, 0, 500);
                    }
                    invalidate();
                }
            }
            break;
            default:
                break;
        }
        return true;
    }

    /**
     * 判断当前选中点
     */
    private void selectPosition(int x){
        // Picks the first bar whose last drawn x lies within the bar width of the tap, then
        // centres it through setPosition.
        for(int i=0;i<mList.size();i++){
            ScrollHistogramBean listBean = mList.get(i);
            float xx=listBean.getCoordinateX();
            if(Math.abs(xx-x)<mLineSize){
                setPosition(i);
                break;
            }
        }
    }

    @Override
    public void computeScroll() {

        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            // Converts the Scroller's absolute position into the distance moved since the last
            // frame, because mPointX may already differ from the Scroller's starting point.
            int mFlingDistance = x - lastX;
            lastX = x;
            mPointX += mFlingDistance;
            if (mIsFling) {
                // During a fling, the total distance flung is rounded to whole bar steps in the
                // same way as a drag.
                position = x / mPointPlaceX;
                if((Math.abs(x)%mPointPlaceX>(mPointPlaceX/2f))){
                    if(x>0){
                        position++;
                    }else{
                        position--;
                    }
                }
            }
            // The same bounds as in a drag apply. Hitting either bound also stops the Scroller, so
            // the run ends early and the snap below follows.
            if(mPointX<-mPointPlaceX){
                mPointX = -mPointPlaceX;
                mScroller.forceFinished(true);//不能超过右部
            }else if(mPointX>(mPointPlaceX+1)*mList.size()){
                mPointX=(mPointPlaceX+1)*mList.size();
                mScroller.forceFinished(true);
            }
            invalidate();
        } else {
            // Once the Scroller stops, a finished fling is turned into a snap: the index is moved
            // by the steps flung, clamped, and the chart glides to that bar.
            lastX = 0;
            if (mIsFling) {
                mPosition = mPosition + position;
                if (mPosition >= mList.size()) {
                    mPosition = mList.size() - 1;
                } else if (mPosition < 0) {
                    mPosition = 0;
                }

                position = 0;
                int finalX = mPosition * mPointPlaceX;
                mScroller.startScroll(0, 0, finalX - mPointX, 0, 500);
                invalidate();
            }
            // Clearing the flag here keeps the snap run, when it ends, from adding the steps a
            // second time.
            mIsFling = false;
        }
    }

    private int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, mContext.getResources().getDisplayMetrics());
    }

    /**
     * 获取字的宽度
     */
    private int getTextWidth(String str, Paint paint) {
        // An empty or null title measures as 0, so a bar without a title still draws.
        Rect rect = new Rect();
        if(TextUtils.isEmpty(str)){
            return 0;
        }
        paint.getTextBounds(str, 0, str.length(), rect);
        int width = rect.width();
        return width;
    }

    /**
     * 获取字的高度
     */
    private int getTextHeight(String str, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        int height = rect.height();
        return height;
    }

    /**
     * 获取字的中心高度
     * @param text
     * @param paint
     * @return
     */
    private int getTextHeightCentered(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        // Middle of the glyph bounds relative to the baseline, usually negative. Subtracting it
        // from a wanted centre y gives the baseline that centres the text vertically.
        int centerY = (rect.top + rect.bottom) / 2;
        return centerY;
    }
    /**
     * Immutable pairing of a colour with a name.
     */
    public static class ShadeColorsData{
        private int mColor;
        private String mName;
        public ShadeColorsData(int color,String name){
            this.mColor=color;
            this.mName=name;
        }

        public int getColor() {
            return mColor;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * 设置点击监听
     * @param onScrollListener
     */
    public void setOnScrollListener(onScrollListener onScrollListener){
        mOnScrollListener=onScrollListener;
    }

    /**
     * 点击接口
     */
    public interface onScrollListener {
        void selected(ScrollHistogramBean bean);
    }

    /**
     * 设置数据
     * @param list
     */
    public void setList(List<ScrollHistogramBean> list){
        // Copies the given elements into the view's own list, so later changes to the caller's
        // list do not reach the chart. A null list is treated as empty.
        if(mList==null){
            mList=new ArrayList<>();
        }else{
            mList.clear();
        }
        if(list==null){
            list=new ArrayList<>();
        }
        mList.addAll(list);
        if(!mList.isEmpty()){
            // Keeps the current selection when it is still valid for the new data. Otherwise it
            // falls back to the first bar.
            if(mList.size()<=mPosition||mPosition<0){
                mPosition=0;
            }
            mBean=mList.get(mPosition);
        }else{
            mBean=null;
        }
        // The listener is called even when the list is empty, and then receives null.
        if(mOnScrollListener!=null){
            mOnScrollListener.selected(mBean);
        }
        invalidate();
    }

    /**
     * 设置值得范围
     * @param max
     * @param min
     */
    public void setValueRange(float max,float min){
        mMaxValue =max;
        mMinValue =min;
        invalidate();
    }

    /**
     * 设置默认选中第几个
     * @param position
     */
    public void setPosition(int position){
        // Selects a bar programmatically. mPositionOld is updated so drawLine does not report the
        // same selection again, and the chart then glides over 500 ms until the bar sits on the
        // centre line.
        mPosition=position;
        if(!mList.isEmpty()){
            mBean=mList.get(mPosition);
            mPositionOld=mPosition;
            if(mOnScrollListener!=null){
                mOnScrollListener.selected(mBean);
            }
        }
        if(mPointX<-mPointPlaceX){
            mPointX = -mPointPlaceX;//不能超过右部
        }else if(mPointX>(mPointPlaceX+1)*mList.size()){
            mPointX=(mPointPlaceX+1)*mList.size();//不能超过左脚
        }
        int finalX = mPosition * mPointPlaceX;
        lastX = 0;
        mScroller.startScroll(0, 0, finalX - mPointX, 0, 500);
        invalidate();
    }

    /**
     * 设置中间两边的颜色
     * @param color
     */
    public void setTextColor(int color){
        mTextColor=color;
        invalidate();
    }

    /**
     * 设置选中颜色
     * @param color
     */
    public void setSelectedColor(int color){
        mSelectedColor=color;
        invalidate();
    }

    /**
     * 设置显示数量
     * @param showSize
     */
    public void setShowSize(int showSize){
        mShowSize=showSize;
        // Spacing uses the current width and does not trigger a redraw, so the change shows on the
        // next draw or size change.
        mPointPlaceX=mViewWeight/mShowSize;
    }

    /**
     * 设置线的粗细
     * @param size
     */
    public void setLineSize(int size){
        // The size is taken in dp. It sets both the bar stroke width and the tap tolerance used by
        // selectPosition.
        mLineSize=dp2px(size);
    }

}
