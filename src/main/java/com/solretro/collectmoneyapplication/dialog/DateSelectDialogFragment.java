/*
 * Year-and-month picker dialog, set up through chained setters before show. When the view is
 * created it builds the year list from the start year and count and the twelve month labels, then
 * clamps the preset year and month into range and binds both to wheels. The confirm button reads
 * the current wheel positions and passes their labels to the listener before dismissing. The mShow
 * flag is set in show and cleared in dismiss and onDismiss, so a second show call does not add the
 * fragment again.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.view.wheel.WheelView;
import com.solretro.collectmoneyapplication.view.wheel.adapter.WheelTextAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 年月选择弹框: 年份从 startYear 到 startYear+addYear, 月份 01-12(可隐藏).
 * 确定时回调 "2024年" 和 "05月" 这样的文本, 隐藏月份时月份为 "".
 */
public class DateSelectDialogFragment extends AppCompatDialogFragment {
    private static String TAG = DateSelectDialogFragment.class.getName();

    /**
     * Read only in onViewCreated, so setters must be called before the view is created to take
     * effect.
     */
    private int mStartYear = 2020;
    private int mAddYear = 0;
    private boolean mShowMonth = true;
    /**
     * mSelectYear defaults to 0, which the clamp below turns into the first year; mSelectMonth
     * defaults to January.
     */
    private int mSelectYear, mSelectMonth = 1;
    private boolean mShow;//是否正在展示

    private WheelView mWvYear, mWvMonth;
    private WheelTextAdapter mYearAdapter, mMonthAdapter;
    private final ArrayList<String> mYearList = new ArrayList<>();
    private final ArrayList<String> mMonthList = new ArrayList<>();

    private onDialogListener mOnDialogListener;

    public static DateSelectDialogFragment newInstance() {
        return new DateSelectDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_date_select, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWvYear = view.findViewById(R.id.wv_date_select_year);
        mWvMonth = view.findViewById(R.id.wv_date_select_month);
        String year = getString(R.string.time_year);
        String month = getString(R.string.time_month);
        // Cleared first so that a recreated view does not append duplicate entries.
        mYearList.clear();
        // The inclusive bound gives mAddYear + 1 entries, e.g. start 2020 and add 4 give the five
        // years 2020 through 2024.
        for (int i = 0; i <= mAddYear; i++) {
            mYearList.add((mStartYear + i) + year);
        }
        mMonthList.clear();
        for (int i = 1; i <= 12; i++) {
            // Locale.US keeps ASCII digits on every device locale, and the padding gives 01 to 09.
            mMonthList.add(String.format(Locale.US, "%02d", i) + month);
        }
        // Clamped to a valid index, e.g. start 2020, add 2 and selected 2030 give min(10, 2) = 2,
        // the last year; a year before the start gives 0.
        int yearIndex = Math.max(0, Math.min(mSelectYear - mStartYear, mYearList.size() - 1));
        // A month of 0 or 13 clamps to index 0 or 11.
        int monthIndex = Math.max(0, Math.min(mSelectMonth - 1, 11));
        mYearAdapter = initWheel(mWvYear, mYearList, yearIndex);
        mMonthAdapter = initWheel(mWvMonth, mMonthList, monthIndex);
        mWvMonth.setVisibility(mShowMonth ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.tv_date_select_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.tv_date_select_ok).setOnClickListener(v -> {
            if (mOnDialogListener != null) {
                String y = mYearList.get(mWvYear.getCurrentItem());
                // With months hidden, the month wheel is still built, but its value is replaced by
                // an empty string.
                String m = mShowMonth ? mMonthList.get(mWvMonth.getCurrentItem()) : "";
                // Year and month arrive as display labels with their suffix, not as numbers.
                mOnDialogListener.okListener(v, y, m);
            }
            // Dismisses whether or not a listener is set.
            dismiss();
        });
    }

    private WheelTextAdapter initWheel(WheelView wheelView, ArrayList<String> list, int index) {
        WheelTextAdapter adapter = new WheelTextAdapter(requireContext(), list, index, R.color.blackTextColor, R.color.lightGrayTextColor);
        wheelView.setVisibleItems(3);
        wheelView.setViewAdapter(adapter);
        wheelView.setCurrentItem(index);
        // Keeps the adapter's highlighted text in step with the wheel as it scrolls, reading the
        // label from the same list the wheel shows.
        wheelView.addChangingListener((wheel, oldValue, newValue) -> adapter.setSelectedText(list.get(newValue)));
        return adapter;
    }

    public DateSelectDialogFragment setStartYear(int startYear) {
        mStartYear = startYear;
        return this;
    }

    /**
     * 起始年份之后再加几年
     */
    public DateSelectDialogFragment setAddYear(int addYear) {
        // A negative count becomes 0, leaving only the start year.
        mAddYear = Math.max(0, addYear);
        return this;
    }

    public DateSelectDialogFragment setShowMonth(boolean showMonth) {
        mShowMonth = showMonth;
        return this;
    }

    /**
     * 默认选中的年月(月份 1-12)
     */
    public DateSelectDialogFragment setSelectYearMonth(int year, int month) {
        mSelectYear = year;
        mSelectMonth = month;
        return this;
    }

    public DateSelectDialogFragment setOnDialogListener(onDialogListener onDialogListener) {
        this.mOnDialogListener = onDialogListener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Sends dismissals of the dialog itself, such as a tap outside, through onDismiss so
            // mShow is reset.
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
                window.setLayout((int) (dm.widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public void show(@NonNull FragmentManager manager) {
        try {
            // Skips the call while already showing, so a double tap does not add a second copy.
            if (!mShow) {
                super.show(manager, "DateSelectDialogFragment");
                // Set after super.show, so if show throws the flag stays false and a later call
                // can try again.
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
            // Cleared before super.dismiss, so the flag resets even if dismissing throws.
            mShow = false;
            super.dismiss();
        } catch (Exception e) {
            L.e(TAG, "关闭异常");
            e.printStackTrace();
        }
    }

    public interface onDialogListener {
        /**
         * A default method, so implementers may leave it out.
         */
        default void okListener(View view, String year, String month) {
        }
    }
}
