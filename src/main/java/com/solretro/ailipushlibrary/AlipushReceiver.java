/*
 * Receives callbacks from the Alibaba push SDK and turns data messages into in-process broadcasts.
 * onMessage checks the title. A title that contains the device-reset notice phrase is broadcast
 * under DEVICE_UNBIND, and any other title under AILI_PUSH_APP_MESSAGE, each carrying the message
 * content. The notification callbacks only write log entries.
 */
package com.solretro.ailipushlibrary;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public class AlipushReceiver extends MessageReceiver {

    /**
     * Each constant is used as both the broadcast action and the extra key that holds the content,
     * so listeners must register with LocalBroadcastManager for these actions and read the extra
     * under the same name.
     */
    public static String AILI_PUSH_APP_MESSAGE = "AILI_PUSH_APP_MESSAGE";
    public static String DEVICE_UNBIND = "DEVICE_UNBIND";

    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        String content = cPushMessage.getContent();
        String title = cPushMessage.getTitle();

        Log.e("MPS:AgooMessageReceiver", "title:" + title + " ,content:" + content);
        // Uses a substring match, so any title that contains the reset phrase anywhere is routed
        // to the unbind broadcast.
        if (title.contains("收款神器设备重置通知")) {
            Intent intent = new Intent(DEVICE_UNBIND);
            intent.putExtra(DEVICE_UNBIND, content);
            // A local broadcast reaches only receivers registered inside this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            Intent intent = new Intent(AILI_PUSH_APP_MESSAGE);
            intent.putExtra(AILI_PUSH_APP_MESSAGE, content);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * 通知接收回调
     *
     * @param context Context
     * @param title   推送的标题
     * @param summary 推送的摘要
     * @param extraMap Map<String,String> 额外信息
     */
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        // Only logs. Unlike onMessage, it sends no broadcast.
        Log.e("MPS:AgooMessageReceiver", "通知接收回调:  " + title + "   " + summary + "   ");
    }

    /**
     * 通知的打开回调
     *
     * @param context  Context
     * @param title    推送的标题
     * @param summary  推送的摘要
     * @param extraMap String 额外信息
     */
    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.e("MPS:AgooMessageReceiver", "通知打开的回调:  " + title + "  ; " + summary + "  ; " + extraMap);
    }

    /**
     * 无跳转逻辑通知打开回调
     * @param context  Context
     * @param title    推送的标题
     * @param summary  推送的摘要
     * @param extraMap String 额外信息
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.e("MPS:AgooMessageReceiver", "无跳转逻辑通知打开回调: "+title +summary);
    }

    /**
     * 通知删除回调
     * @param context
     * @param messageId 为推送消息的id
     */
    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        Log.e("MPS:AgooMessageReceiver", "通知删除的回调: "+messageId);
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl){
       Log.e("MPS:AgooMessageReceiver", "通知在应用内到达回调: "+title +summary);
    }

}
