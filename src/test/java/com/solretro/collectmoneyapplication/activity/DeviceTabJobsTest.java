package com.solretro.collectmoneyapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.config.MqttPublicConfig;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.view.MyImageTextHintImage;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.MqttBroker;
import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class DeviceTabJobsTest {
    private static final String IMEI = "860000000000001";
    private static final String VERSION = "LM06H1_0102";
    private static int sPhone;

    private final AppHttpUtils http = new AppHttpUtils();
    private MqttBroker broker;
    private Speaker speaker;
    private MainActivity main;
    private DeviceFragment fragment;

    static class Result implements OnResponseListenerBase {
        boolean done, success;
        Object bean;

        @Override
        public <T> void onSuccess(T response) {
            bean = response;
            success = done = true;
        }

        @Override
        public <T> void onFail(T response) {
            bean = response;
            done = true;
        }

        Object await() throws InterruptedException {
            TestEnv.waitFor("an answer", () -> done);
            assertTrue(String.valueOf(bean), success);
            return bean;
        }
    }

    /** A registered user with the seeded 4G speaker bound, stored in SP as the login flow leaves it. */
    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        broker = TestEnv.broker();
        TestEnv.services();
        String phone = String.format("1370000%04d", ++sPhone + (int) (System.nanoTime() % 5000));
        Result code = new Result();
        http.sendVerificationCode(phone, 1, code);
        code.await();
        Result reg = new Result();
        http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", reg);
        AccountBean user = ((LoginHttpBean) reg.await()).getData();
        SP.getInstance().setToken(user.getToken());
        SP.getInstance().setUserAccount(user.getUserAccount());
        SP.getInstance().setUserId(user.getId());
        Result found = new Result();
        http.postDeviceList(IMEI, found);
        DeviceBean d = ((DeviceListHttpBean) found.await()).getData().getList().get(0);
        Result bind = new Result();
        http.postBindDevice(d.getId(), user.getId(), "", IMEI, d.getDeviceICCID(), "", bind);
        bind.await();
        SP.getInstance().setDeviceCid(1);
        SP.getInstance().setDeviceId(d.getId());
        SP.getInstance().setDeviceVersion(d.getDeviceFirmware());
        SP.getInstance().setDeviceSn(IMEI);
        SP.getInstance().setDeviceIccid(d.getDeviceICCID());
        speaker = new Speaker(broker.getUrl(), "collectmoney", "GID_collectmoney", d.getId(), 88, VERSION,
                MqttPublicConfig.SECRET_KEY);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(BroadcastConfig.APP_LOGIN_OUT));
        speaker.close();
        Result unbind = new Result();
        http.postDeleteDevice(SP.getInstance().getDeviceId(), unbind);
        unbind.await();
    }

    /** Starts the launcher; the first heartbeat goes unanswered, then MainActivity fetches the MQTT config. */
    private void startOnline() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (DeviceFragment) main.getSupportFragmentManager().findFragmentByTag("device");
        assertEquals(str(R.string.connecting_device), status());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        TestEnv.waitFor("online", () -> str(R.string.online).equals(status()));
    }

    private String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String status() {
        return ((TextView) fragment.getView().findViewById(R.id.tv_bind_device_status)).getText().toString();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceStatusFollowsHeartbeatAndRefresh() throws Exception {
        startOnline();
        assertEquals(88, SP.getInstance().getDevicePower());
        assertEquals(VERSION, SP.getInstance().getDeviceVersion());
        MyImageTextHintImage version = main.findViewById(R.id.ll_set_user_device_version);
        assertEquals(VERSION, version.getTextHint());

        speaker.setOnline(false);
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_refresh_device);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(str(R.string.check_device_status), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("one miss is retried", str(R.string.online), status());
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(str(R.string.offline), status());

        speaker.setOnline(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestEnv.waitFor("online again", () -> str(R.string.online).equals(status()));
    }
}
