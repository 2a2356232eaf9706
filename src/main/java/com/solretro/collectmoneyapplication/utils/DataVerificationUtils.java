/*
 * Static string helpers: a phone-number check, pulling an amount out of text and converting it to
 * cents, stripping digits, and the hex check and colon formatting used for MAC addresses.
 */
package com.solretro.collectmoneyapplication.utils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class DataVerificationUtils {
    public static boolean isMobilePhone(String mobiles) {
        // Matches eleven digits starting with 1, with a second digit from 3 to 9; for example,
        // 13812345678 matches.
        Pattern p = Pattern.compile("^(1[3-9]\\d{9}$)");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    public static long getMoney(String s) {
        // Multiplies by 100 and truncates: "¥12.5" gives 1250, and "1.239" gives 123.
        BigDecimal data1 = BigDecimal.valueOf(DataVerificationUtils.getNumber(s));
        BigDecimal data2 = new BigDecimal(100);
        return data1.multiply(data2).longValue();
    }

    public static double getNumber(String str) {
        Pattern pt = Pattern.compile("([0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])");
        Matcher mc = pt.matcher(str);
        String amount = "0";
        // The last match wins, so "a1b2.5" gives 2.5. Text with no digits gives 0.
        while (mc.find()) {
            amount = mc.group();

        }
        return new BigDecimal(amount).doubleValue();
    }

    public static String getRemoveNumbers(String type) {
        Pattern p = Pattern.compile("[\\d]");
        Matcher m = p.matcher(type);
        return m.replaceAll("").trim();
    }

    /**
     * 验证Mac地址是否包含0到F之间的十六进制形式
     *
     * @return true:合法   false:非法
     */
    public static boolean isNumeric(String str) {
        // Allows only hex digits and colons, checked after trimming. An empty string fails.
        Pattern pattern = Pattern.compile("^[A-Fa-f0-9:]+$");
        Matcher isNum = pattern.matcher(str.trim());
        return isNum.matches();
    }

    /**
     * 获取mac地址的标准形式
     *
     * @param deviceMac 设备mac
     */
    public static String getDeviceMac(String deviceMac) {
        StringBuilder stringBuilder = new StringBuilder();
        deviceMac = deviceMac.toUpperCase();
        if (!deviceMac.contains(":")) {
            //mac地址格式转换
            for (int i = 0; i < deviceMac.length(); i += 2) {
                stringBuilder.append(deviceMac.substring(i, i + 2)).append(":");
            }
            if (stringBuilder.length() > 1) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
        } else {
            stringBuilder.append(deviceMac);
        }
        return stringBuilder.toString();
    }


}
