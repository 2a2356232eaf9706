/*
 * A configurable hint dialog with a title, a content text that can end with a help icon, an
 * optional image, and cancel and OK buttons, which reports clicks and show results to an optional
 * listener. Each setter stores its value in a field and updates the matching view only once that
 * view exists. onViewCreated binds the views and then replays every stored value through the same
 * setters, so setters work both before and after showing. Window dimming and bottom placement are
 * applied in onActivityCreated, and the width is set in onStart. mShow blocks a second show while
 * visible; dismiss, onDismiss and onDestroyView reset it.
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
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;

import org.jetbrains.annotations.NotNull;

public class ImgTextHintDialogFragment extends AppCompatDialogFragment {

    /**
     * Log tag built from the package name and the simple name, which together give the fully
     * qualified class name.
     */
    private static String TAG = ImgTextHintDialogFragment.class.getPackage().getName() + "." + ImgTextHintDialogFragment.class.getSimpleName();
    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created. When true, a
     * touch outside cancels the dialog and the key listener stops consuming the back key.
     */
    private boolean mCancelBlank;
    private boolean isCenter = false;
    private CharSequence mContent;
    private TextView mTvContent;
    private TextView mTvSucceed;
    private TextView mTvCancel;
    private TextView mTvTitle;

    private CharSequence mCancel;
    private CharSequence mOkStr;
    private CharSequence mTitle;

    /**
     * For all three colours, 0 means keep the colour from the layout, because each setter skips
     * setTextColor when the value is 0.
     */
    private int mCancelColor = 0;
    private int mOkColor = 0;
    private int mTitleColor = 0;
    /**
     * A value of 0 means no image, and setContentImage then hides the image view.
     */
    private int mContentImage = 0;

    private onDialogListener mOnDialogListener;
    private ImageView img_hint_data;
    private Context mContext;
    /**
     * Set to true after a successful show so a repeated show call does not add the fragment again.
     */
    private boolean mShow;
    private boolean mBottom;
    private boolean mBackground = true;
    private boolean mShowHelp;

    /**
     * Both bit and drawable are created on the first ChangeFacePic2TextView call with content, and
     * reused by later calls.
     */
    private Bitmap bit;
    private Drawable drawable;

    /**
     * Every method has an empty default, so a listener overrides only the callbacks it needs.
     * tvContentListener also receives the fragment, so the caller can change or close the dialog
     * from the content click.
     */
    public interface onDialogListener {
        //显示
        default void onOpenShow(boolean isOpen) {
        }

        //取消按钮回调
        default void tvCancelListener(View view) {
        }

        //确定按钮回调
        default void tvSucceedListener(View view) {
        }

        //内容按钮回调
        default void tvContentListener(View view, ImgTextHintDialogFragment mImgTextHintDialogFragment) {
        }
    }

    public static ImgTextHintDialogFragment newInstance() {
        return new ImgTextHintDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        L.i(TAG, "onCreateDialog");
        Dialog dialog = new Dialog(requireContext(), R.style.MyDialog);
        // The dialog is never cancelable by itself. Outside touch follows mCancelBlank, and
        // returning true from the key listener swallows the back key when mCancelBlank is false.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(mCancelBlank);
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (mCancelBlank) {
                return false;
            } else return keyCode == KeyEvent.KEYCODE_BACK;
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        View inflate = inflater.inflate(R.layout.dialog_img_text_hint, container);
        return inflate;
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before initData, because the setters that initData replays write only
        // to views that initView has already found.
        mContext = view.getContext();
        initView(view);
        initData();
    }

    @Override
    public void onActivityCreated(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i(TAG, "onActivityCreated");

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Clearing these listeners also removes the fragment's own dismiss listener. onStart
            // registers it again, so onDismiss can still reset mShow.
            getDialog().setOnShowListener(null);
            getDialog().setOnCancelListener(null);
            getDialog().setOnDismissListener(null);
            Window window = dialog.getWindow();
            if (window != null) {
                //透明背景
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams attributes = window.getAttributes();
                if (mBackground) {
                    attributes.dimAmount = 0.8f;
                } else {
                    attributes.dimAmount = 0.0f;
                }
                // setBottom and setBackground take effect only if they are called before this
                // point, because nothing applies them again later. y = 10 raises the dialog 10 px
                // above the bottom edge.
                if (mBottom) {
                    attributes.y = 10;
                    attributes.gravity = Gravity.BOTTOM;
                }
                window.setAttributes(attributes);
            }
        }
    }


    private void initView(@NonNull View view) {
        mTvTitle = (TextView) view.findViewById(R.id.tv_hint_data_title);
        mTvCancel = (TextView) view.findViewById(R.id.tv_hint_data_cancel);
        img_hint_data = (ImageView) view.findViewById(R.id.img_hint_data);
        mTvSucceed = (TextView) view.findViewById(R.id.tv_hint_data_ok);
        mTvContent = (TextView) view.findViewById(R.id.tv_hint_data_context);

        /**
         * 取消点击事件
         */
        mTvCancel.setOnClickListener(view1 -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.tvCancelListener(view1);
            }
            dismiss();
        });

        /**
         * 确定事件
         */
        mTvSucceed.setOnClickListener(view12 -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.tvSucceedListener(view12);
            }
            dismiss();
        });
        /**
         * 内容点击事件
         */
        mTvContent.setOnClickListener(view1 -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.tvContentListener(view1, this);
            }
        });
    }

    private void initData() {
        // Replays the stored values onto the fresh views. setShowHelp runs last because it
        // overwrites the plain content text that setContent just set with a version carrying the
        // icon.
        initData(mTitle, mContent, isCenter, mCancel, mOkStr);
        initColor(mCancelColor, mOkColor);
        setShowHelp(mShowHelp);
    }

    /**
     * Stores both colours even before the views exist, so initData can apply them later. A colour
     * of 0 is skipped.
     */
    public ImgTextHintDialogFragment initColor(int CancelColor, int OkColor) {
        mCancelColor = CancelColor;
        mOkColor = OkColor;
        if (mTvCancel != null && CancelColor != 0)
            mTvCancel.setTextColor(CancelColor);
        if (mTvSucceed != null && mOkColor != 0)
            mTvSucceed.setTextColor(mOkColor);
        return this;
    }

    /**
     * @param content 内容
     * @param Center  是否居中
     */
    public ImgTextHintDialogFragment setContent(CharSequence content, boolean Center) {
        mContent = content;
        isCenter = Center;

        // With content, the view is made visible and given LinkMovementMethod so that URL spans in
        // the text can be clicked. An empty String leaves both text and visibility as they were;
        // only null hides the view. The gravity is applied in either case.
        if (mTvContent != null) {
            if (content != null && !content.equals("")) {
                mTvContent.setVisibility(View.VISIBLE);
                mTvContent.setText(mContent);
                //可点击url
                mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                if (mContent == null)
                    mTvContent.setVisibility(View.GONE);
            }
            if (isCenter) {
                mTvContent.setGravity(Gravity.CENTER);
            } else {
                mTvContent.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        return this;
    }

    public ImgTextHintDialogFragment setContentImage(int resId) {
        mContentImage = resId;
        if (img_hint_data != null) {
            // A resource id of 0 hides the image view, and any other id shows that image.
            if (mContentImage != 0) {
                img_hint_data.setVisibility(View.VISIBLE);
                img_hint_data.setImageResource(mContentImage);
            } else {
                img_hint_data.setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * 设置标题
     *
     * @param title      标题
     * @param TitleColor 颜色
     */
    public ImgTextHintDialogFragment setTitle(CharSequence title, int TitleColor) {
        mTitle = title;
        mTitleColor = TitleColor;
        // Follows the same rule as setContent: only null hides the title, and an empty String
        // leaves its text and visibility unchanged.
        if (mTvTitle != null) {
            if (title != null && !title.equals("")) {
                mTvTitle.setVisibility(View.VISIBLE);
                mTvTitle.setText(mTitle);
            } else {
                if (mTitle == null)
                    mTvTitle.setVisibility(View.GONE);
            }
            if (mTitleColor != 0) {
                mTvTitle.setTextColor(mTitleColor);
            }
        }
        return this;
    }

    /**
     * 设置取消
     *
     * @param cancel      取消内容
     * @param CancelColor 取消内容颜色
     */
    public ImgTextHintDialogFragment setCancel(CharSequence cancel, int CancelColor) {
        mCancel = cancel;
        mCancelColor = CancelColor;
        // Only null hides the button. An empty String keeps whatever text and visibility the
        // layout gives it.
        if (mTvCancel != null) {
            if (cancel != null && !cancel.equals("")) {
                mTvCancel.setVisibility(View.VISIBLE);
                mTvCancel.setText(mCancel);
            } else {
                if (mCancel == null)
                    mTvCancel.setVisibility(View.GONE);
            }

            if (mCancelColor != 0) {
                mTvCancel.setTextColor(mCancelColor);
            }
        }
        return this;
    }

    /**
     * 设置确定
     *
     * @param ok      确定内容
     * @param OkColor 确定内容颜色
     */
    public ImgTextHintDialogFragment setOk(CharSequence ok, int OkColor) {
        mOkStr = ok;
        mOkColor = OkColor;
        // Only null hides the button. An empty String keeps whatever text and visibility the
        // layout gives it.
        if (mTvSucceed != null) {
            if (ok != null && !ok.equals("")) {
                mTvSucceed.setVisibility(View.VISIBLE);
                mTvSucceed.setText(mOkStr);
            } else {
                if (mOkStr == null)
                    mTvSucceed.setVisibility(View.GONE);
            }

            if (mOkColor != 0) {
                mTvSucceed.setTextColor(mOkColor);
            }
        }
        return this;
    }

    /**
     * 弹窗是否在底部
     *
     * @param bottom true底部 否则居中
     */
    public ImgTextHintDialogFragment setBottom(boolean bottom) {
        mBottom = bottom;
        return this;
    }

    /**
     * 窗口背景是否需要黑色背景
     */
    public ImgTextHintDialogFragment setBackground(boolean background) {
        mBackground = background;
        return this;
    }


    /**
     * 点击空白处或返回键是否可关闭
     */
    public ImgTextHintDialogFragment setCancelBlank(boolean cancelBlank) {
        mCancelBlank = cancelBlank;
        return this;
    }

    /**
     * 内容后是否显示帮助图标
     */
    public ImgTextHintDialogFragment setShowHelp(boolean showHelp) {
        mShowHelp = showHelp;
        // Does nothing until the view exists and content has been set, which is why initData calls
        // it last. Turning the icon off restores the plain content text.
        if (mTvContent != null) {
            if (mContent != null) {
                if (showHelp) {
                    //要显示的字符串
                    SpannableString spannable = new SpannableString(TextUtils.concat(mContent, " jpg"));
                    //内容空格加图片
                    Drawable drawable = getResources().getDrawable(R.mipmap.money_device_help_ic);
                    // The icon is drawn at its minimum width and height, unlike
                    // ChangeFacePic2TextView, which uses a fixed 30×30.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                    //开始替换，注意第2和第3个参数表示从哪里开始替换到哪里替换结束（start和end）
                    spannable.setSpan(span, mContent.length() + 1, mContent.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    //开始应用SpannableString
                    mTvContent.setText(spannable);
                } else {
                    mTvContent.setText(mContent);
                }
            }
        }
        return this;
    }

    /**
     * Applies the same trailing-icon trick to any TextView, with a cached bitmap and fixed 30×30
     * bounds. Null or empty content clears the view's text. mContext is set in onViewCreated;
     * before that, the bitmap decoding throws, the outer catch swallows the error, and the text is
     * not changed.
     */
    public void ChangeFacePic2TextView(String content, TextView view) {
        if (content == null || "".equals(content)) {
            view.setText("");
            return;
        }

        try {
            SpannableString spannableString = new SpannableString(content + " jpg");
            if (bit == null) {
                bit = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.money_device_help_ic);
                drawable = new BitmapDrawable(bit);

            }
            try {
                if (drawable != null) {
                    drawable.setBounds(0, 0, 30, 30);
                    ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                    // The span covers the three letters after the space, at [length+1, length+4),
                    // exactly as in setShowHelp.
                    spannableString.setSpan(span, content.length() + 1, content.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            view.setText(spannableString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isShow() {
        return mShow;
    }

    /**
     * Titles, buttons and the image reuse their stored colours and resource id, so colours set
     * earlier are kept when the text is set later.
     */
    public ImgTextHintDialogFragment initData(CharSequence title, CharSequence content, boolean Center, CharSequence cancel, CharSequence ok) {
        setTitle(title, mTitleColor);
        setContent(content, Center);
        setCancel(cancel, mCancelColor);
        setOk(ok, mOkColor);
        setContentImage(mContentImage);
        return this;
    }

    /**
     * 设置数据
     *
     * @param title
     * @param content
     */
    public ImgTextHintDialogFragment initData(CharSequence title, CharSequence content) {
        // Passes "" instead of null for both buttons, so they keep the layout's text and
        // visibility instead of being hidden.
        return initData(title, content, false, "", "");
    }

    public ImgTextHintDialogFragment initData(CharSequence title, CharSequence content, CharSequence cancel, CharSequence ok) {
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
            // Registers the dismiss listener again after onActivityCreated cleared it, so
            // onDismiss runs and resets mShow.
            dialog.setOnDismissListener(this);
            //设置宽度为屏宽的90%
            final Window window = dialog.getWindow();
            DisplayMetrics disMet = new DisplayMetrics();
            if (getActivity() == null) {
                return;
            }
            getActivity().getWindowManager()
                    .getDefaultDisplay().getMetrics(disMet);
            if (dialog.getWindow() == null) {
                return;
            }
            // The width is 90% of the screen width, truncated to an int; for 1080 px that gives
            // 972 px. The height wraps the content.
            window.setLayout((int) (disMet.widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);  //根据内容自适应高度
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // While mShow is true, the fragment is not shown again, but onOpenShow(true) is still
            // reported. If show throws, the listener gets onOpenShow(false) and mShow stays false.
            if (!mShow) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    // This branch runs only when the fragment already holds a dialog from an
                    // earlier showing.
                    getDialog().getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                super.show(manager, tag);
                mShow = true;
            }
            if (mOnDialogListener != null) {
                mOnDialogListener.onOpenShow(true);
            }
        } catch (Exception e) {
            L.e(TAG, "显示异常");
            e.printStackTrace();
            if (mOnDialogListener != null) {
                mOnDialogListener.onOpenShow(false);
            }
        }
    }

    public void show(@NonNull FragmentManager manager) {
        show(manager, "HintDataDialogFragment");
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers closings that bypass dismiss, so the next show call is not blocked.
        mShow = false;
    }

    /**
     * 关闭
     */
    @Override
    public void dismiss() {
        try {
            mShow = false;
            super.dismiss();
        } catch (Exception e) {
            L.e(TAG, "关闭异常");
            e.printStackTrace();
        }
    }

    /**
     * 监听对话框事件
     *
     * @param onDialogListener
     */
    public ImgTextHintDialogFragment setOnDialogListener(onDialogListener onDialogListener) {
        this.mOnDialogListener = onDialogListener;
        return this;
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
        // Resets the flag when the view is torn down, for example when the host is destroyed
        // without a dismiss.
        mShow = false;
    }

}
