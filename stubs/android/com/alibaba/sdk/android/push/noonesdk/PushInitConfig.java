package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

/**
 * Stand-in for the Alibaba Cloud push SDK (com.aliyun.ams:alicloud-android-push), which no
 * registry here serves: only the members AliPushUtils and AlipushReceiver use.
 * The stand-in needs no keys, so the config carries nothing.
 */
public class PushInitConfig {

    public static class Builder {
        public Builder application(Application application) {
            return this;
        }

        public Builder appKey(String appKey) {
            return this;
        }

        public Builder appSecret(String appSecret) {
            return this;
        }

        public PushInitConfig build() {
            return new PushInitConfig();
        }
    }
}
