package com.solretro.collectmoneyapplication.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;


public class FileProvider7 {


    /**
     * 获取Uri
     */

    public static Uri getUriForFile(Context context, File file) {
        Uri fileUri = null;
        // Any exception, such as FileProvider rejecting a file outside its configured paths, is
        // logged and null is returned, so callers must check for null.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = getUriForFile24(context, file);
            } else {
                fileUri = Uri.fromFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileUri;
    }

    private static Uri getUriForFile24(Context context, File file) {
        return FileProvider.getUriForFile(context
                , context.getPackageName() + ".fileProvider"
                , file);
    }
}
