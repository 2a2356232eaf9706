/*
 * Two static helpers: an MD5 hex digest of a string's UTF-8 bytes, and a random integer in a
 * closed range returned as text.
 */
package com.solretro.httplibrary.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * 加密工具
 */
public class EncryptUtils {
    private static final Random RANDOM = new Random();

    /**
     * @return 32位小写MD5, 失败为 null
     */
    public static String getMD5(String str) {
        if (str == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each of the 16 digest bytes becomes two lowercase hex digits; the mask turns
                // byte -1 into 255, printed as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * @return min 到 max(含)之间的随机数
     */
    public static String getRandom(int min, int max) {
        // nextInt needs a positive bound, so max below min throws; min 1000 and max 9999 give
        // nextInt(9000), so 1000 to 9999.
        return String.valueOf(min + RANDOM.nextInt(max - min + 1));
    }
}
