package com.solretro.collectmoneyapplication.utils;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * 选择图片与裁剪
 */
public class PhotoUtils {

    /**
     * 打开相册选择图片
     */
    public static Intent openPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /**
     * 裁剪后头像的保存文件
     */
    public static File getAvatarImageFile(Context context) throws IOException {
        // getExternalCacheDir returns null when shared storage isn't available, so the internal
        // cache dir is used instead.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The name is fixed, so every call returns the same path and each crop result replaces the
        // previous one.
        File file = new File(dir, "avatar.jpg");
        // An existing file is reused. IOException is thrown only when the file is missing and
        // createNewFile fails.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("创建文件失败:" + file.getPath());
        }
        return file;
    }

    public static Uri getFileUri(Context context, File file) {
        return FileProvider7.getUriForFile(context, file);
    }

    /**
     * 裁剪图片, 结果写入outUri(android 11以上)
     */
    public static Intent startPhotoZoom(Uri uri, Uri outUri, int size) {
        Intent intent = getZoomIntent(uri, size);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // Grant flags apply to Uris in the intent's data and ClipData, not to extras. The output
        // Uri is therefore also put in ClipData so FLAG_GRANT_WRITE_URI_PERMISSION reaches the
        // cropping app.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outUri));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * 裁剪图片, 结果写入outPath
     */
    public static Intent startPhotoZoom(Uri uri, String outPath, int size) {
        Intent intent = getZoomIntent(uri, size);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outPath)));
        return intent;
    }

    private static Intent getZoomIntent(Uri uri, int size) {
        // Implicit crop action. Whichever app handles it reads the extras below: a 1:1 aspect, a
        // size×size output, and "return-data" false so the result comes back through EXTRA_OUTPUT
        // rather than as a bitmap in the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }
}
