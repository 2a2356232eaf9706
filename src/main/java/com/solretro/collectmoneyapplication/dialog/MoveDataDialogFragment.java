/*
 * Shows a dialog with two text fields, a prefix and a suffix, and passes their trimmed text to
 * OnDialogListener when the confirm button is tapped. Setters store the title, content, button
 * text and colors, input type, length limits, a removal regex and the window options in fields.
 * onViewCreated binds the views in init and replays the stored values through initData; setter
 * calls made after that update the views directly. init alone reads the input type and regex, so
 * setContent's type and setFilters must come before show, as must the window options read in
 * onCreateDialog and onActivityCreated.
 */
package com.solretro.collectmoneyapplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoveDataDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {
    private String TAG = MoveDataDialogFragment.class.getName();

    /**
     * Combined trimmed length allowed while typing in NAME mode; the watcher cuts the edited field
     * back to it.
     */
    private int mNameLength = 16;

    private Context mContext;

    private boolean mBottom;//是否是底部弹出
    private boolean mBackground = true;//是否有背景色
    private boolean mCancelBlank;//点击空白处是否消失

    private boolean mShow;//是否正在展示

    private EditText mEtNameOne, mEtNameTwo;
    private TextView tv_move_data_remark;
    private TextView mTvCancel, mTvSucceed, mTvTitle, mTvTitleHint;
    private CharSequence mTitle = "";
    private CharSequence mTitleHint;
    private CharSequence mContent = "";
    private CharSequence mContentHint = "";
    private CharSequence mCancel = "";
    /**
     * 0 keeps the layout's color; setCancel and setOk apply only positive values.
     */
    private int mCancelColor = 0;
    private CharSequence mOkStr = "";
    /**
     * Regex whose matches are removed from typed text; when empty, no filter is installed.
     */
    private String mRegular = "";
    private int mOkColor = 0;
    /**
     * NAME, EMAIL, or any other value for neither; set through setContent.
     */
    private int mType;
    /**
     * Combined length checked when confirm is tapped, kept apart from mNameLength, which limits
     * typing.
     */
    private int mMaxData = 16;
    /**
     * Combined length, written by setContent and the NAME watcher.
     */
    private int mInputData = 0;


    private OnDialogListener mOnDialogListener;

    public static MoveDataDialogFragment newInstance(){
        return new MoveDataDialogFragment();
    }


    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        L.i(TAG, "onCreateDialog");
        Dialog dialog = new Dialog(requireContext(), R.style.MyDialog);
        dialog.setCancelable(false);
        // setCanceledOnTouchOutside(true) makes the dialog cancelable again; with mCancelBlank
        // false it stays non-cancelable.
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
        return inflater.inflate(R.layout.dialog_move_data, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = view.getContext();
        // init reads mType and mRegular, so both must be stored before the view is created.
        init(view, mType);
        initData(mTitle, mTitleHint, mContent, mContentHint, mCancelColor, mOkColor, mType);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i(TAG, "onActivityCreated");
        final Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams params = window.getAttributes(); //获取属性

                if (mBackground) {
                    // 0.5 gives a medium dim behind the dialog; 0 gives none.
                    params.dimAmount = 0.5f; //自己调整阴影参数
                } else {
                    params.dimAmount = 0f; //自己调整阴影参数
                }
                if (mBottom){
                    // Anchors the dialog to the bottom edge, lifted 10 px.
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
    private void init(View view, int type) {
        mEtNameOne = (EditText) view.findViewById(R.id.et_move_data_context_prefix);
        mEtNameTwo = (EditText) view.findViewById(R.id.et_move_data_context_suffix);
        mTvCancel = (TextView) view.findViewById(R.id.tv_move_data_cancel);
        mTvSucceed = (TextView) view.findViewById(R.id.tv_move_data_ok);
        mTvTitle = (TextView) view.findViewById(R.id.tv_move_data_title);
        mTvTitleHint = (TextView) view.findViewById(R.id.tv_move_data_title_hint);
        tv_move_data_remark = (TextView) view.findViewById(R.id.tv_move_data_remark);

        // Both fields get the same mode and filter.
        initEditText(mEtNameOne, type);
        initEditText(mEtNameTwo, type);

        mTvCancel.setOnClickListener(this);
        mTvSucceed.setOnClickListener(this);

        // The remark text joins two string resources.
        tv_move_data_remark.setText(getString(R.string.prefix_suffix_max_hint_remark) + getString(R.string.prefix_suffix_max_hint));
    }

    private void initEditText(EditText editText, int type) {
        if (type == NAME) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The edited field's trimmed text; the count sums both fields, so typing in
                    // either one is limited by their total.
                    String charSequence = s.toString().trim();
                    mInputData = mEtNameOne.getText().toString().trim().length() + mEtNameTwo.getText().toString().trim().length();
                    if (mInputData > mNameLength) {
                        // With a limit of 16, a 10-character prefix and a suffix grown to 7, the
                        // sum is 17, count is 1 and the suffix is cut to its first 6 characters.
                        // The setText call runs this watcher again; the sum is then 16, so no
                        // further cut happens.
                        int count = mInputData - mNameLength;
                        editText.setText(charSequence.substring(0, charSequence.length() - count));
                        // Keeps the cursor at the end after the text is replaced.
                        editText.setSelection(editText.getText().length());
                        MyToast.makeText(mContext, getString(R.string.prefix_suffix_max_hint), Toast.LENGTH_SHORT);
                    }

                }
            });

        } else if (type == EMAIL) {
            // EMAIL mode only changes the keyboard type and installs no length watcher.
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editText.setSelection(editText.getText().length());
        }

        // The filter is installed in either mode whenever a regex was set.
        if (!TextUtils.isEmpty(mRegular)) {
            // For each insertion, the inserted text is trimmed, every regex match is removed and
            // the result is trimmed again. That string replaces the insertion; e.g. with regex
            // [0-9], inserting " a1b " yields "ab". Because a string is always returned, spaces at
            // the edges of any insertion are dropped even when nothing matches.
            editText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
                Pattern pattern = Pattern.compile(mRegular);
                String el = source.toString();
                el = el.trim();
                Matcher m = pattern.matcher(el);
                el = m.replaceAll("").trim();
                return el;
            }});
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Cancel calls its callback, if set, and always dismisses.
        if (i == R.id.tv_move_data_cancel) {
            if (mOnDialogListener != null) {
                mOnDialogListener.tvCancelListener(v);
            }
            dismiss();

        } else if (i == R.id.tv_move_data_ok) {
            // The length check and the callback run only when a listener is set; without one,
            // confirm just dismisses.
            if (mOnDialogListener != null) {
                String prefix = mEtNameOne.getText().toString().trim();
                String suffix = mEtNameTwo.getText().toString().trim();

                // Over mMaxData, a toast is shown and the method returns without dismissing, so
                // the user can shorten the text.
                if(prefix.length() + suffix.length() > mMaxData){
                    MyToast.makeText(mContext, getString(R.string.prefix_suffix_max_hint), Toast.LENGTH_SHORT);
                    return;
                }
                // The callback receives the trimmed prefix and suffix.
                mOnDialogListener.tvSucceedListener(v, prefix, suffix);
            }
            dismiss();
        }
    }

    /**
     * 加载数据
     *
     * @param title        标题
     * @param titleHint    标题提示
     * @param content      内容
     * @param contentHint  内容提示
     * @param cancelColor  左边文本颜色
     * @param okColor      右边文本颜色
     * @param type         输入类型（1：名称，2：邮箱地址）
     */
    private void initData(CharSequence title, CharSequence titleHint, CharSequence content, CharSequence contentHint, int cancelColor, int okColor, int type) {
        setTitle(title, titleHint);
        setContent(content, contentHint, type);
        // Passing "" leaves each button's label and visibility as the layout has them; only the
        // color is applied.
        setCancel("", cancelColor);
        setOk("", okColor);
    }

    public MoveDataDialogFragment setContent(CharSequence content, CharSequence contentHint, int type) {
        mType = type;
        mContent = content;
        // Counts the raw content, including any "&&" separator.
        if(null != content)
            mInputData = mContent.length();
        mContentHint = contentHint;
        // The fields are filled only once they are bound; before that, the values are just stored.
        if(null!=mEtNameOne && null != mEtNameTwo) {
            if (mContent != null && !mContent.equals("")) {
                // "ab&&cd" fills prefix "ab" and suffix "cd". "&&cd" gives an empty prefix. "ab&&"
                // loses its trailing empty part in split, so only the prefix is set. "a&&b&&c"
                // uses only "a" and "b".
                if(mContent.toString().contains("&&")){
                    String [] data = mContent.toString().split("&&");
                    if(data.length > 0) {
                        mEtNameOne.setText(data[0]);
                        mEtNameOne.setSelection(mEtNameOne.getText().length());
                    }
                    if(data.length > 1) {
                        mEtNameTwo.setText(data[1]);
                        mEtNameTwo.setSelection(mEtNameTwo.getText().length());
                    }
                }else {
                    mEtNameOne.setText(mContent);
                    mEtNameOne.setSelection(mEtNameOne.getText().length());
                }

            } else if (content == null) {
                mEtNameOne.setText("");
                mEtNameTwo.setText("");
            }

            // The same hint goes to both fields; empty keeps the current hints, and null clears
            // them.
            if (mContentHint != null && !mContentHint.equals("")) {
                mEtNameOne.setHint(mContentHint);
                mEtNameTwo.setHint(mContentHint);
            } else if (contentHint == null) {
                mEtNameOne.setHint("");
                mEtNameTwo.setHint("");
            }
        }
        return this;
    }

    /**
     * 设置标题
     *
     * @param title
     * @param titleHint
     */
    public MoveDataDialogFragment setTitle(CharSequence title, CharSequence titleHint) {
        mTitle = title;
        mTitleHint = titleHint;
        if (mTvTitle != null) {
            // An empty title keeps the current text and visibility; only null hides the title.
            if (title != null && !title.equals("")) {
                mTvTitle.setVisibility(View.VISIBLE);
                mTvTitle.setText(mTitle);
            } else if (title == null) {
                mTvTitle.setVisibility(View.GONE);
            }
        }
        if (mTvTitleHint != null) {
            // Unlike the title, any non-null hint, even an empty one, makes the hint view visible.
            if (mTitleHint != null) {
                mTvTitleHint.setVisibility(View.VISIBLE);
                mTvTitleHint.setText(mTitleHint);
            } else {
                mTvTitleHint.setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * 设置取消键的文本颜色
     *
     * @param cancel
     * @param cancelColor
     */
    public MoveDataDialogFragment setCancel(CharSequence cancel, int cancelColor) {
        mCancel = cancel;
        mCancelColor = cancelColor;
        if (mTvCancel != null) {
            if (cancel != null && !cancel.equals("")) {
                mTvCancel.setVisibility(View.VISIBLE);
                mTvCancel.setText(mCancel);
            } else if (cancel == null) {
                mTvCancel.setVisibility(View.GONE);
            }
            // Only a positive color is applied, so 0 keeps the current one.
            if (mCancelColor > 0) {
                mTvCancel.setTextColor(mCancelColor);
            }
        }
        return this;
    }

    /**
     * 设置确定按钮的文本颜色
     *
     * @param ok
     * @param okColor
     * @return
     */
    public MoveDataDialogFragment setOk(CharSequence ok, int okColor) {
        // Delegates with no background drawable, so the button keeps its current background.
        return setOk(ok, okColor, null);
    }

    /**
     * 设置确定按钮的文本颜色
     *
     * @param ok
     * @param okColor
     * @param drawable
     * @return
     */
    public MoveDataDialogFragment setOk(CharSequence ok, int okColor, Drawable drawable) {
        mOkStr = ok;
        mOkColor = okColor;
        if (mTvSucceed != null) {
            if (ok != null && !ok.equals("")) {
                mTvSucceed.setVisibility(View.VISIBLE);
                mTvSucceed.setText(mOkStr);
            } else if (ok == null) {
                mTvSucceed.setVisibility(View.GONE);
            }
            if (mOkColor > 0) {
                mTvSucceed.setTextColor(mOkColor);
            }
            // The background is replaced only when a drawable is given.
            if (drawable != null) {
                mTvSucceed.setBackground(drawable);
            }
        }
        return this;
    }

    public MoveDataDialogFragment setMaxData(int maxData){
        // Limit checked on confirm; it does not affect typing.
        this.mMaxData = maxData;
        return this;
    }

    public MoveDataDialogFragment setFilters(String regular) {
        // Read only in init, so it must be called before the dialog is shown.
        mRegular = regular;
        return this;
    }

    public MoveDataDialogFragment setBottom(boolean isBottom){
        mBottom = isBottom;
        return this;
    }

    /**
     * 设置背景色
     */
    public MoveDataDialogFragment setBackground(boolean background) {
        mBackground = background;
        return this;
    }

    /**
     * 点击空白处是否消失
     */
    public MoveDataDialogFragment setCancelBlank(boolean b) {
        this.mCancelBlank = b;
        return this;
    }

    public MoveDataDialogFragment setOnDialogListener(OnDialogListener onDialogListener) {
        this.mOnDialogListener = onDialogListener;
        return this;
    }

    /**
     * 设置填写数据的长度
     * @param length
     * @return
     */
    public MoveDataDialogFragment setNameLength(int length) {
        this.mNameLength = length;
        return this;
    }


    public MoveDataDialogFragment setOkBack(int length) {
        // Writes the same field as setNameLength, so this changes the typing limit.
        this.mNameLength = length;
        return this;
    }


    public boolean isShow(){

        return mShow;
    }

    public interface OnDialogListener {
        default void tvCancelListener(View view) {
        }

        default void tvSucceedListener(View view, String prefix, String suffix) {
        }
    }

    /**
     * Source-retained marker limiting int arguments to NAME or EMAIL for lint checks.
     */
    @IntDef({NAME, EMAIL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MoveDataType {
    }

    public static final int NAME = 1;

    public static final int EMAIL = 2;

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
                // Set only after super.show returns; exceptions are logged and leave the flag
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
        // Reached through the listener installed in onStart.
        mShow = false;
    }

    @Override
    public void dismiss() {
        try {
            // Cleared first, so the flag resets even if super.dismiss throws.
            mShow = false;
            super.dismiss();
        } catch (Exception e) {
            L.e(TAG, "关闭异常");
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the flag when the view is torn down without a dismiss.
        mShow = false;
    }

    /**
     * 设置dialog的宽和高
     */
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
                    // The width is 80% of the display width, e.g. 720 px gives 576 px; the height
                    // wraps the content.
                    dialog.getWindow().setLayout((int) (dm.widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }
}
