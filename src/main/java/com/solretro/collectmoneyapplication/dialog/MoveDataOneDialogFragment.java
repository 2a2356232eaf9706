/*
 * Shows a single-field input dialog and hands the trimmed text to an OnDialogListener when the
 * confirm button is pressed. Back presses and outside touches do not close it. Each setter stores
 * its arguments in fields and touches the views only if they already exist, so setters can be
 * chained before show(). onViewCreated looks the views up and replays every stored value through
 * the same setters. Both buttons notify the listener first and then dismiss, and the mShow flag
 * keeps a repeated show() from adding the fragment a second time while it is up.
 */
package com.solretro.collectmoneyapplication.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;

/**
 * 单个输入框的弹框: 确定时把去掉首尾空格的输入交给监听.
 * setCancel/setOk 传 "" 保留布局文字, 传 null 隐藏按钮, 颜色不为 0 才生效.
 */
public class MoveDataOneDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {
    private static String TAG = MoveDataOneDialogFragment.class.getName();

    /**
     * Set only after super.show returns without throwing, and cleared by dismiss() and
     * onDismiss(); while true, show() does nothing.
     */
    private boolean mShow;//是否正在展示

    private EditText mEtContent;
    private TextView mTvCancel, mTvSucceed, mTvTitle, mTvTitleHint;
    /**
     * The "" defaults leave the layout's own texts in place. mTitleHint starts null, so the hint
     * view is hidden unless setTitle supplies a hint.
     */
    private CharSequence mTitle = "";
    private CharSequence mTitleHint;
    private CharSequence mContent = "";
    private CharSequence mContentHint = "";
    /**
     * Turned into an InputFilter.LengthFilter only when positive; 0 or a negative value leaves the
     * field's current filters as they are.
     */
    private int mMaxLength = 100;
    private CharSequence mCancel = "";
    private int mCancelColor = 0;
    private CharSequence mOkStr = "";
    private int mOkColor = 0;

    private OnDialogListener mOnDialogListener;

    public static MoveDataOneDialogFragment newInstance() {
        return new MoveDataOneDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.MyDialog);
        //屏蔽返回键和点击空白处
        setCancelable(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_move_data_one, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEtContent = view.findViewById(R.id.et_move_data_one_context);
        mTvCancel = view.findViewById(R.id.tv_move_data_one_cancel);
        mTvSucceed = view.findViewById(R.id.tv_move_data_one_ok);
        mTvTitle = view.findViewById(R.id.tv_move_data_one_title);
        mTvTitleHint = view.findViewById(R.id.tv_move_data_one_title_hint);
        mTvCancel.setOnClickListener(this);
        mTvSucceed.setOnClickListener(this);
        // Replays values that were set before the views existed; any setter called after this
        // point updates the views directly.
        setTitle(mTitle, mTitleHint);
        setContent(mContent, mContentHint, mMaxLength);
        setCancel(mCancel, mCancelColor);
        setOk(mOkStr, mOkColor);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_move_data_one_cancel) {
            if (mOnDialogListener != null) {
                mOnDialogListener.tvCancelListener(v);
            }
            dismiss();
        } else if (id == R.id.tv_move_data_one_ok) {
            if (mOnDialogListener != null) {
                // The field is read and trimmed at click time, so "  abc " reaches the listener as
                // "abc" and a blank field gives "".
                mOnDialogListener.tvSucceedListener(v, mEtContent.getText().toString().trim());
            }
            dismiss();
        }
    }

    /**
     * 设置标题: title 为 null 隐藏, "" 保留布局文字; titleHint 为 null 隐藏
     */
    public MoveDataOneDialogFragment setTitle(CharSequence title, CharSequence titleHint) {
        mTitle = title;
        mTitleHint = titleHint;
        // Before onViewCreated the views are null and only the fields change. A non-null empty
        // title keeps the view's current text and visibility, so setTitle("", hint) keeps the
        // layout's title.
        if (mTvTitle != null) {
            if (title == null) {
                mTvTitle.setVisibility(View.GONE);
            } else if (title.length() > 0) {
                mTvTitle.setVisibility(View.VISIBLE);
                mTvTitle.setText(title);
            }
        }
        if (mTvTitleHint != null) {
            // Unlike the title, an empty hint still shows the view with empty text; only null
            // hides it.
            mTvTitleHint.setVisibility(titleHint != null ? View.VISIBLE : View.GONE);
            mTvTitleHint.setText(titleHint);
        }
        return this;
    }

    /**
     * 设置输入框内容、提示和最大长度
     */
    public MoveDataOneDialogFragment setContent(CharSequence content, CharSequence contentHint, int maxLength) {
        mContent = content;
        mContentHint = contentHint;
        mMaxLength = maxLength;
        if (mEtContent != null) {
            // The new array replaces any filters on the field. With maxLength 0 or less, a limit
            // applied by an earlier call stays in force.
            if (maxLength > 0) {
                mEtContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
            mEtContent.setText(content);
            // The length is read back after setText, so the cursor ends up after whatever text the
            // field actually holds.
            mEtContent.setSelection(mEtContent.getText().length());
            mEtContent.setHint(contentHint);
        }
        return this;
    }

    /**
     * 设置取消键的文本颜色
     */
    public MoveDataOneDialogFragment setCancel(CharSequence cancel, int cancelColor) {
        mCancel = cancel;
        mCancelColor = cancelColor;
        setButton(mTvCancel, cancel, cancelColor);
        return this;
    }

    /**
     * 设置确定按钮的文本颜色
     */
    public MoveDataOneDialogFragment setOk(CharSequence ok, int okColor) {
        mOkStr = ok;
        mOkColor = okColor;
        setButton(mTvSucceed, ok, okColor);
        return this;
    }

    /**
     * Shared by setCancel and setOk. Null text hides the button, "" keeps its current text and
     * visibility, and any other text shows it. A color of 0 keeps the current color, so the value
     * 0 itself can never be applied through here.
     */
    private void setButton(TextView textView, CharSequence text, int color) {
        if (textView == null) {
            return;
        }
        if (text == null) {
            textView.setVisibility(View.GONE);
        } else if (text.length() > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
        if (color != 0) {
            textView.setTextColor(color);
        }
    }

    public MoveDataOneDialogFragment setOnDialogListener(OnDialogListener onDialogListener) {
        this.mOnDialogListener = onDialogListener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Routes dialog dismissal to this fragment's onDismiss, so mShow is reset however the
            // dialog closes.
            dialog.setOnDismissListener(this);
            Window window = dialog.getWindow();
            if (window != null && getActivity() != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.5f;
                window.setAttributes(params);
                //设置dialog的宽为屏幕宽度的80%,高度自适应
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The width is 80% of the display, e.g. 864 pixels on a 1080-pixel-wide screen,
                // truncated to an int; the height wraps the content.
                window.setLayout((int) (dm.widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Uses a fixed tag. Exceptions from super.show, such as the IllegalStateException thrown after
     * the host has saved its state, are logged and not rethrown, and mShow then stays false.
     */
    public void show(@NonNull FragmentManager manager) {
        try {
            if (!mShow) {
                super.show(manager, "MoveDataOneDialogFragment");
                mShow = true;
            }
        } catch (Exception e) {
            L.e(TAG, "显示异常");
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        mShow = false;
    }

    @Override
    public void dismiss() {
        try {
            // The flag is cleared before super.dismiss, so it is false even if that call throws.
            mShow = false;
            super.dismiss();
        } catch (Exception e) {
            L.e(TAG, "关闭异常");
            e.printStackTrace();
        }
    }

    /**
     * Both callbacks default to doing nothing, so a caller implements only the one it needs;
     * tvSucceedListener receives the trimmed input.
     */
    public interface OnDialogListener {
        default void tvCancelListener(View view) {
        }

        default void tvSucceedListener(View view, String data) {
        }
    }
}
