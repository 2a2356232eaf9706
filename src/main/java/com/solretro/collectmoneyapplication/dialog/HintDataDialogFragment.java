/*
 * A configurable hint or confirmation dialog: callers chain setters that store the title, content,
 * tips, button texts and colors, image, repeat-tips checkbox and help icon in fields, and apply
 * them at once if the views already exist. When the view is created, initView binds the views and
 * click handlers, and initData re-applies every stored value. onCreateDialog, onActivityCreated
 * and onStart then set back-key handling, dimming, bottom gravity and a width of 90% of the
 * screen. The mShow flag keeps show from adding the fragment twice; dismiss, onDismiss and
 * onDestroyView clear it. Button taps go to an onDialogListener before the dialog closes.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;

/**
 * Every public setter returns this, so calls can be chained before show; values set before the
 * view exists are kept in fields and applied by initData.
 */
public class HintDataDialogFragment extends AppCompatDialogFragment {
    private static String TAG = HintDataDialogFragment.class.getCanonicalName();


    private Context mContext;
    private TextView mTvTitle, mTvCancel, mTvSucceed, mTvContent, mTvContentTips;
    private CharSequence mTitle, mContent, mCancel, mOkStr, mContentTips = null;
    private boolean isCenter = false;
    /**
     * Zero means "not set" here: a color of 0 leaves the TextView's current color, and an image of
     * 0 hides the image view, so fully transparent text can't be chosen through these setters.
     */
    private int mCancelColor = 0, mOkColor = 0, mTitleColor = 0, mContentImage = 0;
    /**
     * These three flags are read only when the dialog is created or attached, so they must be set
     * before show to take effect.
     */
    private boolean mBackground = true, mBottom, mCancelBlank;
    /**
     * True between a successful show and the next dismiss or view destruction; show checks it so
     * the fragment is not added twice.
     */
    private boolean mShow;
    private onDialogListener mOnDialogListener;
    private LinearLayout ll_repeat_tips;
    private boolean mShowRepeatTips = false;
    private ImageView img_repeat, img_hint_data;
    /**
     * Cached by ChangeFacePic2TextView so the help icon is decoded only once per fragment
     * instance.
     */
    private Bitmap bit;
    private Drawable drawable;
    private boolean mShowHelp;

    public static HintDataDialogFragment newInstance() {
        HintDataDialogFragment fragment = new HintDataDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        L.i(TAG, "onCreateDialog");
        // The dialog is created non-cancelable, so outside taps and the back key are governed only
        // by mCancelBlank below.
        final Dialog dialog = new Dialog(requireContext(), R.style.MyDialog);
        dialog.setCancelable(false);
        //点击空白处是否关闭
        dialog.setCanceledOnTouchOutside(mCancelBlank);
        // Returning true consumes the key; with mCancelBlank false, only the back key is
        // swallowed, and every other key passes on to the dialog's normal handling.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            //允许点击空白处关闭时放行；否则拦截返回键
            if (this.mCancelBlank) {
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            return false;
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        // The container is passed as the root, so the layout's own root parameters are used when
        // inflating.
        View view = inflater.inflate(R.layout.dialog_hint_data, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for ChangeFacePic2TextView, which needs resources outside the view callbacks.
        mContext = view.getContext();
        // initView must come first, because each setter that initData calls checks its view for
        // null and skips the view update until the views are bound.
        initView(view);
        initData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i(TAG, "onActivityCreated");
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Removes the dialog's show, cancel and dismiss listeners; onStart registers this
            // fragment as the dismiss listener again, so onDismiss still runs and resets mShow.
            getDialog().setOnShowListener(null);
            getDialog().setOnCancelListener(null);
            getDialog().setOnDismissListener(null);
            Window window = dialog.getWindow();
            if (window != null) {
                // A fully transparent window background lets the layout's own background and
                // rounded shape show through.
                window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                WindowManager.LayoutParams lp = window.getAttributes();
                if (mBackground) {
                    // 0.8 dims the screen behind the dialog strongly; 0.0 leaves it undimmed.
                    lp.dimAmount = 0.8f;
                } else {
                    lp.dimAmount = 0.0f;
                }
                if (mBottom) {
                    // With bottom gravity, y is an offset from the bottom edge, leaving a 10 px
                    // gap.
                    lp.y = 10;
                    lp.gravity = Gravity.BOTTOM;
                }
                window.setAttributes(lp);
            }
        }
    }


    private void initView(@Nullable View view) {
        mTvTitle = view.findViewById(R.id.tv_hint_data_title);
        mTvCancel = view.findViewById(R.id.tv_hint_data_cancel);
        img_hint_data =view.findViewById(R.id.img_hint_data);
        mTvSucceed = view.findViewById(R.id.tv_hint_data_ok);
        mTvContent = view.findViewById(R.id.tv_hint_data_context);
        mTvContentTips = view.findViewById(R.id.tv_hint_data_context_tips);
        ll_repeat_tips = view.findViewById(R.id.ll_repeat_tips);
        img_repeat = view.findViewById(R.id.img_repeat);
        // The tag holds the repeat-tips checkbox state as a Boolean; it starts unchecked each time
        // the view is created and is passed to onSucceedListener.
        img_repeat.setTag(false);
        mTvCancel.setOnClickListener(v -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.onCancelListener(v);
            }
            dismiss();
        });
        mTvSucceed.setOnClickListener(v -> {
            if (mOnDialogListener != null) {
                // Both onSucceedListener overloads are called in turn, so a listener gets notified
                // whichever one it overrides, and twice if it overrides both.
                mOnDialogListener.onSucceedListener(v, (boolean) img_repeat.getTag());
                mOnDialogListener.onSucceedListener(v);
            }
            dismiss();
        });
        // A content tap does not close the dialog; the fragment is passed so the listener can
        // close it or change it.
        mTvContent.setOnClickListener(v -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.onContentListener(v, this);
            }
        });
        ll_repeat_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored state, e.g. tag false gives isChecked true, the
                // money_login_gou_icon image, and then tag true.
                boolean isChecked = !(boolean) img_repeat.getTag();
                if (isChecked) {
                    img_repeat.setImageResource(R.mipmap.money_login_gou_icon);
                } else {
                    img_repeat.setImageResource(R.mipmap.money_login_gou_icon2);
                }
                img_repeat.setTag(isChecked);
            }
        });
    }

    private void initData() {
        // Order matters: setShowHelp runs after setContent because it replaces the content text
        // with a version that has an icon, and setContentTips runs after it because it uses the
        // isCenter set by setContent.
        initData(mTitle, mContent, isCenter, mCancel, mOkStr);
        initColor(mCancelColor, mOkColor);
        setShowHelp(mShowHelp);
        setContentTips(mContentTips);
    }


    /**
     * 设置取消和确定按钮颜色
     *
     * @param cancelColor
     * @param okColor
     **/
    public HintDataDialogFragment initColor(int cancelColor, int okColor) {
        mCancelColor = cancelColor;
        mOkColor = okColor;
        // Both colors are stored even when the views are missing, so initData can apply them once
        // the view exists.
        if (mTvCancel != null && cancelColor != 0) {
            mTvCancel.setTextColor(cancelColor);
        }
        if (mTvSucceed != null && mOkColor != 0) {
            mTvSucceed.setTextColor(mOkColor);
        }
        return this;
    }

    /**
     * 设置内容及是否居中
     *
     * @param mContent
     * @param isCenter
     **/
    public HintDataDialogFragment setContent(CharSequence mContent, boolean isCenter) {
        this.mContent = mContent;
        this.isCenter = isCenter;
        if (mTvContent != null) {
            // A non-empty value is shown; an empty String leaves the view's visibility and text as
            // they were, and only null hides it.
            if (mContent != null && !mContent.equals("")) {
                mTvContent.setVisibility(View.VISIBLE);
                mTvContent.setText(this.mContent);
                // LinkMovementMethod makes clickable spans in the content respond to taps.
                mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                if (mContent == null) {
                    mTvContent.setVisibility(View.GONE);
                }
            }
            // Gravity is applied even when the content view is hidden.
            if (this.isCenter) {
                mTvContent.setGravity(Gravity.CENTER);
            } else {
                mTvContent.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        return this;
    }

    /**
     * 设置内容提示
     *
     * @param mContentTips
     **/
    public HintDataDialogFragment setContentTips(CharSequence mContentTips) {
        this.mContentTips = mContentTips;
        if (mTvContentTips != null) {
            if (mContentTips != null && !mContentTips.equals("")) {
                mTvContentTips.setVisibility(View.VISIBLE);
                mTvContentTips.setText(this.mContentTips);
                mTvContentTips.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                if (mContentTips == null) {
                    mTvContentTips.setVisibility(View.GONE);
                }
            }
            // Uses the isCenter from the last setContent call, so tips align the same way as the
            // content.
            if (isCenter) {
                mTvContentTips.setGravity(Gravity.CENTER);
            } else {
                mTvContentTips.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        return this;
    }

    /**
     * 显示内容图片
     *
     * @param mContentImage
     **/
    public HintDataDialogFragment setContentImage(int mContentImage) {
        this.mContentImage = mContentImage;
        if (img_hint_data != null) {
            // A resource id of 0 hides the image instead of loading it.
            if (mContentImage != 0) {
                img_hint_data.setVisibility(View.VISIBLE);
                img_hint_data.setImageResource(this.mContentImage);
            } else {
                img_hint_data.setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * 显示Title
     *
     * @param title
     **/
    public HintDataDialogFragment setTitle(CharSequence title, int titleColor) {
        // Same rules as setContent: null hides, an empty String keeps the current state, and
        // titleColor 0 keeps the current color.
        mTitle = title;
        mTitleColor = titleColor;
        if (mTvTitle != null) {
            if (title != null && !title.equals("")) {
                mTvTitle.setVisibility(View.VISIBLE);
                mTvTitle.setText(this.mTitle);
            } else {
                if (mTitle == null) {
                    mTvTitle.setVisibility(View.GONE);
                }
            }
            if (mTitleColor != 0) {
                mTvTitle.setTextColor(mTitleColor);
            }
        }
        return this;
    }

    /**
     * 显示CANCEL
     *
     * @param cancel
     * @param cancelColor
     **/
    public HintDataDialogFragment setCancel(CharSequence cancel, int cancelColor) {
        mCancel = cancel;
        mCancelColor = cancelColor;
        if (mTvCancel != null) {
            // With "" the layout's default cancel label stays visible; only null hides the button.
            if (cancel != null && !cancel.equals("")) {
                mTvCancel.setVisibility(View.VISIBLE);
                mTvCancel.setText(this.mCancel);
            } else {
                if (mCancel == null) {
                    mTvCancel.setVisibility(View.GONE);
                }
            }
            if (mCancelColor != 0) {
                mTvCancel.setTextColor(mCancelColor);
            }
        }
        return this;
    }


    /**
     * 显示OK
     *
     * @param ok
     * @param okColor
     **/
    public HintDataDialogFragment setOk(CharSequence ok, int okColor) {
        mOkStr = ok;
        mOkColor = okColor;
        if (mTvSucceed != null) {
            // As with cancel, "" keeps the layout's default OK label, and null hides the button.
            if (ok != null && !ok.equals("")) {
                mTvSucceed.setVisibility(View.VISIBLE);
                mTvSucceed.setText(this.mOkStr);
            } else {
                if (mOkStr == null) {
                    mTvSucceed.setVisibility(View.GONE);
                }
            }
            if (mOkColor != 0) {
                mTvSucceed.setTextColor(mOkColor);
            }
        }
        return this;
    }

    /**
     * 设置对话框是否显示在底部
     *
     * @param bottom
     **/
    public HintDataDialogFragment setBottom(boolean bottom) {
        // Read only in onActivityCreated, so calling this on a dialog already shown changes
        // nothing until it is created again.
        this.mBottom = bottom;
        return this;
    }

    /**
     * 设置是否显示背景遮罩
     *
     * @param background
     **/
    public HintDataDialogFragment setBackground(boolean background) {
        // Picks between a dim amount of 0.8 (true) and 0.0 (false) in onActivityCreated.
        this.mBackground = background;
        return this;
    }

    /**
     * 设置背景点击Out是否能够关闭
     *
     * @param isCancel
     **/
    public HintDataDialogFragment setCancelBlank(boolean isCancel) {
        // Read in onCreateDialog for both outside taps and the back key.
        this.mCancelBlank = isCancel;
        return this;
    }

    /**
     * 设置展示重复提醒内容
     *
     * @param showRepeatTips
     **/
    public HintDataDialogFragment setShowRepeatTips(boolean showRepeatTips) {
        this.mShowRepeatTips = showRepeatTips;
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
     * 设置内容后是否显示帮助图标
     *
     **/
    public HintDataDialogFragment setShowHelp(boolean showHelp) {
        this.mShowHelp = showHelp;
        // Does nothing while mContent is null or the view is not yet bound; initData calls it
        // again after the view is bound.
        if (mTvContent != null && mContent != null){
            if (showHelp){
                // " jpg" adds placeholder text that the icon span covers: for content "Hi" (length
                // 2) the text is "Hi jpg", and the span from 3 to 6 replaces "jpg" with the icon
                // after the space.
                SpannableString spannableString = new SpannableString(mContent + " jpg");
                Drawable d = getResources().getDrawable(R.mipmap.money_device_help_ic);
                // The icon is drawn at its minimum intrinsic size, unlike the fixed 30×30 in
                // ChangeFacePic2TextView.
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                spannableString.setSpan(span, mContent.length() + 1, mContent.length() + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mTvContent.setText(spannableString);
            }else {
                // Restores the plain content, dropping any icon span added earlier.
                mTvContent.setText(mContent);
            }
        }
        return this;
    }


    /**
     * 在文字后追加帮助图标并显示到控件
     *
     * @param str 要显示的文字
     * @param tv  显示文字的控件
     */
    public void ChangeFacePic2TextView(final String str, final TextView tv) {
        //字符串为空时直接清空显示
        if (str == null || "".equals(str)) {
            // Null shows as an empty text, and an empty string is set as is; in both cases no icon
            // is added.
            if (str == null) {
                tv.setText("");
            } else {
                tv.setText(str);
            }
            return;
        }
        try {
            // Same placeholder scheme as setShowHelp: for "Ok" the span covers 3 to 6, and the
            // icon is drawn at a fixed 30×30 px.
            SpannableString ss = new SpannableString(str + " jpg");
            if (bit == null) {
                // Needs mContext, which is set in onViewCreated; before that the call fails inside
                // the outer try and tv is left unchanged.
                bit = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.money_device_help_ic);
                drawable = new BitmapDrawable(bit);
            }
            try {
                if (drawable != null) {
                drawable.setBounds(0, 0, 30, 30);
                ss.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), str.length() + 1, str.length() + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            tv.setText(ss);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reflects mShow, so it is true from a successful show until dismiss, onDismiss or
     * onDestroyView.
     */
    public boolean isShow() {
        return mShow;
    }


    /**
     * The colors, image and repeat-tips flag come from the fields rather than from parameters, so
     * values set earlier through their own setters are kept.
     */
    public HintDataDialogFragment initData(CharSequence title, CharSequence content, boolean isCenter, CharSequence cancel, CharSequence ok) {
        setTitle(title, mTitleColor);
        setContent(content, isCenter);
        setCancel(cancel, mCancelColor);
        setOk(ok, mOkColor);
        setContentImage(mContentImage);
        setShowRepeatTips(mShowRepeatTips);
        return this;
    }

    public HintDataDialogFragment initData(CharSequence title, CharSequence content) {
        // Passing "" for both buttons keeps the layout's default button texts visible; pass null
        // through setCancel or setOk to hide a button.
        return initData(title, content, false, "", "");
    }

    public HintDataDialogFragment initData(CharSequence title, CharSequence content, CharSequence cancel, CharSequence ok) {
        return initData(title, content, false, cancel, ok);
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            final Dialog dialog = getDialog();
            if (dialog == null) {
                return;
            }
            // Registers the dismiss listener again after onActivityCreated cleared it, so
            // onDismiss resets mShow.
            dialog.setOnDismissListener(this);
            // 获取屏幕的宽高
            DisplayMetrics dm = new DisplayMetrics();
            if (getActivity() == null) {
                return;
            }
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (dialog.getWindow() == null) {
                // 对话框尚不存在。
                return;
            }
            // The width is 90% of the screen width, e.g. 972 px on a 1080 px wide display, and the
            // height wraps the content.
            dialog.getWindow().setLayout(((int) (dm.widthPixels * 0.9)), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 避免同一个Fragment被添加两次
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            // If already showing, the fragment is not added again, but the listener still gets
            // onOpenShow(true).
            if (!mShow) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    // The window type is set only when a dialog already exists from an earlier
                    // creation; on a first show getDialog is null and this step is skipped.
                    getDialog().getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                // If adding the fragment throws, for example after the activity's state is saved,
                // mShow stays false and the listener gets onOpenShow(false).
                super.show(fragmentManager, tag);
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

    public void show(@NonNull FragmentManager fragmentManager) {
        show(fragmentManager, HintDataDialogFragment.class.getSimpleName());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the flag on any dismissal, including outside taps, lets the same instance be
        // shown again.
        mShow = false;
    }

    @Override
    public void dismiss() {
        try {
            // The flag is cleared before super.dismiss, so even if dismissing throws, a later show
            // is not blocked.
            mShow = false;
            super.dismiss();
        } catch (Exception e) {
            L.e(TAG, "关闭异常");
            e.printStackTrace();
        }
    }


    public HintDataDialogFragment setOnDialogListener(onDialogListener listener) {
        this.mOnDialogListener = listener;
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
        // Also cleared here, so a dialog torn down with its view can be shown again.
        mShow = false;
    }

    /**
     * Every method has an empty default body, so a caller implements only the callbacks it needs.
     */
    public interface onDialogListener {

        default void onOpenShow(boolean isSuccess) {
        }

        default void onCancelListener(View v) {
        }

        default void onSucceedListener(View v) {
        }
        /**
         * isChecked is the repeat-tips checkbox state from the img_repeat tag at the moment OK is
         * tapped.
         */
        default void onSucceedListener(View v ,boolean isChecked) {
        }

        default void onContentListener(View v, HintDataDialogFragment fragment) {

        }

    }
}
