/*
 * Builds Retrofit instances for APIService. Each call creates a new OkHttp client that has one
 * timeout for connect, read and write, an interceptor adding JSON, app and token headers, and a
 * Gson converter. The overloads without a base URL read HttpConfig.HTTP_API and refuse to build
 * when it is empty.
 */
package com.solretro.httplibrary;

import android.text.TextUtils;

import com.solretro.httplibrary.config.HttpConfig;
import com.solretro.httplibrary.utils.HttpLog;
import com.solretro.httplibrary.utils.SPHttp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtils {

    /**
     * 获取 Retrofit
     *
     * @return Retrofit
     */
    public static Retrofit getRetrofit() {
        // Fails fast with NullPointerException when no server address is configured, because
        // Retrofit cannot build without a base URL.
        if (TextUtils.isEmpty(HttpConfig.HTTP_API)) {
            throw new NullPointerException("请先设置服务器地址");
        }
        return getRetrofit(HttpConfig.HTTP_API, HttpConfig.HTTP_TIMEOUT);
    }

    /**
     * 获取 Retrofit
     *
     * @return Retrofit
     */
    public static Retrofit getRetrofit(int times) {
        if (TextUtils.isEmpty(HttpConfig.HTTP_API)) {
            throw new NullPointerException("请先设置服务器地址");
        }
        return getRetrofit(HttpConfig.HTTP_API, times);
    }

    /**
     * 获取 Retrofit
     *
     * @param baseUrl 域名
     * @param times   过期时间
     * @return Retrofit
     */
    public static Retrofit getRetrofit(String baseUrl, int times) {
        // times is in seconds and applies to all three timeouts. For example, 30 allows 30 s to
        // connect, 30 s per read and 30 s per write.
        final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(times, TimeUnit.SECONDS)
                .readTimeout(times, TimeUnit.SECONDS)
                .writeTimeout(times, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    // header() replaces any existing value of the same name, so these fixed values
                    // override ones already set on the request.
                    requestBuilder.header("Content-Type", "application/json");
                    requestBuilder.header("appId", String.valueOf(HttpConfig.APP_ID));
                    requestBuilder.header("companyNo", "1000");
                    requestBuilder.header("appVersionId", String.valueOf(HttpConfig.APP_VERSION_ID));
                    String token = SPHttp.getInstance().getToken();
                    if (!token.isEmpty()) {
                        requestBuilder.header("token", token);
                    }
                    Request request = requestBuilder.build();
                    // token 不写入日志
                    HttpLog.i("发送数据:headers:" + request.headers().newBuilder().removeAll("token").build().toString());
                    return chain.proceed(request);
                })

                .build();

        return new Retrofit.Builder()
                .client(mOkHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
