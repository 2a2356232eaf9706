/*
 * Drives the device tab (DeviceFragment in MainActivity) and the screens it opens under
 * Robolectric, against a local API server, a real MQTT broker and a Speaker client that answers as
 * the device and records the commands it receives. setUp starts a fresh server, registers a user,
 * binds the seeded device and writes the login and device state into SP, so every test begins
 * logged in with one device. Tests then call start or startOnline, act on views, and check SP,
 * toasts, started intents, speaker commands or the command broadcasts gathered in sent. tearDown
 * destroys the activity and the services so their receivers on the shared LocalBroadcastManager do
 * not answer the next test.
 */
package com.solretro.collectmoneyapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solretro.blelibrary.server.ELinkBleServer;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.TestEnv.Answer;
import com.solretro.collectmoneyapplication.bean.AlarmClockBean;
import com.solretro.collectmoneyapplication.bean.AppAnnouncementInfoBean;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.config.MqttPublicConfig;
import com.solretro.collectmoneyapplication.service.CollectMoneyService;
import com.solretro.collectmoneyapplication.service.accessibility.MyAccessibilityService;
import com.solretro.collectmoneyapplication.utils.AppAnnouncementInfoUtils;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.collectmoneyapplication.view.MyImageTextHintImage;
import com.solretro.collectmoneyapplication.view.wheel.WheelView;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.stub.ApiServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.MqttBroker;
import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class DeviceTabJobsTest {
    /**
     * Serial of the device the server seeds; setUp looks the device up by it and serverDevice
     * queries its row by it.
     */
    private static final String IMEI = "860000000000001";
    /**
     * Firmware string the speaker reports, checked against SP and the version row; its model
     * decides which rows the tab shows.
     */
    private static final String VERSION = "LM06H1_0102";

    /**
     * Makes the registration and binding calls in setUp; answers arrive through TestEnv.Answer.
     */
    private final AppHttpUtils http = new AppHttpUtils();
    /** This class's own broker: other tests' live MQTT clients may share this test's client ids. */
    private static MqttBroker broker;
    /**
     * Built at the end of setUp for the bound device, replaced in one test, and closed in
     * tearDown.
     */
    private Speaker speaker;
    /**
     * Stays null in a test that never calls start, which is why tearDown checks it first.
     */
    private ActivityController<MainActivity> activity;
    /**
     * Holds the CollectMoneyService controller first and the BLE one second; a test reads index 0
     * as CollectMoneyService.
     */
    private List<ServiceController<?>> services;
    private MainActivity main;
    private DeviceFragment fragment;
    /**
     * Set in setUp from the bound device; deviceSays builds the answer topic from it.
     */
    private int deviceId;
    /**
     * Every NOTIFICATION broadcast seen after start, in arrival order, so tests can assert on
     * command history by index.
     */
    private final List<String> sent = new ArrayList<>();
    private final BroadcastReceiver commands = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Command and message are joined with no separator, so assertions compare the whole
            // joined string, such as "CMD:APP:SET:ADV:N".
            sent.add(i.getStringExtra(BroadcastConfig.NOTIFICATION_MESSAGE_CMD) + i.getStringExtra(BroadcastConfig.NOTIFICATION_MESSAGE));
        }
    };

    /**
     * Waits for the answer, fails the test with the bean's text as message unless it succeeded,
     * and hands back the bean for the caller to cast.
     */
    private static Object ok(Answer answer) throws InterruptedException {
        assertTrue(String.valueOf(answer.await().bean), answer.success);
        return answer.bean;
    }

    /** A registered user with the seeded 4G speaker bound, stored in SP as the login flow leaves it. */
    @Before
    public void setUp() throws Exception {
        ApiServer.stop();
        // A fresh server has only this test's accounts and devices; TestEnv.server also empties SP
        // and the database and points the HTTP layer at the new URL.
        TestEnv.server();
        // LocalBroadcastManager outlives a test's application; a fresh one leaves other tests' live services deaf.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears announcements left by an earlier test, so the bar shows only this test's state.
        AppAnnouncementInfoUtils.getInstance().clearAnnouncementInfoData();
        // The broker is made once for the class and closed in closeBroker.
        if (broker == null) {
            broker = new MqttBroker(0, MqttPublicConfig.SECRET_KEY);
        }
        // The server hands this URL out when the app asks for its MQTT settings, so the app and
        // the speaker meet on the same broker.
        ApiServer.setMqttUrl(broker.getUrl());
        // Done before any activity starts, so a bind to either service finds its binder.
        services();
        String phone = "13755000001";
        Answer code = new Answer();
        // The server records the code sent; lastCode reads it back for registration.
        http.sendVerificationCode(phone, 1, code);
        ok(code);
        Answer reg = new Answer();
        http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", reg);
        // Registration answers with the logged-in account; its token, account and id go into SP
        // just as the login flow would leave them.
        AccountBean user = ((LoginHttpBean) ok(reg)).getData();
        SP.getInstance().setToken(user.getToken());
        SP.getInstance().setUserAccount(user.getUserAccount());
        SP.getInstance().setUserId(user.getId());
        Answer found = new Answer();
        http.postDeviceList(IMEI, found);
        // The first row of the list for this serial is the seeded device.
        DeviceBean d = ((DeviceListHttpBean) ok(found)).getData().getList().get(0);
        Answer bind = new Answer();
        http.postBindDevice(d.getId(), user.getId(), "", IMEI, d.getDeviceICCID(), "", bind);
        ok(bind);
        // Device state mirrors a completed bind; deviceId is kept for building answer topics.
        SP.getInstance().setDeviceCid(1);
        SP.getInstance().setDeviceId(deviceId = d.getId());
        SP.getInstance().setDeviceVersion(d.getDeviceFirmware());
        SP.getInstance().setDeviceSn(IMEI);
        SP.getInstance().setDeviceIccid(d.getDeviceICCID());
        // The speaker reports battery 88 and VERSION on its heartbeats, which
        // deviceStatusFollowsHeartbeatAndRefresh reads back from SP.
        speaker = new Speaker(broker.getUrl(), "collectmoney", "GID_collectmoney", d.getId(), 88, VERSION,
                MqttPublicConfig.SECRET_KEY);
    }

    /**
     * As TestEnv.services(), but kept so that tearDown can destroy them: LocalBroadcastManager is a
     * static singleton, so a live service's receivers would answer the next test's broadcasts.
     */
    private void services() {
        Application app = RuntimeEnvironment.getApplication();
        // Controllers are kept rather than just their services, so tearDown can destroy them.
        ServiceController<ELinkBleServer> ble = Robolectric.buildService(ELinkBleServer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ELinkBleServer.class),
                new ComponentName(app, ELinkBleServer.class), ble.get().onBind(new Intent()));
        ServiceController<CollectMoneyService> cms = Robolectric.buildService(CollectMoneyService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CollectMoneyService.class),
                new ComponentName(app, CollectMoneyService.class), cms.get().onBind(new Intent()));
        // The order fixes index 0 as CollectMoneyService.
        services = List.of(cms, ble);
    }

    /**
     * Runs once after all tests in the class, as the broker's lifetime spans them.
     */
    @AfterClass
    public static void closeBroker() {
        broker.close();
        broker = null;
    }

    @After
    public void tearDown() throws Exception {
        // Walks the activity down its lifecycle so its fragments unregister their receivers.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        // Destroys both services, so none of their receivers outlive this test.
        services.forEach(ServiceController::destroy);
        // Undoes the registration start made, so this test's receiver collects nothing from later
        // tests.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(commands);
        // Disconnects the speaker so it stops answering on the broker shared by the class.
        speaker.close();
    }

    /** Starts the launcher; the first heartbeat goes unanswered, then MainActivity fetches the MQTT config. */
    private void startOnline() throws Exception {
        start();
        // Right after launch the tab shows the connecting state before any heartbeat is answered.
        assertEquals(str(R.string.connecting_device), status());
        // Moving the main looper clock nine seconds lets the unanswered first heartbeat run out,
        // after which MainActivity fetches the MQTT settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Status turns online only once real network and MQTT traffic have come back, so this
        // polls rather than idles for a fixed time.
        TestEnv.waitFor("online", () -> str(R.string.online).equals(status()));
    }

    private void start() {
        // Registered before the activity is built, so commands sent during creation are captured
        // too.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(commands, new IntentFilter(BroadcastConfig.NOTIFICATION));
        // setup drives create, start, resume and visible, so the fragments and their views exist
        // on return.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        main = activity.get();
        // The tab is found by its fragment tag, "device".
        fragment = (DeviceFragment) main.getSupportFragmentManager().findFragmentByTag("device");
    }

    /** What a tap on the device tab's view opens; the tab's one-second tap debounce is taken as passed. */
    private Intent opened(int id) {
        // After clearing, getNextStartedActivity returns only what this tap opened, or null when
        // the tap opened nothing.
        shadowOf(main).clearNextStartedActivities();
        // Zero as the last tap time makes the coming tap count as more than a second after the one
        // before.
        ReflectionHelpers.setField(fragment, "mOldClickTime", 0L);
        click(id);
        return shadowOf(main).getNextStartedActivity();
    }

    private void okHint(androidx.fragment.app.FragmentManager fm) {
        // Idling first lets the dialog's view be made; idling after lets the OK action's effects
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        fm.findFragmentByTag("HintDataDialogFragment").getView().findViewById(R.id.tv_hint_data_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enableNotificationListener() {
        Application app = RuntimeEnvironment.getApplication();
        // Listing the service's flattened component name in this secure setting makes the app see
        // its notification listener as granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, CollectMoneyService.class).flattenToString());
    }

    /** A device answer as CollectMoneyService relays it (no topic: no answer in time). */
    private void deviceSays(boolean withTopic, String data) {
        // With a topic the broadcast reads as a real answer: for device 5 the topic is
        // "collectmoney/app/5"; an empty topic stands for a request that got no answer in time.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(BroadcastConfig.DEVICE_RETURN_BROADCAST)
                .putExtra(BroadcastConfig.DEVICE_RETURN_TOPIC, withTopic ? "collectmoney/app/" + deviceId : "")
                .putExtra(BroadcastConfig.DEVICE_RETURN_DATA, data));
        // Local broadcasts are delivered through the main looper, so idling makes the tab react
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String status() {
        // Reads the connection status line under the device card.
        return ((TextView) fragment.getView().findViewById(R.id.tv_bind_device_status)).getText().toString();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View dialog(String tag) {
        // Dialogs of the tab are child fragments of DeviceFragment, found by their tag; a missing
        // one fails with the tag as message.
        androidx.fragment.app.Fragment f = fragment.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getView();
    }

    /** The device row as the stand-in server holds it. */
    private JsonObject serverDevice() throws Exception {
        // Reads the device straight from the server, bypassing the app, so a test sees what was
        // actually saved there.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("collectmoney.api")
                + "sysDevice/getSysDevicePage").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("token", SP.getInstance().getToken());
        // Asks for one row, page 1, filtered by the device serial, sending the logged-in token as
        // header.
        c.getOutputStream().write(("{\"deviceSN\":\"" + IMEI + "\",\"start\":1,\"pageSize\":1}").getBytes(StandardCharsets.UTF_8));
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Returns the first row of data.list; an empty list throws instead of returning null.
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("list")
                .get(0).getAsJsonObject();
    }

    @Test
    public void deviceStatusFollowsHeartbeatAndRefresh() throws Exception {
        startOnline();
        // Power and firmware come from the speaker's heartbeat, set up as 88 and VERSION in setUp.
        assertEquals(88, SP.getInstance().getDevicePower());
        assertEquals(VERSION, SP.getInstance().getDeviceVersion());
        MyImageTextHintImage version = main.findViewById(R.id.ll_set_user_device_version);
        assertEquals(VERSION, version.getTextHint());

        // From here the speaker stops answering heartbeats, so refreshes see misses.
        speaker.setOnline(false);
        // The pull listener is read from SwipeRefreshLayout's private field, so a refresh is
        // started without a touch gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
                fragment.getView().findViewById(R.id.swipe_refresh_device), "mListener");
        pull.onRefresh();
        assertEquals(str(R.string.check_device_status), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // A single unanswered check is retried instead of flipping the status at once.
        assertEquals("one miss is retried", str(R.string.online), status());
        // The pulls below are taken as more than ten seconds apart.
        ReflectionHelpers.setField(fragment, "mOldRefreshTime", 0L);
        pull.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // With the refresh time reset, a second unanswered check marks the device offline.
        assertEquals(str(R.string.offline), status());

        speaker.setOnline(true);
        ReflectionHelpers.setField(fragment, "mOldRefreshTime", 0L);
        pull.onRefresh();
        // An answering speaker brings the status back, which needs real traffic and so is polled.
        TestEnv.waitFor("online again", () -> str(R.string.online).equals(status()));
    }

    @Test
    public void testSpeakerAnswerIsShown() throws Exception {
        startOnline();
        click(R.id.ll_device_test);
        // The test row sends a speech command with a fixed phrase; the toast appears only after
        // the speaker answers.
        assertNotNull(speaker.waitForCommand("TTS:测试设备", 15000));
        TestEnv.waitFor("the answer", () -> str(R.string.test_device_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void welcomePhraseSavedLocallyAndOnServerWithinLimit() throws Exception {
        startOnline();
        click(R.id.ll_device_welcome);
        View d = dialog("HintDataDialogFragment");
        ((EditText) d.findViewById(R.id.et_move_data_context_prefix)).setText("欢迎光临本店一二三四");
        ((EditText) d.findViewById(R.id.et_move_data_context_suffix)).setText("Welcome!!");
        // The two parts may hold 16 characters together: a 10-character prefix leaves 6, so
        // "Welcome!!" is cut to "Welcom".
        assertEquals("cut to 16 in all", "Welcom", ((EditText) d.findViewById(R.id.et_move_data_context_suffix)).getText().toString());
        assertEquals(str(R.string.prefix_suffix_max_hint), ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.tv_move_data_ok).performClick();
        // Prefix and suffix are joined with "&&" before saving, in SP at once and on the server
        // after.
        assertEquals("欢迎光临本店一二三四&&Welcom", SP.getInstance().getWelcomeMessage());
        TestEnv.waitFor("saved", () -> str(R.string.successful_operation).equals(ShadowToast.getTextOfLatestToast()));
        // The server holds the same joined text, so the save reached it through the HTTP layer.
        assertEquals("欢迎光临本店一二三四&&Welcom", serverDevice().get("welcomeWord").getAsString());
    }

    @Test
    public void volumeStepsReachSpeakerDebounced() throws Exception {
        startOnline();
        click(R.id.ll_device_volume);
        View d = dialog("VolumeDataDialogFragment");
        // Two quick taps, one up and one down, happen well within a second of each other.
        d.findViewById(R.id.tv_volume_data_add).performClick();
        d.findViewById(R.id.tv_volume_data_less).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep puts the next tap more than a second after the first.
        Thread.sleep(1100);
        d.findViewById(R.id.tv_volume_data_less).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(speaker.waitForCommand("CMD:APP:SET:Voice:-", 15000));
        // Only one + and one - reach the speaker: the quick second tap sends no command, the tap
        // after the pause does.
        assertEquals(List.of("CMD:APP:SET:Voice:+", "CMD:APP:SET:Voice:-"), speaker.getCommands().stream()
                .filter(x -> x.startsWith("CMD:APP:SET:Voice:")).collect(Collectors.toList()));
    }

    @Test
    public void screenAdTextAndWeatherReachSpeaker() throws Exception {
        startOnline();
        // This firmware model shows the screen advert row.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.ll_device_tp_ad).getVisibility());
        click(R.id.ll_device_tp_ad);
        View d = dialog("MoveDataOneDialogFragment");
        ((EditText) d.findViewById(R.id.et_move_data_one_context)).setText(" 今日特价 ");
        // Text is trimmed before saving, so " 今日特价 " is stored and sent without its spaces.
        d.findViewById(R.id.tv_move_data_one_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("今日特价", SP.getInstance().getTpAdData());
        assertTrue(SP.getInstance().getTpAdStatus());
        assertNotNull(speaker.waitForCommand("CMD:APP:SET:LEDSHOW:ADV:今日特价", 15000));

        // Permission, an enabled network provider and a last known fix give the weather row a
        // location to send.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(113.5);
        here.setLatitude(22.25);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        opened(R.id.ll_device_tp_weather);
        // The command carries longitude then latitude, as set on the fix above.
        assertNotNull(speaker.waitForCommand("CMD:APP:SET:LEDSHOW:WEATHER:113.5,22.25", 15000));
        // Turning on the weather screen switches the screen advert off in SP.
        assertTrue(!SP.getInstance().getTpAdStatus());
    }

    @Test
    public void broadcastModeStoredAndSent() throws Exception {
        // A speaker with a different firmware replaces the one from setUp, since only this model
        // shows the broadcast mode row.
        speaker.close();
        speaker = new Speaker(broker.getUrl(), "collectmoney", "GID_collectmoney", SP.getInstance().getDeviceId(), 88,
                "LM02BH1_0102", MqttPublicConfig.SECRET_KEY);
        startOnline();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.cl_device_model).getVisibility());
        click(R.id.cl_device_model);
        // Picking the second option stores mode 2, names it in the tips line and sends the
        // matching "ble" command.
        dialog("HintDataDialogFragment").findViewById(R.id.ll_model_data_two).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, SP.getInstance().getDeviceModel());
        assertTrue(((TextView) fragment.getView().findViewById(R.id.tv_device_model_tips)).getText().toString()
                .endsWith(str(R.string.device_ble_model_title)));
        assertNotNull(speaker.waitForCommand("CMD:APP:SET:Model:ble", 15000));
    }

    /** Drags a wheel up by whole items, as a finger does, and lets it settle. */
    private static void drag(WheelView w, int items) {
        // Each item is a third of the wheel's height, and a negative step moves the finger up:
        // height 300 and 2 items give dy = -200.
        int dy = -items * (w.getHeight() / 3);
        // A zero step would move nothing, as for a wheel not yet laid out or zero items.
        assertTrue(dy != 0);
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp; the wheel then settles during the 300 ms of
        // looper time that follows.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, dy, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void press(View v) {
        // The view is marked pressed only during the click, as under a finger, then 100 ms of
        // main-looper time lets the change take effect.
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void speakerAdsSentStoredAndSwitched() throws Exception {
        startOnline();
        click(R.id.cl_device_ad);
        // The ad editor is opened for a result, which the test delivers back by hand below.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SetAdActivity> c = Robolectric.buildActivity(SetAdActivity.class, open).setup();
        SetAdActivity ad = c.get();
        // Both switches are turned on before the wheels are dragged, so the sent text carries the
        // values those wheels show.
        press(ad.findViewById(R.id.sw_set_ad_time));
        press(ad.findViewById(R.id.sw_set_ad_interval));
        drag(ad.findViewById(R.id.wv_change_select_one), 2);
        drag(ad.findViewById(R.id.wv_change_select_two), 2);
        drag(ad.findViewById(R.id.wv_change_select_three), 2);
        drag(ad.findViewById(R.id.wv_change_select_four), 4);
        RecyclerView rv = ad.findViewById(R.id.rv_set_ad_data);
        ((EditText) rv.getChildAt(0).findViewById(R.id.et_ad_data)).setText("欢迎光临");
        ad.findViewById(R.id.tv_set_ad_add).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) rv.getChildAt(1).findViewById(R.id.et_ad_data)).setText("新品上市");
        ad.findViewById(R.id.tv_set_ad_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Flag, the three wheel values and the ad texts, each text ended by "#&#".
        String text = "Y,32400,75600,130,欢迎光临#&#新品上市#&#";
        assertNotNull(speaker.waitForCommand("CMD:APP:SET:ADV:" + text, 15000));
        // The editor closes only after the speaker's answer, so it is polled.
        TestEnv.waitFor("the speaker's ad switch", ad::isFinishing);
        assertEquals(text, SP.getInstance().getDeviceAd());
        assertTrue(SP.getInstance().getDeviceAdTime() && SP.getInstance().getDeviceAdInterval());
        // Returning the result makes the tab turn its ad switch on.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        Switch sw = fragment.getView().findViewById(R.id.sw_device_ad);
        assertTrue(sw.isChecked());
        c.pause().stop().destroy();

        // Switching off rewrites only the leading flag, Y to N, keeping the rest of the stored
        // text, and sends the new text.
        press(sw);
        assertTrue(!sw.isChecked());
        assertEquals("N,32400,75600,130,欢迎光临#&#新品上市#&#", SP.getInstance().getDeviceAd());
        assertNotNull(speaker.waitForCommand("CMD:APP:SET:ADV:N,32400", 15000));
    }

    @Test
    public void alarmsAddedUpToFiveDeletedByLongPress() throws Exception {
        // Four alarms at one, two, three and four hours, all on, leave room for exactly one more.
        List<AlarmClockBean> four = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            four.add(new AlarmClockBean(i * 3600, "a" + i, true));
        }
        SP.getInstance().setAlarmListInfo(four);
        startOnline();
        click(R.id.ll_device_alarm);
        ActivityController<AlarmListActivity> lc = Robolectric.buildActivity(AlarmListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AlarmListActivity list = lc.get();
        list.findViewById(R.id.img_add_alarm).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<SetAlarmActivity> sc = Robolectric.buildActivity(SetAlarmActivity.class, open).setup();
        SetAlarmActivity set = sc.get();
        WheelView hour = set.findViewById(R.id.wv_change_select_hour);
        WheelView minute = set.findViewById(R.id.wv_change_select_minute);
        // Moving five items toward the middle keeps the hour inside the wheel's range whatever it
        // showed before; the minute wheel moves seven the same way.
        drag(hour, hour.getCurrentItem() < 12 ? 5 : -5);
        drag(minute, minute.getCurrentItem() < 30 ? 7 : -7);
        // The alarm time in seconds of the day: 14 hours and 37 minutes give (14 * 60 + 37) * 60 =
        // 52620.
        int seconds = (hour.getCurrentItem() * 60 + minute.getCurrentItem()) * 60;
        EditText remarks = set.findViewById(R.id.et_alarm_remarks);
        remarks.setText("开店,提醒");
        // The comma is removed from the remarks, as commas separate the fields of the alarm
        // command.
        assertEquals("开店提醒", remarks.getText().toString());
        set.findViewById(R.id.tv_set_alarm_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The command lists all five alarms, each as status, seconds and remarks followed by a
        // comma.
        assertNotNull(speaker.waitForCommand("CMD:APP:SET:Alarm:Y,3600,a1,Y,7200,a2,Y,10800,a3,Y,14400,a4,Y,"
                + seconds + ",开店提醒,", 5000));
        // The editor closes once the speaker has reported back.
        TestEnv.waitFor("the speaker's report", set::isFinishing);
        assertEquals(5, SP.getInstance().getAlarmListInfo().size());
        sc.pause().stop().destroy();
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rv = list.findViewById(R.id.rv_alarm_list);
        assertEquals(5, rv.getAdapter().getItemCount());
        shadowOf(list).clearNextStartedActivities();
        list.findViewById(R.id.img_add_alarm).performClick();
        // With five alarms, the add button only shows the limit toast and opens nothing.
        assertEquals(str(R.string.set_alarm_max_number), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        // A long press on the first row asks for confirmation; OK sends the list without that
        // alarm.
        rv.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.getSupportFragmentManager().findFragmentByTag("HintDataDialogFragment").getView()
                .findViewById(R.id.tv_hint_data_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(speaker.waitForCommand("CMD:APP:SET:Alarm:Y,7200,a2,", 15000));
        // SP changes only when the speaker's report arrives, so the count is polled.
        TestEnv.waitFor("stored from the report", () -> SP.getInstance().getAlarmListInfo().size() == 4);
        assertEquals("a2", SP.getInstance().getAlarmListInfo().get(0).getRemarks());
        lc.pause().stop().destroy();
    }

    @Test
    public void permissionRowsOpenSettingsAndShowRealStates() throws Exception {
        // No startOnline here: these rows work without the device.
        start();
        TextView state = fragment.getView().findViewById(R.id.tv_device_notification_status);
        assertEquals(str(R.string.permission_close), state.getText().toString());
        enableNotificationListener();
        // Pausing and resuming makes the tab read the permission state again.
        activity.pause().resume();
        assertEquals(str(R.string.permission_open), state.getText().toString());

        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", opened(R.id.cl_device_notification_authority).getAction());
        Intent details = opened(R.id.cl_device_app_authority);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + main.getPackageName(), details.getDataString());
        // Without the package installed, the row opens nothing and shows a toast.
        assertEquals(null, opened(R.id.ll_device_notification_wechat));
        assertEquals(str(R.string.no_wechat), ShadowToast.getTextOfLatestToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Once the package is installed, the same row opens that package's settings page.
        shadowOf(main.getPackageManager()).installPackage(wechat);
        assertEquals("package:com.tencent.mm", opened(R.id.ll_device_notification_wechat).getDataString());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened(R.id.btn_open_accessibility).getAction());
        assertEquals(WebViewActivity.class.getName(), opened(R.id.tv_app_permissions).getComponent().getClassName());
    }

    @Test
    public void accessibilityAutoConfigRunsOnceServiceIsOn() throws Exception {
        // This manufacturer and the overlay permission make the accessibility screen offer
        // automatic setup.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowSettings.setCanDrawOverlays(true);
        start();
        Intent open = opened(R.id.cl_accessibility_service);
        ActivityController<AccessibilityServiceActivity> ac = Robolectric.buildActivity(AccessibilityServiceActivity.class, open).setup();
        TextView ok = ac.get().findViewById(R.id.tv_open_set_ok);
        assertEquals(str(R.string.auto_config), ok.getText().toString());
        ok.performClick();
        okHint(ac.get().getSupportFragmentManager());
        // The first hint's OK sends the user to the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        ServiceController<MyAccessibilityService> service = Robolectric.buildService(MyAccessibilityService.class).create();
        // Calling the service's connect callback by reflection marks it started, as the system
        // would after the user turns it on.
        ReflectionHelpers.callInstanceMethod(service.get(), "onServiceConnected");
        ac.pause().resume();
        assertEquals(str(R.string.open_set), ok.getText().toString());
        okHint(ac.get().getSupportFragmentManager());
        // With the service on, OK on the hint finishes the screen and the tab goes on to the app's
        // details settings.
        assertTrue(ac.get().isFinishing());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + main.getPackageName(), details.getDataString());
        // Eleven seconds of looper time pass without the expected screen, which counts one error
        // and returns to MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("a step not found in time counts as an error", 1, SP.getInstance().getAccessibilityErr());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
        // Destroying the service clears its started flag.
        assertTrue(!MyAccessibilityService.isStart());
    }

    @Test
    public void announcementBarShowsCurrentAndTapGoesByType() throws Exception {
        start();
        MyImageTextHintImage bar = fragment.getView().findViewById(R.id.ll_app_announcement_info);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // With notification access off, the first announcement shown is the one about that access.
        assertEquals(str(R.string.notification_authority_close), ((AppAnnouncementInfoBean) bar.getTag()).getContent());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", opened(R.id.ll_app_announcement_info).getAction());
        // A tap opens the listener settings and hides the bar.
        assertEquals(View.GONE, bar.getVisibility());

        enableNotificationListener();
        activity.pause().resume();
        // Once access is on, the next announcement is the accessibility setup hint.
        assertEquals(str(R.string.accessibility_config_hint), ((AppAnnouncementInfoBean) bar.getTag()).getContent());
        opened(R.id.ll_app_announcement_info);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccessibilityServiceActivity.class.getName(), next.intent.getComponent().getClassName());
        // That tap opens the accessibility screen for result with request code 101.
        assertEquals(101, next.requestCode);
    }

    @Test
    public void wechatHintReturnsTomorrowUnlessTicked() throws Exception {
        start();
        enableNotificationListener();
        activity.pause().resume();
        okHint(main.getSupportFragmentManager());
        // OK on the hint stores today's date under WECHAT_NOTIFY_TIME, which is how the hint skips
        // the rest of the day.
        assertEquals(TimeUtil.getDateDay(System.currentTimeMillis()), SP.getInstance().get("WECHAT_NOTIFY_TIME", ""));
    }

    @Test
    public void broadcastAssistantSwitchRebuildsForegroundNotification() throws Exception {
        start();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.me_menu);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        main.getSupportFragmentManager().findFragmentByTag("me").getView().findViewById(R.id.ll_set_broadcast_assistant).performClick();
        ActivityController<BroadcastAssistantActivity> bc = Robolectric.buildActivity(BroadcastAssistantActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Switch sw = bc.get().findViewById(R.id.sw_notification_status);
        // Index 0 is CollectMoneyService, as services() orders the list.
        CollectMoneyService cms = (CollectMoneyService) services.get(0).get();
        assertTrue(sw.isChecked());
        press(sw);
        // Switching off asks for confirmation; only after OK does the switch clear and SP change.
        okHint(bc.get().getSupportFragmentManager());
        assertTrue(!sw.isChecked() && !SP.getInstance().getNotificationPermanentStatus());
        // With the setting off, the rebuilt foreground notification lacks the ongoing flag.
        assertEquals(0, shadowOf(cms).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT);
        press(sw);
        assertTrue(SP.getInstance().getNotificationPermanentStatus());
        // Switching back on needs no hint and puts the ongoing flag back.
        assertTrue((shadowOf(cms).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        bc.pause().stop().destroy();
    }

    @Test
    public void heartbeatFieldsDecideStatusPowerLayoutAndAdSwitch() throws Exception {
        // The speaker stays silent, so only heartbeats sent through deviceSays reach the tab.
        speaker.setOnline(false);
        start();
        Switch ad = fragment.getView().findViewById(R.id.sw_device_ad);
        // Fields after the prefix are power, firmware, two flags and the ad state; "x" is not a
        // number and reads as 0.
        deviceSays(true, "HEART:Device:Power:x,LM04H2_0101,0,0,Y");
        assertEquals(str(R.string.online), status());
        assertEquals("a non-numeric power counts as 0", 0, SP.getInstance().getDevicePower());
        assertEquals("LM04H2_0101", SP.getInstance().getDeviceVersion());
        // This firmware model hides the welcome row and shows the volume row.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.ll_device_welcome).getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.ll_device_volume).getVisibility());
        assertTrue(ad.isChecked());
        deviceSays(true, "HEART:Device:Power:70,LM06H1_0101,1,0,N");
        // A 1 in the first flag means an update is running, which shows offline at once.
        assertEquals("an update under way shows offline at once", str(R.string.offline), status());
        assertEquals(str(R.string.update_start), ShadowToast.getTextOfLatestToast());
        assertEquals(70, SP.getInstance().getDevicePower());
        assertTrue(!ad.isChecked());
        // This firmware model shows the screen advert row, and an ad state of N turns the ad
        // switch off.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.ll_device_tp_ad).getVisibility());
    }

    @Test
    public void rowsRefuseWhileOfflineOrUnbound() throws Exception {
        speaker.setOnline(false);
        start();
        // While offline, rows that need the device open nothing and show the offline toast.
        assertEquals(null, opened(R.id.cl_device_ad));
        assertEquals(str(R.string.device_mqtt_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(null, opened(R.id.ll_device_alarm));
        Switch ad = fragment.getView().findViewById(R.id.sw_device_ad);
        press(ad);
        // The ad switch goes back off, since nothing can be sent.
        assertTrue(!ad.isChecked());

        SP.getInstance().clearDevice();
        // With the device cleared from SP, this broadcast makes the tab redraw as unbound.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(BroadcastConfig.APP_REFRESH_DEVICE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.scanning_bind_device), status());
        for (int row : new int[]{R.id.ll_device_test, R.id.ll_device_volume, R.id.ll_device_tp_ad}) {
            // Resetting first makes each row's toast its own.
            ShadowToast.reset();
            opened(row);
            assertEquals(str(R.string.unbound_device_hint), ShadowToast.getTextOfLatestToast());
        }
        // No refused row sent any command broadcast.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void adEditorStoresOnlyOnSpeakersYes() throws Exception {
        SP.getInstance().setDeviceAd("Y,0,86400,5,旧广告#&#");
        speaker.setOnline(false);
        start();
        // A heartbeat with Y marks the stored ad as running.
        deviceSays(true, "HEART:Device:Power:80," + VERSION + ",0,0,Y");
        ActivityController<SetAdActivity> c = Robolectric.buildActivity(SetAdActivity.class, opened(R.id.cl_device_ad)).setup();
        // Opening the editor sends an N so the running ad pauses while it is edited.
        assertEquals("a running ad pauses while edited", List.of("CMD:APP:SET:ADV:N"), sent);
        EditText text = ((RecyclerView) c.get().findViewById(R.id.rv_set_ad_data)).getChildAt(0).findViewById(R.id.et_ad_data);
        assertEquals("旧广告", text.getText().toString());
        text.setText(" ");
        c.get().findViewById(R.id.tv_set_ad_ok).performClick();
        // A blank ad is refused with a toast and sends nothing.
        assertEquals(str(R.string.input_ad_data), ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent.size());
        text.setText("新广告");
        c.get().findViewById(R.id.tv_set_ad_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CMD:APP:SET:ADV:Y,0,86400,5,新广告#&#", sent.get(1));
        // A heartbeat with N reads as a refusal: a failure toast, the stored ad kept and the
        // editor left open.
        deviceSays(true, "HEART:Device:Power:80," + VERSION + ",0,0,N");
        assertEquals(str(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Y,0,86400,5,旧广告#&#", SP.getInstance().getDeviceAd());
        assertTrue(!c.get().isFinishing());
        c.get().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving by back sends the stored ad again, undoing the pause.
        assertEquals("back resends the stored ad", "CMD:APP:SET:ADV:Y,0,86400,5,旧广告#&#", sent.get(2));
        c.pause().stop().destroy();

        SP.getInstance().setDeviceAd("旧广告");
        press(fragment.getView().findViewById(R.id.sw_device_ad));
        // Stored text with no flag field sends only "N," and stays unchanged in SP.
        assertEquals("text without the flag field sends only N,", "CMD:APP:SET:ADV:N,", sent.get(3));
        assertEquals("旧广告", SP.getInstance().getDeviceAd());
    }

    @Test
    public void adSendsTheTimesTheWheelsShow() throws Exception {
        SP.getInstance().setDeviceAd("Y,28800,28800,75,广告#&#");
        SP.getInstance().setDeviceAdTime(true);
        SP.getInstance().setDeviceAdInterval(false);
        start();
        deviceSays(true, "HEART:Device:Power:80," + VERSION + ",0,0,Y");
        ActivityController<SetAdActivity> c = Robolectric.buildActivity(SetAdActivity.class, opened(R.id.cl_device_ad)).setup();
        c.get().findViewById(R.id.tv_set_ad_test).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test button sends the T flag, and with the interval switch off the interval goes out
        // as 5, not the stored 75.
        assertEquals("CMD:APP:SET:ADV:T,28800,28800,5,广告#&#", sent.get(sent.size() - 1));
        // Moving the start wheel two items later also moves the stop wheel, as the stop may not
        // come before the start.
        drag(c.get().findViewById(R.id.wv_change_select_one), 2);
        press(c.get().findViewById(R.id.sw_set_ad_interval));
        c.get().findViewById(R.id.tv_set_ad_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the stop wheel follows the later start, and the interval wheel shows 1:15",
                "CMD:APP:SET:ADV:Y,32400,32400,75,广告#&#", sent.get(sent.size() - 1));
        c.pause().stop().destroy();
    }

    @Test
    public void alarmSwitchStoredOnlyFromTheDevicesReport() throws Exception {
        SP.getInstance().setAlarmListInfo(List.of(new AlarmClockBean(3600, "a1", true)));
        speaker.setOnline(false);
        start();
        deviceSays(true, "HEART:Device:Power:80," + VERSION + ",0,0,N");
        ActivityController<AlarmListActivity> lc = Robolectric.buildActivity(AlarmListActivity.class, opened(R.id.ll_device_alarm)).setup();
        RecyclerView rv = lc.get().findViewById(R.id.rv_alarm_list);
        press(rv.getChildAt(0).findViewById(R.id.sw_alarm_status));
        // Toggling the alarm sends the list with its status set to N.
        assertEquals("CMD:APP:SET:Alarm:N,3600,a1,", sent.get(sent.size() - 1));
        deviceSays(false, "CMD:Device:Report:Alarm:N,3600,a1,");
        // A report with no topic stands for no answer in time, so SP keeps the alarm on.
        assertTrue("no answer stores nothing", SP.getInstance().getAlarmListInfo().get(0).isAlarmStatus());
        deviceSays(true, "CMD:Device:Report:Alarm:N,3600,a1,");
        // Only a report on the device's topic is stored.
        assertTrue(!SP.getInstance().getAlarmListInfo().get(0).isAlarmStatus());
        lc.pause().stop().destroy();
    }
}
