package com.solretro.httplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.bean.ConfMqttHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.httplibrary.utils.Base64TeaUitls;
import com.solretro.stub.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppHttpUtilsTest {

    /** Keeps the answer, which Retrofit delivers on the main thread. */
    static class Result implements OnResponseListenerBase {
        boolean done;
        Object bean;
        boolean success;

        @Override
        public <T> void onSuccess(T response) {
            bean = response;
            success = true;
            done = true;
        }

        @Override
        public <T> void onFail(T response) {
            bean = response;
            done = true;
        }

        Result await() throws InterruptedException {
            TestEnv.waitFor("an answer", () -> done);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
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
        SP.getInstance().setToken(((LoginHttpBean) login.bean).getData().getToken());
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
        assertFalse(login.success);
        assertEquals("9903", ((LoginHttpBean) login.bean).getStatus());
        assertEquals("用户不存在", ((LoginHttpBean) login.bean).getMsg());
    }
}
