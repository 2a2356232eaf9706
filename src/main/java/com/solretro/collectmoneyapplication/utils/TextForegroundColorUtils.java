/*
 * Builds styled text by laying foreground-colour spans, and optionally bold, over ranges of a
 * plain string. Each call wraps the string in a new SpannableStringBuilder that the caller can set
 * on a TextView.
 */
package com.solretro.collectmoneyapplication.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

public class TextForegroundColorUtils {
    private static String TAG = TextForegroundColorUtils.class.getName();

    public static SpannableStringBuilder getColorSpannableString(String originText, int startPos, int endPos, int color) {
        return getColorSpannableString(originText, startPos, endPos, color, false);
    }

    /**
     * The range is [startPos, endPos). It must lie within 0 and the text length with start ≤ end,
     * or setSpan throws. EXCLUSIVE_EXCLUSIVE means text inserted later at either edge does not
     * pick up the colour or bold.
     */
    public static SpannableStringBuilder getColorSpannableString(String originText, int startPos, int endPos, int color, boolean isBold) {
        SpannableStringBuilder builder = new SpannableStringBuilder(originText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        builder.setSpan(colorSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (isBold) {
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            builder.setSpan(styleSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * The three arrays are parallel: span i colours startPos[i] up to endPos[i] with color[i]. If
     * their lengths differ, the error is only logged and the text comes back unstyled.
     */
    public static SpannableStringBuilder getColorSpannableStringAll(String originText, int startPos[], int endPos[], int color[]) {
        SpannableStringBuilder builder = new SpannableStringBuilder(originText);
        if (startPos.length != endPos.length || endPos.length != color.length) {
            Log.e(TAG, "数组长度不一致");
        } else {
            for (int i = 0; i < color.length; i++) {
                builder.setSpan(new ForegroundColorSpan(color[i]), startPos[i], endPos[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return builder;
    }

}
