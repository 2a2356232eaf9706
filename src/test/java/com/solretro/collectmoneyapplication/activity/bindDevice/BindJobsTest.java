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
import com.solretro.stub.ApiServer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class BindJobsTest {
    private static final String IMEI = "860000000000001";
    private static final long ID_4G = 1001;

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

    private static View dialogOk(FragmentActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("HintDataDialogFragment");
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.tv_hint_data_ok);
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
        TestEnv.waitFor("the send dialog", () -> dialogOk(m) != null);
        dialogOk(m).performClick();
        TestEnv.waitFor("the spoken code", () -> speaker.getCommands().stream().anyMatch(c -> c.startsWith("TTS:绑定设备验证码:")));
        String spoken = speaker.getCommands().stream().filter(c -> c.startsWith("TTS:绑定设备验证码:")).findFirst().get();
        ((TextView) m.findViewById(R.id.et_manual_bind_code)).setText(spoken.substring(spoken.indexOf(':', 4) + 1).replace(",", ""));
        m.findViewById(R.id.tv_manual_bind_ok).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        BindDeviceResultActivity r = Robolectric.buildActivity(BindDeviceResultActivity.class, next).setup().get();
        TestEnv.waitFor("online", () -> text(r, R.id.tv_bind_device_status).endsWith(r.getString(R.string.online)));
        assertEquals(ID_4G, SP.getInstance().getDeviceId());
    }
}
