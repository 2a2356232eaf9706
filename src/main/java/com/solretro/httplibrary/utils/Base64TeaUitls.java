/*
 * Turns a string into Base64 text by enciphering its UTF-8 bytes with TEA, and decrypt reverses
 * that. Both directions share KEY and DELTA and treat each 8-byte block as two big-endian ints
 * through getInt and putInt, so the two methods must keep the same key, round count and byte
 * order.
 */
package com.solretro.httplibrary.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * TEA(16字节密钥, 8字节分组, 末尾补0)加密后再 Base64
 */
public class Base64TeaUitls {
    private static final int[] KEY = {0x536f6c52, 0x6574726f, 0x4d6f6e65, 0x79417070};
    private static final int DELTA = 0x9e3779b9;

    public static String encrypt(String str) {
        byte[] src = str.getBytes(StandardCharsets.UTF_8);
        // Rounds the length up to whole blocks, padding with zero bytes: 5 bytes become 8, while
        // 16 stay 16.
        byte[] data = Arrays.copyOf(src, (src.length + 7) / 8 * 8);
        for (int i = 0; i < data.length; i += 8) {
            int v0 = getInt(data, i), v1 = getInt(data, i + 4), sum = 0;
            for (int n = 0; n < 32; n++) {
                sum += DELTA;
                v0 += ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
                v1 += ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
            }
            putInt(data, i, v0);
            putInt(data, i + 4, v1);
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * @return 解密后的字节(去掉末尾补的0), 数据有误时为空数组
     */
    public static byte[] decrypt(String base64) {
        byte[] data;
        try {
            // A null input is decoded as empty and gives an empty array; malformed Base64 throws
            // IllegalArgumentException and gets the same answer.
            data = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
        // Only whole blocks are deciphered: 13 bytes give len 8, and the 5 spare bytes are cut off
        // by the final copy.
        int len = data.length / 8 * 8;
        for (int i = 0; i < len; i += 8) {
            // Starting at DELTA*32, which wraps to the same sum encrypt ends with, the rounds run
            // backwards and undo v1 before v0.
            int v0 = getInt(data, i), v1 = getInt(data, i + 4), sum = DELTA * 32;
            for (int n = 0; n < 32; n++) {
                v1 -= ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
                v0 -= ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
                sum -= DELTA;
            }
            putInt(data, i, v0);
            putInt(data, i + 4, v1);
        }
        // Drops every trailing zero byte, so plaintext that itself ended in zero bytes comes back
        // shorter.
        while (len > 0 && data[len - 1] == 0) {
            len--;
        }
        return Arrays.copyOf(data, len);
    }

    private static int getInt(byte[] b, int i) {
        // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    private static void putInt(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >>> 16);
        b[i + 2] = (byte) (v >>> 8);
        b[i + 3] = (byte) v;
    }
}
