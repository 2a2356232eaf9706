/*
 * Shared singleton of small formatting helpers: hex text is handed on to BleStrUtils, byte arrays
 * are read as ASCII, and integers are left-padded with zeros to a fixed width.
 */
package com.solretro.blelibrary.utils;

import java.nio.charset.StandardCharsets;

public class BleDensityUtil {
    private static final BleDensityUtil INSTANCE = new BleDensityUtil();

    public static BleDensityUtil getInstance() {
        return INSTANCE;
    }

    public String byte2HexStr(byte[] data) {
        return BleStrUtils.byte2HexStr(data);
    }

    public String getAsciiString(byte[] data) {
        // A null array gives an empty string instead of throwing.
        return data == null ? "" : new String(data, StandardCharsets.US_ASCII);
    }

    /**
     * 左补0到指定位数,如 holdNumber(5,2) -> "05"
     */
    public String holdNumber(int value, int width) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        // A value already at or past the width comes back unchanged, e.g. holdNumber(123, 2) gives
        // "123".
        while (sb.length() < width) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }
}
