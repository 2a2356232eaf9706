/*
 * Shows a two-option chooser dialog whose options, when tapped, report to an onDialogListener
 * callback and then close the dialog. Setters store content, the highlighted option, bottom
 * placement, dimming and outside-tap cancel in fields. onCreateDialog, onActivityCreated and
 * onStart read the window-related fields, so those must be set before show. onViewCreated binds
 * the views and replays the stored content and selection; setter calls made after that update the
 * bound views directly. The mShow flag is set by show and cleared by dismiss, onDismiss and
 * onDestroyView, so a show call made while the dialog is up is ignored.
 */
package com.solretro.collectmoneyapplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;

public class ModelDataDialogFragment extends AppCompatDialogFragment {
    private static String TAG = ModelDataDialogFragment.class.getName();

    private Context mContext;

    private boolean mBottom;//是否是底部弹出
    private boolean mBackground = true;//是否有背景色
    private boolean mCancelBlank;//点击空白处是否消失

    /**
     * Guards show against adding the fragment twice; every dismiss path below clears it.
     */
    private boolean mShow;//是否正在展示

    private onDialogListener mOnDialogListener;
    private CharSequence mContent;

    private TextView mTvContent, tv_model_data_one, tv_model_data_one_tips, tv_model_data_two, tv_model_data_two_tips;
    private LinearLayout ll_model_data_one, ll_model_data_two;

    /**
     * Which option is drawn highlighted: 2 means the second, any other value the first.
     */
    private int mSelectModel = 1;

    public static ModelDataDialogFragment newInstance(){
        return new ModelDataDialogFragment();
    }


    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        L.i(TAG, "onCreateDialog");
        Dialog dialog = new Dialog(requireContext(), R.style.MyDialog);
        dialog.setCancelable(false);
        // setCanceledOnTouchOutside(true) also makes the dialog cancelable again, so with
        // mCancelBlank set, outside taps can close it; with it false the dialog stays
        // non-cancelable.
        dialog.setCanceledOnTouchOutside(mCancelBlank);
            dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                //屏蔽返回键
                if (mCancelBlank){
                    return false;
                }else{
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        return inflater.inflate(R.layout.dialog_model_data, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mContext must be set before initData, because setSelectModel resolves its colors through
        // it.
        mContext = view.getContext();
        initView(view);
        initData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i(TAG, "onActivityCreated");
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // These listeners are cleared here, but onStart runs later and installs the dismiss
            // listener again, so onDismiss still resets mShow.
            getDialog().setOnShowListener(null);
            getDialog().setOnCancelListener(null);
            getDialog().setOnDismissListener(null);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams params = window.getAttributes(); //获取属性

                if (mBackground) {
                    // 0.8 dims the content behind the dialog strongly; 0 leaves it undimmed.
                    params.dimAmount = 0.8f; //自己调整阴影参数
                } else {
                    params.dimAmount = 0f; //自己调整阴影参数
                }
                if (mBottom){
                    // The dialog is anchored to the bottom edge and lifted 10 px above it.
                    int offset = 10; //设置弹窗向上偏移量
                    params.y = offset;
                    params.gravity =  Gravity.BOTTOM;
                }
                window.setAttributes(params);////设置属性
            }
        }
    }

    /**
     * 初始化View
     *
     * @param view
     */
    private void initView(View view) {
        ll_model_data_one = view.findViewById(R.id.ll_model_data_one);
        ll_model_data_two = view.findViewById(R.id.ll_model_data_two);
        mTvContent = view.findViewById(R.id.tv_model_data_context);
        tv_model_data_one = view.findViewById(R.id.tv_model_data_one);
        tv_model_data_one_tips = view.findViewById(R.id.tv_model_data_one_tips);
        tv_model_data_two = view.findViewById(R.id.tv_model_data_two);
        tv_model_data_two_tips = view.findViewById(R.id.tv_model_data_two_tips);
        // Each option calls its callback, if one is set, and then dismisses; the click does not
        // change the highlighted option.
        ll_model_data_one.setOnClickListener(view1 -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.onBtListener(view1);
            }
            dismiss();
        });
        ll_model_data_two.setOnClickListener(view1 -> {
            if (mOnDialogListener != null) {
                mOnDialogListener.onBleListener(view1);
            }
            dismiss();
        });
    }

    /**
     * 加载数据
     */
    private void initData() {
        // Replays the values that setters stored before the views existed.
        initData(mContent);
        setSelectModel(mSelectModel);
    }

    /**
     * 设置内容
     */
    public ModelDataDialogFragment setContent(CharSequence content) {
        mContent = content;
        // Before the views are bound, only the field is stored. An empty string keeps the current
        // text and visibility; only null hides the text view.
        if (mTvContent != null) {
            if (content != null && !content.equals("")) {
                mTvContent.setVisibility(View.VISIBLE);
                mTvContent.setText(mContent);
            } else if (content == null) {
                mTvContent.setVisibility(View.GONE);
            }
        }
        return this;
    }

    public ModelDataDialogFragment setBottom(boolean isBottom){
        mBottom = isBottom;
        return this;
    }

    public ModelDataDialogFragment setSelectModel(int selectModel){
        this.mSelectModel = selectModel;
        // All six views must be bound; before onViewCreated the value is only stored and initData
        // applies it later.
        if(null != ll_model_data_one && null != ll_model_data_two && null != tv_model_data_one && null != tv_model_data_one_tips && null != tv_model_data_two && null != tv_model_data_two_tips) {
            // For example, setSelectModel(2) gives the second option the yellow background and
            // white text and greys the first; 1, 0 or 3 all highlight the first.
            if(selectModel == 2){
                ll_model_data_one.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_white);
                tv_model_data_one.setTextColor(ContextCompat.getColor(mContext, R.color.grayTextColor));
                tv_model_data_one_tips.setTextColor(ContextCompat.getColor(mContext, R.color.grayTextColor));

                ll_model_data_two.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_yellow);
                tv_model_data_two.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
                tv_model_data_two_tips.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
            }else {
                ll_model_data_one.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_yellow);
                tv_model_data_one.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));
                tv_model_data_one_tips.setTextColor(ContextCompat.getColor(mContext, R.color.public_white));

                ll_model_data_two.setBackgroundResource(R.drawable.bg_btn_data_rectangle_min_white);
                tv_model_data_two.setTextColor(ContextCompat.getColor(mContext, R.color.grayTextColor));
                tv_model_data_two_tips.setTextColor(ContextCompat.getColor(mContext, R.color.grayTextColor));
            }

        }
        return this;
    }

    /**
     * 设置背景色
     */
    public ModelDataDialogFragment setBackground(boolean background) {
        mBackground = background;
        return this;
    }

    /**
     * 点击空白处是否消失
     */
    public ModelDataDialogFragment setCancelBlank(boolean b) {
        this.mCancelBlank = b;
        return this;
    }

    public boolean isShow(){

        return mShow;
    }

    /**
     * 初始化全部数据
     *
     * @param content      内容
     */
    public ModelDataDialogFragment initData(CharSequence content) {
        setContent(content);
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            //给dismiss方法加监听
            dialog.setOnDismissListener(this);
            //设置dialog的宽为屏幕宽度的80%,高度自适应
            DisplayMetrics dm = new DisplayMetrics();
            if (getActivity() != null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                if (dialog.getWindow() != null) {
                    // The width is 80% of the display width, e.g. 1080 px gives 864 px; the height
                    // wraps the content.
                    dialog.getWindow().setLayout((int) (dm.widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // A repeated call while the dialog is showing does nothing.
            if (!mShow) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    // The window type is changed only if a dialog already exists at this point.
                    getDialog().getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                }
                super.show(manager, tag);
                // Set only after super.show returns; an exception is logged and leaves mShow
                // unchanged.
                mShow = true;
            }
        } catch (Exception e) {
            L.e(TAG, "显示异常");
            e.printStackTrace();
        }
    }

    public void show(@NonNull FragmentManager manager) {
        // Default tag used when the caller gives none.
        show(manager, "HintDataDialogFragment");
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        mShow = false;
    }

    @Override
    public void dismiss() {
        try {
            // Cleared before super.dismiss, so the flag is reset even if dismiss throws.
            mShow = false;
            super.dismiss();
        } catch (Exception e) {
            L.e(TAG, "关闭异常");
            e.printStackTrace();
        }
    }

    public ModelDataDialogFragment setOnDialogListener(onDialogListener onDialogListener) {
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
        // Resets the flag when the view is torn down without a dismiss.
        mShow = false;
    }


    /**
     * Both callbacks default to no-ops, so callers override only the option they handle.
     */
    public interface onDialogListener {
        default void onBtListener(View view) {
        }

        default void onBleListener(View view) {
        }

    }
}
