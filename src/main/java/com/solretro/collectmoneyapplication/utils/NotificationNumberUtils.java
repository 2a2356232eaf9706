/*
 * Pulls the payment amount out of a notification's title and text for several payment sources,
 * returning "" when nothing applies. Each getter first checks for keywords that mark a payment
 * message, except the last one, which checks nothing. It then returns everything from the start of
 * the string up to and including the last "元" character. Any exception, such as a null title or
 * text, is caught and logged through L, and "" is returned.
 */
package com.solretro.collectmoneyapplication.utils;

public class NotificationNumberUtils {

	public static String getCloudPayNumber(String messageTitle, String messageText) {
		String number = "";
		try {
			if (messageTitle.contains("动账通知") || messageTitle.contains("消息推送")) {
				if (messageText.contains("付款") || messageText.contains("收款")) {
					// An amount in the title wins over the text. Otherwise the text is cut the
					// same way. If the text has no "元", lastIndexOf gives -1, so the substring is
					// (0, 0) and the result is "".
					if (messageTitle.contains("元")) {
						// The prefix keeps whatever comes before the amount. For example,
						// "收款12.50元" yields "收款12.50元", not just "12.50".
						number = messageTitle.substring(0, messageTitle.lastIndexOf("元") + 1);
					} else {
						number = messageText.substring(0, messageText.lastIndexOf("元") + 1);
					}
				}
			}
		} catch (Exception e) {
			// The most likely failure is a NullPointerException from a null title or text. It is
			// swallowed here, so callers only ever see a string.
			e.printStackTrace();
			L.e("截取金额错误:title=" + messageTitle + " ;text=" + messageText);
			number = "";
		}
		return number;
	}

	public static String getZFBNumber(String messageTitle, String messageText) {
		String number = "";
		try {

			// Titles must match exactly (ignoring case) for the first four keywords, while the
			// last three checks are substring matches on the title or text.
			if (messageTitle.equalsIgnoreCase("收款通知") || messageTitle.equalsIgnoreCase("收钱码") || messageTitle
					.equalsIgnoreCase("收钱码到账通知") || messageTitle.equalsIgnoreCase("店员通")
					|| messageTitle.contains("你已成功收款") || messageTitle.contains("支付宝收款")
					|| messageText.contains("支付宝成功收款")) {
				if (messageTitle.contains("元")) {
					number = messageTitle.substring(0, messageTitle.lastIndexOf("元") + 1);
				} else {
					number = messageText.substring(0, messageText.lastIndexOf("元") + 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.e("截取金额错误:title=" + messageTitle + " ;text=" + messageText);
			number = "";
		}
		return number;
	}

	public static String getWeChatNumber(String messageTitle, String messageText) {
		String number = "";
		try {
			if (messageTitle.equals("微信支付") || messageTitle.contains("微信收款")) {
				// Java's && binds tighter than ||, so this reads as transfer OR (收款 AND 总计) OR
				// weekly transfer OR business report. These summary-style messages give "" on
				// purpose.
				if (messageText.contains("转账收款") || messageText.contains("收款") && messageText.contains("总计") || messageText.contains("上周转账") || messageText.contains("经营报表")) {
					number = "";
				} else if (messageText.contains("微信支付收款") || messageText.contains("收款到账") || messageText
						.contains("收款") || messageText.contains("收款商业版")) {
					if (messageText.contains("元")) {
						number = messageText.substring(0, messageText.lastIndexOf("元") + 1);
						// This step drops everything up to the last "]". For example,
						// "[2]10.00元，备注" becomes "[2]10.00元" after the first cut and "10.00元"
						// after this one. With no "]", lastIndexOf is -1 and the start is 0.
						number = number.substring(number.lastIndexOf("]") + 1, number.lastIndexOf("元") + 1);
					} else {
						// With no "元", the whole text is the fallback. If a "¥" is present, only
						// what follows the last one is kept, so "收款¥8.88" gives "8.88".
						number = messageText;
						if (messageText.contains("¥")) {
							number = messageText.substring(messageText.lastIndexOf("¥") + 1);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.e("截取金额错误:title=" + messageTitle + " ;text=" + messageText);
			number = "";
		}
		return number;
	}

	public static String getLBLNumber(String messageTitle, String messageText) {
		String number = "";
		try {
			// Unlike the other getters, this one applies no keyword filter, so any notification
			// passed in is cut at its last "元".
			if (messageTitle.contains("元")) {
				number = messageTitle.substring(0, messageTitle.lastIndexOf("元") + 1);
			} else {
				number = messageText.substring(0, messageText.lastIndexOf("元") + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.e("截取金额错误:title=" + messageTitle + " ;text=" + messageText);
			number = "";
		}
		return number;
	}

}
