/*
 * A loading dialog with an indeterminate progress bar and an optional text line, which closes
 * itself after a timeout measured in seconds. show adds the fragment synchronously with showNow
 * and then posts a delayed message to a main-looper Handler, whose handling calls dismiss. dismiss
 * removes that pending message and closes with dismissAllowingStateLoss. The show flag blocks
 * overlapping shows. The text should be set with setLoadData before showing; refreshShowData
 * changes it once the view exists.
 */
package com.solretro.collectmoneyapplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;

public class LoadingScheduleDialogFragment extends AppCompatDialogFragment {
    private static String TAG = LoadingScheduleDialogFragment.class.getPackage().getName() + "." + LoadingScheduleDialogFragment.class.getSimpleName();
    private Context mContext;
    private ProgressBar progressBar_lock;
    private TextView tv_dialog_load_data;
    /**
     * Seconds until the dialog closes itself. A value of 0 or less disables the automatic close.
     */
    private int timeOut = 30;
    private boolean show = false;
    private String mLoadData = null;

    private static final int DISMISS_OUT = 1;
    /**
     * Uses the main looper, so the timeout's dismiss runs on the UI thread whichever thread called
     * show.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISMISS_OUT:
                    dismiss();
                    break;
            }
        }
    };


    public boolean isShow() {
        return show;
    }

    public static LoadingScheduleDialogFragment newInstance() {
        return new LoadingScheduleDialogFragment();
    }


    @Override
    public void dismiss() {
        try {
            // Removes the pending timeout so that it cannot later close a new showing of this
            // fragment. With no FragmentManager, the fragment is not attached, so only the flag is
            // cleared.
            mHandler.removeMessages(DISMISS_OUT);
            if (getFragmentManager() != null)
                super.dismissAllowingStateLoss();
            show = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 超时自动关闭的秒数,小于等于0不自动关闭
     */
    public LoadingScheduleDialogFragment setTimeOut(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    public LoadingScheduleDialogFragment setLoadData(String name) {
        mLoadData = name;
        return this;
    }

    public void show(@NonNull FragmentManager manager) {
        show(manager, "LoadingIosDialogFragment");
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // Returning here also skips scheduling a second timeout for a dialog that is already
            // showing.
            if (isShow()) {
                return;
            }
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            // showNow commits the transaction synchronously, so the view exists and the text is
            // set by the time the flag becomes true.
            super.showNow(manager, tag);
            show = true;
        } catch (Exception e) {
            show = false;
            e.printStackTrace();
        }
        // The delay is given in milliseconds: the default 30 s gives 30000 ms. This code runs
        // outside the try, so the timeout is scheduled even if the show failed.
        if (timeOut > 0) {
            mHandler.sendEmptyMessageDelayed(DISMISS_OUT, timeOut * 1000);
        }
    }


    @Override
    public void onCreate(@org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_loading_key, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = view.getContext();
        tv_dialog_load_data = view.findViewById(R.id.tv_dialog_load_data);
        progressBar_lock = view.findViewById(R.id.progressBar_lock);
        progressBar_lock.setIndeterminate(true);
        // Applies the text stored by setLoadData. A null value shows an empty but visible text
        // view.
        refreshShowData(mLoadData);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i(TAG, "onActivityCreated");
        Dialog dialog = getDialog();
        if (dialog != null) {
            // This also clears the fragment's own dismiss listener, which onStart registers again.
            getDialog().setOnShowListener(null);
            getDialog().setOnCancelListener(null);
            getDialog().setOnDismissListener(null);
            Window window = dialog.getWindow();
            if (window != null) {
                //透明背景
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.dimAmount = 0.6f;
                window.setAttributes(attributes);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.MyDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Back is always swallowed, and touches outside and cancel are disabled, so only dismiss
        // or the timeout closes the dialog.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        return dialog;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mHandler != null) {
            // Removes every pending message, including the timeout, once the view is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Does nothing before the view exists and does not store the text, so calls made before
     * showing are lost.
     */
    public void refreshShowData(String data) {
        if (tv_dialog_load_data != null) {
            tv_dialog_load_data.setVisibility(View.VISIBLE);
            tv_dialog_load_data.setText(data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            Dialog dialog = getDialog();
            if (dialog == null) {
                return;
            }
            dialog.setOnDismissListener(this);
            //设置宽度为屏宽的80%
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
            // The width is 80% of the screen width; for 1080 px that gives 864 px. The height
            // wraps the content.
            window.setLayout((int) (disMet.widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);  //根据内容自适应高度
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
