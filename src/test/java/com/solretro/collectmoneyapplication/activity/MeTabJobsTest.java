package com.solretro.collectmoneyapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.view.MyImageTextHintImage;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.stub.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MeTabJobsTest {
    private static final String IMEI = "860000000000001", ICCID = "89860000000000000001";

    /** Keeps an answer of the app's HTTP layer (helper of this class). */
    static class Answer implements OnResponseListenerBase {
        boolean done, ok;
        Object bean;

        @Override
        public <T> void onSuccess(T t) {
            bean = t;
            ok = done = true;
        }

        @Override
        public <T> void onFail(T t) {
            bean = t;
            done = true;
        }
    }

    static Object call(Consumer<Answer> request) throws InterruptedException {
        Answer a = new Answer();
        request.accept(a);
        TestEnv.waitFor("an answer", () -> a.done);
        assertTrue(String.valueOf(a.bean), a.ok);
        return a.bean;
    }

    @Before
    public void setUp() throws Exception {
        ApiServer.stop();
        TestEnv.server();
        TestEnv.services();
    }

    /** Registers a user on the stand-in and stores it as the sign-in would. */
    private static long signIn(String phone) throws Exception {
        AppHttpUtils http = new AppHttpUtils();
        call(a -> http.sendVerificationCode(phone, 1, a));
        LoginHttpBean login = (LoginHttpBean) call(a -> http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", a));
        SP.getInstance().setToken(login.getData().getToken());
        SP.getInstance().setUserId(login.getData().getId());
        SP.getInstance().setUserAccount(phone);
        return login.getData().getId();
    }

    /** Binds the seeded 4G speaker to the user on the stand-in; the app learns the rest at start. */
    private static void bind4G(long userId) throws Exception {
        AppHttpUtils http = new AppHttpUtils();
        DeviceBean d = ((DeviceListHttpBean) call(a -> http.postDeviceList(IMEI, a))).getData().getList().get(0);
        call(a -> http.postBindDevice(d.getId(), userId, "", IMEI, ICCID, "", a));
        SP.getInstance().setDeviceId(d.getId());
    }

    private static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MeFragment meTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.me_menu);
        return (MeFragment) main.getSupportFragmentManager().findFragmentByTag("me");
    }

    private static DialogFragment dialog(FragmentManager fm) throws InterruptedException {
        TestEnv.waitFor("a dialog", () -> fm.findFragmentByTag("HintDataDialogFragment") != null);
        return (DialogFragment) fm.findFragmentByTag("HintDataDialogFragment");
    }

    /** MeFragment's clicks share a 500 ms debounce. */
    private static void tap(View v) throws InterruptedException {
        Thread.sleep(550);
        v.performClick();
    }

    private static String hint(Fragment f, int id) {
        return ((MyImageTextHintImage) f.getView().findViewById(id)).getTextHint();
    }

    private static String endMonth(int monthsFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, monthsFromNow);
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(c.getTime());
    }

    @Test
    public void meTabShowsSimExpiryBadgeVersionsAndUnbinds() throws Exception {
        bind4G(signIn("13700000001"));
        MainActivity main = startMain();
        TestEnv.waitFor("device info", () -> ICCID.equals(SP.getInstance().getDeviceIccid()));
        MeFragment me = meTab(main);
        View root = me.getView();
        TestEnv.waitFor("SIM expiry", () -> hint(me, R.id.ll_set_user_recharge).endsWith("到期"));
        assertEquals(endMonth(12) + "-28到期", hint(me, R.id.ll_set_user_recharge));
        assertEquals("4G_0101", hint(me, R.id.ll_set_user_device_version));
        assertEquals("V2.7.07", hint(me, R.id.ll_set_user_app_version));
        TestEnv.waitFor("message badge", () -> root.findViewById(R.id.tv_public_type_new).getVisibility() == View.VISIBLE);

        tap(root.findViewById(R.id.img_public_type));
        assertTrue(SP.getInstance().getOldMessageId() > 0);
        assertEquals(View.GONE, root.findViewById(R.id.tv_public_type_new).getVisibility());
        assertEquals(MessageCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(root.findViewById(R.id.ll_set_user_bind_device));
        dialog(me.getChildFragmentManager()).getDialog().findViewById(R.id.tv_hint_data_ok).performClick();
        TestEnv.waitFor("unbound", () -> SP.getInstance().getDeviceId() == 0);
        DeviceBean d = ((DeviceListHttpBean) call(a -> new AppHttpUtils().postDeviceList(IMEI, a))).getData().getList().get(0);
        assertEquals(0, d.getCreateUserId());
    }
}
