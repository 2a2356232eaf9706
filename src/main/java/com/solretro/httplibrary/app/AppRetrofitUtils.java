/*
 * Declares the Retrofit interface for the start-image, configuration, version and download
 * endpoints, and hands out one shared implementation of it. getAPIService builds that
 * implementation from RetrofitUtils. It rebuilds it whenever HttpConfig.HTTP_API differs from the
 * address used for the last build, so a changed server address takes effect on the next call.
 */
package com.solretro.httplibrary.app;

import com.solretro.httplibrary.RetrofitUtils;
import com.solretro.httplibrary.app.bean.AppConfigurationInfoHttpBean;
import com.solretro.httplibrary.app.bean.AppStartImageBean;
import com.solretro.httplibrary.app.bean.AppUpdateListHttpBean;
import com.solretro.httplibrary.config.HttpConfig;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * app 信息接口(启动图、配置中心、版本)
 */
public class AppRetrofitUtils {
    /**
     * app 版本查询的 key/secret
     */
    public static String APP_KEY = "app54";
    /**
     * Static and not final, so these values can be reassigned at run time.
     */
    public static String APP_SECRET = "app54-secret";
    /**
     * 设备 OTA 版本查询的 key/secret
     */
    public static String DEVICE_LM04_KEY_OTA = "lm04-ota";
    public static String DEVICE_LM04_SECRET_OTA = "lm04-ota-secret";
    public static String DEVICE_LM02B_KEY_OTA = "lm02b-ota";
    public static String DEVICE_LM02B_SECRET_OTA = "lm02b-ota-secret";

    private static AppAPIService sAppAPIService;
    /**
     * Address HTTP_API held at the last build; it is set together with the service, so it is
     * non-null whenever the service is.
     */
    private static String sBaseUrl;

    /**
     * 服务器地址改变后重新创建
     */
    public static synchronized AppAPIService getAPIService() {
        // The null test comes first, so sBaseUrl is never read before the first build.
        if (sAppAPIService == null || !sBaseUrl.equals(HttpConfig.HTTP_API)) {
            sAppAPIService = RetrofitUtils.getRetrofit().create(AppAPIService.class);
            sBaseUrl = HttpConfig.HTTP_API;
        }
        return sAppAPIService;
    }

    public interface AppAPIService {
        @POST("sysAppLoad/getSysAppLoad")
        Call<AppStartImageBean> postGetSysAppLoad(@Body Map<String, Object> map);

        @POST("appConfiguration/getAppConfigurationInfo")
        Call<AppConfigurationInfoHttpBean> postAppConfigurationInfo(@Body Map<String, Object> map);

        @POST("sysAppVersion/getSysAppVersionPage")
        Call<AppUpdateListHttpBean> postGetSysAppVersionPage(@Body Map<String, Object> map);

        @Streaming
        @GET
        Call<ResponseBody> downloadFile(@Url String url);
    }
}
