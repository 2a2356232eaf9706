/*
 * Fetches a JSON file from the server's "oss/" path and turns it into an OssConfigBean. One shared
 * instance owns the OkHttpClient, and getOssUrl is also used by OssUploadFilesUtils to build
 * upload addresses. The request runs asynchronously on OkHttp's threads, and the listener hears
 * only of success; every failure is logged and dropped.
 */
package com.solretro.httplibrary.oss;

import com.google.gson.Gson;
import com.solretro.httplibrary.config.HttpConfig;
import com.solretro.httplibrary.oss.bean.OssConfigBean;
import com.solretro.httplibrary.utils.HttpLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 读取 OSS 上的配置文件(JSON)
 */
public class OssConfigUtils {
    private static OssConfigUtils instance;
    /**
     * Timeouts are read from HttpConfig.HTTP_TIMEOUT when the singleton is first created, so later
     * changes to that value do not reach this client.
     */
    private final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(HttpConfig.HTTP_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(HttpConfig.HTTP_TIMEOUT, TimeUnit.SECONDS)
            .build();

    public static synchronized OssConfigUtils getInstance() {
        if (instance == null) {
            instance = new OssConfigUtils();
        }
        return instance;
    }

    /**
     * OSS 地址
     */
    static String getOssUrl(String path) {
        // Plain concatenation: HTTP_API "X/" with path "a.json" gives "X/oss/a.json"; before init,
        // HTTP_API is null and the text starts with "null".
        return HttpConfig.HTTP_API + "oss/" + path;
    }

    /**
     * @param path     文件在 OSS 上的路径
     * @param listener 成功时在子线程回调
     */
    public void getOssFileConfig(String path, OnOssConfigListener<OssConfigBean> listener) {
        Request request = new Request.Builder().url(getOssUrl(path)).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpLog.e("读取配置失败:" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        HttpLog.e("读取配置失败:" + response);
                        return;
                    }
                    // Gson returns null for an empty body, and that null is passed on to the
                    // listener; malformed JSON throws a RuntimeException, caught below.
                    OssConfigBean bean = new Gson().fromJson(response.body().string(), OssConfigBean.class);
                    if (listener != null) {
                        listener.onSuccess(bean);
                    }
                } catch (RuntimeException e) {
                    HttpLog.e("配置解析失败:" + e);
                } finally {
                    // Closing in finally releases the connection on every path, including the
                    // early return.
                    response.close();
                }
            }
        });
    }
}
