/*
 * Fetches the start image URL and several H5 page URLs from the remote configuration service and
 * saves each one through SP, so that other code can later read the latest value without waiting.
 * Each refresh method sends its own asynchronous request through the shared mAppInfoHttpUtils. Its
 * anonymous OnResponseListenerIm picks a URL from the response and normalizes it before storing
 * it. A value not starting with "http" gets URL_PREFIX put in front, and an absolute value
 * containing URL_PREFIX_OLD has that part replaced by URL_PREFIX. Nothing is returned, and the
 * methods share no other state, so they can be called in any order.
 */
package com.solretro.collectmoneyapplication.http;

import android.text.TextUtils;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.app.AppInfoHttpUtils;
import com.solretro.httplibrary.app.bean.AppConfigurationInfoBean;
import com.solretro.httplibrary.app.bean.AppConfigurationInfoHttpBean;
import com.solretro.httplibrary.app.bean.AppStartImageBean;
import com.google.gson.Gson;

import java.util.List;

/**
 * 远程配置中心：获取各类配置信息的工具类
 * 这里使用异步方式，静默更新获取各类信息
 * 然后在使用的地方直接调用一些API去获取
 * 那些最新的信息
 */
public class AppConfigurationInfoUtils {
    /**
     * Only looked for inside URLs that already start with "http"; every occurrence is swapped for
     * URL_PREFIX.
     */
    private static final String URL_PREFIX_OLD = "https://oldres.vendor.example/";//旧的域名(前缀)
    /**
     * Prepended to relative paths from the server, e.g. "img/a.png" becomes URL_PREFIX +
     * "img/a.png", with no slash added or removed.
     */
    private static final String URL_PREFIX = "https://res.vendor.example/";//新统一的域名
    /**
     * Created on the first refresh call and then reused by all five methods; the creation is not
     * synchronized.
     */
    private AppInfoHttpUtils mAppInfoHttpUtils;

    /**
     * 刷新启动图片地址
     */
    public void refreshStartImage() {
        if (mAppInfoHttpUtils == null) {
            mAppInfoHttpUtils = new AppInfoHttpUtils();
        }
        // A response that is not an AppStartImageBean is ignored, and nothing is overridden for
        // failures, so a failed request leaves the previously saved image in SP.
        mAppInfoHttpUtils.postGetSysAppLoad(new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                if (bean instanceof AppStartImageBean) {
                    List<AppStartImageBean.DataEntity> appStartImageList = ((AppStartImageBean) bean).getData();
                    // Only the first entry is used; a null or empty list gives "", which skips the
                    // save below so the old stored URL stays.
                    String mAppStartImageUrl = appStartImageList != null && appStartImageList.size() > 0 ? appStartImageList.get(0).getLoadImgUrl() : "";
                    if (!TextUtils.isEmpty(mAppStartImageUrl)) {
                        // startsWith("http") also matches "https", so both absolute forms skip the
                        // prefix and only go through the old-domain replacement.
                        if (!mAppStartImageUrl.startsWith("http")) {
                            //因为 后台返回的URL地址有http地址也有不包含http的地址
                            mAppStartImageUrl = URL_PREFIX + mAppStartImageUrl;
                        } else if (mAppStartImageUrl.contains(URL_PREFIX_OLD)) {
                            //旧域名统一替换为新域名
                            mAppStartImageUrl = mAppStartImageUrl.replace(URL_PREFIX_OLD, URL_PREFIX);
                        }
                        SP.getInstance().setAppStartImage(mAppStartImageUrl);
                    }
                    // Logged even when the URL was empty and nothing was saved.
                    L.i("请求启动图成功:" + mAppStartImageUrl);
                }
            }
        });

    }

    /**
     * 刷新使用帮助的H5地址
     */
    public void refreshUseHelp() {
        if (mAppInfoHttpUtils == null) {
            mAppInfoHttpUtils = new AppInfoHttpUtils();
        }
        // The string "3" is the configuration type sent to the server for this request.
        mAppInfoHttpUtils.postAppConfigurationInfo("3", new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                if (bean instanceof AppConfigurationInfoHttpBean) {
                    List<AppConfigurationInfoBean> list = ((AppConfigurationInfoHttpBean) bean).getData().getList();
                    //默认的使用帮助H5地址
                    String useHelp = "https://iot-resource.vendor.example/collectMoney/help/collectMoney_help.html";
                    //配置中可能返回多个地址,取显示位置为"APP使用帮助"的那个
                    if (list != null && list.size() > 0) {
                        for (AppConfigurationInfoBean appConfigurationInfoBean : list) {
                            if (appConfigurationInfoBean.getAppShowLocation().equalsIgnoreCase("APP使用帮助")) {
                                useHelp = appConfigurationInfoBean.getAppContext();
                                // The matched entry is removed so that the JSON saved below holds
                                // only the remaining entries. The break right after remove ends
                                // the for-each before its iterator advances again, which would
                                // otherwise throw ConcurrentModificationException.
                                list.remove(appConfigurationInfoBean);
                                break;
                            }
                        }
                    }

                    // Writing "" when nothing remains clears a list saved by an earlier call
                    // instead of leaving it stale.
                    if (list != null && list.size() > 0) {
                        //其余的使用帮助地址
                        String useHelpListStr = new Gson().toJson(list);
                        SP.getInstance().setMergeQrCodeUseHelp(useHelpListStr);
                    } else {
                        SP.getInstance().setMergeQrCodeUseHelp("");
                    }

                    //使用帮助
                    if (!TextUtils.isEmpty(useHelp)) {
                        if (!useHelp.startsWith("http")) {
                            //因为 后台返回的URL地址有http地址也有不包含http的地址
                            useHelp = URL_PREFIX + useHelp;
                        } else if (useHelp.contains(URL_PREFIX_OLD)) {
                            //旧域名统一替换为新域名
                            useHelp = useHelp.replace(URL_PREFIX_OLD, URL_PREFIX);
                        }
                        // Skipped only when the matched entry's content is empty; the default is
                        // never empty.
                        SP.getInstance().setAppUseHelp(useHelp);
                    }
                    L.i("请求使用帮助成功:" + useHelp);
                }
            }
        });
    }

    /**
     * 刷新常见问题的H5地址
     */
    public void refreshFaq() {
        if (mAppInfoHttpUtils == null) {
            mAppInfoHttpUtils = new AppInfoHttpUtils();
        }
        // Sends type "4"; only the first returned entry is used, with no location matching as in
        // refreshUseHelp.
        mAppInfoHttpUtils.postAppConfigurationInfo("4", new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                if (bean instanceof AppConfigurationInfoHttpBean) {
                    List<AppConfigurationInfoBean> list = ((AppConfigurationInfoHttpBean) bean).getData().getList();
                    // The default applies only to a null or empty list; a first entry with empty
                    // content leaves faq empty, so nothing is saved.
                    String faq = list != null && list.size() > 0 ? list.get(0).getAppContext() : "https://iot-resource.vendor.example/collectMoney/help/collectMoney_help.html";
                    if (!TextUtils.isEmpty(faq)) {
                        if (!faq.startsWith("http")) {
                            //因为 后台返回的URL地址有http地址也有不包含http的地址
                            faq = URL_PREFIX + faq;
                        } else if (faq.contains(URL_PREFIX_OLD)) {
                            //旧域名统一替换为新域名
                            faq = faq.replace(URL_PREFIX_OLD, URL_PREFIX);
                        }
                        SP.getInstance().setAppFaq(faq);
                    }
                    L.i("请求常见问题成功:" + faq);
                }
            }
        });
    }


    /**
     * 刷新隐私协议的H5地址
     */
    public void refreshPrivacyAgreement() {
        if (mAppInfoHttpUtils == null) {
            mAppInfoHttpUtils = new AppInfoHttpUtils();
        }
        // Sends type "2"; its default starts with "http", so normalization leaves it unchanged.
        mAppInfoHttpUtils.postAppConfigurationInfo("2", new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                if (bean instanceof AppConfigurationInfoHttpBean) {
                    List<AppConfigurationInfoBean> list = ((AppConfigurationInfoHttpBean) bean).getData().getList();
                    // First entry wins, as in refreshFaq; empty content in it means no save.
                    String privacyAgreement = list != null && list.size() > 0 ? list.get(0).getAppContext() : "http://res.vendor.example/agreement/collectmoney/privacypolicy.html";
                    if (!TextUtils.isEmpty(privacyAgreement)) {
                        if (!privacyAgreement.startsWith("http")) {
                            //因为 后台返回的URL地址有http地址也有不包含http的地址
                            privacyAgreement = URL_PREFIX + privacyAgreement;
                        } else if (privacyAgreement.contains(URL_PREFIX_OLD)) {
                            //旧域名统一替换为新域名
                            privacyAgreement = privacyAgreement.replace(URL_PREFIX_OLD, URL_PREFIX);
                        }
                        SP.getInstance().setAppPrivacyAgreement(privacyAgreement);
                    }
                    L.i("请求隐私协议成功:" + privacyAgreement);
                }
            }
        });
    }


    /**
     * 刷新服务协议的H5地址
     */
    public void refreshServiceAgreement() {
        if (mAppInfoHttpUtils == null) {
            mAppInfoHttpUtils = new AppInfoHttpUtils();
        }
        // Sends type "1"; handling matches refreshPrivacyAgreement except for the default URL and
        // the SP setter.
        mAppInfoHttpUtils.postAppConfigurationInfo("1", new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T bean) {
                super.onSuccess(bean);
                if (bean instanceof AppConfigurationInfoHttpBean) {
                    List<AppConfigurationInfoBean> list = ((AppConfigurationInfoHttpBean) bean).getData().getList();
                    String serviceAgreement = list != null && list.size() > 0 ? list.get(0).getAppContext() : "http://res.vendor.example/agreement/collectmoney/service_agreement.html";
                    if (!TextUtils.isEmpty(serviceAgreement)) {
                        if (!serviceAgreement.startsWith("http")) {
                            //因为 后台返回的URL地址有http地址也有不包含http的地址
                            serviceAgreement = URL_PREFIX + serviceAgreement;
                        } else if (serviceAgreement.contains(URL_PREFIX_OLD)) {
                            //旧域名统一替换为新域名
                            serviceAgreement = serviceAgreement.replace(URL_PREFIX_OLD, URL_PREFIX);
                        }
                        SP.getInstance().setAppServiceAgreement(serviceAgreement);
                    }
                    L.i("请求服务条款成功:" + serviceAgreement);
                }
            }
        });
    }

}
