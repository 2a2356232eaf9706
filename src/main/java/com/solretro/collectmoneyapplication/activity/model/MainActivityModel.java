/*
 * Decides whether to show the dialog asking for permission to auto-start the app, using one stored
 * flag read from and written to SP. The flag holds "0" once the user has pressed either button, or
 * the date string of the last day the dialog was shown. If neither blocks it, the method builds a
 * HintDataDialogFragment with styled content from getAutoStartContent and stores today's date
 * before showing it. getAutoStartContent marks parts of a fixed text by character offsets and uses
 * dp2px for the text size.
 */
package com.solretro.collectmoneyapplication.activity.model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;

public class MainActivityModel {

    public void showAutoStartAppHint(AppCompatActivity activity) {
        String autoStartAppHint = SP.getInstance().getAutoStartAppHint();
        // Both buttons store "0", so once the user has answered either way this method returns at
        // once on every later call.
        if (autoStartAppHint.equalsIgnoreCase("0")){
            L.i("已经同意自启动了");
            return;
        }

        String dateDay = TimeUtil.getDateDay(System.currentTimeMillis());
        // TimeUtil gives the same kind of day string that is stored below, so before an answer the
        // dialog appears at most once per day.
        if (dateDay.equalsIgnoreCase(autoStartAppHint)){
            L.i("今天已经显示过自启动了");
            return;
        }

        HintDataDialogFragment fragment = HintDataDialogFragment.newInstance()
                .setTitle("APP自启动申请",0)
                .setContent(getAutoStartContent(activity), true)
                .setOk(activity.getString(R.string.agree),0)
                .setCancel(activity.getString(R.string.disagree),0);
        fragment.setOnDialogListener(new HintDataDialogFragment.onDialogListener() {
            @Override
            public void onSucceedListener(View view) {
                SP.getInstance().setAutoStartAppHint("0");
            }

            @Override
            public void onCancelListener(View view) {
                // Disagreeing also stores "0", so a refusal ends the prompts just as agreeing
                // does.
                SP.getInstance().setAutoStartAppHint("0");
            }
        });
        // The date is saved before show, so the day counts as shown even if the dialog is closed
        // without pressing a button.
        SP.getInstance().setAutoStartAppHint(dateDay);
        fragment.show(activity.getSupportFragmentManager());
    }


    private SpannableStringBuilder getAutoStartContent(Context context) {
        String content = "收款神器是一款通过连接音箱进行收款播报的应用，为了收款播报的准确、及时，避免错过收款信息，防止漏报，应用需要自启动权限，以便随时能准确播报收款信息\n" +
                "\n" +
                "以上信息请知悉，如果同意，我们将执行自启动和关联启动，如果你不同意我们则不会执行";

        SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
        // The span offsets are character indices into content, with the end excluded. If the text
        // is edited, these ranges must be moved with it, and setSpan throws if an end goes past
        // the text's length.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.public_err)), 25, 35, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // AbsoluteSizeSpan(int) reads its value as pixels, so 14dp is converted first to keep the
        // size the same across screen densities.
        AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(dp2px(context, 14));

        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.lightGrayTextColor)), 75, 115, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(textSizeSpan, 75, 115, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        return spannableString;
    }

    /**
     * 根据手机的分辨率从dp的单位转成为px(像素)
     *
     * @param context 上下文
     * @param dpValue dp值
     * @return px值
     */
    private int dp2px(Context context, float dpValue) {
        // Multiplies by the display density and truncates the result: at density 2.625, 14dp gives
        // 36.75, which becomes 36px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }
}
