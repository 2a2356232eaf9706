package com.alibaba.sdk.android.push;

import android.content.Context;

/**
 * Stand-in for the Alibaba Cloud push SDK (com.aliyun.ams:alicloud-android-push), which no
 * registry here serves: only the members AliPushUtils and AlipushReceiver use.
 * Got from PushServiceFactory.getCloudPushService().
 */
public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    void addAlias(String alias, CommonCallback callback);

    void removeAlias(String alias, CommonCallback callback);
}
