package com.solretro.httplibrary.listener;

/**
 * 下载回调, schedule 为进度(0-100)
 */
public interface OnResponseDownloadListener extends OnResponseListenerBase {

    <T> void schedule(float schedule);
}
