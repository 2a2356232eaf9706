/*
 * Copies an OkHttp response body to a file on a newly started thread for each call. It then
 * reports the absolute path, or null on any failure, through OnSaveListener on that same
 * background thread.
 */
package com.solretro.httplibrary.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * 把下载的内容写入文件(在子线程中)
 */
public class DownloadFileUtils {

    public interface OnSaveListener {
        /**
         * @param savePath 保存的路径, 失败为 null
         */
        void onResult(String savePath);
    }

    public void writeResponseBodyToDisk(ResponseBody body, String path, OnSaveListener listener) {
        new Thread(() -> {
            String savePath = null;
            File file = new File(path);
            File parent = file.getParentFile();
            // Missing parent directories are created first; if that fails, opening the stream
            // throws and the result is null.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                savePath = file.getAbsolutePath();
            } catch (Exception e) {
                HttpLog.e("保存文件失败:" + e);
            } finally {
                // The body is closed on success and failure alike, after the streams have been
                // closed.
                body.close();
            }
            if (listener != null) {
                listener.onResult(savePath);
            }
        }).start();
    }
}
