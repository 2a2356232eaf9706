/*
 * Uploads a local file to the server's "oss/" area as one HTTP PUT of its raw bytes, addressed
 * through OssConfigUtils.getOssUrl. logPath builds a per-user, time-stamped target path for log
 * files. The upload runs asynchronously; the listener receives the full URL only on a 2xx reply,
 * and every other outcome is only logged.
 */
package com.solretro.httplibrary.oss;

import android.content.Context;

import com.solretro.httplibrary.config.HttpConfig;
import com.solretro.httplibrary.utils.HttpLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 上传文件到 OSS
 */
public class OssUploadFilesUtils {
    /**
     * The write timeout is fixed at 60 seconds because the body is a whole file, while connect and
     * read use HTTP_TIMEOUT.
     */
    private final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(HttpConfig.HTTP_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(HttpConfig.HTTP_TIMEOUT, TimeUnit.SECONDS)
            .build();

    /**
     * @return 用户日志在 OSS 上的路径
     */
    public String logPath(long userId) {
        // Locale.US keeps the digits ASCII whatever the device language; for user 42 the result is
        // "app/log/42/" plus 14 digits of local time plus ".txt".
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return "app/log/" + userId + "/" + time + ".txt";
    }

    /**
     * @param serverPath OSS 路径
     * @param localPath  本地文件, 为空或不存在时不上传
     * @param listener   成功时回调文件地址, 可为 null
     */
    public void upAvatarOss(Context context, String serverPath, String localPath, OnOssConfigListener<String> listener) {
        // isFile also refuses a directory, so nothing is sent unless a regular file exists.
        if (localPath == null || !new File(localPath).isFile()) {
            HttpLog.e("上传文件不存在:" + localPath);
            return;
        }
        String url = OssConfigUtils.getOssUrl(serverPath);
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), new File(localPath));
        mOkHttpClient.newCall(new Request.Builder().url(url).put(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpLog.e("上传失败:" + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, so closing first only frees the connection; isSuccessful
                // still works because it checks just the status code.
                response.close();
                if (!response.isSuccessful()) {
                    HttpLog.e("上传失败:" + response);
                } else if (listener != null) {
                    listener.onSuccess(url);
                }
            }
        });
    }
}
