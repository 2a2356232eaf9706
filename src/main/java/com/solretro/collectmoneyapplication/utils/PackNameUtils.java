/*
 * Holds known package-name constants and maps some of them to display names. A single shared
 * instance, built with the first Context passed in, answers PackageManager questions: the default
 * dialer or SMS package, and an app's label or icon. The by-name lookups scan a caller-supplied
 * list of PackageInfo and delegate to the per-PackageInfo getters.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class PackNameUtils {
	public final static String LAIBANLAI = "com.aduer.shouyin";
	public final static String CALL = "com.android.incallui";// 来电
	public final static String CALENDAR = "com.android.calendar";// 日历
	public final static String SMS = "com.android.mms";// 短信
	public final static String EMAIL = "com.android.email";

	/** QQ */
	public final static String QQ = "com.tencent.mobileqq";
	/** 微信 */
	public final static String WECHAT = "com.tencent.mm";
	/** Facebook */
	public final static String FACEBOOK = "com.facebook.katana";
	/** Facebook Messenger */
	public final static String FACEBOOK_MESSENGER = "com.facebook.orca";
	/** Twitter */
	public final static String TWITTER = "com.twitter.android";
	/** 照片 */
	public final static String INSTAGRAM = "com.instagram.android";
	/** Skype */
	public final static String SKYPE = "com.skype.raider";
	/** KakaoTalk */
	public final static String KAKAO = "com.kakao.talk";
	/** LinkedIn */
	public final static String LINKEDIN = "com.linkedin.android";
	public final static String LINE = "jp.naver.line.android";
	/** WhatsApp */
	public final static String WHATSAPP = "com.whatsapp";
	/** 照片 */
	public final static String PINTEREST = "com.pinterest";
	/** telegram */
	public final static String TELEGRAM = "org.telegram.messenger";
	/** viber */
	public final static String VIBER = "com.viber.voip";

	/** 支付宝 */
	public final static String ZHIFUBAO = "com.eg.android.AlipayGphone";
	/**
	 * ZHIFUBAO2 appends a suffix to the ZHIFUBAO value, so code comparing package names with
	 * equals treats the two as different strings.
	 */
	public final static String ZHIFUBAO2 = "com.eg.android.AlipayGphone.POPULAR_EVENT_GROUP";

	/**
	 * Only the sixteen cases listed are mapped. Every other constant here, such as CALL, SMS,
	 * EMAIL, LAIBANLAI, LINE's neighbours aside, or ZHIFUBAO, falls to default and returns null. A
	 * null packName throws a NullPointerException because a String switch calls hashCode on it.
	 */
	public static String getAppNameByPackName(String packName) {
		String appName = null;
		switch (packName) {
		case QQ:
			appName = "QQ";
			break;
		case WECHAT:
			appName = "WeChat";
			break;
		case FACEBOOK:
			appName = "Facebook";
			break;
		case FACEBOOK_MESSENGER:
			appName = "Facebook Messenger";
			break;
		case TWITTER:
			appName = "Twitter";
			break;
		case CALENDAR:
			appName = "Calendar";
			break;
		case INSTAGRAM:
			appName = "Instagram";
			break;
		case SKYPE:
			appName = "Skype";
			break;
		case KAKAO:
			appName = "KakaoTalk";
			break;
		case LINKEDIN:
			appName = "LinkedIn";
			break;
		case LINE:
			appName = "Line";
			break;
		case WHATSAPP:
			appName = "WhatsApp";
			break;
		case PINTEREST:
			appName = "Pinterest";
			break;
		case TELEGRAM:
			appName = "Telegram";
			break;
		case VIBER:
			appName = "Viber";
			break;
		default:
			break;
		}
		return appName;
	}

	/**
	 * The field is volatile so the double-checked locking in getInstance cannot hand another
	 * thread a partly constructed object.
	 */
	private static volatile PackNameUtils mInstance;
	private Context mContext;

	/**
	 * The lock is taken only while the instance is still null. The Context from the very first
	 * call is stored, and the context argument is ignored on every later call.
	 */
	public static PackNameUtils getInstance(Context context) {
		if (mInstance == null) {
			synchronized (PackNameUtils.class) {
				if (mInstance == null) {
					mInstance = new PackNameUtils(context);
				}
			}
		}
		return mInstance;
	}

	private PackNameUtils(Context context) {
		mContext = context;
	}

	// com.android.incallui 部分手机不一样
	public String getCallPackName() {
		Intent intent;
		intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"));
		PackageManager pm = mContext.getPackageManager();
		ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String packageName = null;
		if (info != null && info.activityInfo != null) {
			packageName = info.activityInfo.packageName;
			if (TextUtils.isEmpty(packageName)) {
				packageName = CALL;
			}
		} else {
			packageName = CALL;
		}
		return packageName;
	}

	// com.android.mms 部分手机不一样
	private String getSmsPackName() {
		Intent intent;
		intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		PackageManager pm = mContext.getPackageManager();
		ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String packageName = null;
		if (info != null && info.activityInfo != null) {
			packageName = info.activityInfo.packageName;
			if (TextUtils.isEmpty(packageName)) {
				packageName = SMS;
			}
		} else {
			packageName = SMS;
		}
		return packageName;
	}

	// 得到应用程式对应app应用程式的名称
	public String getAppName(PackageInfo mPackageInfo) {
		PackageManager pManager = mContext.getPackageManager();
		ApplicationInfo applicationInfo = mPackageInfo.applicationInfo;
		return applicationInfo.loadLabel(pManager).toString();
	}

	public Drawable getAppIcon(PackageInfo mPackageInfo) {
		PackageManager pManager = mContext.getPackageManager();
		ApplicationInfo applicationInfo = mPackageInfo.applicationInfo;
		return applicationInfo.loadIcon(pManager);
	}

	// 根据包名得到应用程式图标
	public Drawable getAppInfoDrawable(String mPackageName, List<PackageInfo> mPackageInfos) {
		for (PackageInfo packageInfo : mPackageInfos) {
			if (packageInfo.packageName.equals(mPackageName)) {
				return getAppIcon(packageInfo);
			}
		}
		return null;
	}

	// 根据包名得到应用程式名称
	public String getAppInfoName(String mPackageName, List<PackageInfo> mPackageInfos) {
		for (PackageInfo packageInfo : mPackageInfos) {
			if (packageInfo.packageName.equals(mPackageName)) {
				return getAppName(packageInfo);
			}
		}
		return null;
	}

}
