/*
 * Reads the saved user token from SharedPreferences. init must run before getInstance, which
 * returns null until then; the instance keeps the application context, so it never holds an
 * Activity.
 */
package com.solretro.httplibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 网络库读取的SP: 与 app 的 SP 同一文件和 key(SP.setToken 写入 token)
 */
public class SPHttp {
    private static final String FILE_NAME = "app_data";
    private static final String USER_TOKEN = "USER_TOKEN";

    private static SPHttp instance;
    private final SharedPreferences sp;

    private SPHttp(Context context) {
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (instance == null) {
            synchronized (SPHttp.class) {
                if (instance == null) {
                    instance = new SPHttp(context.getApplicationContext());
                }
            }
        }
    }

    public static SPHttp getInstance() {
        return instance;
    }

    /**
     * @return token, 没有时为 ""
     */
    public String getToken() {
        String token = sp.getString(USER_TOKEN, "");
        // Guards against a stored null, so callers get a non-null string.
        return token == null ? "" : token;
    }
}
