/*
 * Sends app-internal commands to other components as local broadcasts, and parses strings that
 * come back. Every sender builds an Intent with action BroadcastConfig.NOTIFICATION and an integer
 * NOTIFICATION_TYPE (0, 1, 2 or 3), a payload under NOTIFICATION_MESSAGE, and usually a command
 * prefix under NOTIFICATION_MESSAGE_CMD. It sends through LocalBroadcastManager, so only receivers
 * registered in this process see it. A null context makes every sender return without sending. The
 * static parsers split received "HEART:Device:Power:" and "CMD:APP:SET:ADV:" strings on commas.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.collectmoneyapplication.bean.AlarmClockBean;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;

import java.util.List;

public class SendMessageUtils {

	/**
	 * Type 1 carries only the URL, with no command prefix. Receivers tell it apart from
	 * sendOTAMessageUrl (type 3) by the type alone.
	 */
	public  void sendOTAMessage(Context context, String url){
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 1);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, url);
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	public  void sendOTAMessageUrl(Context context, String url){
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 3);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, url);
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	public  void sendTTSMessage(Context context, String str) {
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, str);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "TTS:");
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	/**
	 * Identical to the two-argument TTS sender, except that it also tags the intent with a device
	 * ID so a receiver can target one device.
	 */
	public  void sendTTSMessage(Context context,int ID, String str) {
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, str);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "TTS:");
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_DEVICE_ID, ID);
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	/**
	 * The heartbeat payload is empty; the meaning is carried entirely by the "HEART:APP:" command
	 * prefix.
	 */
	public  void sendHeartbeatMessage(Context context){
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, "");
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "HEART:APP:");
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	public  void sendHeartbeatMessage(Context context,int ID){
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, "");
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "HEART:APP:");
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_DEVICE_ID, ID);
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	/**
	 * The payload is a single character: "+" to raise the volume and "-" to lower it.
	 */
	public  void sendVolumeMessage(Context context, boolean isUp){
		if (context==null){return;}
		String str;
		if (isUp){
			str = "+";
		}else {
			str = "-";
		}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, str);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "CMD:APP:SET:Voice:");
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	public  void sendModelMessage(Context context, boolean isBT) {
		if (context==null){return;}
		String message;
		if (isBT) {
			message = "bt";
		} else
			message = "ble";
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, message);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "CMD:APP:SET:Model:");
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	/**
	 * The varargs form packs the strings with getAdData, then delegates to the String overload.
	 */
	public String sendAdMessage(Context context, String type, int yNum, int xNum, int time,String... strs) {
		if (context==null){return "";}
		return sendAdMessage(context,type,yNum,xNum,time,getAdData(strs));
	}

	public String sendAdMessage(Context context, String type, int yNum, int xNum, int time,String strs) {
		if (context==null){return "";}
		// This builds "TYPE,y,x,time,data" with the type upper-cased, so type must be non-null. A
		// time of 0 is sent as 1. For example, ("y", 2, 3, 0, "Hi#&#") gives "Y,2,3,1,Hi#&#".
		String message = type.toUpperCase() +","+
				yNum + "," +
				xNum+ "," +
				(time==0?1:time)+ "," +
				strs;
		return sendAdMessage(context,message);
	}

	/**
	 * It returns the exact payload sent, so callers can store it.
	 */
	public String sendAdMessage(Context context,String message) {
		if (context==null){return "";}
		// A null or empty message is replaced by "N,", which getAdSwitchStatus reads back as
		// switched off.
		if (TextUtils.isEmpty(message)){
			message = "N,";
		}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, message);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "CMD:APP:SET:ADV:");
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
		return message;
	}

	public void sendAlarmClock(Context context, String message) {
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, message);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "CMD:APP:SET:Alarm:");
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	/**
	 * At most five non-null alarms are concatenated, and null entries do not count toward the
	 * five. Each one adds "Y|N,time,remarks," in list order, so two alarms give eight
	 * comma-separated fields. A null list throws.
	 */
	public void sendAlarmClock(Context context, List<AlarmClockBean> alarmClocks) {
		if (context==null){return;}
		String alarmClock = "";
		int size1 = 0;
		StringBuilder sb = new StringBuilder();
		for (AlarmClockBean alarmClockBean : alarmClocks) {
			if (alarmClockBean==null)continue;
			size1++;
			sb.append(getAlarmStringInfo(alarmClockBean));
			if (size1>=5)break;
		}
		alarmClock = sb.toString();
		sendAlarmClock(context,alarmClock);
	}

	private static String getAlarmStringInfo(AlarmClockBean alarmClockBean) {
		String str = "";
		if (alarmClockBean.isAlarmStatus()) {
			str = "Y";
		} else {
			str = "N";
		}
		str = str + "," + alarmClockBean.getTime()+ "," + alarmClockBean.getRemarks()+",";
		return str;
	}

	/**
	 * The limit applies to array positions 0 to 4, not to non-empty strings, so later entries are
	 * dropped even when earlier ones were empty. Each non-empty string is followed by "#&#", so
	 * ("a", "", "b") gives "a#&#b#&#".
	 */
	private String getAdData(String... strs){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			if (i>=5)break;
			String str = strs[i];
			if (!TextUtils.isEmpty(str)){
				sb.append(str);
				sb.append("#&#");
			}
		}
		return sb.toString();
	}

	/**
	 * A null argument throws a NullPointerException.
	 */
	public static boolean isHeartbeat(String strHeartbeat) {
		boolean heartbeat = false;
		if (strHeartbeat.startsWith("HEART:Device:Power:")) {
			heartbeat = true;
		}
		return heartbeat;
	}

	/**
	 * Keeps the text after the last colon and splits it on commas. For example,
	 * "HEART:Device:Power:80,1" gives ["80", "1"]. It returns null when the string is not a
	 * heartbeat or has only one field.
	 */
	public static String[] parsingHeartbeatData(String strHeartbeat) {
		String[] str = null;
		if (isHeartbeat(strHeartbeat)) {
			strHeartbeat = strHeartbeat.substring(strHeartbeat.lastIndexOf(":") + 1);
			if (strHeartbeat.contains(",")) {
				str = strHeartbeat.split(",");
			}

		}
		return str;
	}

	/**
	 * The prefix is optional. The switch is on only when the first comma-separated field is "Y" in
	 * any case, and with no comma the result is false.
	 */
	public static boolean getAdSwitchStatus(String strAd) {
		boolean bo = false;
		if (strAd.startsWith("CMD:APP:SET:ADV:")) {
			strAd = strAd.substring("CMD:APP:SET:ADV:".length());
		}
		if (strAd.contains(",")) {
			String[] split = strAd.split(",",2);
			bo = split[0].equalsIgnoreCase("Y");
		}
		return bo;
	}

	public static String[] getAdStringAll(String strAd) {
		String[] str = null;
		if (strAd.startsWith("CMD:APP:SET:ADV:")) {
			strAd = strAd.substring("CMD:APP:SET:ADV:".length());
		}
		if (strAd.contains(",")) {
			// A limit of 5 keeps any further commas inside the last element. For example,
			// "Y,2,3,1,a,b" gives ["Y", "2", "3", "1", "a,b"]. The method returns null when there
			// is no comma.
			str = strAd.split(",", 5);
		}
		return str;
	}

	/**
	 * Type 2 is shared with the weather message. The two are told apart by their LEDSHOW command
	 * prefixes.
	 */
	public void sendScreenADMessage(Context context, String url) {
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 2);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, url);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "CMD:APP:SET:LEDSHOW:ADV:");
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}
	public void sendScreenWeatherMessage(Context context, String str) {
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 2);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, str);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "CMD:APP:SET:LEDSHOW:WEATHER:");
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

	/**
	 * Unlike the other LEDSHOW messages, this one is sent as type 0.
	 */
	public void sendEffectMessage(Context context,String str) {
		if (context==null){return;}
		Intent tIntent = new Intent();
		tIntent.setAction(BroadcastConfig.NOTIFICATION);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_TYPE, 0);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE, str);
		tIntent.putExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD, "CMD:APP:SET:LEDSHOW:CTR:");
		LocalBroadcastManager.getInstance(context).sendBroadcast(tIntent);
	}

}
