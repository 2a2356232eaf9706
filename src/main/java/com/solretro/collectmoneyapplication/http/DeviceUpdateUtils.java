/*
 * Checks whether the bound device has newer firmware than the version returned by
 * SP.getInstance().getDeviceVersion(), and caches the answer for one minute. checkUpdateDevice
 * either answers from the result of the last response or posts the current version to
 * postFirmwareChildList and handles the reply asynchronously. The outcome goes to
 * OnCheckUpdateListener.onUpdate, and a toast is shown when tips is true. mOldUpdateTime and
 * mOldUpdateBean are shared between calls and the response callbacks. A non-null bean means the
 * last response offered a newer version, and null means it did not.
 */
package com.solretro.collectmoneyapplication.http;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.BaseHttpBean;
import com.solretro.httplibrary.bean.UpdateBean;
import com.solretro.httplibrary.bean.UpdateListHttpBean;

import java.util.List;

/**
 * <p>Description  : DeviceUpdateUtils.
 */
public class DeviceUpdateUtils {

    /**
     * Time in ms when a response last refreshed the cache. It starts at 0, so the first call is
     * always far outside the one-minute window and goes to the network.
     */
    private long mOldUpdateTime;
    /**
     * Entry 0 of the last response list when that list had at least two entries. This is the bean
     * handed to the listener.
     */
    private UpdateBean mOldUpdateBean = null;
    private OnCheckUpdateListener mOnCheckUpdateListener;

    private Context mContext;
    private AppHttpUtils mAppHttpUtils;

    public DeviceUpdateUtils(Context context, OnCheckUpdateListener onCheckUpdateListener) {
        mContext = context;
        mAppHttpUtils = new AppHttpUtils();
        setOnCheckUpdateListener(onCheckUpdateListener);
    }

    public void setOnCheckUpdateListener(OnCheckUpdateListener onCheckUpdateListener) {
        mOnCheckUpdateListener = onCheckUpdateListener;
    }

    /**
     * tips only controls the toasts. Listener callbacks happen either way.
     */
    public void checkUpdateDevice(boolean tips) {
        String nowVersion = SP.getInstance().getDeviceVersion();
        if (TextUtils.isEmpty(nowVersion)) {
            //尚未绑定设备
            if (tips && mContext != null) {
                MyToast.makeText(mContext, R.string.unbound_device_hint, Toast.LENGTH_SHORT);
            }
            return;
        }
        // The window is 1*60*1000 = 60000 ms. For example, a call at t=10000 after a response at
        // t=0 gives 10000 < 60000, so the cached answer is used and no request is sent.
        if (System.currentTimeMillis() - mOldUpdateTime < 1 * 60 * 1000) {
            if (mOldUpdateBean != null) {
                // If the cached bean's version equals the current version, ignoring case, the
                // device counts as up to date. Otherwise the cached bean is delivered again.
                if (nowVersion.equalsIgnoreCase(mOldUpdateBean.getVersion())) {
                    if (tips) {
                        MyToast.makeText(mContext, mContext.getString(R.string.latest_version), Toast.LENGTH_SHORT);
                    }
                } else {
                    if (mOnCheckUpdateListener != null) {
                        mOnCheckUpdateListener.onUpdate(mOldUpdateBean);
                    }
                }
                return;
            }
            // No cached bean inside the window means the last response reported nothing newer.
            if (tips) {
                MyToast.makeText(mContext, mContext.getString(R.string.latest_version), Toast.LENGTH_SHORT);
            }
            return;
        }
        // The cache fields change only inside this callback, so calls made before the reply
        // arrives each send their own request.
        mAppHttpUtils.postFirmwareChildList(nowVersion, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T t) {
                super.onSuccess(t);
                if (t instanceof UpdateListHttpBean) {
                    // The timestamp is refreshed only for an UpdateListHttpBean. Any other success
                    // type leaves the cache unchanged, and the next call requests again.
                    mOldUpdateTime = System.currentTimeMillis();
                    List<UpdateBean> data = ((UpdateListHttpBean) t).getData();
                    // At least two entries are needed. Entry 0 becomes the cached bean sent to the
                    // listener, and entry 1's version and download URL are saved as the latest. A
                    // null or single-entry list is treated as no update.
                    if (data != null && data.size() > 1) {
                        //就有了最新版本
                        mOldUpdateBean = data.get(0);
                        UpdateBean updateBean = data.get(1);
                        String version = updateBean.getVersion();
                        String url = updateBean.getDownloadUrl();
                        L.iw("设备发现新版本:" + updateBean.toString());
                        SP.getInstance().setDeviceVersionLatest(version);
                        SP.getInstance().setDeviceVersionLatestUrl(url);
                        if (mOnCheckUpdateListener != null) {
                            mOnCheckUpdateListener.onUpdate(mOldUpdateBean);
                        }
                    } else {
                        L.i("设备没有新版本");
                        mOldUpdateBean = null;
                        // The latest-version value is cleared to an empty string when nothing
                        // newer is offered.
                        SP.getInstance().setDeviceVersionLatest("");
                        if (mOnCheckUpdateListener != null) {
                            mOnCheckUpdateListener.onUpdate(null);
                        }
                        if (tips) {
                            MyToast.makeText(mContext, R.string.latest_version, Toast.LENGTH_SHORT);
                        }
                    }
                }
            }

            @Override
            public <T> void onFail(T t) {
                L.i("设备更新接口异常");
                // Only status "9001" is handled here. It caches a no-update result and writes the
                // current version as both the device version and the latest version. Any other
                // failure goes to super.onFail with the cache untouched.
                if (t instanceof BaseHttpBean && "9001".equalsIgnoreCase(((BaseHttpBean) t).getStatus())) {
                    if (tips) {
                        MyToast.makeText(mContext, R.string.latest_version, Toast.LENGTH_SHORT);
                    }
                    mOldUpdateTime = System.currentTimeMillis();
                    mOldUpdateBean = null;
                    SP.getInstance().setDeviceVersionLatest(nowVersion);
                    SP.getInstance().setDeviceVersion(nowVersion);
                    if (mOnCheckUpdateListener != null) {
                        mOnCheckUpdateListener.onUpdate(null);
                    }
                } else {
                    super.onFail(t);
                }
            }
        });
    }


    public interface OnCheckUpdateListener {
        void onUpdate(UpdateBean updateBean);
    }
}
