/*
 * Calls the app's HTTP client against the local server from TestEnv and waits on each answer:
 * registration, an authenticated MQTT config fetch, a collection log upload and its weekly
 * summary, and a server-side error reported through the failure path.
 */
package com.solretro.httplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.TestEnv.Answer;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.bean.CollectionLogsOfWeekBean;
import com.solretro.httplibrary.bean.ConfMqttHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.utils.Base64TeaUitls;
import com.solretro.stub.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppHttpUtilsTest {

    @Before
    public void setUp() throws Exception {
        // Starting the server here also points the client at it before each test.
        TestEnv.server();
    }

    @Test
    public void registerThenAuthenticatedCallCarriesToken() throws Exception {
        AppHttpUtils http = new AppHttpUtils();
        String phone = "13800000001";
        Answer sent = new Answer();
        http.sendVerificationCode(phone, 1, sent);
        // Each await blocks until the listener gets its answer, so the calls run strictly in
        // order.
        assertTrue(sent.await().success);

        Answer login = new Answer();
        http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", login);
        assertTrue(login.await().success);
        // The token has to be stored before postConfMqtt, because authenticated calls carry it.
        SP.getInstance().setToken(((LoginHttpBean) login.bean).getData().getToken());
        Answer mqtt = new Answer();
        http.postConfMqtt(mqtt);
        assertTrue(mqtt.await().success);
        // The MQTT config comes back encrypted; once decrypted to UTF-8 it holds four
        // comma-separated fields, the same count that initMqttConf takes.
        String conf = new String(Base64TeaUitls.decrypt(((ConfMqttHttpBean) mqtt.bean).getData()), StandardCharsets.UTF_8);
        assertEquals(4, conf.split(",").length);

        Answer log = new Answer();
        http.postAddCollectionLog(1001, 1250, 1, "phone", "os", 0, System.currentTimeMillis(), log);
        assertTrue(log.await().success);
        Answer week = new Answer();
        // The time window is wide enough to include the log that was just added, so its 1250 cents
        // come back as the first entry.
        http.postSysCollectionLogsOfWeek(0, 1, 20, "2000-01-01 00:00:00", "2100-01-01 00:00:00", week);
        assertTrue(week.await().success);
        assertEquals(1250, ((CollectionLogsOfWeekBean) week.bean).getData().get(0).getAmountNum());
    }

    @Test
    public void businessErrorGoesToOnFail() throws Exception {
        Answer login = new Answer();
        // No test here registers this phone, so the server answers with a business error instead
        // of a session.
        new AppHttpUtils().postLoginPwd("13900000009", "secret", "mac", "V2.7.07", login);
        login.await();
        assertFalse(login.success);
        // A failed answer still carries the parsed bean, with the server's status code and
        // message.
        assertEquals("9903", ((LoginHttpBean) login.bean).getStatus());
        assertEquals("用户不存在", ((LoginHttpBean) login.bean).getMsg());
    }
}
