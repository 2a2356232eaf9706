package com.solretro.httplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solretro.httplibrary.bean.ConfMqttHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.config.HttpConfig;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.httplibrary.utils.Base64TeaUitls;
import com.solretro.httplibrary.utils.SPHttp;
import com.solretro.stub.ApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppHttpUtilsTest {

    /** Waits for the callback, which Retrofit delivers on an OkHttp thread here. */
    static class Result implements OnResponseListenerBase {
        final CountDownLatch latch = new CountDownLatch(1);
        Object bean;
        boolean success;

        @Override
        public <T> void onSuccess(T response) {
            bean = response;
            success = true;
            latch.countDown();
        }

        @Override
        public <T> void onFail(T response) {
            bean = response;
            latch.countDown();
        }

        Result await() throws InterruptedException {
            assertTrue("no answer", latch.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("collectmoney.api", ApiServer.start());
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
        System.clearProperty("collectmoney.api");
    }

    @Before
    public void setUp() {
        HttpConfig.init("http://server.example/", 1, 42L);
        APIServiceIm.getInstance().resetAPIService();
        SPHttp.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerThenAuthenticatedCallCarriesToken() throws Exception {
        AppHttpUtils http = new AppHttpUtils();
        String phone = "13800000001";
        Result sent = new Result();
        http.sendVerificationCode(phone, 1, sent);
        assertTrue(sent.await().success);

        Result login = new Result();
        http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", login);
        assertTrue(login.await().success);
        String token = ((LoginHttpBean) login.bean).getData().getToken();
        // SP.setToken writes here (utils.SP, prefs "app_data", key "USER_TOKEN"); SP is not built yet
        RuntimeEnvironment.getApplication().getSharedPreferences("app_data", Context.MODE_PRIVATE)
                .edit().putString("USER_TOKEN", token).commit();

        Result mqtt = new Result();
        http.postConfMqtt(mqtt);
        assertTrue(mqtt.await().success);
        String conf = new String(Base64TeaUitls.decrypt(((ConfMqttHttpBean) mqtt.bean).getData()), StandardCharsets.UTF_8);
        assertEquals(4, conf.split(",").length);
    }

    @Test
    public void businessErrorGoesToOnFail() throws Exception {
        Result login = new Result();
        new AppHttpUtils().postLoginPwd("13900000009", "secret", "mac", "V2.7.07", login);
        login.await();
        assertTrue(!login.success && login.bean instanceof LoginHttpBean);
        assertEquals("9903", ((LoginHttpBean) login.bean).getStatus());
        assertEquals("用户不存在", ((LoginHttpBean) login.bean).getMsg());
    }
}
