/*
 * Sends a Retrofit Call asynchronously and turns the reply into a listener callback. It logs the
 * outgoing URL and body, enqueues the call and records the server clock from the Date header. It
 * calls onSuccess only for a BaseHttpBean whose status is "1", and onFail otherwise, passing null
 * when no bean could be read.
 */
package com.solretro.httplibrary;

import android.text.TextUtils;

import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.httplibrary.utils.HttpLog;
import com.google.gson.Gson;
import com.google.gson.internal.Primitives;

import java.nio.charset.Charset;
import java.util.Date;

import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpBaseUtils {
    /**
     * Last server time in epoch milliseconds, taken from the Date header of successful responses;
     * until one arrives it holds the device clock at class load.
     */
    public static volatile long mServerTime = System.currentTimeMillis();

    protected <T> void post(OnResponseListenerBase listener, Class<T> clazz, Call<T> call) {
        try {
            // The body is copied into a separate buffer only for logging, and any failure here is
            // caught so the call is still enqueued.
            Buffer buffer =new Buffer();
            Request request = call.request();
            RequestBody requestBody = request.body();
            if (requestBody != null){
                requestBody.writeTo(buffer);
                HttpLog.i("发送数据:url:" + call.request().url().toString() + "\nbody:" + buffer.readString(Charset.defaultCharset()));
            }else{
                HttpLog.i("发送数据:" + request.toString());
            }
        } catch (Exception e) {
            HttpLog.i("发送数据:解析失败");
            e.printStackTrace();
        }
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // With no listener, the response is neither logged nor handled.
                if (listener != null) {
                    HttpLog.i("接收数据:url:" + call.request().url().toString() + "\n onSuccess: " + new Gson().toJson(response.body()));
                    if (response.isSuccessful()) {
                        Date serverTime = response.headers().getDate("Date");
                        if (serverTime != null) {
                            mServerTime = serverTime.getTime();
                        }
                        Object bean = getBean(response,clazz);
                        if (bean instanceof BaseHttpBean) {
                            String status = ((BaseHttpBean) bean).getStatus();
                            // Any other status, including null or empty, goes to onFail with the
                            // bean itself, so the caller can still read its fields.
                            if (((!TextUtils.isEmpty(status)) && status.equals("1"))) {
                                listener.onSuccess(bean);
                            } else {
                                listener.onFail(bean);
                            }
                        } else {//异常数据
                            HttpLog.e("异常:" + response.toString());
                            listener.onFail(null);
                        }

                    } else {
                        // Non-2xx replies end here with null, and their error body is not parsed.
                        HttpLog.e("异常:" + response.toString());
                        listener.onFail(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                HttpLog.e("异常:url=" + call.request().url().toString() + " ||" + t.toString());
                if (listener != null) {
                    listener.onFail(null);
                }
            }
        });
    }

    /**
     * A present body is cast to clazz; Primitives.wrap only maps primitive classes to their boxed
     * forms. Without a body, the error body's JSON is parsed instead, and any exception, such as a
     * missing error body, yields null.
     */
    private <T> T getBean(Response response, Class<T> clazz ) {
        if (response.body() != null) {
            return Primitives.wrap(clazz).cast(response.body());
        } else {
            try {
                return new Gson().fromJson(response.errorBody().string(), clazz);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
