package com.solretro.collectmoneyapplication.activity.bindDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.TestEnv.Answer;
import com.solretro.collectmoneyapplication.activity.MainActivity;
import com.solretro.collectmoneyapplication.activity.QrCodeScanActivity;
import com.solretro.blelibrary.server.ELinkBleServer;
import com.solretro.collectmoneyapplication.config.MqttPublicConfig;
import com.solretro.collectmoneyapplication.service.CollectMoneyService;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.blelibrary.device.AiLinkBleCheckUtil;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.DeviceUpdateHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.daolibrary.bean.WifiTable;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.stub.ApiServer;
import com.solretro.stub.BleSpeakerPeer;
import com.solretro.zxinglibrary.util.CodeUtils;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class BindJobsTest {
    private static final String IMEI = "860000000000001";
    private static final long ID_4G = 1001;
    private static final long ID_WIFI = 1002;
    private static final String WIFI_MAC = "A0:B1:C2:D3:E4:01";
    private static final long ID_BT = 1004;
    private static final String BT_MAC = "A0:B1:C2:D3:E4:03";

    private final List<AutoCloseable> closing = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ApiServer.stop();
        TestEnv.server();
        TestEnv.broker();
        TestEnv.services();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Ends what the test started: screens, the app's services (their MQTT client and BLE links) and speakers. */
    @After
    public void tearDown() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen that finished itself may refuse a second teardown
            }
        }
        ((CollectMoneyService.MainBinder) binder(CollectMoneyService.class)).getService().onDestroy();
        ((ELinkBleServer.BluetoothBinder) binder(ELinkBleServer.class)).getService().onDestroy();
        for (AutoCloseable c : closing) {
            c.close();
        }
    }

    private static IBinder binder(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        IBinder[] got = new IBinder[1];
        app.bindService(new Intent(app, service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                got[0] = b;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Registers a user through the app's HTTP layer and keeps the sign-in as LoginActivity does. */
    private static AccountBean login(String phone) throws Exception {
        AppHttpUtils http = new AppHttpUtils();
        Answer sent = new Answer();
        http.sendVerificationCode(phone, 1, sent);
        sent.await();
        Answer reg = new Answer();
        http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", reg);
        AccountBean a = ((LoginHttpBean) reg.await().bean).getData();
        SP.getInstance().setToken(a.getToken());
        SP.getInstance().setUserAccount(a.getUserAccount());
        SP.getInstance().setUserId(a.getId());
        return a;
    }

    /** Signs in, opens the device tab and waits for the app's MQTT settings. */
    private void start() throws Exception {
        if (SP.getInstance().getUserId() <= 0) {
            login("13800000100");
        }
        main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        TestEnv.waitFor("MQTT settings", () -> !SP.getInstance().getMqttConfigTopicId().isEmpty());
    }

    /** The 4G speaker on the broker, with the topic and group the stand-in server's confMqtt hands out. */
    private Speaker speaker4g() throws Exception {
        Speaker s = new Speaker(TestEnv.broker().getUrl(), "collectmoney", "GID_collectmoney", ID_4G, 4000, "4G_0101",
                MqttPublicConfig.SECRET_KEY);
        closing.add(s);
        return s;
    }

    /** The bind row on the device tab → the scanner, whose SCAN_RESULT comes back to MainActivity. */
    private Intent openScanner() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.getSupportFragmentManager().findFragmentByTag("device").getView().findViewById(R.id.ll_bind_device).performClick();
        return started(QrCodeScanActivity.class);
    }

    private void scan(String qr) throws InterruptedException {
        shadowOf(main).receiveResult(openScanner(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
    }

    /** The next screen of that kind MainActivity started (others, e.g. system settings, skipped). */
    private Intent started(Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        run(screen.getSimpleName(), () -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Another account binds the device on the server first. */
    private static void boundByOther(long deviceId, String sn) throws Exception {
        AccountBean other = login("138000002" + (deviceId % 100));
        Answer bound = new Answer();
        new AppHttpUtils().postBindDevice(deviceId, other.getId(), "", sn, "", "", bound);
        assertTrue(bound.await().bean instanceof DeviceUpdateHttpBean);
        SP.getInstance().clear();
    }

    /** The OK button of the hint dialog showing the given text, or null. */
    private static View dialogOk(FragmentActivity a, String content) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            if (v != null && v.findViewById(R.id.tv_hint_data_context) != null
                    && ((TextView) v.findViewById(R.id.tv_hint_data_context)).getText().toString().contains(content)) {
                return v.findViewById(R.id.tv_hint_data_ok);
            }
        }
        return null;
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    private static void run(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Scans the Wi-Fi speaker's QR; the speaker is not on Wi-Fi, so the app offers the set-up. */
    private WifiListActivity toWifiList(BleSpeakerPeer peer) throws Exception {
        scan("https://d.example/x?wifi_ble");
        peer.advertise(-50);
        String hint = main.getString(R.string.goto_config_wifi_hint);
        run("the set-up offer", () -> dialogOk(main, hint) != null);
        dialogOk(main, hint).performClick();
        return open(WifiListActivity.class, started(WifiListActivity.class));
    }

    /** Picks a network from the speaker's list, types the password and sends it. */
    private WifiConfigurationResultActivity sendWifi(WifiListActivity list, String ssid, String password) throws Exception {
        RecyclerView rv = list.findViewById(R.id.rv_bind_device_wifi_list);
        run("the speaker's networks", () -> item(rv, ssid) != null);
        item(rv, ssid).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        WifiConfigurationActivity config = open(WifiConfigurationActivity.class, next);
        assertEquals(ssid, text(config, R.id.tv_current_wifi_ssid));
        if (password != null) {
            ((TextView) config.findViewById(R.id.ed_current_wifi_pwd)).setText(password);
        }
        config.findViewById(R.id.tv_wifi_config_ok).performClick();
        next = shadowOf(config).getNextStartedActivity();
        return open(WifiConfigurationResultActivity.class, next);
    }

    private static View item(RecyclerView rv, String ssid) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (ssid.equals(((TextView) v.findViewById(R.id.tv_item_wifi_ssid)).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void job1_cameraFrameWithTheQrIsDecodedAndRoutedByKind() throws Exception {
        start();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Intent scannerIntent = openScanner();
        QrCodeScanActivity scanner = open(QrCodeScanActivity.class, scannerIntent);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        Camera.PreviewCallback preview = null;
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
            if (c instanceof Camera.PreviewCallback) {
                preview = (Camera.PreviewCallback) c;
            }
        }
        preview.onPreviewFrame(frame("https://d.example/x?" + IMEI), null);
        run("the decode", scanner::isFinishing);
        shadowOf(main).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(IMEI, started(BindDeviceResultActivity.class).getStringExtra("DEVICE_IMEI_MAC"));
    }

    /** A 640x480 camera preview frame (its luminance plane) with the QR in the middle. */
    private static byte[] frame(String text) {
        Bitmap qr = CodeUtils.createQRCode(text, 180, null);
        byte[] yuv = new byte[640 * 480 * 3 / 2];
        Arrays.fill(yuv, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.getPixel(x, y) == Color.BLACK) {
                    yuv[(150 + y) * 640 + 230 + x] = 0;
                }
            }
        }
        return yuv;
    }

    @Test
    public void job2_scanned4gDeviceIsBoundAndAnsweredOverMqtt() throws Exception {
        start();
        Speaker speaker = speaker4g();
        scan("https://d.example/x?" + IMEI);
        BindDeviceResultActivity r = open(BindDeviceResultActivity.class, started(BindDeviceResultActivity.class));
        TestEnv.waitFor("online", () -> text(r, R.id.tv_bind_device_status).endsWith(r.getString(R.string.online)));
        TestEnv.waitFor("bound", () -> r.getString(R.string.binding_success).equals(text(r, R.id.tv_bind_device_result)));
        assertEquals(ID_4G, SP.getInstance().getDeviceId());
        assertTrue(speaker.getCommands().contains("HEART:APP:"));
    }

    @Test
    public void job3_manualBindBySerialWithTheSpokenCode() throws Exception {
        start();
        Speaker speaker = speaker4g();
        QrCodeScanActivity scanner = open(QrCodeScanActivity.class, openScanner());
        scanner.findViewById(R.id.tv_manual_bind_hint).performClick();
        Intent manualIntent = shadowOf(scanner).getNextStartedActivity();
        ManualBindDeviceActivity m = open(ManualBindDeviceActivity.class, manualIntent);
        TextView sn = m.findViewById(R.id.et_manual_bind_sn);
        sn.setText("8600000000001");
        m.findViewById(R.id.tv_send_code).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.tv_manual_bind_sn_err_hint).getVisibility());
        sn.setText(IMEI);
        m.findViewById(R.id.tv_send_code).performClick();
        String tips = m.getString(R.string.send_bind_device_code_tips);
        TestEnv.waitFor("the send dialog", () -> dialogOk(m, tips) != null);
        dialogOk(m, tips).performClick();
        TestEnv.waitFor("the spoken code", () -> speaker.getCommands().stream().anyMatch(c -> c.startsWith("TTS:绑定设备验证码:")));
        String spoken = speaker.getCommands().stream().filter(c -> c.startsWith("TTS:绑定设备验证码:")).findFirst().get();
        ((TextView) m.findViewById(R.id.et_manual_bind_code)).setText(spoken.substring(spoken.indexOf(':', 4) + 1).replace(",", ""));
        m.findViewById(R.id.tv_manual_bind_ok).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        BindDeviceResultActivity r = open(BindDeviceResultActivity.class, next);
        TestEnv.waitFor("online", () -> text(r, R.id.tv_bind_device_status).endsWith(r.getString(R.string.online)));
        TestEnv.waitFor("bound", () -> r.getString(R.string.binding_success).equals(text(r, R.id.tv_bind_device_result)));
        assertEquals(ID_4G, SP.getInstance().getDeviceId());
    }

    @Test
    public void job4_onlineWifiSpeakerIsBoundAutomatically() throws Exception {
        start();
        BleSpeakerPeer peer = new BleSpeakerPeer(WIFI_MAC, 42).addNetwork("Home", 3, -50, "secret88");
        peer.wifiState = 4;
        peer.wifiSsid = "Home";
        scan("https://d.example/x?wifi_ble");
        peer.advertise(-50);
        run("the bind", () -> SP.getInstance().getDeviceId() > 0);
        assertEquals(ID_WIFI, SP.getInstance().getDeviceId());
        assertEquals("A0B1C2D3E401", SP.getInstance().getDeviceSn());
        assertEquals("Home", SP.getInstance().getDeviceSsid());
    }

    @Test
    public void job5_wifiSetUpOverBleBindsTheSpeakerAndKeepsThePassword() throws Exception {
        start();
        BleSpeakerPeer peer = new BleSpeakerPeer(WIFI_MAC, 42).addNetwork("Home", 3, -50, "secret88").addNetwork("Shop", 3, -60, "x");
        WifiConfigurationResultActivity result = sendWifi(toWifiList(peer), "Home", "secret88");
        run("the bind", () -> SP.getInstance().getDeviceId() > 0);
        assertEquals(ID_WIFI, SP.getInstance().getDeviceId());
        assertEquals("Home", peer.wifiSsid);
        assertEquals(4, peer.wifiState);
        run("success shown", () -> text(result, R.id.tv_wifi_config_status).equals(result.getString(R.string.wifi_config_success)));
        WifiTable saved = DBHelper.getInstance().getWifiInfo().get(0);
        assertEquals("Home", saved.getSsid());
        assertEquals("secret88", saved.getPassword());
    }

    @Test
    public void job6_btSpeakerHandshakesAndIsBoundByMac() throws Exception {
        start();
        BleSpeakerPeer peer = new BleSpeakerPeer(BT_MAC, 49);
        scan("https://d.example/x?bt_ble");
        peer.advertise(-50);
        BindBTDeviceResultActivity r = open(BindBTDeviceResultActivity.class, started(BindBTDeviceResultActivity.class));
        run("the bind", () -> SP.getInstance().getDeviceId() > 0);
        assertEquals(ID_BT, SP.getInstance().getDeviceId());
        assertEquals("bt_ble=" + BT_MAC, SP.getInstance().getDeviceSn());
        assertTrue(text(r, R.id.tv_bind_device_status).endsWith(r.getString(R.string.online)));
        run("the handshake", () -> peer.received.stream().anyMatch(p -> p[0] == 0x23));
    }

    @Test
    public void job7_bleConnectFailureIsShownAndRetryScansAgain() throws Exception {
        start();
        scan("https://d.example/x?wifi_ble");
        Intent failure = started(BleConnectFailureActivity.class);
        BleConnectFailureActivity f = open(BleConnectFailureActivity.class, failure);
        f.findViewById(R.id.tv_ble_connect_failure_ok).performClick();
        shadowOf(main).receiveResult(failure, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        Intent scanner = started(QrCodeScanActivity.class);
        BleSpeakerPeer peer = new BleSpeakerPeer(WIFI_MAC, 42);
        peer.wifiState = 4;
        peer.wifiSsid = "Home";
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://d.example/x?wifi_ble"));
        peer.advertise(-50);
        run("the bind", () -> SP.getInstance().getDeviceId() > 0);
        assertEquals(ID_WIFI, SP.getInstance().getDeviceId());
    }

    @Test
    public void failedConnectionsAreRetriedFiveTimesThenShowConnectFailure() throws Exception {
        start();
        BleSpeakerPeer wifi = new BleSpeakerPeer(WIFI_MAC, 42);
        wifi.failConnections = 10;
        scan("https://d.example/x?wifi_ble");
        wifi.advertise(-50);
        started(BleConnectFailureActivity.class);
        assertEquals(4, wifi.failConnections);
        assertEquals(0, SP.getInstance().getDeviceId());
    }

    @Test
    public void deviceBoundByAnotherUserIsRefused() throws Exception {
        boundByOther(ID_4G, IMEI);
        boundByOther(ID_WIFI, "A0B1C2D3E401");
        start();
        scan("https://d.example/x?" + IMEI);
        Intent result = started(BindDeviceResultActivity.class);
        BindDeviceResultActivity r = open(BindDeviceResultActivity.class, result);
        run("the refusal", () -> text(r, R.id.tv_bind_device_status).endsWith(r.getString(R.string.bind_device_err)));
        assertEquals(r.getString(R.string.binding_failed), text(r, R.id.tv_bind_device_result));
        r.findViewById(R.id.tv_bind_device_ok).performClick();
        shadowOf(main).receiveResult(result, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        BleSpeakerPeer peer = new BleSpeakerPeer(WIFI_MAC, 42);
        peer.wifiState = 4;
        peer.wifiSsid = "Home";
        shadowOf(main).receiveResult(started(QrCodeScanActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://d.example/x?wifi_ble"));
        peer.advertise(-50);
        String hint = main.getString(R.string.goto_config_wifi_hint);
        run("the set-up offer", () -> dialogOk(main, hint) != null);
        assertEquals(0, SP.getInstance().getDeviceId());
    }

    @Test
    public void wrongWifiPasswordIsReportedAndItsSavedPasswordDropped() throws Exception {
        start();
        DBHelper.getInstance().addWifiInfo(new WifiTable("Home", "oldpass", "02:00:00:00:00:00", 3));
        BleSpeakerPeer peer = new BleSpeakerPeer(WIFI_MAC, 42).addNetwork("Home", 3, -50, "secret88");
        WifiConfigurationResultActivity result = sendWifi(toWifiList(peer), "Home", null);
        run("the refusal", () -> text(result, R.id.tv_wifi_config_status).equals(result.getString(R.string.password_err)));
        assertTrue(peer.received.stream().anyMatch(p -> new String(p, StandardCharsets.UTF_8).equals("\u0006oldpass")));
        assertNull(DBHelper.getInstance().getWifiInfo("Home"));
        assertEquals(0, SP.getInstance().getDeviceId());
        result.findViewById(R.id.tv_wifi_config_ok).performClick();
        assertEquals(WifiListActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reconfiguringABoundSpeakersWifiUpdatesItsSsidOnTheServer() throws Exception {
        start();
        BleSpeakerPeer peer = new BleSpeakerPeer(WIFI_MAC, 42).addNetwork("Home", 3, -50, "secret88").addNetwork("Shop", 3, -60, "shop1234");
        peer.wifiState = 4;
        peer.wifiSsid = "Home";
        scan("https://d.example/x?wifi_ble");
        peer.advertise(-50);
        run("the bind", () -> SP.getInstance().getDeviceId() > 0);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.me_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.getSupportFragmentManager().findFragmentByTag("me").getView().findViewById(R.id.ll_set_user_wifi_config).performClick();
        Intent listIntent = started(WifiListActivity.class);
        assertTrue(listIntent.getBooleanExtra("WIFI_CONFIG", false));
        WifiConfigurationResultActivity result = sendWifi(open(WifiListActivity.class, listIntent), "Shop", "shop1234");
        run("success shown", () -> text(result, R.id.tv_wifi_config_status).equals(result.getString(R.string.wifi_config_success)));
        assertEquals("Shop", peer.wifiSsid);
        Answer found = new Answer();
        new AppHttpUtils().postDeviceList("A0B1C2D3E401", found);
        run("the server's record", () -> found.done);
        assertEquals("Shop", ((DeviceListHttpBean) found.bean).getData().getList().get(0).getRemark());
    }

    @Test
    public void framesCarryCidAndChecksumAndBadOnesAreDropped() {
        byte[] f = AiLinkBleCheckUtil.sendMcuDataFormat(new byte[]{0, 0x2A}, new byte[]{0x04});
        assertEquals((byte) 0xA7, f[0]);
        assertEquals(0x2A, f[2]);
        assertEquals((byte) 0x7A, f[f.length - 1]);
        assertArrayEquals(new byte[]{0x04}, AiLinkBleCheckUtil.returnMcuDataFormat(f));
        f[f.length - 2]++;
        assertFalse(AiLinkBleCheckUtil.checkReturnDataFormat(f));
        byte[] h = AiLinkBleCheckUtil.sendHandshakeFormat(new byte[]{1, 2}, (byte) 0x24);
        assertNull(AiLinkBleCheckUtil.returnMcuDataFormat(h));
        assertArrayEquals(new byte[]{1, 2}, AiLinkBleCheckUtil.returnHandshakeDataFormat(h));
    }

    @Test
    public void job8_boundSpeakerIsOfferedTheServersFirmwareAndGetsIt() throws Exception {
        AccountBean me = login("13800000100");
        Answer bound = new Answer();
        new AppHttpUtils().postBindDevice(ID_4G, me.getId(), "", IMEI, "", "", bound);
        DeviceBean device = ((DeviceUpdateHttpBean) bound.await().bean).getData();
        SP.getInstance().setDeviceCid(1);
        SP.getInstance().setDeviceId(device.getId());
        SP.getInstance().setDeviceSn(device.getDeviceSN());
        SP.getInstance().setDeviceVersion(device.getDeviceFirmware());
        Speaker speaker = speaker4g();
        start();
        run("the update offer", () -> dialogOk(main, "修复已知问题") != null);
        assertEquals("4G_0102", SP.getInstance().getDeviceVersionLatest());
        dialogOk(main, "修复已知问题").performClick();
        run("the OTA command", () -> speaker.getCommands().stream().anyMatch(c -> c.startsWith("CMD:APP:SET:OTA:")));
        assertTrue(speaker.getCommands().stream().anyMatch(c -> c.startsWith("CMD:APP:SET:OTA:http") && c.endsWith("/oss/ota/4G_0102.bin")));
    }
}
