/*
 * One shared instance handles WeChat sign-in and opens WeChat mini-program pages. Sign-in results
 * go asynchronously to the single listener set by setListener, read when the result arrives, so
 * replacing it in between changes who is told. Both paths first ask ThirdSDK whether WeChat is
 * installed and stop without calling WeChat when it is not.
 */
package com.solretro.thirdlibrary;

import android.text.TextUtils;

import com.solretro.thirdlibrary.listener.PlatformActionListener;
import com.solretro.thirdlibrary.utils.ThirdBean;
import com.solretro.thirdlibrary.utils.ThirdLog;
import com.tencent.mm.WeChatStandIn;

/**
 * 微信登录与微信小程序(收款码订单支付, 流量卡充值)
 */
public class ThirdLoginShare {
    /**
     * 微信的错误码: 用户取消, 发送失败
     */
    private static final int ERR_USER_CANCEL = -2;
    private static final int ERR_SENT_FAILED = -3;

    private static volatile ThirdLoginShare sThirdLoginShare;
    private PlatformActionListener<ThirdBean> mListener;

    public static ThirdLoginShare getInstance() {
        if (sThirdLoginShare == null) {
            synchronized (ThirdLoginShare.class) {
                if (sThirdLoginShare == null) {
                    sThirdLoginShare = new ThirdLoginShare();
                }
            }
        }
        return sThirdLoginShare;
    }

    private ThirdLoginShare() {
    }

    public void setListener(PlatformActionListener<ThirdBean> listener) {
        mListener = listener;
    }

    /**
     * 微信登录, 结果稍后回调给setListener设置的监听
     */
    public void wxLogin() {
        if (!ThirdSDK.getInstance().isWXAppInstalled()) {
            if (mListener != null) {
                // A missing WeChat is reported synchronously, inside wxLogin, as onError with the
                // send-failed code.
                mListener.onError(ERR_SENT_FAILED);
            }
            return;
        }
        ThirdLog.i("微信登录");
        WeChatStandIn.signIn(openId -> {
            ThirdLog.i("微信登录结果:" + openId);
            if (mListener == null) {
                return;
            }
            // A null or empty openId counts as a user cancel; any other value completes the login.
            if (TextUtils.isEmpty(openId)) {
                mListener.onCancel(ERR_USER_CANCEL);
            } else {
                mListener.onComplete(new ThirdBean(openId));
            }
        });
    }

    /**
     * 打开小程序支付收款码订单
     *
     * @param sn 订单号
     * @param id 订单id
     */
    public void wxAppletsQrCode(String sn, String id) {
        // sn and id are inserted as given, and the launch result is not returned to the caller.
        launchMiniProgram("pages/order/pay?sn=" + sn + "&id=" + id);
    }

    /**
     * 打开小程序为流量卡充值
     *
     * @return 是否已打开小程序
     */
    public boolean wxAppletsSim(int appVersionId, int appId, int type, String iccid) {
        // A null or empty iccid returns false before WeChat is even checked.
        if (TextUtils.isEmpty(iccid)) {
            return false;
        }
        return launchMiniProgram("pages/sim/recharge?appVersionId=" + appVersionId + "&appId=" + appId
                + "&type=" + type + "&iccid=" + iccid);
    }

    private boolean launchMiniProgram(String path) {
        if (!ThirdSDK.getInstance().isWXAppInstalled()) {
            ThirdLog.i("未安装微信:" + path);
            return false;
        }
        ThirdLog.i("打开微信小程序:" + path);
        return WeChatStandIn.launchMiniProgram(path);
    }
}
