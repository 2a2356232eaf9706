package com.tencent.mm;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WeChat app (com.tencent.mm) as thirdlibrary reaches it through the WeChat
 * OpenSDK: sign-in (SendAuth) and the mini-program launch (WXLaunchMiniProgram), neither of which
 * can be had here.
 * Sign-in answers with the openId set by setOpenId, else the system property "wechat.openId";
 * with neither the user cancels. The mini-program (order and SIM payment) is billing: a launch is
 * only recorded and pays nothing; only a test may mark an order paid, on the API server stand-in.
 * Whether WeChat counts as installed is the package manager's answer for "com.tencent.mm".
 */
public final class WeChatStandIn {

    public interface AuthCallback {
        /**
         * @param openId the signed-in user's openId, or null when the user cancelled
         */
        void onAuth(String openId);
    }

    private static volatile String sOpenId;
    private static final List<String> sMiniProgramPaths = new CopyOnWriteArrayList<>();

    private WeChatStandIn() {
    }

    public static void setOpenId(String openId) {
        sOpenId = openId;
    }

    /**
     * The answer arrives later on the main thread, as WeChat's does.
     */
    public static void signIn(AuthCallback callback) {
        String openId = sOpenId != null ? sOpenId : System.getProperty("wechat.openId");
        new Handler(Looper.getMainLooper()).post(() -> callback.onAuth(openId));
    }

    /**
     * Records the launch (nothing is paid) and accepts it, as WeChat does.
     */
    public static boolean launchMiniProgram(String path) {
        sMiniProgramPaths.add(path);
        return true;
    }

    /**
     * Every mini-program path launched so far (a live list: tests may clear it).
     */
    public static List<String> getMiniProgramPaths() {
        return sMiniProgramPaths;
    }
}
