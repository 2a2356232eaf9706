/*
 * Lazily created singleton that records whether the AiLink SDK key check passed. The public init
 * passes empty credentials, so the check is skipped and isInitOk reports true. The private
 * overload checks a non-empty key and secret against the package name and throws SecurityException
 * on a mismatch.
 */
package com.solretro.blelibrary;

import android.content.Context;
import android.text.TextUtils;

import com.pinwang.ailinkble.AiLinkPwdUtil;

public class AILinkSDK {
    private static AILinkSDK mAiFitSDK;

    public static synchronized AILinkSDK getInstance() {
        if (mAiFitSDK == null) {
            mAiFitSDK = new AILinkSDK();
        }
        return mAiFitSDK;
    }

    private boolean mInitOk = false;

    public void init(Context mContext) {
        init(mContext, "", "");
    }

    private void init(Context mContext, String secret, String key) {
        // If either credential is empty, validation is skipped and initialization counts as
        // successful.
        if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(key)) {
            mInitOk = true;
        } else {
            if (mContext == null) {
                mInitOk = false;
            } else {
                //验证
                mInitOk = AiLinkPwdUtil.checkAppKey(mContext.getPackageName(), key, secret);
            }
            // Both a null context and a failed key check lead here, so a failed check always
            // throws.
            if (!mInitOk) {
                throw new SecurityException("请确认key,secret,以及包名是否正确.(Please confirm that the key, secret, and package name are correct.)");
            }
        }
    }

    public boolean isInitOk() {
        return mInitOk;
    }

}
