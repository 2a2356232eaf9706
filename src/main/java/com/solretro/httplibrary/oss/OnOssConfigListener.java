package com.solretro.httplibrary.oss;

/**
 * OSS 配置文件回调, 失败时不回调
 */
public interface OnOssConfigListener<T> {
    void onSuccess(T t);
}
