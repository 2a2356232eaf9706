package com.solretro.httplibrary.listener;

/**
 * 网络请求回调
 */
public interface OnResponseListenerBase {

    <T> void onSuccess(T response);

    <T> void onFail(T response);
}
