package com.alibaba.sdk.android.push;

/**
 * Stand-in for the Alibaba Cloud push SDK (com.aliyun.ams:alicloud-android-push), which no
 * registry here serves: only the members AliPushUtils and AlipushReceiver use.
 */
public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
