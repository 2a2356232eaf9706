package com.solretro.collectmoneyapplication.activity.bindDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.activity.MainActivity;
import com.solretro.collectmoneyapplication.activity.QrCodeScanActivity;
import com.solretro.collectmoneyapplication.config.MqttPublicConfig;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.daolibrary.bean.WifiTable;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.stub.ApiServer;
import com.solretro.stub.BleSpeakerPeer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class BindJobsTest {
    private static final String IMEI = "860000000000001";
    private static final long ID_4G = 1001;
    private static final long ID_WIFI = 1002;
    private static final String WIFI_MAC = "A0:B1:C2:D3:E4:01";

    private final List<AutoCloseable> closing = new ArrayList<>();
    private MainActivity main;

    /** Keeps a Retrofit answer. */
    static class Answer implements OnResponseListenerBase {
        Object bean;
        boolean done;

        @Override
        public <T> void onSuccess(T response) {
            bean = response;
            done = true;
        }

        @Override
        public <T> void onFail(T response) {
            bean = response;
            done = true;
        }

        Object await() throws InterruptedException {
            TestEnv.waitFor("an answer", () -> done);
            return bean;
        }
    }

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

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable c : closing) {
            c.close();
        }
    }

    /** Registers a user through the app's HTTP layer and keeps the sign-in as LoginActivity does. */
    private static AccountBean login(String phone) throws Exception {
        AppHttpUtils http = new AppHttpUtils();
        Answer sent = new Answer();
        http.sendVerificationCode(phone, 1, sent);
        sent.await();
        Answer reg = new Answer();
        http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", reg);
        AccountBean a = ((LoginHttpBean) reg.await()).getData();
        SP.getInstance().setToken(a.getToken());
        SP.getInstance().setUserAccount(a.getUserAccount());
        SP.getInstance().setUserId(a.getId());
        return a;
    }

    /** Signs in, opens the device tab and waits for the app's MQTT settings. */
    private void start() throws Exception {
        login("13800000100");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.waitFor("MQTT settings", () -> !SP.getInstance().getMqttConfigTopicId().isEmpty());
    }

    private Speaker speaker4g() throws Exception {
        Speaker s = new Speaker(SP.getInstance().getMqttConfigUrl(), MqttPublicConfig.TOPIC_ID,
                SP.getInstance().getMqttConfigClientId(), ID_4G, 80, "4G_0101", MqttPublicConfig.SECRET_KEY);
        closing.add(s);
        return s;
    }

    /** The bind row on the device tab → the scanner, whose SCAN_RESULT comes back to MainActivity. */
    private Intent openScanner() {
        main.getSupportFragmentManager().findFragmentByTag("device").getView().findViewById(R.id.ll_bind_device).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivity();
        assertEquals(QrCodeScanActivity.class.getName(), scanner.getComponent().getClassName());
        return scanner;
    }

    private Intent scan(String qr) {
        shadowOf(main).receiveResult(openScanner(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        return shadowOf(main).getNextStartedActivity();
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
        long end = System.currentTimeMillis() + 20000;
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
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WifiListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WifiListActivity.class, next).setup().get();
    }

    /** Picks a network from the speaker's list, types the password and sends it. */
    private WifiConfigurationResultActivity sendWifi(WifiListActivity list, String ssid, String password) throws Exception {
        RecyclerView rv = list.findViewById(R.id.rv_bind_device_wifi_list);
        run("the speaker's networks", () -> item(rv, ssid) != null);
        item(rv, ssid).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        WifiConfigurationActivity config = Robolectric.buildActivity(WifiConfigurationActivity.class, next).setup().get();
        assertEquals(ssid, text(config, R.id.tv_current_wifi_ssid));
        ((TextView) config.findViewById(R.id.ed_current_wifi_pwd)).setText(password);
        config.findViewById(R.id.tv_wifi_config_ok).performClick();
        next = shadowOf(config).getNextStartedActivity();
        return Robolectric.buildActivity(WifiConfigurationResultActivity.class, next).setup().get();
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
    public void job2_scanned4gDeviceIsBoundAndAnsweredOverMqtt() throws Exception {
        start();
        Speaker speaker = speaker4g();
        Intent next = scan("https://d.example/x?" + IMEI);
        assertEquals(BindDeviceResultActivity.class.getName(), next.getComponent().getClassName());
        BindDeviceResultActivity r = Robolectric.buildActivity(BindDeviceResultActivity.class, next).setup().get();
        TestEnv.waitFor("online", () -> text(r, R.id.tv_bind_device_status).endsWith(r.getString(R.string.online)));
        assertEquals(r.getString(R.string.binding_success), text(r, R.id.tv_bind_device_result));
        assertEquals(ID_4G, SP.getInstance().getDeviceId());
        assertTrue(speaker.getCommands().contains("HEART:APP:"));
    }

    @Test
    public void job3_manualBindBySerialWithTheSpokenCode() throws Exception {
        start();
        Speaker speaker = speaker4g();
        QrCodeScanActivity scanner = Robolectric.buildActivity(QrCodeScanActivity.class, openScanner()).setup().get();
        scanner.findViewById(R.id.tv_manual_bind_hint).performClick();
        Intent manualIntent = shadowOf(scanner).getNextStartedActivity();
        ManualBindDeviceActivity m = Robolectric.buildActivity(ManualBindDeviceActivity.class, manualIntent).setup().get();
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
        BindDeviceResultActivity r = Robolectric.buildActivity(BindDeviceResultActivity.class, next).setup().get();
        TestEnv.waitFor("online", () -> text(r, R.id.tv_bind_device_status).endsWith(r.getString(R.string.online)));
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
}
