/*
 * Builds a horizontal row entirely in code from styled attributes. It adds, in this order, an
 * optional icon, a title that fills the remaining width, a hint text and an optional arrow. Only
 * the title and hint are kept in fields for the setters. The icon and arrow exist only when their
 * drawables are set in XML and can't be changed afterwards.
 */
package com.solretro.collectmoneyapplication.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solretro.collectmoneyapplication.R;

/**
 * 设置行: 左侧图标 + 标题 + 右侧提示文字 + 箭头 (属性见 attrs.xml 的 MyImageTextHintImage)
 */
public class MyImageTextHintImage extends LinearLayout {

    private final TextView mTvTitle;
    private final TextView mTvHint;

    public MyImageTextHintImage(Context context) {
        this(context, null);
    }

    public MyImageTextHintImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyImageTextHintImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Every value is copied out before recycle() releases the TypedArray. With null attrs, as
        // from the one-argument constructor, each lookup returns its default: no icon or arrow, an
        // empty title and hint, and the hint shown.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyImageTextHintImage);
        Drawable icon = a.getDrawable(R.styleable.MyImageTextHintImage_mith_icon);
        Drawable arrow = a.getDrawable(R.styleable.MyImageTextHintImage_mith_arrow);
        CharSequence title = a.getText(R.styleable.MyImageTextHintImage_mith_title);
        CharSequence hint = a.getText(R.styleable.MyImageTextHintImage_mith_hint);
        boolean showHint = a.getBoolean(R.styleable.MyImageTextHintImage_mith_show_hint, true);
        a.recycle();

        // dp2px rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, which is 28
        // px.
        int margin = dp2px(10);
        if (icon != null) {
            ImageView imgIcon = new ImageView(context);
            imgIcon.setImageDrawable(icon);
            // The icon is fixed at 22×22 dp, which is 66 px at density 3.
            LayoutParams lp = new LayoutParams(dp2px(22), dp2px(22));
            lp.setMarginEnd(margin);
            addView(imgIcon, lp);
        }
        mTvTitle = new TextView(context);
        mTvTitle.setSingleLine(true);
        mTvTitle.setEllipsize(TextUtils.TruncateAt.END);
        // -1 repeats the marquee forever. It only runs once setTextTitle switches ellipsize to
        // MARQUEE and selects the view.
        mTvTitle.setMarqueeRepeatLimit(-1);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mTvTitle.setTextColor(ContextCompat.getColor(context, R.color.blackTextColor));
        mTvTitle.setText(title);
        // Width 0 with weight 1 gives the title only what the hint and images leave. A long title
        // is then cut off instead of pushing the hint and arrow out of the row.
        addView(mTvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mTvHint = new TextView(context);
        mTvHint.setSingleLine(true);
        mTvHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mTvHint.setTextColor(ContextCompat.getColor(context, R.color.lightGrayTextColor));
        mTvHint.setText(hint);
        // GONE removes the hint's width and start margin from the layout, so the title grows into
        // that space.
        mTvHint.setVisibility(showHint ? VISIBLE : GONE);
        LayoutParams hintLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hintLp.setMarginStart(margin);
        addView(mTvHint, hintLp);

        if (arrow != null) {
            ImageView imgArrow = new ImageView(context);
            imgArrow.setImageDrawable(arrow);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(dp2px(6));
            addView(imgArrow, lp);
        }
    }

    /**
     * 设置标题
     *
     * @param marquee 是否跑马灯滚动
     */
    public void setTextTitle(String title, boolean marquee) {
        mTvTitle.setText(title);
        setTextTitle(marquee);
    }

    /**
     * 开启(重新开始)或关闭跑马灯
     */
    public void setTextTitle(boolean marquee) {
        mTvTitle.setEllipsize(marquee ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        // setSelected only acts on a real state change. Clearing first makes setSelected(true)
        // (re)start the marquee even when the title was already selected.
        mTvTitle.setSelected(false);
        mTvTitle.setSelected(marquee);
    }

    public void setTextHint(String hint) {
        mTvHint.setText(hint);
    }

    public String getTextHint() {
        // Returns an empty string rather than null when the hint was never set or was set to null,
        // because TextView keeps empty text in that case.
        return mTvHint.getText().toString();
    }

    public void setShowHint(boolean show) {
        mTvHint.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTextHintColor(int color) {
        mTvHint.setTextColor(color);
    }

    private int dp2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
