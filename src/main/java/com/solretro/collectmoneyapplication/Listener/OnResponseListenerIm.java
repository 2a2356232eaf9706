/*
 * Turns failed HTTP responses into user feedback. onFail takes the failed response and treats null
 * as a network error. It sends three status codes to the logout screen through showExitActivity
 * and every other status to showErrMessage, which picks a localized message for recognised codes
 * and shows it as a toast. All work goes through the application context from
 * MyApplication.getInstance, so MyApplication.onCreate must have run first.
 */
package com.solretro.collectmoneyapplication.Listener;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.solretro.collectmoneyapplication.MyApplication;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.dialog.HintExitUserActivity;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.MyToast;
import com.solretro.httplibrary.BaseHttpBean;
import com.solretro.httplibrary.listener.OnResponseListenerBase;

public class OnResponseListenerIm implements OnResponseListenerBase {

    /**
     * Successful responses are ignored here; this class only reacts to failures.
     */
    @Override
    public <T> void onSuccess(T response) {
    }

    /**
     * Handles a failed request. The generic response is expected to be a BaseHttpBean or null, and
     * each call ends in exactly one outcome: a network-error toast, the logout screen, or a
     * status-based toast.
     */
    @Override
    public <T> void onFail(T response) {
        // The application context is used for toasts and string lookup because no Activity is at
        // hand here; getInstance returns null until MyApplication.onCreate has run, which would
        // make this line throw.
        Context context = MyApplication.getInstance().getApplicationContext();
        // The unchecked cast throws ClassCastException if the response is some other non-null
        // type; a null response passes through the cast as null.
        BaseHttpBean baseHttpBean = (BaseHttpBean) response;
        // A null body is taken to mean there is no usable server reply, so the generic network
        // error is shown instead of a status message.
        if (baseHttpBean == null) {
            MyToast.makeText(context, R.string.network_err, Toast.LENGTH_SHORT);
        } else if ("9997".equals(baseHttpBean.getStatus()) || "9924".equals(baseHttpBean.getStatus()) || "9931".equals(baseHttpBean.getStatus())) {
            // 登录失效，退出用户
            showExitActivity();
        } else {
            // The server's own message and status are logged before showErrMessage keeps or
            // replaces the text, so the raw values stay visible in the log.
            L.iw("msg:" + baseHttpBean.getMsg() + ", status:" + baseHttpBean.getStatus());
            showErrMessage(context, baseHttpBean.getStatus(), baseHttpBean.getMsg());
        }
    }

    /**
     * 用户退出
     **/
    private static void showExitActivity(String title, String content) {
        // The screen is started from the application context, so it can be opened from any network
        // callback whatever Activity is in front.
        Intent intent = new Intent(MyApplication.getInstance().getApplicationContext(), HintExitUserActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an Activity from a non-Activity
        // context; without it startActivity throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both extras are always put, so the receiving screen gets empty strings rather than
        // missing extras when the overloads below are used.
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        MyApplication.getInstance().getApplicationContext().startActivity(intent);
    }

    /**
     * 用户退出
     **/
    private void showExitActivity(String content) {
        // Passes an empty title so only the body text is set by the caller.
        showExitActivity("", content);
    }

    /**
     * 用户退出
     **/
    public static void showExitActivity() {
        // Public entry point that other code can call to force the logout screen; it sends empty
        // title and content, the same as the status-code path in onFail.
        showExitActivity("", "");
    }

    /**
     * 按状态码显示错误提示
     **/
    private void showErrMessage(Context context, String status, String msg) {
        // Fallback order: the server message is used unless it is null or empty, in which case the
        // generic failure text is used, and a recognised status code below then overrides either
        // one.
        String string = msg;
        if (TextUtils.isEmpty(string)) {
            string = context.getString(R.string.operation_failed);
        }

        // A null status is mapped to an empty string because switching on a null String throws
        // NullPointerException; the empty string matches no case and keeps the fallback text.
        switch (status == null ? "" : status) {
            // Example: status "6001" with message "busy" shows http_err_6001, not "busy"; status
            // "1234" with message "busy" falls to default and shows "busy"; status "1234" with an
            // empty message shows operation_failed.
            case "6001":
                string = context.getString(R.string.http_err_6001);
                break;
            case "6002":
                string = context.getString(R.string.http_err_6002);
                break;
            case "6003":
                string = context.getString(R.string.http_err_6003);
                break;
            case "6004":
                string = context.getString(R.string.http_err_6004);
                break;
            case "6005":
                string = context.getString(R.string.http_err_6005);
                break;
            case "6006":
                string = context.getString(R.string.http_err_6006);
                break;
            case "7001":
                string = context.getString(R.string.http_err_7001);
                break;
            case "7002":
                string = context.getString(R.string.http_err_7002);
                break;
            case "7003":
                string = context.getString(R.string.http_err_7003);
                break;
            case "7004":
                string = context.getString(R.string.http_err_7004);
                break;
            case "7005":
                string = context.getString(R.string.http_err_7005);
                break;
            case "7006":
                string = context.getString(R.string.http_err_7006);
                break;
            case "7007":
                string = context.getString(R.string.http_err_7007);
                break;
            case "7008":
                string = context.getString(R.string.http_err_7008);
                break;
            case "7009":
                string = context.getString(R.string.http_err_7009);
                break;
            case "9001":
                string = context.getString(R.string.http_err_9001);
                break;
            case "9607":
                string = context.getString(R.string.http_err_9607);
                break;
            case "9705":
                string = context.getString(R.string.http_err_9705);
                break;
            case "9901":
                string = context.getString(R.string.http_err_9901);
                break;
            case "9902":
                string = context.getString(R.string.http_err_9902);
                break;
            case "9903":
                string = context.getString(R.string.http_err_9903);
                break;
            case "9904":
                string = context.getString(R.string.http_err_9904);
                break;
            case "9905":
                string = context.getString(R.string.http_err_9905);
                break;
            case "9906":
                string = context.getString(R.string.http_err_9906);
                break;
            case "9907":
                string = context.getString(R.string.http_err_9907);
                break;
            case "9908":
                string = context.getString(R.string.http_err_9908);
                break;
            case "9909":
                string = context.getString(R.string.http_err_9909);
                break;
            case "9910":
                string = context.getString(R.string.http_err_9910);
                break;
            case "9911":
                string = context.getString(R.string.http_err_9911);
                break;
            case "9912":
                string = context.getString(R.string.http_err_9912);
                break;
            case "9913":
                string = context.getString(R.string.http_err_9913);
                break;
            case "9914":
                string = context.getString(R.string.http_err_9914);
                break;
            case "9915":
                string = context.getString(R.string.http_err_9915);
                break;
            case "9916":
                string = context.getString(R.string.http_err_9916);
                break;
            case "9917":
                string = context.getString(R.string.http_err_9917);
                break;
            case "9918":
                string = context.getString(R.string.http_err_9918);
                break;
            case "9920":
                string = context.getString(R.string.http_err_9920);
                break;
            case "9921":
                string = context.getString(R.string.http_err_9921);
                break;
            case "9922":
                string = context.getString(R.string.http_err_9922);
                break;
            case "9923":
                string = context.getString(R.string.http_err_9923);
                break;
            case "9924":
                string = context.getString(R.string.http_err_9924);
                break;
            case "9925":
                string = context.getString(R.string.http_err_9925);
                break;
            case "9926":
                string = context.getString(R.string.http_err_9926);
                break;
            case "9927":
                string = context.getString(R.string.http_err_9927);
                break;
            case "9929":
                string = context.getString(R.string.http_err_9929);
                break;
            case "9930":
                string = context.getString(R.string.http_err_9930);
                break;
            case "9931":
                string = context.getString(R.string.http_err_9931);
                break;
            case "9932":
                string = context.getString(R.string.http_err_9932);
                break;
            case "9933":
                string = context.getString(R.string.http_err_9933);
                break;
            case "9934":
                string = context.getString(R.string.http_err_9934);
                break;
            case "9935":
                string = context.getString(R.string.http_err_9935);
                break;
            case "9936":
                string = context.getString(R.string.http_err_9936);
                break;
            case "9937":
                string = context.getString(R.string.http_err_9937);
                break;
            case "9938":
                string = context.getString(R.string.http_err_9938);
                break;
            case "9939":
                string = context.getString(R.string.http_err_9939);
                break;
            case "9940":
                string = context.getString(R.string.http_err_9940);
                break;
            case "9995":
                string = context.getString(R.string.http_err_9995);
                break;
            case "9997":
                string = context.getString(R.string.http_err_9997);
                break;
            case "9998":
                string = context.getString(R.string.http_err_9998);
                break;
            case "9999":
                string = context.getString(R.string.http_err_9999);
                break;
            // Unrecognised codes keep the server message or the generic failure text chosen above.
            default:
                break;
        }
        // Exactly one short toast is shown per call, whichever branch chose the text.
        MyToast.makeText(context, string, Toast.LENGTH_SHORT);
    }
}
