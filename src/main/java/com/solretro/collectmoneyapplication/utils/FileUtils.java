/*
 * Builds the apk download path, shrinks and encodes bitmaps, and saves images to the photo
 * gallery. init must run before getInstance, which returns null until then. getBitmap reduces an
 * image before QR recognition, and bitmapToBase64 turns one into JPEG text. saveImageToGallery
 * uses MediaStore or a direct file write, depending on the Android version.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 文件与图片的保存
 */
public class FileUtils {
    /**
     * 识别二维码前图片的最大边长
     */
    private static final int MAX_DECODE_SIZE = 1024;
    private static FileUtils sInstance;
    private final Context mContext;

    private FileUtils(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new FileUtils(context.getApplicationContext());
    }

    public static FileUtils getInstance() {
        return sInstance;
    }

    /**
     * 下载的apk保存路径
     */
    public String getByFilePath(String name) {
        // getExternalFilesDir returns null when external storage is unavailable, in which case
        // internal storage is used.
        File dir = mContext.getExternalFilesDir("apk");
        if (dir == null) {
            dir = new File(mContext.getFilesDir(), "apk");
        }
        dir.mkdirs();
        // For example, the name "update" gives a path ending in apk/update.apk; mkdirs is harmless
        // when the directory already exists.
        return new File(dir, name + ".apk").getAbsolutePath();
    }

    public void deleteFilePath(String path) {
        if (path != null) {
            // The delete result is ignored, so a missing file is skipped silently.
            new File(path).delete();
        }
    }

    /**
     * 缩小过大的图片(识别二维码用)
     */
    public Bitmap getBitmap(Bitmap bitmap) {
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max <= MAX_DECODE_SIZE) {
            return bitmap;
        }
        // Scales by the longer side: a 4000x3000 image gives scale 0.256 and becomes 1024x768,
        // keeping the aspect ratio.
        float scale = (float) MAX_DECODE_SIZE / max;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * 图片转为jpg的base64
     */
    public String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the Base64 text on one line with no newline characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 保存图片到相册
     */
    public boolean saveImageToGallery(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        // The millisecond timestamp keeps file names distinct unless two saves fall in the same
        // millisecond.
        String fileName = "qr_code_" + System.currentTimeMillis() + ".jpg";
        try {
            // From Android Q the image is inserted through MediaStore into Pictures by relative
            // path, without writing the file directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    // A null stream counts as failure.
                    return out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, fileName);
            boolean save;
            try (OutputStream out = new FileOutputStream(file)) {
                save = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            // The scan makes the directly written file show in the gallery; it runs even when
            // compress reported failure.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            return save;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }
}
