/*
 * Shows a volume dialog whose minus and plus buttons report each tap to an onDialogListener
 * without closing the dialog, above an optional content text. setContent stores its value and
 * updates the view only once it exists, and onViewCreated replays the stored content. Whether back
 * presses and outside touches close the dialog is read from mCancelBlank when the dialog is
 * created, so setCancelBlank has to be called before show(). The mShow flag, set in show() and
 * cleared on dismissal, stops a repeated show() from adding the fragment again.
 */
package com.solretro.collectmoneyapplication.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;

/**
 * 音量调节弹框: "-" 和 "+" 每点一次回调一次, 不关闭弹框(由调用方防抖); setCancelBlank(true) 时点空白处关闭.
 */
public class VolumeDataDialogFragment extends AppCompatDialogFragment {
    private static String TAG = VolumeDataDialogFragment.class.getName();

    /**
     * Read only in onCreateDialog; changing it after the dialog exists does not affect that
     * dialog.
     */
    private boolean mCancelBlank;//点击空白处是否消失
    private boolean mShow;//是否正在展示
    private CharSequence mContent;
    private TextView mTvContent;
    private onDialogListener mOnDialogListener;

    public static VolumeDataDialogFragment newInstance() {
        return new VolumeDataDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.MyDialog);
        // Both calls use the same flag: true lets back presses and outside touches close the
        // dialog, false blocks both.
        setCancelable(mCancelBlank);
        dialog.setCanceledOnTouchOutside(mCancelBlank);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_volume_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvContent = view.findViewById(R.id.tv_volume_data_context);
        // Neither button dismisses the dialog, so every tap produces exactly one callback and the
        // dialog stays open.
        view.findViewById(R.id.tv_volume_data_less).setOnClickListener(v -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.onLessListener(v);
            }
        });
        view.findViewById(R.id.tv_volume_data_add).setOnClickListener(v -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.onAddListener(v);
            }
        });
        setContent(mContent);
    }

    /**
     * 设置内容: null 隐藏, "" 保留布局中的文字
     */
    public VolumeDataDialogFragment setContent(CharSequence content) {
        mContent = content;
        if (mTvContent != null) {
            // Null hides the text, "" keeps the layout's text and visibility, and any other text
            // shows it. mContent starts null, so without setContent the text view is hidden.
            if (content == null) {
                mTvContent.setVisibility(View.GONE);
            } else if (content.length() > 0) {
                mTvContent.setVisibility(View.VISIBLE);
                mTvContent.setText(content);
            }
        }
        return this;
    }

    /**
     * 点击空白处是否消失
     */
    public VolumeDataDialogFragment setCancelBlank(boolean b) {
        this.mCancelBlank = b;
        return this;
    }

    public VolumeDataDialogFragment setOnDialogListener(onDialogListener onDialogListener) {
        this.mOnDialogListener = onDialogListener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Sends dismissal to this fragment's onDismiss, which clears mShow.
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
                // 80% of the display width, e.g. 864 pixels on a 1080-pixel-wide screen; the
                // height wraps the content.
                window.setLayout((int) (dm.widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public void show(@NonNull FragmentManager manager) {
        try {
            // Calls made while the flag is set are ignored. Exceptions from super.show are logged,
            // and the flag then stays false.
            if (!mShow) {
                super.show(manager, "VolumeDataDialogFragment");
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
            // Cleared before super.dismiss, so the flag is false even if dismissal throws.
            mShow = false;
            super.dismiss();
        } catch (Exception e) {
            L.e(TAG, "关闭异常");
            e.printStackTrace();
        }
    }

    /**
     * Both methods default to doing nothing, so an implementation may override only the button it
     * cares about.
     */
    public interface onDialogListener {
        default void onLessListener(View view) {
        }

        default void onAddListener(View view) {
        }
    }
}
