/*
 * Builds QR code bitmaps from text, optionally with a logo stamped in the centre, and reads QR
 * codes or other barcodes back out of bitmaps or raw luminance data. Encoding runs content through
 * QRCodeWriter into a BitMatrix, then copies it pixel by pixel into an ARGB bitmap. Decoding turns
 * a bitmap into an RGBLuminanceSource and passes it to decode, which tries HybridBinarizer first
 * and GlobalHistogramBinarizer second. Every call builds its own writer or reader, so calls share
 * no state.
 */
package com.solretro.zxinglibrary.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码生成与解析
 */
public class CodeUtils {

    /**
     * Only static helpers live here, so no instances are made.
     */
    private CodeUtils() {
    }

    /**
     * 生成二维码
     *
     * @param content   内容
     * @param heightPix 边长(px)
     * @param logo      中间的logo, 可为null
     * @return 内容为空或无法编码时返回null
     */
    public static Bitmap createQRCode(String content, int heightPix, Bitmap logo) {
        // Empty content or a non-positive size returns null before any encoding, the same result
        // callers get when encoding fails.
        if (TextUtils.isEmpty(content) || heightPix <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // 最高容错, 中间盖住logo也能识别
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A one-module quiet zone replaces ZXing's default of four, leaving more of the requested
        // size for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            // QRCodeWriter scales the modules to fill the requested square but never shrinks below
            // the symbol's own module count, so the real size is read back from the matrix instead
            // of assumed to be heightPix.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, heightPix, heightPix, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major index: the pixel at column x of row y sits at y * width + x, and
                    // set bits become black on white.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                // logo占二维码的1/5, 居中
                int logoSize = width / 5;
                // With integer division a 500 px code gives logoSize 100 and left = top = (500 -
                // 100) / 2 = 200, so the logo fills the square from 200 to 300.
                int left = (width - logoSize) / 2;
                int top = (height - logoSize) / 2;
                // A null source rectangle scales the whole logo into the destination square; a
                // null paint draws it unfiltered.
                new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
            }
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解析图片中的二维码/条码
     *
     * @return 识别不到时返回null
     */
    public static String parseCode(Bitmap bitmap) {
        // A null bitmap returns null, the same as an image with no readable code.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // A stride equal to the width copies the whole bitmap into one packed ARGB array, which is
        // the layout RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    /**
     * 解析亮度数据(图片或相机预览帧)
     *
     * @return 识别不到时返回null
     */
    public static String decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        // TRY_HARDER has the reader spend more time looking, favouring accuracy over speed.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            // HybridBinarizer thresholds the image by local blocks; decodeWithState reuses the
            // hints set above instead of resetting them per call.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            // 换一种二值化方式再试一次
            try {
                // Only a NotFoundException leads here; global histogram thresholding can succeed
                // on images where the local method found nothing, and a second miss returns null.
                return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source))).getText();
            } catch (NotFoundException e1) {
                return null;
            }
        } finally {
            // Runs on every exit, including after a successful return, so the reader's state is
            // cleared each time.
            reader.reset();
        }
    }
}
