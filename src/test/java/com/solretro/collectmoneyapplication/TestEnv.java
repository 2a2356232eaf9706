package com.solretro.collectmoneyapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.blelibrary.server.ELinkBleServer;
import com.solretro.collectmoneyapplication.service.CollectMoneyService;
import com.solretro.collectmoneyapplication.config.MqttPublicConfig;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.daolibrary.db.DBHelper;

import com.solretro.httplibrary.APIServiceIm;
import com.solretro.httplibrary.config.HttpConfig;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.stub.ApiServer;

import standin.MqttBroker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part for the app's tests: the stand-in server on 127.0.0.1, pointed at by the
 * setting HttpConfig reads, and Retrofit answers delivered on the main thread as on a device.
 */
public final class TestEnv {
    private TestEnv() {
    }

    /**
     * Starts the API stand-in afresh (a test's own accounts and devices) and points the app's
     * HTTP layer at it. What outlives one test's application goes: the app's stores (singletons)
     * start empty, the local broadcast manager is bound to this application, and the MQTT broker of
     * the test before is stopped (its clients, from that test's services, lose it).
     */
    public static String server() throws Exception {
        if (sBroker != null) {
            sBroker.close();
            sBroker = null;
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        SP.getInstance().clear();
        // Logging out keeps the last read message; a test's server numbers its messages afresh.
        SP.getInstance().setOldMessageId(0);
        DBHelper.getInstance().clean();
        String vm = System.getProperty("java.vm.name");
        // Retrofit picks its Android platform (main-thread callbacks) by the VM name.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        ApiServer.stop();
        String url = ApiServer.start();
        System.setProperty("collectmoney.api", url);
        HttpConfig.init("http://server.example/", 1, BuildConfig.APP_VERSION_ID);
        APIServiceIm.getInstance().resetAPIService();
        return url;
    }

    private static MqttBroker sBroker;

    /** Starts (once a test) a real MQTT broker on 127.0.0.1 and has the stand-in server hand it out. */
    public static MqttBroker broker() throws Exception {
        if (sBroker == null) {
            sBroker = new MqttBroker(0, MqttPublicConfig.SECRET_KEY);
        }
        ApiServer.setMqttUrl(sBroker.getUrl());
        return sBroker;
    }

    /** As the system does, hands the app's own services' binders to whoever binds them. */
    public static void services() {
        Application app = RuntimeEnvironment.getApplication();
        ELinkBleServer ble = Robolectric.buildService(ELinkBleServer.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ELinkBleServer.class),
                new ComponentName(app, ELinkBleServer.class), ble.onBind(new Intent()));
        CollectMoneyService main = Robolectric.buildService(CollectMoneyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CollectMoneyService.class),
                new ComponentName(app, CollectMoneyService.class), main.onBind(new Intent()));
    }

    /** An answer of the app's HTTP layer (Retrofit delivers it on the main thread). */
    public static class Answer implements OnResponseListenerBase {
        public boolean done;
        public boolean success;
        public Object bean;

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

        public Answer await() throws InterruptedException {
            waitFor("an answer", () -> done);
            return this;
        }
    }

    /** Makes one request through the app's HTTP layer and waits for its answer. */
    public static Answer call(Consumer<Answer> request) throws InterruptedException {
        Answer answer = new Answer();
        request.accept(answer);
        return answer.await();
    }

    /** Runs the main looper until the condition holds (network answers arrive meanwhile). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
