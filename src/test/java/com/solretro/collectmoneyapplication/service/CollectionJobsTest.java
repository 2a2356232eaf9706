/*
 * Drives the collection service end to end under Robolectric against a local HTTP server and MQTT
 * broker from TestEnv. A posted payment notification is parsed to cents, stored in the DBHelper
 * database, uploaded, announced as a TTS command to a speaker client on the broker, and summed
 * onto the home-screen widget. The static helpers sign in a fresh account, build notifications and
 * bind the service, and other tests may call them. Each test first resets the shared singletons
 * and the MQTT config, so one test's receivers and state do not leak into the next.
 */
package com.solretro.collectmoneyapplication.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.activity.MainActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.config.MqttPublicConfig;
import com.solretro.collectmoneyapplication.utils.AppTTSUtils;
import com.solretro.collectmoneyapplication.utils.CollectionLogUtils;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.daolibrary.bean.RecordTable;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.APIServiceIm;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.CollectionLogsHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.config.HttpConfig;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.stub.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.MqttBroker;
import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {
    private Application app;
    private String url;

    /**
     * The MQTT config is blanked here, so a test that needs the broker must call initMqttConf
     * again with a real URL.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        url = TestEnv.server();
        freshSingletons();
        MqttPublicConfig.initMqttConf("", "", "", "");
    }

    /** Singletons outlive one test's application (earlier tests' receivers stay registered); start them fresh. */
    public static void freshSingletons() throws Exception {
        // Setting the static instance field to null makes the next getInstance() build a new
        // object; a renamed field makes this throw NoSuchFieldException rather than silently
        // skipping the reset.
        reset(CollectionLogUtils.class, "sDownloadCollectionLogUtils");
        reset(LocalBroadcastManager.class, "mInstance");
    }

    private static void reset(Class<?> c, String field) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Makes one call through the app's HTTP client and returns its answer (null on failure). */
    public static Object call(java.util.function.Consumer<OnResponseListenerBase> request) throws Exception {
        // A failed answer is turned into null here, so callers that cast the result (signIn,
        // serverTotal) must treat null as failure.
        TestEnv.Answer answer = TestEnv.call(request::accept);
        return answer.success ? answer.bean : null;
    }

    /** Registers a new account on the stand-in server and signs the app in with it. */
    public static long signIn(String phone) throws Exception {
        AppHttpUtils http = new AppHttpUtils();
        // The code must be requested first: ApiServer.lastCode(phone) on the next line only has a
        // code for this phone after this call. Each test uses its own phone number, so the
        // registration is for a new account.
        call(l -> http.sendVerificationCode(phone, 1, l));
        AccountBean user = ((LoginHttpBean) call(l -> http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", l))).getData();
        // The token, user id and account go into SP because the service and later requests read
        // the signed-in user from there rather than from this method's return value.
        SP.getInstance().setToken(user.getToken());
        SP.getInstance().setUserId(user.getId());
        SP.getInstance().setUserAccount(phone);
        return user.getId();
    }

    public static StatusBarNotification notification(String pkg, String title, String text) {
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        // The id is fixed at 1 and the post time is the current clock, so two notifications built
        // in the same millisecond carry the same time.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, n, UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis());
    }

    /** The system creates the service (TestEnv.services), binds it as the listener and hands out its binder. */
    public static CollectMoneyService listener(Application app) {
        TestEnv.services();
        // A one-element array lets the anonymous connection hand the service back out of the
        // callback.
        CollectMoneyService[] bound = new CollectMoneyService[1];
        app.bindService(new Intent(app, CollectMoneyService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((CollectMoneyService.MainBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The bind result is delivered on the main looper; without idling it, bound[0] would still
        // be null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener connection is invoked directly, as the system would once the service is
        // bound as the notification listener.
        bound[0].onListenerConnected();
        return bound[0];
    }

    private static List<RecordTable> today(long userId) {
        long now = System.currentTimeMillis();
        // The range runs from midnight today to now + 1, so a row stamped at this very millisecond
        // is still included.
        return DBHelper.getInstance().getPeriodRecordTable(userId, TimeUtil.getDayStartTime(TimeUtil.getYear(), TimeUtil.getMonth(), TimeUtil.getDay()), now + 1);
    }

    @Test
    public void paymentIsStoredUploadedAnnouncedOnSpeakerAndShownOnWidget() throws Exception {
        long userId = signIn("13800000101");
        MqttBroker broker = TestEnv.broker();
        MqttPublicConfig.initMqttConf("local-instance", "GID_collectmoney", "collectmoney", broker.getUrl());
        // Device id 1001 matches the id the Speaker below connects with, so the service's commands
        // reach that client.
        SP.getInstance().setDeviceId(1001);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(MoneyAppWidget.class, R.layout.layout_app_widget);
        try (Speaker speaker = new Speaker(broker.getUrl(), "collectmoney", "GID_collectmoney", 1001, 80, "4G_0101", MqttPublicConfig.SECRET_KEY)) {
            CollectMoneyService service = listener(app);
            // Waiting for the heartbeat proves the service's MQTT link is up before the payment is
            // posted; posting earlier could lose the announcement.
            TestEnv.waitFor("heartbeat", () -> speaker.getCommands().contains("HEART:APP:"));
            service.onNotificationPosted(notification("com.tencent.mm", "微信支付", "微信支付收款12.50元"));
            TestEnv.waitFor("announcement", () -> speaker.getCommands().contains("TTS:微信支付收款12.50元"));
        }
        List<RecordTable> rows = today(userId);
        assertEquals(1, rows.size());
        // Amounts are kept in cents: the text 12.50 becomes 1250.
        assertEquals(1250L, (long) rows.get(0).getAmountNum());
        assertEquals(1, (int) rows.get(0).getSourceType());
        assertEquals(1001L, (long) rows.get(0).getDeviceId());
        // The upload runs asynchronously, so the test polls the server's log count until it
        // reaches 1.
        TestEnv.waitFor("uploaded", () -> serverTotal(userId) == 1);
        View widget = shadowOf(widgets).getViewFor(widgetId);
        // The widget shows yuan: 1250 cents becomes 12.5, and the second line confirms a count of
        // one payment for that row.
        TestEnv.waitFor("widget", () -> "12.5".equals(((TextView) widget.findViewById(R.id.tv_widget_wx)).getText().toString()));
        assertEquals("共1笔", ((TextView) widget.findViewById(R.id.tv_widget_wx_number)).getText().toString());
    }

    @Test
    public void eachNotificationKindIsParsedToCentsAndOthersIgnored() throws Exception {
        long userId = signIn("13800000102");
        // Resetting the TTS helper makes it build a new TextToSpeech in this test, so
        // getLastTextToSpeechInstance below is the service's instance rather than one from an
        // earlier test.
        reset(AppTTSUtils.class, "sAppTTSUtils");
        CollectMoneyService service = listener(app);
        String[][] posts = {
                {"com.tencent.mm", "微信支付", "[2条]微信支付收款0.01元"},
                {"com.tencent.mm", "微信收款商业版", "收款到账¥8.88"},
                {"com.tencent.mm", "微信支付", "转账收款100.00元"},
                {"com.tencent.mm", "微信支付", "昨日收款总计100.00元"},
                {"com.tencent.mm", "张三", "晚上吃饭吗3元"},
                {"com.eg.android.AlipayGphone", "你已成功收款3.00元", "立即查看"},
                {"com.eg.android.AlipayGphone", "收款通知", "支付宝成功收款20.50元。"},
                {"com.eg.android.AlipayGphone", "蚂蚁森林", "收取能量5g"},
                {"com.unionpay", "动账通知", "您的账户收款6.60元"},
                {"com.unionpay", "消息推送", "活动送您10元券"},
                {"com.tencent.mobileqq", "QQ", "收款5元"}};
        for (String[] p : posts) {
            service.onNotificationPosted(notification(p[0], p[1], p[2]));
            // The short pause keeps each stored row's time distinct, so the time order of the rows
            // matches the order of posting.
            Thread.sleep(2);
        }
        StatusBarNotification summary = notification("com.tencent.mm", "微信支付", "微信支付收款9.00元");
        // The last post repeats a valid payment text but is marked as a group summary; the
        // expected rows show that its 9.00 is not stored.
        summary.getNotification().flags |= Notification.FLAG_GROUP_SUMMARY;
        service.onNotificationPosted(summary);
        shadowOf(Looper.getMainLooper()).idle();

        List<RecordTable> rows = today(userId);
        StringBuilder got = new StringBuilder();
        // The rows come back newest first, so iterating backwards lists them in posting order.
        for (int i = rows.size() - 1; i >= 0; i--) {
            got.append(rows.get(i).getSourceType()).append(':').append(rows.get(i).getAmountNum()).append(' ');
        }
        // Traced through the posts: 0.01 gives 1:1, ¥8.88 gives 1:888, the alipay title 3.00 gives
        // 2:300, 20.50 gives 2:2050 and the com.unionpay 6.60 gives 3:660. Transfers, yesterday's
        // total, chat text, the energy, coupon and QQ posts, and the summary add nothing.
        assertEquals("1:1 1:888 2:300 2:2050 3:660 ", got.toString());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINESE);
        // Speech starts only once the engine reports init success with the language available, so
        // both are simulated before checking what was spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The last stored payment is what was spoken last; the ignored posts after it did not
        // replace it.
        assertEquals("您的账户收款6.60元", shadowOf(tts).getLastSpokenText());
    }

    private static void pointHttpAt(String base) {
        HttpConfig.HTTP_API = base;
        // The base URL and the API service are changed together, so the following requests in the
        // test go to the new address.
        APIServiceIm.getInstance().resetAPIService();
    }

    private static long serverTotal(long userId) {
        try {
            Object list = call(l -> new AppHttpUtils().postCollectionLogList(userId, 0L, l));
            // -1 marks a failed request, so a condition such as == 1 stays false while the server
            // cannot be reached.
            return list == null ? -1 : ((CollectionLogsHttpBean) list).getData().getTotal();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failedUploadStaysPendingThenGoesUpOnceWithoutDuplicate() throws Exception {
        long userId = signIn("13800000103");
        CollectMoneyService service = listener(app);
        // Nothing listens on port 1 of the loopback address, so the upload fails with a connection
        // error.
        pointHttpAt("http://127.0.0.1:1/");
        service.onNotificationPosted(notification("com.eg.android.AlipayGphone", "收款通知", "支付宝成功收款7.00元"));
        TestEnv.waitFor("failed upload", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.network_err), ShadowToast.getTextOfLatestToast());
        // The failed row stays in the local-only table, which holds rows not yet given a server
        // id.
        assertEquals(1, DBHelper.getInstance().getLocalRecordTable(userId).size());

        pointHttpAt(url);
        // Advancing the main looper by 5 seconds runs the delayed retry that the service scheduled
        // after the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestEnv.waitFor("retried upload", () -> serverTotal(userId) == 1);
        // Even after a successful retry the row still counts as local; it becomes non-local only
        // once the download below stores it with its server id.
        assertEquals(1, DBHelper.getInstance().getLocalRecordTable(userId).size());

        boolean[] ok = {false};
        CollectionLogUtils.getInstance().downloadCollectionLogData(new CollectionLogUtils.onDownloadCollectionLogListener() {
            @Override
            public void onDownloadOk() {
                ok[0] = true;
            }

            @Override
            public void onDownloadFailure() {
            }
        });
        TestEnv.waitFor("download", () -> ok[0]);
        // After the download, no local-only row is left and today has exactly one 700-cent row
        // with a positive server id, so the uploaded copy replaced the pending one instead of
        // sitting beside it.
        assertTrue(DBHelper.getInstance().getLocalRecordTable(userId).isEmpty());
        List<RecordTable> rows = today(userId);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getMaxId() > 0);
        assertEquals(700L, (long) rows.get(0).getAmountNum());
        // Another 15 seconds of scheduled work must not upload the row a second time; the server
        // total stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, serverTotal(userId));
    }

    /** The launcher sends the PendingIntent the widget attached to the tapped view. */
    private static void tap(PendingIntent attached) throws Exception {
        // FLAG_NO_CREATE returns null unless an identical PendingIntent already exists, so a
        // non-null value proves the widget attached this intent.
        assertNotNull(attached);
        attached.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rows(View widget) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.tv_widget_wx, R.id.tv_widget_wx_number, R.id.tv_widget_zfb, R.id.tv_widget_zfb_number}) {
            // The four fields are the source 1 sum and count followed by the source 2 sum and
            // count, joined by single spaces.
            b.append(b.length() > 0 ? " " : "").append(((TextView) widget.findViewById(id)).getText());
        }
        return b.toString();
    }

    @Test
    public void widgetShowsTodaysSumsEyeHidesAndRowOpensApp() throws Exception {
        long userId = signIn("13800000104");
        long now = System.currentTimeMillis();
        long yesterday = now - 24 * 3600_000L;
        // The constructor takes the time twice, the server id (0 here, so not yet uploaded), the
        // user, a device id, a constant 1, the source type and the cents. Today holds 1250 for
        // source 1 and 300 + 300 = 600 for source 2; the 9900 row is dated yesterday and must not
        // be counted.
        DBHelper.getInstance().addRecordTable(java.util.Arrays.asList(new RecordTable(now - 2, now - 2, 0L, userId, 0L, 1, 1, 1250L),
                new RecordTable(now - 1, now - 1, 0L, userId, 0L, 1, 2, 300L), new RecordTable(now, now, 0L, userId, 0L, 1, 2, 300L),
                new RecordTable(yesterday, yesterday, 0L, userId, 0L, 1, 1, 9900L)));
        listener(app);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(MoneyAppWidget.class, R.layout.layout_app_widget);
        View widget = shadowOf(widgets).getViewFor(id);
        // 600 cents shows as 6.0 with two payments, and the 1250 cents of source 1 shows as 12.5.
        TestEnv.waitFor("widget", () -> rows(widget).equals("12.5 共1笔 6.0 共2笔"));

        // The first broadcast masks only the source 1 amount and count, and the second restores
        // them, so each tap toggles the state.
        tap(PendingIntent.getBroadcast(app, 0, new Intent(BroadcastConfig.APP_WIDGET_MESSAGE), PendingIntent.FLAG_NO_CREATE));
        TestEnv.waitFor("wx hidden", () -> rows(widget).equals("**** 共**笔 6.0 共2笔"));
        tap(PendingIntent.getBroadcast(app, 0, new Intent(BroadcastConfig.APP_WIDGET_MESSAGE), PendingIntent.FLAG_NO_CREATE));
        TestEnv.waitFor("wx shown", () -> rows(widget).equals("12.5 共1笔 6.0 共2笔"));

        tap(PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), PendingIntent.FLAG_NO_CREATE));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static String foreground(CollectMoneyService service) {
        return String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void keepAliveJobIsScheduledAndStartsServiceWhoseNotificationFollowsState() throws Exception {
        signIn("13800000105");
        // The auto-start hint is set before the services start because the startup path reads it.
        SP.getInstance().setAutoStartAppHint("0");
        MqttPublicConfig.initMqttConf("local-instance", "GID_collectmoney", "collectmoney", TestEnv.broker().getUrl());
        TestEnv.services();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JobAwakenService.class.getName(), started.getComponent().getClassName());
        // Starting the job service is what registers the periodic job, so the JobScheduler lookup
        // only succeeds after this line.
        JobAwakenService job = Robolectric.buildService(JobAwakenService.class, started).create().startCommand(0, 1).get();
        // The pending job is looked up under id 2 and must be both periodic and persisted.
        JobInfo info = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(2);
        assertTrue(info.isPeriodic() && info.isPersisted());
        // The job parameters are unused on this path, so null is passed to trigger the job by
        // hand.
        job.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder services = new StringBuilder();
        // The loop drains every service start queued so far, since other services may be started
        // before or after the collection service.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            services.append(i.getComponent().getShortClassName()).append(' ');
        }
        assertTrue(services.toString(), services.toString().contains(".service.CollectMoneyService "));

        CollectMoneyService service = Robolectric.buildService(CollectMoneyService.class).create().get();
        // Before the listener is connected, the foreground notification shows the reset-error
        // text.
        assertEquals(app.getString(R.string.notification_err_reset), foreground(service));
        service.onListenerConnected();
        TestEnv.waitFor("running", () -> app.getString(R.string.goto_main_activity).equals(foreground(service)));
        // A plain chat message from this package is not a payment, and the foreground text
        // switches to the notification-error string.
        service.onNotificationPosted(notification("com.tencent.mm", "微信", "你收到了一条消息"));
        assertEquals(app.getString(R.string.notify_info_err), foreground(service));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and sending the connectivity broadcast moves the foreground
        // text to the disconnected state once the main looper has run the receiver.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_err_disconnect), foreground(service));
    }
}
