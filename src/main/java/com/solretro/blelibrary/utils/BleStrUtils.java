/*
 * Turns a byte array into spaced uppercase hex text.
 */
package com.solretro.blelibrary.utils;

public class BleStrUtils {

    /**
     * byte[]转16进制字符串,如 {0xA7,0x01} -> "A7 01"
     */
    public static String byte2HexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF makes a negative byte such as -1 print as FF instead of a
            // sign-extended int.
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
