package com.solretro.collectmoneyapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solretro.ailipushlibrary.AliPushUtils;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.dialog.HintExitUserActivity;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.daolibrary.bean.WifiTable;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.BaseHttpBean;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.stub.ApiServer;
import com.tencent.mm.WeChatStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * Expected service-agreement address; the config centre request stores it in preferences, and
     * both the About screen and the login screen's privacy text must open it.
     */
    private static final String AGREEMENT = "http://res.vendor.example/agreement/collectmoney/service_agreement.html";
    private Application app;
    /**
     * Actions of the login and logout local broadcasts received since `setUp`, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Privacy consent survives SP.clear(); a fresh install starts unticked.
        TestEnv.server();
        // Consent is reset explicitly, since `SP.clear()` in the tests does not reset it.
        SP.getInstance().set("LOGIN_PRIVACY", false);
        TestEnv.services();
        app = RuntimeEnvironment.getApplication();
        // Aliases and open id are reset so that earlier pushes or WeChat logins cannot satisfy
        // this test's assertions.
        PushServiceFactory.getAliases().clear();
        WeChatStandIn.setOpenId(null);
        IntentFilter f = new IntentFilter(BroadcastConfig.APP_LOGIN);
        f.addAction(BroadcastConfig.APP_LOGIN_OUT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i.getAction());
            }
        }, f);
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void wechatLoginWithBoundPhoneOpensMain() throws Exception {
        AccountBean a = account("13900000101", "pass101");
        // The token is stored before the bind and device calls, presumably so the client can send
        // it with those requests; preferences are then cleared so the app starts signed out.
        SP.getInstance().setToken(a.getToken());
        call(r -> new AppHttpUtils().postBindThird("wx-101", r));
        call(r -> new AppHttpUtils().postAddDevice(a.getId(), "", "", "bt_ble=11:22:33:44:55:01", "", r));
        SP.getInstance().clear();
        WeChatStandIn.setOpenId("wx-101");
        // Without a package named after WeChat, the login screen shows the no-WeChat toast instead
        // of logging in.
        installWeChat();
        LoginActivity l = loginScreen();
        // The privacy box must be ticked first; unticked, the WeChat button only animates the
        // privacy text.
        click(l, R.id.img_login_privacy);
        click(l, R.id.ll_wechat_login_ok);
        next(MainActivity.class);
        assertTrue(l.isFinishing());
        assertEquals(a.getId(), SP.getInstance().getUserId());
        assertEquals("wx-101", SP.getInstance().getOpenId());
        // The device serial was never put in preferences after the clear, so it must have come
        // back from the server during login.
        assertEquals("bt_ble=11:22:33:44:55:01", SP.getInstance().getDeviceSn());
        // The push alias is the user id and token joined by an underscore.
        assertTrue(PushServiceFactory.getAliases().contains(a.getId() + "_" + SP.getInstance().getToken()));
        assertTrue(broadcasts.contains(BroadcastConfig.APP_LOGIN));
    }

    @Test
    public void phonePasswordLoginOpensMain() throws Exception {
        account("13900000102", "pass102");
        SP.getInstance().clear();
        PhoneLoginNewActivity p = phoneLoginScreen();
        type(p, R.id.et_login_phone, "13900000102");
        type(p, R.id.et_login_pwd, "pass102");
        click(p, R.id.tv_login_ok);
        next(MainActivity.class);
        assertTrue(p.isFinishing());
        // The phone login screen reports RESULT_OK to its caller as well as starting the main
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("13900000102", SP.getInstance().getUserAccount());
        assertTrue(PushServiceFactory.getAliases().contains(SP.getInstance().getUserId() + "_" + SP.getInstance().getToken()));
        assertTrue(broadcasts.contains(BroadcastConfig.APP_LOGIN));
    }

    @Test
    public void registerWithCodeSetsPasswordAndOpensMain() throws Exception {
        PhoneLoginNewActivity p = phoneLoginScreen();
        click(p, R.id.tv_login_register);
        PhoneRegisterActivity r = open(PhoneRegisterActivity.class, next(PhoneRegisterActivity.class));
        type(r, R.id.et_forget_pwd_phone, "13900000103");
        click(r, R.id.tv_forget_pwd_send_code);
        TextView send = r.findViewById(R.id.tv_forget_pwd_send_code);
        // The send button showing the countdown text means the code request succeeded; the code is
        // then read back from the stub server.
        TestEnv.waitFor("countdown", () -> "119S".contentEquals(send.getText()));
        type(r, R.id.et_forget_pwd_code, ApiServer.lastCode("13900000103"));
        type(r, R.id.et_forget_pwd_pwd1, "pass103");
        type(r, R.id.et_forget_pwd_pwd2, "pass103");
        click(r, R.id.tv_forget_pwd_ok);
        Intent main = next(MainActivity.class);
        // The main screen is started with the clear-task flag, so the register and login screens
        // do not remain behind it.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("13900000103", SP.getInstance().getUserAccount());
        assertTrue(PushServiceFactory.getAliases().contains(SP.getInstance().getUserId() + "_" + SP.getInstance().getToken()));
        // Status "1" from a password login means success; this proves the password set during
        // registration took effect.
        assertEquals("1", login("13900000103", "pass103"));
    }

    @Test
    public void forgottenPasswordIsReplaced() throws Exception {
        account("13900000104", "oldpass");
        SP.getInstance().clear();
        PhoneLoginNewActivity p = phoneLoginScreen();
        click(p, R.id.tv_login_forget_password);
        ForgetPasswordActivity f = open(ForgetPasswordActivity.class, next(ForgetPasswordActivity.class));
        assertEquals(app.getString(R.string.reset_password), text(f, R.id.tv_public_title));
        type(f, R.id.et_forget_pwd_phone, "13900000104");
        click(f, R.id.tv_forget_pwd_send_code);
        TestEnv.waitFor("code", () -> ApiServer.lastCode("13900000104") != null && "119S".equals(text(f, R.id.tv_forget_pwd_send_code)));
        type(f, R.id.et_forget_pwd_code, ApiServer.lastCode("13900000104"));
        type(f, R.id.et_forget_pwd_pwd1, "newpass");
        type(f, R.id.et_forget_pwd_pwd2, "newpass");
        click(f, R.id.tv_forget_pwd_ok);
        TestEnv.waitFor("done", f::isFinishing);
        assertEquals(app.getString(R.string.successful_operation), ShadowToast.getTextOfLatestToast());
        assertEquals("1", login("13900000104", "newpass"));
        // The old password is now refused with status 9904, the code the phone login screen shows
        // as its wrong-password toast.
        assertEquals("9904", login("13900000104", "oldpass"));
    }

    @Test
    public void bindPhoneAfterWechatOpensMain() throws Exception {
        installWeChat();
        WeChatStandIn.setOpenId("wx-105");
        LoginActivity l = loginScreen();
        click(l, R.id.img_login_privacy);
        click(l, R.id.ll_wechat_login_ok);
        // No account is bound to this open id yet, so WeChat login goes to the bind-phone screen
        // rather than the main screen.
        BindPhoneActivity b = open(BindPhoneActivity.class, next(BindPhoneActivity.class));
        assertTrue(l.isFinishing());
        type(b, R.id.et_bind_phone, "13900000105");
        click(b, R.id.tv_bind_phone_send_code);
        TestEnv.waitFor("countdown", () -> "119S".equals(text(b, R.id.tv_bind_phone_send_code)));
        type(b, R.id.et_bind_phone_code, ApiServer.lastCode("13900000105"));
        click(b, R.id.tv_bind_phone_ok);
        next(MainActivity.class);
        assertEquals("13900000105", SP.getInstance().getUserAccount());
        assertTrue(PushServiceFactory.getAliases().contains(SP.getInstance().getUserId() + "_" + SP.getInstance().getToken()));
        LoginHttpBean again = (LoginHttpBean) call(r -> new AppHttpUtils().postThirdLogin("wx-105", "V", r));
        // Logging in again with the same open id returns the account just bound to the phone.
        assertEquals(SP.getInstance().getUserId(), again.getData().getId());
    }

    @Test
    public void agreementsOpenTheConfigCentreUrl() throws Exception {
        MainActivity m = signedInMain("13900000106");
        click(meTab(m).getView(), R.id.ll_set_user_about_us);
        AboutUsActivity about = open(AboutUsActivity.class, next(AboutUsActivity.class));
        // The About screen's config-centre request stores the agreement address in preferences,
        // and the wait polls that stored value.
        TestEnv.waitFor("config centre", () -> AGREEMENT.equals(SP.getInstance().getAppServiceAgreement(null)));
        click(about, R.id.ll_about_service_agreement);
        WebViewActivity w = open(WebViewActivity.class, next(WebViewActivity.class));
        assertEquals(app.getString(R.string.service_agreement), text(w, R.id.tv_public_title));
        assertEquals(AGREEMENT, shadowOf((android.webkit.WebView) w.findViewById(R.id.web_public_web)).getLastLoadedUrl());

        LoginActivity l = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        TextView privacy = l.findViewById(R.id.tv_login_privacy);
        // The first clickable span in the privacy text is the service-agreement link; it starts
        // the web screen with the address and title as extras.
        ClickableSpan[] spans = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class);
        spans[0].onClick(privacy);
        Intent web = next(WebViewActivity.class);
        assertEquals(AGREEMENT, web.getStringExtra("url"));
        assertEquals(app.getString(R.string.service_agreement), web.getStringExtra("title"));
    }

    @Test
    public void signInElsewhereForcesLogout() throws Exception {
        signedIn("13900000107");
        String alias = SP.getInstance().getUserId() + "_" + SP.getInstance().getToken();
        // A second password login for the same account succeeds; the assertions that follow treat
        // the token stored by `signedIn` as no longer current.
        assertEquals("1", login("13900000107", "pass107"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the main screen with that stored session leads to the forced-exit notice, which
        // has already cleared the user id and the push alias.
        HintExitUserActivity h = open(HintExitUserActivity.class, next(HintExitUserActivity.class));
        assertEquals(0, SP.getInstance().getUserId());
        assertFalse(PushServiceFactory.getAliases().contains(alias));
        click(h, R.id.tv_hint_data_ok);
        assertTrue((next(LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void logoutClearsSessionAndShowsLogin() throws Exception {
        MainActivity m = signedInMain("13900000108");
        String alias = SP.getInstance().getUserId() + "_" + SP.getInstance().getToken();
        // A saved Wi-Fi row lets the test check that logout also empties that table.
        DBHelper.getInstance().addWifiInfo(new WifiTable("shop", "pw", "aa:bb", 3));
        Fragment me = meTab(m);
        click(me.getView(), R.id.tv_logout_ok);
        // The logout confirmation is a dialog in the Me fragment's child fragment manager;
        // confirming it performs the logout.
        DialogFragment d = (DialogFragment) me.getChildFragmentManager().findFragmentByTag("HintDataDialogFragment");
        click(d.requireView(), R.id.tv_hint_data_ok);
        Intent login = next(LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(0, SP.getInstance().getUserId());
        assertFalse(PushServiceFactory.getAliases().contains(alias));
        assertTrue(DBHelper.getInstance().getWifiInfo().isEmpty());
        assertTrue(broadcasts.contains(BroadcastConfig.APP_LOGIN_OUT));
        // With the session cleared, a fresh main screen sends the user to login again.
        Robolectric.buildActivity(MainActivity.class).setup();
        next(LoginActivity.class);
    }

    // ------------------------------------------------------------ error paths

    @Test
    public void wechatLoginRefusals() throws Exception {
        LoginActivity l = loginScreen();
        // Without privacy consent, both the WeChat and the phone buttons animate the privacy text;
        // clearing the animation in between makes the second check independent of the first.
        l.findViewById(R.id.ll_wechat_login_ok).performClick();
        assertNotNull(l.findViewById(R.id.tv_login_privacy).getAnimation());
        l.findViewById(R.id.tv_login_privacy).clearAnimation();
        l.findViewById(R.id.tv_login_phone).performClick();
        assertNotNull(l.findViewById(R.id.tv_login_privacy).getAnimation());
        idle();
        // The phone login screen must not have been started while consent was missing.
        assertFalse(started(PhoneLoginNewActivity.class));
        click(l, R.id.img_login_privacy);
        click(l, R.id.ll_wechat_login_ok);
        assertEquals(app.getString(R.string.no_wechat), ShadowToast.getTextOfLatestToast());
        installWeChat();
        // WeChat is now installed, but the open id is still the null set in `setUp`, so no screen
        // opens and nobody is signed in.
        click(l, R.id.ll_wechat_login_ok);
        idle();
        assertFalse(started(MainActivity.class, BindPhoneActivity.class, PhoneLoginNewActivity.class));
        assertFalse(l.isFinishing());
        assertEquals(0, SP.getInstance().getUserId());
    }

    @Test
    public void phoneLoginChecks() throws Exception {
        account("13900000112", "pass112");
        SP.getInstance().clear();
        PhoneLoginNewActivity p = phoneLoginScreen();
        // Each case is phone, password and expected toast: an empty phone and a phone starting
        // with 2 are rejected as bad numbers, a spaces-only password counts as missing, and a
        // 5-character password is too short.
        String[][] cases = {{"", "pass112", app.getString(R.string.phone_number_err)},
                {"23900000112", "pass112", app.getString(R.string.phone_number_err)},
                {"13900000112", "  ", app.getString(R.string.input_password)},
                {"13900000112", "pas12", app.getString(R.string.password_short_err)}};
        for (String[] c : cases) {
            type(p, R.id.et_login_phone, c[0]);
            type(p, R.id.et_login_pwd, c[1]);
            click(p, R.id.tv_login_ok);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        type(p, R.id.et_login_phone, "13900000112");
        type(p, R.id.et_login_pwd, "wrongpass");
        click(p, R.id.tv_login_ok);
        // Input passing the local checks reaches the server, whose refusal shows as the 9904 toast
        // while the screen stays open.
        TestEnv.waitFor("server error", () -> app.getString(R.string.http_err_9904).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(p.isFinishing());
        assertEquals(0, SP.getInstance().getUserId());
    }

    @Test
    public void registerChecks() throws Exception {
        account("13900000113", "pass113");
        SP.getInstance().clear();
        PhoneRegisterActivity r = open(PhoneRegisterActivity.class, new Intent(app, PhoneRegisterActivity.class));
        type(r, R.id.et_forget_pwd_phone, "13900000113");
        click(r, R.id.tv_forget_pwd_send_code);
        // Asking for a code for an already registered phone gives the 9905 toast, and the button
        // keeps its send label instead of counting down.
        TestEnv.waitFor("registered", () -> app.getString(R.string.http_err_9905).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.send_code), text(r, R.id.tv_forget_pwd_send_code));
        // Each case is code, password, repeat and expected toast: an empty code, mismatched
        // passwords, and matching 5-character passwords.
        String[][] cases = {{"", "pass114", "pass114", app.getString(R.string.input_code)},
                {"123456", "pass114", "pass115", app.getString(R.string.input_two_password_err)},
                {"123456", "pas14", "pas14", app.getString(R.string.password_short_err)}};
        type(r, R.id.et_forget_pwd_phone, "13900000114");
        for (String[] c : cases) {
            type(r, R.id.et_forget_pwd_code, c[0]);
            type(r, R.id.et_forget_pwd_pwd1, c[1]);
            type(r, R.id.et_forget_pwd_pwd2, c[2]);
            click(r, R.id.tv_forget_pwd_ok);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        click(r, R.id.tv_forget_pwd_send_code);
        TestEnv.waitFor("code", () -> ApiServer.lastCode("13900000114") != null);
        // A code sure to differ from the issued one: "000001" if the server issued "000000",
        // otherwise "000000"; the server answers with 9906.
        type(r, R.id.et_forget_pwd_code, "000000".equals(ApiServer.lastCode("13900000114")) ? "000001" : "000000");
        type(r, R.id.et_forget_pwd_pwd1, "pass114");
        type(r, R.id.et_forget_pwd_pwd2, "pass114");
        click(r, R.id.tv_forget_pwd_ok);
        TestEnv.waitFor("wrong code", () -> app.getString(R.string.http_err_9906).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(r.isFinishing());
        assertEquals(0, SP.getInstance().getUserId());
    }

    @Test
    public void passwordScreenEntriesAndChecks() throws Exception {
        MainActivity m = signedInMain("13900000115");
        click(meTab(m).getView(), R.id.ll_set_user_pwd);
        ForgetPasswordActivity f = open(ForgetPasswordActivity.class, next(ForgetPasswordActivity.class));
        // Opened from the Me tab, the phone field holds the signed-in account and is disabled.
        assertEquals("13900000115", text(f, R.id.et_forget_pwd_phone));
        assertFalse(f.findViewById(R.id.et_forget_pwd_phone).isEnabled());
        type(f, R.id.et_forget_pwd_code, "123456");
        type(f, R.id.et_forget_pwd_pwd1, "newpass");
        type(f, R.id.et_forget_pwd_pwd2, "newpass");
        click(f, R.id.tv_forget_pwd_ok);
        // Submitting before any code was sent is refused on the screen itself.
        assertEquals(app.getString(R.string.send_code_err), ShadowToast.getTextOfLatestToast());
        click(f, R.id.tv_forget_pwd_send_code);
        TestEnv.waitFor("code", () -> ApiServer.lastCode("13900000115") != null);
        TestEnv.waitFor("countdown", () -> "119S".equals(text(f, R.id.tv_forget_pwd_send_code)));
        type(f, R.id.et_forget_pwd_code, "000000".equals(ApiServer.lastCode("13900000115")) ? "000001" : "000000");
        click(f, R.id.tv_forget_pwd_ok);
        TestEnv.waitFor("wrong code", () -> app.getString(R.string.http_err_9906).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(f.isFinishing());
        // After the failed attempt the old password still works; `signedIn` set it to "pass" plus
        // the phone's last three digits, here "pass115".
        assertEquals("1", login("13900000115", "pass115"));

        SP.getInstance().clear();
        PhoneLoginNewActivity p = open(PhoneLoginNewActivity.class, new Intent(app, PhoneLoginNewActivity.class));
        // Signed out, the phone login screen's set-password entry opens the same activity titled
        // for setting a password, with the phone field editable.
        click(p, R.id.tv_login_set_password);
        ForgetPasswordActivity s = open(ForgetPasswordActivity.class, next(ForgetPasswordActivity.class));
        assertEquals(app.getString(R.string.set_password), text(s, R.id.tv_public_title));
        assertTrue(s.findViewById(R.id.et_forget_pwd_phone).isEnabled());
    }

    @Test
    public void bindPhoneChecks() throws Exception {
        account("13900000116", "pass116");
        SP.getInstance().clear();
        // The open id is stored by hand, as a WeChat login that found no bound account would leave
        // it.
        SP.getInstance().setOpenId("wx-116");
        BindPhoneActivity b = open(BindPhoneActivity.class, new Intent(app, BindPhoneActivity.class));
        // Sending a code with the phone field empty is refused as a bad number.
        click(b, R.id.tv_bind_phone_send_code);
        assertEquals(app.getString(R.string.phone_number_err), ShadowToast.getTextOfLatestToast());
        type(b, R.id.et_bind_phone, "13900000116");
        click(b, R.id.tv_bind_phone_ok);
        assertEquals(app.getString(R.string.input_code), ShadowToast.getTextOfLatestToast());
        click(b, R.id.tv_bind_phone_send_code);
        TestEnv.waitFor("type 3 resend", () -> "119S".equals(text(b, R.id.tv_bind_phone_send_code)));
        String code = ApiServer.lastCode("13900000116");
        type(b, R.id.et_bind_phone_code, "000000".equals(code) ? "000001" : "000000");
        click(b, R.id.tv_bind_phone_ok);
        TestEnv.waitFor("wrong code", () -> app.getString(R.string.http_err_9906).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.isFinishing());
        // The code issued earlier still binds after one wrong attempt.
        type(b, R.id.et_bind_phone_code, code);
        click(b, R.id.tv_bind_phone_ok);
        next(MainActivity.class);
        assertEquals("13900000116", SP.getInstance().getUserAccount());
        // Binding keeps the password the account was created with.
        assertEquals("1", login("13900000116", "pass116"));
    }

    @Test
    public void staleTokenAndPushForceLogout() throws Exception {
        // A user id and a token the server never issued make the main screen show the forced-exit
        // notice.
        SP.getInstance().setUserId(9);
        SP.getInstance().setUserAccount("13900000117");
        SP.getInstance().setToken("never-issued");
        Robolectric.buildActivity(MainActivity.class).setup();
        next(HintExitUserActivity.class);

        signedInMain("13900000118");
        // Drains earlier started intents, and the broadcast list is emptied, so only the push's
        // effects are checked next.
        started();
        broadcasts.clear();
        // A push whose JSON carries service type 3 logs the user out: the logout broadcast, the
        // exit notice and a cleared user id.
        MessageReceiver.deliver(app, "通知", "{\"serviceType\":3}");
        TestEnv.waitFor("push logout", () -> broadcasts.contains(BroadcastConfig.APP_LOGIN_OUT));
        next(HintExitUserActivity.class);
        assertEquals(0, SP.getInstance().getUserId());
    }

    // ------------------------------------------------------------ helpers (this class only)

    private static Object call(Consumer<TestEnv.Answer> request) throws InterruptedException {
        // Waits for the request's answer via `TestEnv.call` and returns only its parsed bean.
        return TestEnv.call(request).bean;
    }

    /** An account with a password, made through the app's own HTTP calls (code, then code login with a password). */
    private static AccountBean account(String phone, String pwd) throws InterruptedException {
        // Type 1 requests the code for code login; that code, read back from the stub server, then
        // logs in and registers the phone with the given password.
        call(r -> new AppHttpUtils().sendVerificationCode(phone, 1, r));
        return ((LoginHttpBean) call(r -> new AppHttpUtils().postLoginRegister(phone, ApiServer.lastCode(phone), pwd, "", "V", r))).getData();
    }

    private static String login(String phone, String pwd) throws InterruptedException {
        BaseHttpBean b = (BaseHttpBean) call(r -> new AppHttpUtils().postLoginPwd(phone, pwd, "", "V", r));
        // Returns the server's status string, or null when no bean came back.
        return b == null ? null : b.getStatus();
    }

    /** Stores a fresh account's session as a login does (SP and push alias). */
    private static void signedIn(String phone) throws InterruptedException {
        // The password is "pass" plus the phone from index 8 on; for an 11-digit phone that is its
        // last three digits, as in "13900000107" giving "pass107".
        AccountBean a = account(phone, "pass" + phone.substring(8));
        SP.getInstance().setToken(a.getToken());
        SP.getInstance().setUserAccount(a.getUserAccount());
        SP.getInstance().setUserId(a.getId());
        // The push alias is registered as a login would, so logout and forced-exit tests can check
        // that it is removed.
        AliPushUtils.getInstance().addAlias(a.getId() + "_" + a.getToken(), null);
    }

    private MainActivity signedInMain(String phone) throws InterruptedException {
        signedIn(phone);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment meTab(MainActivity m) {
        ((BottomNavigationView) m.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.me_menu);
        // Idling lets the tab switch commit, so the Me fragment exists under its tag.
        idle();
        return m.getSupportFragmentManager().findFragmentByTag("me");
    }

    private LoginActivity loginScreen() throws InterruptedException {
        // A main screen with no session starts the login screen, which is then built from that
        // intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        return open(LoginActivity.class, next(LoginActivity.class));
    }

    private PhoneLoginNewActivity phoneLoginScreen() throws InterruptedException {
        LoginActivity l = loginScreen();
        // Privacy consent is ticked first; without it the phone button does not open the phone
        // login screen.
        click(l, R.id.img_login_privacy);
        click(l, R.id.tv_login_phone);
        return open(PhoneLoginNewActivity.class, next(PhoneLoginNewActivity.class));
    }

    private void installWeChat() {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // Registers a package under WeChat's package name with the shadow package manager, so the
        // app's check for an installed WeChat finds it.
        shadowOf(app.getPackageManager()).installPackage(wx);
    }

    /** The next activity of this class started (others started meanwhile are passed over). */
    private Intent next(Class<?> c) throws InterruptedException {
        Intent[] found = new Intent[1];
        TestEnv.waitFor(c.getSimpleName(), () -> {
            Intent i;
            // Each poll drains the started-activity queue; non-matching intents are dropped for
            // good, so later calls cannot find them.
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Holds the matching intent once the wait succeeds.
        return found[0];
    }

    /** Takes every started activity so far; whether one of these classes was among them. */
    private boolean started(Class<?>... classes) {
        boolean any = false;
        Intent i;
        // Drains the whole queue even after a match, so nothing started before this call is seen
        // by a later `next`.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            for (Class<?> c : classes) {
                any |= i.getComponent() != null && c.getName().equals(i.getComponent().getClassName());
            }
        }
        return any;
    }

    private static <A extends Activity> A open(Class<A> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click runs the work the click posted to the main looper before the test
        // asserts.
        idle();
    }

    private static void click(android.view.View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
