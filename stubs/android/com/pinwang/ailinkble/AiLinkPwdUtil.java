package com.pinwang.ailinkble;

/**
 * Stand-in for the BLE chip vendor's SDK class com.pinwang.ailinkble.AiLinkPwdUtil (a vendor jar
 * that no registry serves); only the member AILinkSDK calls.
 * The vendor checks an app key and secret against its own records. There is no vendor server
 * here, so no key can be verified and every key is refused.
 */
public final class AiLinkPwdUtil {

    private AiLinkPwdUtil() {
    }

    public static boolean checkAppKey(String packageName, String key, String secret) {
        return false;
    }
}
