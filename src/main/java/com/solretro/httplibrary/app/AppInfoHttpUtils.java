/*
 * Sends the app-level requests. Each post method builds a request-body map, gets the current
 * service from AppRetrofitUtils, and passes the call with its response class to the inherited
 * post. downloadFile instead enqueues a streaming GET itself. On success it hands the listener a
 * body wrapped so that reading it reports percent progress to that same listener.
 */
package com.solretro.httplibrary.app;

import com.solretro.httplibrary.HttpBaseUtils;
import com.solretro.httplibrary.app.bean.AppConfigurationInfoHttpBean;
import com.solretro.httplibrary.app.bean.AppStartImageBean;
import com.solretro.httplibrary.app.bean.AppUpdateListHttpBean;
import com.solretro.httplibrary.listener.OnResponseDownloadListener;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.httplibrary.utils.HttpLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * app 信息请求
 */
public class AppInfoHttpUtils extends HttpBaseUtils {

    /**
     * 启动图
     */
    public void postGetSysAppLoad(OnResponseListenerBase onResponseListenerBase) {
        // The start-image request sends an empty map as its body.
        Map<String, Object> map = new HashMap<>();
        post(onResponseListenerBase, AppStartImageBean.class, AppRetrofitUtils.getAPIService().postGetSysAppLoad(map));
    }

    /**
     * 配置中心
     *
     * @param type 1 服务协议, 2 隐私政策, 3 使用帮助, 4 常见问题
     */
    public void postAppConfigurationInfo(String type, OnResponseListenerBase onResponseListenerBase) {
        Map<String, Object> map = new HashMap<>();
        // Sent unchanged as configType, so any string the caller passes reaches the server as is.
        map.put("configType", type);
        post(onResponseListenerBase, AppConfigurationInfoHttpBean.class, AppRetrofitUtils.getAPIService().postAppConfigurationInfo(map));
    }

    /**
     * 最新版本(app 或设备固件)
     */
    public void postGetSysAppVersionPage(String appKey, String appSecret, OnResponseListenerBase onResponseListenerBase) {
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", appKey);
        map.put("appSecret", appSecret);
        // Asks for page 1 with one entry per page, so only a single version entry is requested.
        map.put("start", 1);
        map.put("pageSize", 1);
        post(onResponseListenerBase, AppUpdateListHttpBean.class, AppRetrofitUtils.getAPIService().postGetSysAppVersionPage(map));
    }

    /**
     * 下载文件, 读取返回的 ResponseBody 时回调进度
     */
    public void downloadFile(String url, OnResponseDownloadListener listener) {
        // enqueue runs the call asynchronously; one of the two callbacks below then reports the
        // result.
        AppRetrofitUtils.getAPIService().downloadFile(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-success status or an absent body goes to onFail; progress only arrives
                // later, while the caller reads the wrapped body.
                if (response.isSuccessful() && response.body() != null) {
                    listener.onSuccess(new ProgressResponseBody(response.body(), listener));
                } else {
                    HttpLog.e("下载异常:" + response);
                    // No error object is passed; the detail is only written to the log.
                    listener.onFail(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                HttpLog.e("下载异常:" + t);
                listener.onFail(null);
            }
        });
    }

    /**
     * Delegates type and length to the real body but returns a buffered source whose reads report
     * progress.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        private final BufferedSource mSource;

        ProgressResponseBody(ResponseBody body, OnResponseDownloadListener listener) {
            mBody = body;
            mSource = Okio.buffer(new ForwardingSource(body.source()) {
                // Running total of bytes read across all reads of this source.
                long read;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // super.read returns the number of bytes moved into sink, or -1 once the body
                    // is exhausted.
                    long count = super.read(sink, byteCount);
                    long length = mBody.contentLength();
                    // The -1 end marker is not added, or the total would drop by one.
                    if (count > 0) {
                        read += count;
                    }
                    // contentLength is -1 when the length is unknown, and then no progress is
                    // reported at all.
                    if (length > 0) {
                        // With length 2000 and 500 bytes read so far this reports 25.0; the final
                        // -1 read reports 100.
                        listener.schedule(count == -1 ? 100f : read * 100f / length);
                    }
                    return count;
                }
            });
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            return mSource;
        }
    }
}
