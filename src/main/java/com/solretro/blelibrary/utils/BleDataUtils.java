/*
 * Splits an int into four bytes, highest byte first; for example 258 gives {0, 0, 1, 2}.
 */
package com.solretro.blelibrary.utils;

public class BleDataUtils {

    /**
     * int转4个字节,高位在前
     */
    public static byte[] getIntToByte(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
