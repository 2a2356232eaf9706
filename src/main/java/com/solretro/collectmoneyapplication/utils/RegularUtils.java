/*
 * Supplies regex pattern strings. The two Chinese patterns are negated classes, so they match runs
 * of everything outside the CJK range (and digits).
 */
package com.solretro.collectmoneyapplication.utils;

public class RegularUtils {

	public static String getLetter() {
		return "[A-Za-z_@]+";
	}

	public static String getChinese() {
		return "[^\u4e00-\u9fa5]+";
	}
	public static String getChineseNumber() {
		return "[^0-9\u4e00-\u9fa5]+";
	}

}
