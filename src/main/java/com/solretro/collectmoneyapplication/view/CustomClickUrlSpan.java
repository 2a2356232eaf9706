/*
 * Holds a url string and, on click, hands it together with the clicked view to the listener given
 * at construction. With a null listener a click does nothing. updateDrawState isn't overridden, so
 * the span keeps ClickableSpan's default underline and link colour.
 */
package com.solretro.collectmoneyapplication.view;

import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * 可点击的链接: 点击时把链接交给监听, 不走系统浏览器
 */
public class CustomClickUrlSpan extends ClickableSpan {

    private final String mUrl;
    private final OnLinkClickListener mListener;

    public CustomClickUrlSpan(String url, OnLinkClickListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (mListener != null) {
            mListener.onLinkClick(widget, mUrl);
        }
    }

    public interface OnLinkClickListener {
        void onLinkClick(View widget, String url);
    }
}
