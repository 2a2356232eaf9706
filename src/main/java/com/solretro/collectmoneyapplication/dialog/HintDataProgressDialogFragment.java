/*
 * Builds a configurable confirmation dialog with a title, content text, an optional image, a
 * checkbox row and a progress bar. Setters chained before showing only store values in fields,
 * because the views do not exist yet. Once onViewCreated binds the views, initData replays the
 * stored texts, colours, image, checkbox visibility, progress and help flag through the same
 * setters, and later setter calls update the views directly. onCreateDialog and onActivityCreated
 * read the cancel, dim and bottom flags, so those must be set before show. mShow guards against
 * adding the fragment twice and is cleared on each dismiss path.
 */
package com.solretro.collectmoneyapplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;

import java.util.Objects;

public class HintDataProgressDialogFragment extends AppCompatDialogFragment {

    private static String TAG = HintDataProgressDialogFragment.class.getName();
    private ImageView img_repeat, img_hint_data;
    private TextView mTvTitle, mTvContent, mTvSucceed, mTvCancel;
    private ProgressBar progressBar;
    private LinearLayout ll_repeat_tips, ll_progress;
    private CharSequence mTitle, mContent, mCancel, mOkStr;
    private boolean isCenter = false;
    /**
     * Zero means "not set": the colour setters skip applying a colour of 0 and keep the layout's
     * own, while a content image of 0 hides the image view.
     */
    private int mCancelColor = 0, mOkColor = 0, mTitleColor = 0, mContentImage = 0;
    private onDialogListener mOnDialogListener;
    private Context mContext;
    /**
     * Only mBackground starts true, so the window is dimmed unless setBackground(false) is called;
     * the other flags start false.
     */
    private boolean mBottom, mShowHelp, mCancelBlank, mShow, mBackground = true;
    /**
     * Filled on the first ChangeFacePic2TextView call and reused on later calls, so the icon
     * resource is decoded only once per fragment instance.
     */
    private Bitmap bit;
    private Drawable drawable;
    /**
     * Stored here so initData can reapply it after the views are bound.
     */
    private boolean mShowRepeatTips = false;
    /**
     * Kept so initData can replay the last value given to setSchedule once the progress bar
     * exists.
     */
    private int mProgress = 0;

    public static HintDataProgressDialogFragment newInstance() {
        return new HintDataProgressDialogFragment();
    }

    /**
     * 以下为框架
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        L.i(TAG, "onCreateDialog");

        Dialog dialog = new Dialog(requireContext(), R.style.MyDialog);
        dialog.setCancelable(false);
        // mCancelBlank is read only here and in the key listener, both at dialog creation, so
        // setCancelBlank has no effect once the dialog has been built.
        dialog.setCanceledOnTouchOutside(mCancelBlank);
        // Returning true consumes the key: with mCancelBlank false, Back is swallowed so it cannot
        // close the dialog; with it true, every key falls through to default handling.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (mCancelBlank) return false;
            if (keyCode == KeyEvent.KEYCODE_BACK) return true;
            return false;
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.dialog_hint_data_progress, container);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved for ChangeFacePic2TextView, which needs resources and is not tied to a view of
        // this dialog.
        mContext = view.getContext();

        // initView must run first because every setter called from initData only touches a view
        // when its field is non-null.
        initView(view);
        initData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        L.i(TAG, "onActivityCreated");

        Dialog dialog = getDialog();
        if (dialog == null) return;

        //清空listener
        Objects.requireNonNull(getDialog()).setOnShowListener(null);
        Objects.requireNonNull(getDialog()).setOnCancelListener(null);
        Objects.requireNonNull(getDialog()).setOnDismissListener(null);

        // Styling below needs the window, so a dialog without one keeps the default background and
        // dim.
        Window window = dialog.getWindow();

        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//去背景
        //去背景遮罩
        WindowManager.LayoutParams wlp = window.getAttributes();

        // 0.8 darkens the screen behind the dialog heavily; 0 leaves it undimmed.
        if (mBackground) {
            wlp.dimAmount = 0.8f;
        } else {
            wlp.dimAmount = 0f;
        }

        // With BOTTOM gravity, y is an offset up from the bottom edge, so the dialog sits 10 px
        // above it.
        if (mBottom) {
            wlp.y = 10;
            wlp.gravity = Gravity.BOTTOM;
        }
        window.setAttributes(wlp);
    }

    //布局初始化
    private void initView(View view) {

        //标题
        mTvTitle = view.findViewById(R.id.tv_hint_data_title);
        //取消
        mTvCancel = view.findViewById(R.id.tv_hint_data_cancel);

        //内容图片
        img_hint_data = view.findViewById(R.id.img_hint_data);

        //确定
        mTvSucceed = view.findViewById(R.id.tv_hint_data_ok);

        //内容
        mTvContent = view.findViewById(R.id.tv_hint_data_context);
        ll_repeat_tips = view.findViewById(R.id.ll_repeat_tips);
        img_repeat = view.findViewById(R.id.img_repeat);
        ll_progress = view.findViewById(R.id.ll_progress);
        progressBar = view.findViewById(R.id.progressBar);

        // The checkbox state lives in the tag as a Boolean starting at false; both the row click
        // and the OK click cast it, so it must always hold a Boolean.
        img_repeat.setTag(false);

        // The listener is notified before dismiss, so it can still read dialog state; the dismiss
        // happens whether or not a listener is set.
        mTvCancel.setOnClickListener(v -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.onCancelListener(v);
            }
            dismiss();
        });
        // OK does not dismiss; the listener must do it. Both overloads fire, and the boolean
        // passed is the checkbox state held in the tag.
        mTvSucceed.setOnClickListener(v -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.onSucceedListener(v, (boolean) img_repeat.getTag());
                mOnDialogListener.onSucceedListener(v);
            }
        });

        // The fragment itself is passed so a listener can update the text or dismiss from a
        // content tap.
        mTvContent.setOnClickListener(v -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.onContentListener(v, this);
            }
        });

        ll_repeat_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is flipped first; a true (checked) state shows money_login_gou_icon and
                // false shows money_login_gou_icon2.
                boolean tag = !(boolean) img_repeat.getTag();
                if (tag) {
                    img_repeat.setImageResource(R.mipmap.money_login_gou_icon);
                } else {
                    img_repeat.setImageResource(R.mipmap.money_login_gou_icon2);
                }
                img_repeat.setTag(tag);
            }
        });
    }

    private void initData() {

        // Replays the fields captured by earlier setter calls; the colour arguments in the setters
        // come from the stored colour fields.
        initData(mTitle, mContent, isCenter, mCancel, mOkStr);
        initColor(mCancelColor, mOkColor);
        // Runs after setContent so, when help is on, the text with the icon span replaces the
        // plain content text.
        setShowHelp(mShowHelp);
    }

    //颜色
    public HintDataProgressDialogFragment initColor(int cancelColor, int okColor) {
        this.mCancelColor = cancelColor;
        this.mOkColor = okColor;

        if (mTvCancel != null) {
            if (this.mCancelColor != 0) {
                mTvCancel.setTextColor(mCancelColor);
            }
        }

        if (mTvSucceed != null) {
            if (this.mOkColor != 0) {
                mTvSucceed.setTextColor(mOkColor);
            }
        }
        return this;
    }

    //内容
    public HintDataProgressDialogFragment setContent(CharSequence content, boolean isCenter) {
        this.mContent = content;
        this.isCenter = isCenter;

        if (mTvContent != null) {
            // A String "" leaves the view's text and visibility as they were, while null hides the
            // view; an empty CharSequence that is not a String does not equal "" and is shown as
            // empty text.
            if (this.mContent != null && !this.mContent.equals("")) {
                mTvContent.setVisibility(View.VISIBLE);
                mTvContent.setText(this.mContent);
                // Lets clickable spans inside the content react to taps.
                mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (this.mContent == null) {
                mTvContent.setVisibility(View.GONE);
            }

            // The gravity is applied whenever the view exists, even if the content branch above
            // changed nothing.
            if (this.isCenter) {
                mTvContent.setGravity(Gravity.CENTER);
            } else {
                mTvContent.setGravity(Gravity.CENTER_VERTICAL);
            }
        }

        return this;
    }

    //内容图片
    public HintDataProgressDialogFragment setContentImage(int img) {
        this.mContentImage = img;
        if (img_hint_data != null) {
            // Zero hides the image instead of loading a resource.
            if (mContentImage != 0) {
                img_hint_data.setVisibility(View.VISIBLE);
                img_hint_data.setImageResource(mContentImage);

            } else {
                img_hint_data.setVisibility(View.GONE);
            }
        }

        return this;
    }

    //标题
    public HintDataProgressDialogFragment setTitle(CharSequence title, int titleColor) {
        this.mTitle = title;
        this.mTitleColor = titleColor;
        if (mTvTitle != null) {
            // Same rule as the content: "" keeps the layout's title, null hides it.
            if (this.mTitle != null && !this.mTitle.equals("")) {
                mTvTitle.setVisibility(View.VISIBLE);
                mTvTitle.setText(this.mTitle);
            } else if (this.mTitle == null) {
                mTvTitle.setVisibility(View.GONE);
            }

            // Unlike initColor, the title colour is only ever set here, so initData reapplies it
            // through this method.
            if (mTitleColor != 0) {
                mTvTitle.setTextColor(mTitleColor);
            }
        }

        return this;
    }

    //取消
    public HintDataProgressDialogFragment setCancel(CharSequence cancel, int cancelColor) {
        this.mCancel = cancel;
        this.mCancelColor = cancelColor;

        if (mTvCancel != null) {
            // An empty String keeps the layout's own button label; null hides the button.
            if (this.mCancel != null && !this.mCancel.equals("")) {
                mTvCancel.setVisibility(View.VISIBLE);
                mTvCancel.setText(this.mCancel);
            } else if (this.mCancel == null) {
                mTvCancel.setVisibility(View.GONE);
            }

            if (mCancelColor != 0) {
                mTvCancel.setTextColor(mCancelColor);
            }
        }

        return this;
    }

    //确认
    public HintDataProgressDialogFragment setOk(CharSequence ok, int okColor) {
        this.mOkStr = ok;
        this.mOkColor = okColor;

        if (mTvSucceed != null) {
            // Same visibility rule as the cancel button; the OK click does not depend on whether
            // the label was replaced.
            if (this.mOkStr != null && !this.mOkStr.equals("")) {
                mTvSucceed.setVisibility(View.VISIBLE);
                mTvSucceed.setText(this.mOkStr);
            } else if (this.mOkStr == null) {
                mTvSucceed.setVisibility(View.GONE);
            }

            if (mOkColor != 0) {
                mTvSucceed.setTextColor(mOkColor);
            }
        }

        return this;
    }

    //是否显示在底部
    public HintDataProgressDialogFragment setBottom(boolean bottom) {
        // Read once in onActivityCreated, so it must be set before show.
        this.mBottom = bottom;

        return this;
    }

    //是否显示背景阴影
    public HintDataProgressDialogFragment setBackground(boolean background) {
        this.mBackground = background;

        return this;
    }

    //是否可点击背景关闭
    public HintDataProgressDialogFragment setCancelBlank(boolean cancelBlank) {
        // Read in onCreateDialog, so a call after the dialog is created does not change
        // outside-touch or Back behaviour.
        this.mCancelBlank = cancelBlank;
        return this;
    }

    //是否显示选择提示栏位
    public HintDataProgressDialogFragment setShowRepeatTips(boolean isShow) {
        this.mShowRepeatTips = isShow;
        if (ll_repeat_tips != null) {
            if (mShowRepeatTips) {
                ll_repeat_tips.setVisibility(View.VISIBLE);
            } else {
                ll_repeat_tips.setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * 进度
     */
    public HintDataProgressDialogFragment setSchedule(int i) {
        // The progress row is shown only when the value is above 0 and the row is GONE; nothing
        // here hides it again, so a later 0 leaves it visible.
        mProgress = i;
        if (progressBar != null) {
            // ll_progress is looked up in initView alongside progressBar, so a non-null
            // progressBar means the row is bound too.
            if (mProgress > 0 && ll_progress.getVisibility() == View.GONE) {
                ll_progress.setVisibility(View.VISIBLE);
            }
            // The animated setProgress overload exists only from API 24 (N); older devices jump
            // straight to the value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(mProgress, true);
            } else {
                progressBar.setProgress(mProgress);
            }

        }
        return this;
    }

    //是否显示提示
    public HintDataProgressDialogFragment setShowHelp(boolean mShowHelp) {
        this.mShowHelp = mShowHelp;

        // The flag is stored before these early returns so initData can apply it once the view and
        // content exist.
        if (mTvContent == null) return this;
        if (mContent == null) return this;

        if (mShowHelp) {

            // " jpg" is placeholder text; the span from length+1 to length+4 covers exactly "jpg",
            // so the icon is drawn in its place. Example: content "Tap" gives "Tap jpg", span 4 to
            // 7.
            SpannableString sp = new SpannableString(mContent + " jpg");
            Drawable myDrawable = getResources().getDrawable(R.mipmap.money_device_help_ic);
            // Bounds use the drawable's minimum size, so the icon keeps its resource size rather
            // than the text height.
            myDrawable.setBounds(0, 0, myDrawable.getMinimumWidth(), myDrawable.getMinimumHeight());
            ImageSpan imageSpan = new ImageSpan(myDrawable, DynamicDrawableSpan.ALIGN_BASELINE);

            sp.setSpan(imageSpan, mContent.length() + 1, mContent.length() + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mTvContent.setText(sp);
        } else {
            mTvContent.setText(mContent);
        }

        return this;
    }

    /**
     * Uses the same placeholder trick as setShowHelp but on any TextView, with the icon fixed at
     * 30 by 30 px and relying on mContext set in onViewCreated. Any exception is printed and, if
     * it happens before setText, the TextView keeps its old text.
     */
    public void ChangeFacePic2TextView(String content, TextView textView) {
        // Null or empty input clears the TextView instead of showing a lone icon.
        if (content == null || "".equals(content)) {
            textView.setText("");
            return;
        }
        try {

            SpannableString sb = new SpannableString(content + " jpg");

            if (bit == null) {
                bit = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.money_device_help_ic);
                drawable = new BitmapDrawable(bit);
            }
            try {
                if (drawable != null) {
                    drawable.setBounds(0, 0, 30, 30);
                    ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                    sb.setSpan(imageSpan, content.length() + 1, content.length() + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            textView.setText(sb);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 是否显示
     */
    public boolean isShow() {
        // True from a successful show until onDismiss, dismiss or onDestroyView clears it.
        return mShow;
    }

    //显示弹框信息（全部加载）
    public HintDataProgressDialogFragment initData(CharSequence title, CharSequence content, boolean isCenter, CharSequence cancel, CharSequence ok) {

        setTitle(title, mTitleColor);
        setContent(content, isCenter);
        setCancel(cancel, mCancelColor);
        setOk(ok, mOkColor);
        setContentImage(mContentImage);
        setShowRepeatTips(mShowRepeatTips);
        setSchedule(mProgress);
        return this;
    }

    //显示弹框信息（带确认和取消按钮）
    public HintDataProgressDialogFragment initData(CharSequence title, CharSequence content) {
        // Passing "" for both buttons keeps the layout's own labels and visibility.
        return initData(title, content, false, "", "");
    }

    //显示弹框信息（带取消和确认按钮自定义按钮字样）
    public HintDataProgressDialogFragment initData(CharSequence title, CharSequence content, CharSequence cancel, CharSequence ok) {
        return initData(title, content, false, cancel, ok);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Dialog dialog = getDialog();
            if (dialog == null) {
                return;
            }
            // Registering the fragment as dismiss listener makes onDismiss run and clear mShow.
            Objects.requireNonNull(dialog)
                    .setOnDismissListener(this);
            DisplayMetrics dm = new DisplayMetrics();
            if (getActivity() == null) {
                return;
            }
            getActivity().getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(dm);
            if (Objects.requireNonNull(dialog)
                    .getWindow() == null) {
                return;
            }
            // Width is 90% of the display, e.g. 1080 px wide gives 972 px; the height wraps the
            // content.
            Objects.requireNonNull(dialog).getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // A second show while mShow is true does not add the fragment again, but
            // onOpenShow(true) is still reported.
            if (!mShow) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    // getDialog() is null before the first creation, so the window type is changed
                    // only when a dialog already exists.
                    Objects.requireNonNull(getDialog()).getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);  //系统级警告(最前面提示)
                }

                super.show(manager, tag);   //弹出窗体
                // Set only after super.show returns, so a throwing show leaves mShow false and
                // reports onOpenShow(false).
                mShow = true;
            }
            //回调状态
            if (mOnDialogListener != null) {
                mOnDialogListener.onOpenShow(true);
            }

        } catch (Exception e) {
            L.e(TAG, "显示异常");
            e.printStackTrace();
            //回调状态
            if (mOnDialogListener != null) {
                mOnDialogListener.onOpenShow(false);
            }
        }
    }

    //填充了标记
    public void show(FragmentManager fragmentManager) {
        // Every call through this overload uses the same fragment tag.
        show(fragmentManager, "HintDataDialogFragment");
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        mShow = false;
    }

    @Override
    public void dismiss() {
        try {
            // Cleared before super.dismiss so the flag is reset even if the dismiss throws and is
            // only logged.
            mShow = false;

            super.dismiss();
        } catch (Exception e) {
            L.e(TAG, "关闭异常");
            e.printStackTrace();
        }
    }

    /**
     * 监听
     */
    public HintDataProgressDialogFragment setOnDialogListener(onDialogListener onDialogListener) {
        this.mOnDialogListener = onDialogListener;
        return this;
    }

    /**
     * All methods are empty defaults, so a listener overrides only the callbacks it needs.
     */
    public interface onDialogListener {
        /**
         * 确定
         *
         * @param v
         */
        default void onSucceedListener(View v) {
        }

        /**
         * 确定
         *
         * @param v
         */
        default void onSucceedListener(View v, boolean isSelect) {
        }

        /**
         * 取消
         *
         * @param v
         */
        default void onCancelListener(View v) {
        }

        /**
         * 内容
         *
         * @param v
         */
        default void onContentListener(View v, HintDataProgressDialogFragment dialogFragment) {
        }

        /**
         * 监听状态
         */
        default void onOpenShow(boolean isOpen) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also cleared here, as the view can be destroyed without onDismiss being reached.
        mShow = false;
    }

}
