/*
 * Reads scanned QR text to find a device's MAC address and its cid number. There are two formats.
 * In "key=value" text the key picks the cid and the value holds the MAC. In bare hex text the
 * length decides: 12 characters give a MAC with cid 42, and 15 characters give cid 1 with no MAC.
 * The two ...ScannedContent methods look only at the text after the last '?'.
 */
package com.solretro.collectmoneyapplication.utils;

import android.text.TextUtils;


public class DeviceTypeInfoUtils {
    /**
     * 根据扫码获取mac地址
     *
     * @param scanResult 二维码数据
     * @return 结果
     */
    public static String getDeviceMac(String scanResult) {
        String deviceMac;
        if (TextUtils.isEmpty(scanResult)) {
            return "";
        }
        // In "key=value" text the part after the first '=' is the MAC, so "wifi_ble=aabbccddeeff"
        // gives "AA:BB:CC:DD:EE:FF". Text ending in '=' gives an empty MAC.
        if (scanResult.contains("=")) {
            // The limit of -1 keeps a trailing empty part, so "key=" gives an empty value instead
            // of an index error. With more than one '=', only the text up to the second '=' is
            // used.
            String s = scanResult.split("=", -1)[1].toUpperCase();
            if (DataVerificationUtils.isNumeric(s)) {
                // The colon test runs on the whole scan text, not on the value. An odd-length
                // value with no colon gives "". A colon anywhere returns the uppercased value
                // unchanged.
                if (s.length() % 2 != 0 && !scanResult.contains(":")) {
                    deviceMac = "";
                } else if (!scanResult.contains(":")) {
                    //mac地址格式转换
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < s.length(); i += 2) {
                        stringBuilder.append(s.substring(i, i + 2)).append(":");
                    }
                    if (stringBuilder.length() > 1) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }
                    deviceMac = stringBuilder.toString();
                } else {
                    deviceMac = s;
                }
            } else {
                deviceMac = "";
            }
            return deviceMac;
        }
        if (!DataVerificationUtils.isNumeric(scanResult)) {
            deviceMac = "";
        } else {
            if (scanResult.contains(";")) {
                String[] cut_connect_ble = scanResult.split(";");
                if (cut_connect_ble.length > 0 && !TextUtils.isEmpty(cut_connect_ble[0])) {
                    scanResult = cut_connect_ble[0];
                }
            }
            // Only 12 hex characters without colons become a MAC, kept in their original case:
            // "aabbccddeeff" gives "aa:bb:cc:dd:ee:ff". A 15-character (cid 1) text, an already
            // colon-formatted MAC and any other length give "".
            if (scanResult.length() == 15) {
                deviceMac = "";
            } else if (scanResult.length() == 12 && !scanResult.contains(":")) {
                //mac地址格式转换
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < scanResult.length(); i += 2) {
                    stringBuilder.append(scanResult.substring(i, i + 2)).append(":");
                }
                if (stringBuilder.length() > 1) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                deviceMac = stringBuilder.toString();
            } else {
                deviceMac = "";
            }
        }
        return deviceMac;
    }

    public static int getDeviceCid(String scannedContent) {
        // -1 is returned when no rule matches or the hex parse fails.
        int cid = -1;
        if (TextUtils.isEmpty(scannedContent)) {
            return cid;
        }
        // The key before the first '=' picks the cid. wifi_ble maps to 42 and bt_ble to 49;
        // anything else is parsed as hex, so "2a=…" also gives 42 and "xyz=…" gives -1.
        if (scannedContent.contains("=")) {
            String s = scannedContent.split("=")[0];
            if (s.equalsIgnoreCase("wifi_ble")) {
                cid = 42;
            } else if (s.equalsIgnoreCase("bt_ble")) {
                cid = 49;
            } else {
                try {
                    cid = Integer.parseInt(s, 16);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return cid;
        }
        if (!DataVerificationUtils.isNumeric(scannedContent)) {
            cid = -1;
        } else {
            if (scannedContent.contains(";")) {
                String[] cut_connect_ble = scannedContent.split(";");
                if (cut_connect_ble.length > 0 && !TextUtils.isEmpty(cut_connect_ble[0])) {
                    scannedContent = cut_connect_ble[0];
                }
            }
            // Bare hex text of 15 characters gives cid 1, and 12 characters gives 42. These are
            // the lengths getDeviceMac rejects and formats.
            if (scannedContent.length() == 15) {
                cid = 1;
            } else if (scannedContent.length() == 12) {
                cid = 42;
            } else {
                cid = -1;
            }
        }
        return cid;
    }

    public static int getDeviceTypeScannedContent(String scannedContent) {
        if (!TextUtils.isEmpty(scannedContent)) {
            // Lowercasing lets the names and the "cid" prefix match in any case. Text without '?'
            // gives -1.
            scannedContent = scannedContent.toLowerCase();
            String circles = "?";
            if (scannedContent.contains(circles.toLowerCase())) {
                String str = scannedContent.substring(scannedContent.lastIndexOf(circles) + 1).trim();
                if (str.equalsIgnoreCase("wifi_ble")) {
                    return 42;
                } else if (str.equalsIgnoreCase("bt_ble")) {
                    return 49;
                } else if (str.startsWith("cid".toLowerCase())) {
                    try {
                        if (str.contains("=")) {
                            String[] split = str.split("=");
                            if (split.length > 1) {
                                return Integer.parseInt(split[1], 16);
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other suffix gives 1 only when it is hex of exactly 15 characters; a
                    // 12-character MAC here gives -1.
                    if (DataVerificationUtils.isNumeric(str)) {
                        if (str.contains(";")) {
                            String[] cut_connect_ble = str.split(";");
                            if (cut_connect_ble.length > 0 && !TextUtils.isEmpty(cut_connect_ble[0])) {
                                str = cut_connect_ble[0];
                            }
                        }
                        if (str.length() == 15) {
                            return 1;
                        }
                    }
                }
            }
        }
        return -1;
    }

    public static String getDeviceSnScannedContent(int mCid, String scannedContent) {
        // scannedContent must not be null. The text after the last '?' is returned in its original
        // case. For cid 1 it must also pass the 15-character hex test, or "" is returned. Text
        // without '?' gives "".
        String circles = "?";
        if (scannedContent.toLowerCase().contains(circles.toLowerCase())) {
            String str = scannedContent.substring(scannedContent.lastIndexOf(circles) + 1).trim();
            if (mCid == 1) {
                String cut_connect_ble = "";
                if (DataVerificationUtils.isNumeric(str)) {
                    if (str.contains(";")) {
                        String[] cuts = str.split(";");
                        if (cuts.length > 0 && !TextUtils.isEmpty(cuts[0])) {
                            str = cuts[0];
                        }
                    }
                    if (str.length() == 15) {
                        cut_connect_ble = str;
                    }
                }
                return cut_connect_ble;
            } else {
                return str;
            }
        } else {
            return "";
        }
    }
}
