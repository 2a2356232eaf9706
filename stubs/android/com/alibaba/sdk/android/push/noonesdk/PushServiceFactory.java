package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the Alibaba Cloud push SDK (com.aliyun.ams:alicloud-android-push), which no
 * registry here serves: only the members AliPushUtils and AlipushReceiver use.
 * The push service works with or without init; it registers at once and keeps this device's
 * aliases, which getAliases() shows (a live set: tests may clear it). Messages come through
 * MessageReceiver.deliver.
 */
public class PushServiceFactory {

    private static final Set<String> sAliases = new CopyOnWriteArraySet<>();

    private static final CloudPushService sCloudPushService = new CloudPushService() {
        @Override
        public void register(Context context, CommonCallback callback) {
            if (callback != null) {
                callback.onSuccess("success");
            }
        }

        @Override
        public void addAlias(String alias, CommonCallback callback) {
            sAliases.add(alias);
            if (callback != null) {
                callback.onSuccess(alias);
            }
        }

        @Override
        public void removeAlias(String alias, CommonCallback callback) {
            sAliases.remove(alias);
            if (callback != null) {
                callback.onSuccess(alias);
            }
        }
    };

    public static void init(PushInitConfig config) {
    }

    public static CloudPushService getCloudPushService() {
        return sCloudPushService;
    }

    public static Set<String> getAliases() {
        return sAliases;
    }
}
