/*
 * Result callback; ThirdLoginShare reports an openId, a missing WeChat (-3) or a cancellation
 * (-2).
 */
package com.solretro.thirdlibrary.listener;

/**
 * 三方平台操作结果
 */
public interface PlatformActionListener<T> {
    void onComplete(T t);

    /**
     * @param errCode 微信返回的错误码
     */
    void onError(int errCode);

    void onCancel(int errCode);
}
