/*
 * Drives the Me tab and the screens it opens end to end under Robolectric against ApiServer,
 * reached over HTTP through AppHttpUtils and the collectmoney.api base URL. Helpers register and
 * sign in a user, bind the seeded 4G speaker, start MainActivity and switch to the Me tab. Tests
 * then click views and replay each recorded intent into a real activity. Server answers arrive
 * asynchronously, so results are awaited with TestEnv.waitFor rather than asserted at once. One
 * test rewrites the AppConfig statics through the server's config file, so they are captured per
 * test instance and restored after each test.
 */
package com.solretro.collectmoneyapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.TestEnv.Answer;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.utils.AppUpdateUtils;
import com.solretro.collectmoneyapplication.utils.FileUtils;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.collectmoneyapplication.view.CustomClickUrlSpan;
import com.solretro.collectmoneyapplication.view.MyImageTextHintImage;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.app.bean.AppUpdateBean;
import com.solretro.httplibrary.bean.DeviceBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.bean.MessageInfoHttpBean;
import com.solretro.stub.ApiServer;
import com.tencent.mm.WeChatStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MeTabJobsTest {
    /**
     * The speaker bind4G looks up by IMEI, and the ICCID the SIM screens and SP are compared
     * against.
     */
    private static final String IMEI = "860000000000001", ICCID = "89860000000000000001";

    /**
     * Runs one request through TestEnv.call and fails the test, with the answer's bean as the
     * message, unless it reported success. Callers cast the returned bean to the response type
     * they asked for.
     */
    static Object call(Consumer<Answer> request) throws InterruptedException {
        Answer a = TestEnv.call(request);
        assertTrue(String.valueOf(a.bean), a.success);
        return a.bean;
    }

    @Before
    public void setUp() throws Exception {
        // ApiServer is stopped before TestEnv.server() runs, so a server left running by the
        // previous test is not carried into this one.
        ApiServer.stop();
        TestEnv.server();
        TestEnv.services();
    }

    /**
     * JUnit builds a new instance for each test method, so this snapshot is taken before that test
     * can change any of the three statics.
     */
    private final int[] appConfig = {AppConfig.ADVANCE_STOP_RECHARGE_DAY, AppConfig.ADVANCE_DAY, AppConfig.STOP_PAY};

    @After
    public void tearDown() {
        // Restoring all three values keeps later tests from inheriting whatever config the
        // previous test pushed.
        AppConfig.ADVANCE_STOP_RECHARGE_DAY = appConfig[0];
        AppConfig.ADVANCE_DAY = appConfig[1];
        AppConfig.STOP_PAY = appConfig[2];
    }

    /** Puts a file on the stand-in's OSS store, as the maker's console would. */
    private static void putOss(String path, String body) throws Exception {
        // The upload targets the oss/ path under the collectmoney.api base URL. The body goes as
        // UTF-8, and anything but HTTP 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("collectmoney.api") + "oss/" + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static void simConfig(int stopRechargeDay, int stopPlayDay, int stopPay) throws Exception {
        // Only the three arguments vary; tipsRechargeTime 2 and warnRechargeTime 1 are fixed. For
        // example, simConfig(20, 15, 0) later shows up as ADVANCE_STOP_RECHARGE_DAY 20 and
        // ADVANCE_DAY 15.
        putOss("app/config/app54/defaultConfig.txt", "{\"simInfo\":{\"stopRechargeDay\":" + stopRechargeDay + ",\"stopPlayDay\":"
                + stopPlayDay + ",\"tipsRechargeTime\":2,\"warnRechargeTime\":1,\"stopPay\":" + stopPay + "}}");
    }

    private static void installWeChat() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        // Only packageName is set, which is enough for Robolectric's package manager to report
        // com.tencent.mm as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Registers a user on the stand-in and stores it as the sign-in would. */
    private static long signIn(String phone) throws Exception {
        AppHttpUtils http = new AppHttpUtils();
        call(a -> http.sendVerificationCode(phone, 1, a));
        // Registration needs the code issued by the previous call, read back from
        // ApiServer.lastCode, so the two requests must run in this order.
        LoginHttpBean login = (LoginHttpBean) call(a -> http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", a));
        SP.getInstance().setToken(login.getData().getToken());
        SP.getInstance().setUserId(login.getData().getId());
        SP.getInstance().setUserAccount(phone);
        return login.getData().getId();
    }

    /** Binds the seeded 4G speaker to the user on the stand-in; the app learns the rest at start. */
    private static void bind4G(long userId) throws Exception {
        AppHttpUtils http = new AppHttpUtils();
        // The device is looked up by IMEI and the first list entry is taken. It is then bound with
        // that id, the user id and the IMEI/ICCID pair. Storing the device id in SP comes last,
        // after the server accepted the bind.
        DeviceBean d = ((DeviceListHttpBean) call(a -> http.postDeviceList(IMEI, a))).getData().getList().get(0);
        call(a -> http.postBindDevice(d.getId(), userId, "", IMEI, ICCID, "", a));
        SP.getInstance().setDeviceId(d.getId());
    }

    private static MainActivity startMain() {
        // The activity is already resumed when this returns, but the requests it sent while
        // starting answer later, so callers wait on their effects.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MeFragment meTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.me_menu);
        // The "me" fragment is looked up right after the menu selection, so switching tabs must
        // attach it synchronously.
        return (MeFragment) main.getSupportFragmentManager().findFragmentByTag("me");
    }

    private static DialogFragment dialog(FragmentManager fm) throws InterruptedException {
        // Dialogs often follow an asynchronous answer, so the HintDataDialogFragment tag is polled
        // for before the fragment is returned.
        TestEnv.waitFor("a dialog", () -> fm.findFragmentByTag("HintDataDialogFragment") != null);
        return (DialogFragment) fm.findFragmentByTag("HintDataDialogFragment");
    }

    /** MeFragment's clicks share a 500 ms debounce. */
    private static void tap(View v) throws InterruptedException {
        // Sleeping 550 ms, 50 ms past the debounce window, keeps back-to-back taps in one test
        // from being swallowed.
        Thread.sleep(550);
        v.performClick();
    }

    private static String hint(Fragment f, int id) {
        // The SIM, version and other Me rows are MyImageTextHintImage views, and their value is
        // read from the hint.
        return ((MyImageTextHintImage) f.getView().findViewById(id)).getTextHint();
    }

    private static String date(int monthsFromNow, String pattern) {
        // Calendar.add moves by whole months and clamps the day, so one month on from January 31
        // lands on the last day of February.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, monthsFromNow);
        // Locale.US keeps the digits in ASCII, matching the strings the app and server produce.
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    private static String endMonth(int monthsFromNow) {
        // Only year and month are kept because expected dates are built as month plus a fixed day,
        // as in endMonth(12) + "-28".
        return date(monthsFromNow, "yyyy-MM");
    }

    /** Signs in with the 4G speaker bound, starts the app and opens the Me tab once its SIM row is filled. */
    private static MeFragment meTabWith4G(String phone) throws Exception {
        bind4G(signIn(phone));
        MainActivity main = startMain();
        // The ICCID reaching SP and the SIM row gaining its expiry suffix both come from requests
        // MainActivity sends at start, hence the two waits in this order.
        TestEnv.waitFor("device info", () -> ICCID.equals(SP.getInstance().getDeviceIccid()));
        MeFragment me = meTab(main);
        TestEnv.waitFor("SIM expiry", () -> hint(me, R.id.ll_set_user_recharge).endsWith("到期"));
        return me;
    }

    @Test
    public void meTabShowsSimExpiryBadgeVersionsAndUnbinds() throws Exception {
        bind4G(signIn("13700000001"));
        MainActivity main = startMain();
        TestEnv.waitFor("device info", () -> ICCID.equals(SP.getInstance().getDeviceIccid()));
        MeFragment me = meTab(main);
        View root = me.getView();
        TestEnv.waitFor("SIM expiry", () -> hint(me, R.id.ll_set_user_recharge).endsWith("到期"));
        // With the default config, the seeded SIM shows as twelve months ahead on day 28.
        // simDateChecksFollowServerConfigAndStopStates shows the day moving to 15 once the config
        // changes.
        assertEquals(endMonth(12) + "-28到期", hint(me, R.id.ll_set_user_recharge));
        assertEquals("4G_0101", hint(me, R.id.ll_set_user_device_version));
        assertEquals("V2.7.07", hint(me, R.id.ll_set_user_app_version));
        // The unread badge appears only after the message request answers, so it is awaited rather
        // than asserted.
        TestEnv.waitFor("message badge", () -> root.findViewById(R.id.tv_public_type_new).getVisibility() == View.VISIBLE);

        tap(root.findViewById(R.id.img_public_type));
        // Tapping the message icon records a last-seen message id above zero and hides the badge
        // before starting the message centre.
        assertTrue(SP.getInstance().getOldMessageId() > 0);
        assertEquals(View.GONE, root.findViewById(R.id.tv_public_type_new).getVisibility());
        assertEquals(MessageCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(root.findViewById(R.id.ll_set_user_bind_device));
        // Unbinding asks for confirmation. The dialog is looked up in the fragment's child
        // manager, where MeFragment shows it, and its OK button is clicked directly.
        dialog(me.getChildFragmentManager()).getDialog().findViewById(R.id.tv_hint_data_ok).performClick();
        // The stored device id dropping to 0 marks the unbind as done on the app side. The server
        // copy is then read again and must have no creating user (0).
        TestEnv.waitFor("unbound", () -> SP.getInstance().getDeviceId() == 0);
        DeviceBean d = ((DeviceListHttpBean) call(a -> new AppHttpUtils().postDeviceList(IMEI, a))).getData().getList().get(0);
        assertEquals(0, d.getCreateUserId());
    }

    @Test
    public void simRechargeGoesThroughMiniProgramAndStaysUnpaid() throws Exception {
        // The package is installed before the SIM screen opens, so the recharge button finds
        // WeChat present.
        installWeChat();
        MeFragment me = meTabWith4G("13700000002");
        tap(me.getView().findViewById(R.id.ll_set_user_recharge));
        Intent next = shadowOf(me.getActivity()).getNextStartedActivity();
        assertEquals(SimInfoActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records started activities, so the recorded intent is replayed into a
        // SimInfoActivity that is built and set up here.
        ActivityController<SimInfoActivity> c = Robolectric.buildActivity(SimInfoActivity.class, next).setup();
        SimInfoActivity sim = c.get();
        TestEnv.waitFor("SIM data", () -> text(sim, R.id.tv_sim_iccid_number).equals("ICCID:" + ICCID));
        String shown = "预计到期时间：" + endMonth(12) + "-28";
        assertEquals(shown, text(sim, R.id.tv_sim_card_maturity));

        // Recorded paths are cleared so the size check counts only this click's launch.
        WeChatStandIn.getMiniProgramPaths().clear();
        sim.findViewById(R.id.tv_sim_goto_recharge).performClick();
        assertEquals(1, WeChatStandIn.getMiniProgramPaths().size());
        // Exactly one mini program path is opened, and it ends with the SIM's ICCID as a query
        // parameter.
        assertTrue(WeChatStandIn.getMiniProgramPaths().get(0).endsWith("iccid=" + ICCID));
        assertEquals(Activity.RESULT_OK, shadowOf(sim).getResultCode());
        // Pausing and resuming makes the screen refresh its SIM data. The server date is
        // unchanged, so the shown expiry must stay the same after a recharge click alone.
        c.pause().resume();
        // The condition is always true, so this is a single TestEnv.waitFor check before the text
        // is read again.
        TestEnv.waitFor("refresh", () -> true);
        assertEquals(shown, text(sim, R.id.tv_sim_card_maturity));

        sim.findViewById(R.id.tv_sim_goto_recharge).performClick();
        // After the second click, the server's end date and predicted end date move 24 months
        // ahead. The next resume must then show that month with day 28.
        ApiServer.setSim(ICCID, "endDate", date(24, "yyyy-MM-dd"));
        ApiServer.setSim(ICCID, "endDatePredict", date(24, "yyyy-MM-dd"));
        c.pause().resume();
        TestEnv.waitFor("paid date", () -> text(sim, R.id.tv_sim_card_maturity).contains(endMonth(24) + "-28"));
    }

    @Test
    public void simDateChecksFollowServerConfigAndStopStates() throws Exception {
        // With the config file emptied, ADVANCE_STOP_RECHARGE_DAY is expected to be 25 after
        // start.
        putOss("app/config/app54/defaultConfig.txt", "");
        MeFragment me = meTabWith4G("13700000003");
        MainActivity main = (MainActivity) me.getActivity();
        assertEquals(25, AppConfig.ADVANCE_STOP_RECHARGE_DAY);

        simConfig(20, 15, 0);
        // refreshSimConfig answers asynchronously, so the wait is on ADVANCE_DAY reaching the new
        // stopPlayDay of 15. stopRechargeDay 20 is then checked against ADVANCE_STOP_RECHARGE_DAY.
        main.refreshSimConfig();
        TestEnv.waitFor("new config", () -> AppConfig.ADVANCE_DAY == 15);
        assertEquals(20, AppConfig.ADVANCE_STOP_RECHARGE_DAY);
        // Recomputing the Me tab date under the new config moves the shown day from 28 to 15.
        me.refreshSIMTime(false);
        TestEnv.waitFor("new stop date", () -> hint(me, R.id.ll_set_user_recharge).equals(endMonth(12) + "-15到期"));

        // The SIM ended two months ago and has neither a predicted end nor a retain time, which
        // the SIM screen must show as the device_down text.
        ApiServer.setSim(ICCID, "endDate", date(-2, "yyyy-MM-dd"));
        ApiServer.setSim(ICCID, "endDatePredict", null);
        ApiServer.setSim(ICCID, "retainEndTime", null);
        Intent i = new Intent(main, SimInfoActivity.class);
        SimInfoActivity sim = Robolectric.buildActivity(SimInfoActivity.class, i).setup().get();
        TestEnv.waitFor("stopped", () -> text(sim, R.id.tv_sim_card_maturity).equals(sim.getString(R.string.device_down)));
        WeChatStandIn.getMiniProgramPaths().clear();
        installWeChat();
        sim.findViewById(R.id.tv_sim_goto_recharge).performClick();
        // In the stopped state, the recharge button opens no mini program even with WeChat
        // installed, and shows a confirmation-style dialog instead.
        assertTrue(WeChatStandIn.getMiniProgramPaths().isEmpty());
        assertNotNull(dialog(sim.getSupportFragmentManager()));

        // stopPay 1 turns AppConfig.isStopPay on. onHiddenChanged(false) makes the Me tab apply it
        // and hide its recharge row, and a SimInfoActivity built afterwards hides its recharge
        // button.
        simConfig(20, 15, 1);
        main.refreshSimConfig();
        TestEnv.waitFor("stop pay", AppConfig::isStopPay);
        me.onHiddenChanged(false);
        assertEquals(View.GONE, me.getView().findViewById(R.id.cl_set_user_recharge).getVisibility());
        SimInfoActivity closed = Robolectric.buildActivity(SimInfoActivity.class, i).setup().get();
        assertEquals(View.GONE, closed.findViewById(R.id.tv_sim_goto_recharge).getVisibility());
    }

    @Test
    public void rechargeCentreAndLogOpenAsTheirCodeShows() {
        SP.getInstance().setUserAccount("13700000004");
        RechargeCentreActivity rc = Robolectric.buildActivity(RechargeCentreActivity.class).setup().get();
        assertEquals("13700000004", text(rc, R.id.tv_user_account));
        // OK is tapped before and after choosing WeChat pay. The first tap starts nothing. The
        // choice hides the status image, and the second tap shows the recharge_pay_type toast.
        rc.findViewById(R.id.tv_recharge_centre_ok).performClick();
        assertNull(shadowOf(rc).getNextStartedActivity());
        rc.findViewById(R.id.cl_recharge_centre_pay_wechat).performClick();
        assertEquals(View.GONE, rc.findViewById(R.id.img_recharge_centre_status).getVisibility());
        rc.findViewById(R.id.tv_recharge_centre_ok).performClick();
        assertEquals(rc.getString(R.string.recharge_pay_type), ShadowToast.getTextOfLatestToast());
        rc.findViewById(R.id.img_public_type).performClick();
        Intent next = shadowOf(rc).getNextStartedActivity();
        assertEquals(RechargeLogActivity.class.getName(), next.getComponent().getClassName());
        RechargeLogActivity log = Robolectric.buildActivity(RechargeLogActivity.class, next).setup().get();
        // The log screen sets no adapter on its list, which the pull-to-refresh check below relies
        // on as having nothing to load.
        assertNull(((RecyclerView) log.findViewById(R.id.rv_recharge_log)).getAdapter());
        SwipeRefreshLayout pulled = log.findViewById(R.id.swipe_refresh_log);
        pulled.setRefreshing(true);
        // Robolectric cannot drag the layout, so the listener held in SwipeRefreshLayout's
        // mListener field is read by reflection and called as a pull would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pulled, "mListener").onRefresh();
        assertFalse("nothing loads, so the spinner stops", pulled.isRefreshing());
    }

    private static MessageCenterActivity openMessages(String phone, int replies, String reply) throws Exception {
        long uid = signIn(phone);
        // One feedback is posted as the new user. ApiServer then adds the requested number of
        // replies, each ending in its index, so three replies give reply + 0, reply + 1 and reply
        // + 2.
        call(a -> new AppHttpUtils().postFeedback(uid, phone, 1, "收不到播报", "2.7.07", "", "", a));
        for (int i = 0; i < replies; i++) {
            ApiServer.replyFeedback(reply + i);
        }
        MainActivity main = startMain();
        MeFragment me = meTab(main);
        // The message centre is reached through the Me tab icon, and the recorded intent is
        // replayed into a real activity.
        tap(me.getView().findViewById(R.id.img_public_type));
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MessageCenterActivity.class, next).setup().get();
    }

    private static RecyclerView.ViewHolder row(RecyclerView rv, int position) throws InterruptedException {
        // Rows are laid out only after data arrives, so the holder is polled for before it is
        // returned.
        TestEnv.waitFor("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position);
    }

    private static List<?> serverMessages() throws InterruptedException {
        // Reads up to 100 system messages from page 1 straight from the server, so deletions can
        // be checked there rather than in the list.
        return ((MessageInfoHttpBean) call(a -> new AppHttpUtils().postSysMessagePage(1, 100, a))).getData().getList();
    }

    @Test
    public void messageCentreListsCopiesOpensLinksAndDeletes() throws Exception {
        MessageCenterActivity mc = openMessages("13700000005", 1, "详见 https://res.vendor.example/faq/app_login.html #");
        RecyclerView rv = mc.findViewById(R.id.rv_message_log);
        // One feedback plus one reply gives two items. Row 0 carries the reply text, and row 1 is
        // the one deleted below.
        TestEnv.waitFor("messages", () -> rv.getAdapter().getItemCount() == 2);
        TextView reply = row(rv, 0).itemView.findViewById(R.id.tv_message_reply_data);
        assertTrue(reply.getText().toString().contains("详见 https://res.vendor.example/faq/app_login.html #0"));

        // Clicking a row copies its reply text, which is why the clipboard starts with the reply's
        // opening words.
        row(rv, 0).itemView.performClick();
        ClipboardManager cm = (ClipboardManager) mc.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith("详见 https://"));

        // The link span stops at the space before the index suffix, so the opened WebViewActivity
        // gets the bare URL without " #0".
        CustomClickUrlSpan[] links = ((android.text.Spanned) reply.getText()).getSpans(0, reply.length(), CustomClickUrlSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(reply);
        Intent web = shadowOf(mc).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://res.vendor.example/faq/app_login.html", web.getStringExtra("url"));

        // A long click asks to delete the row. After OK, both the list and the server's page
        // shrink to one message.
        row(rv, 1).itemView.performLongClick();
        dialog(mc.getSupportFragmentManager()).getDialog().findViewById(R.id.tv_hint_data_ok).performClick();
        TestEnv.waitFor("deleted", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals(1, serverMessages().size());
    }

    @Test
    public void messagePagingLoadsEachPageOnce() throws Exception {
        // 105 replies plus the feedback make 106 messages, more than one page of 100.
        MessageCenterActivity mc = openMessages("13700000006", 105, "回复");
        RecyclerView rv = mc.findViewById(R.id.rv_message_log);
        TestEnv.waitFor("first page", () -> rv.getAdapter().getItemCount() == 100);
        // Scrolling to the last loaded row triggers page two, which adds the remaining 6 for 106
        // in all.
        rv.scrollToPosition(99);
        TestEnv.waitFor("second page", () -> rv.getAdapter().getItemCount() == 106);
        // Scrolling to the very end and waiting for layout gives the list another chance to
        // request more, yet the count must stay at 106.
        rv.scrollToPosition(105);
        TestEnv.waitFor("layout", () -> rv.findViewHolderForAdapterPosition(105) != null);
        // Waiting on one more server request before reading the count leaves room for a second
        // fetch of page two to show up in the adapter.
        call(a -> new AppHttpUtils().postSysMessagePage(1, 1, a));
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        assertEquals(106, ad.getItemCount());
        HashSet<String> texts = new HashSet<>();
        // Each position is bound into a fresh holder and its reply text collected. 106 distinct
        // texts mean no page was appended twice.
        for (int i = 0; i < 106; i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
            ad.onBindViewHolder(h, i);
            texts.add(((TextView) h.itemView.findViewById(R.id.tv_message_reply_data)).getText().toString());
        }
        assertEquals(106, texts.size());
    }

    private static void tapRow(RecyclerView rv, int position, String title) throws InterruptedException {
        // The list swaps content after each click, so the wait is for the expected title at that
        // position, not just for any holder.
        TestEnv.waitFor(title, () -> rv.findViewHolderForAdapterPosition(position) != null && title.equals(
                ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_item_title)).getText().toString()));
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void helpListOpensArticleThatClosesOrLeadsToFeedback() throws Exception {
        signIn("13700000007");
        MainActivity main = startMain();
        MeFragment me = meTab(main);
        tap(me.getView().findViewById(R.id.ll_set_user_feedback));
        HelpAndSuggestActivity help = Robolectric.buildActivity(HelpAndSuggestActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rv = help.findViewById(R.id.rv_faq);
        // Tapping a category shows its entries in the same list, so row 1 then holds a question.
        // Back returns to the categories instead of finishing the activity.
        tapRow(rv, 1, "设备问题");
        tapRow(rv, 1, "设备离线");
        help.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(help.isFinishing());
        tapRow(rv, 0, "APP问题");
        // Tapping a question opens HelpWebViewActivity with the article URL instead of drilling
        // further.
        tapRow(rv, 1, "收不到播报");
        Intent article = shadowOf(help).getNextStartedActivity();
        assertEquals(HelpWebViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("http://res.vendor.example/faq/app_no_voice.html", article.getStringExtra("url"));

        HelpWebViewActivity solved = Robolectric.buildActivity(HelpWebViewActivity.class, article).setup().get();
        // The solved button finishes at once. The unsolved button starts ProblemAndSuggestActivity
        // with type 1 and the question title, and finishes when that returns RESULT_OK.
        solved.findViewById(R.id.tv_help_solved).performClick();
        assertTrue(solved.isFinishing());
        HelpWebViewActivity unsolved = Robolectric.buildActivity(HelpWebViewActivity.class, article).setup().get();
        unsolved.findViewById(R.id.tv_help_unsolved).performClick();
        Intent feedback = shadowOf(unsolved).getNextStartedActivity();
        assertEquals(ProblemAndSuggestActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(1, feedback.getIntExtra("SUGGEST_TYPE", 0));
        assertEquals("收不到播报", feedback.getStringExtra("SUGGEST_TITLE"));
        shadowOf(unsolved).receiveResult(feedback, Activity.RESULT_OK, null);
        assertTrue(unsolved.isFinishing());

        // The Me tab's FAQ entry opens FaqActivity, whose list drills from category to question
        // the same way.
        tap(me.getView().findViewById(R.id.ll_set_user_faq));
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tapRow(faq.findViewById(R.id.rv_faq), 1, "设备问题");
        tapRow(faq.findViewById(R.id.rv_faq), 0, "如何配网");
    }

    @Test
    public void feedbackUploadsLogThenPostsTypeAndCappedText() throws Exception {
        signIn("13700000008");
        // Writing a line through L gives the file at L.sLogPath content for the byte comparison at
        // the end.
        L.iw("反馈测试日志");
        // the system's sticky battery state, which the feedback log reads
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        HelpAndSuggestActivity help = Robolectric.buildActivity(HelpAndSuggestActivity.class).setup().get();
        help.findViewById(R.id.tv_faq_feedback).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(3, next.getIntExtra("SUGGEST_TYPE", 0));
        ProblemAndSuggestActivity fb = Robolectric.buildActivity(ProblemAndSuggestActivity.class, next).setup().get();
        EditText et = fb.findViewById(R.id.et_suggest_data);
        TextView ok = fb.findViewById(R.id.tv_suggest_ok);
        // Text of spaces only is rejected, and the screen stays open.
        et.setText("   ");
        ok.performClick();
        assertFalse(fb.isFinishing());

        StringBuilder text = new StringBuilder();
        // The 11-character phrase repeated 21 times makes 231 characters. The field keeps the
        // first 200, and the counter reads 200/200.
        for (int i = 0; i < 21; i++) {
            text.append("收不到微信播报，请帮忙");
        }
        et.setText(text);
        assertEquals(200, et.length());
        assertEquals("200/200", text(fb, R.id.et_suggest_data_size));
        RecyclerView types = fb.findViewById(R.id.rv_problem_type_data);
        TestEnv.waitFor("types", () -> types.findViewHolderForAdapterPosition(0) != null);
        // The opening intent carried SUGGEST_TYPE 3, but picking the first listed type is what the
        // server receives as feedType "1".
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        ok.performClick();
        TestEnv.waitFor("sent", fb::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
        assertEquals("1", ApiServer.lastFeedback("feedType"));
        assertEquals(text.substring(0, 200), ApiServer.lastFeedback("feedContent"));
        String log = ApiServer.lastFeedback("logPath");
        assertTrue(log, log.startsWith("http://res.vendor.example/app/log/" + SP.getInstance().getUserId() + "/"));
        // The log URL's fixed prefix is swapped for the server's oss/ path. The upload finishes
        // asynchronously, so the stored bytes are polled until they equal the local log file.
        URL oss = new URL(System.getProperty("collectmoney.api") + "oss/" + log.substring("http://res.vendor.example/".length()));
        byte[] local = Files.readAllBytes(Paths.get(L.sLogPath));
        TestEnv.waitFor("log upload", () -> {
            try (InputStream in = oss.openStream()) {
                return java.util.Arrays.equals(local, in.readAllBytes());
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aboutUsOffersNewerAppDownloadsAndInstalls() throws Exception {
        signIn("13700000009");
        MainActivity main = startMain();
        MeFragment me = meTab(main);
        tap(me.getView().findViewById(R.id.ll_set_user_about_us));
        Intent next = shadowOf(main).getNextStartedActivity();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        about.findViewById(R.id.ll_about_app_version).performClick();
        // With nothing newer published, the check ends in the latest_version toast and shows no
        // dialog.
        TestEnv.waitFor("check", () -> about.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(about.getSupportFragmentManager().findFragmentByTag("HintDataDialogFragment"));

        // Publishing 2.7.08, above the app's V2.7.07, makes a freshly built AboutUsActivity offer
        // the update.
        ApiServer.publishApp("2.7.08");
        AboutUsActivity again = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        again.findViewById(R.id.ll_about_app_version).performClick();
        DialogFragment offer = dialog(again.getSupportFragmentManager());
        // Earlier recorded intents are cleared so the next one taken is the installer.
        shadowOf(again).clearNextStartedActivities();
        offer.getDialog().findViewById(R.id.tv_hint_data_ok).performClick();
        // The download runs asynchronously, and the installer intent is started only when it
        // completes.
        TestEnv.waitFor("installer", () -> shadowOf(again).peekNextStartedActivity() != null);
        Intent install = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's FileProvider authority with progress at 100.
        // The saved file holds the body the server returned for that version's path.
        assertEquals("com.solretro.collectmoneyapplication.fileProvider", install.getData().getAuthority());
        android.widget.ProgressBar bar = offer.getDialog().findViewById(R.id.progressBar);
        assertEquals(100, bar.getProgress());
        assertEquals("2.7.08.apk", install.getData().getLastPathSegment());
        assertEquals("file app/apk/collectmoney_2.7.08.apk", new String(Files.readAllBytes(
                Paths.get(FileUtils.getInstance().getByFilePath("2.7.08"))), StandardCharsets.UTF_8));
    }

    @Test
    public void userHelpOpensWebPageWithItsJsonData() throws Exception {
        bind4G(signIn("13700000010"));
        MainActivity main = startMain();
        TestEnv.waitFor("device info", () -> ICCID.equals(SP.getInstance().getDeviceIccid()));
        // The help URL is stored in SP some time after start, so it is awaited before the row is
        // tapped.
        TestEnv.waitFor("help URL", () -> SP.getInstance().getAppUseHelp("").equals("http://res.vendor.example/help/app_help.html"));
        MeFragment me = meTab(main);
        shadowOf(main).clearNextStartedActivities();
        tap(me.getView().findViewById(R.id.ll_set_user_help));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        android.webkit.WebView wv = web.findViewById(R.id.web_public_web);
        assertEquals("http://res.vendor.example/help/app_help.html", shadowOf(wv).getLastLoadedUrl());
        // Robolectric loads no page, so onPageFinished is called by hand. The client then passes a
        // JSON object to the page's setOptions function.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        assertEquals("javascript:setOptions({\"phone\":\"\",\"deviceV\":\"4G_010\",\"scroll\":\"\"})",
                shadowOf(wv).getLastEvaluatedJavascript());
    }

    /** Asks a fresh AppUpdateUtils (it caches answers) and returns the offered version, or null when told up to date. */
    private static String offered(String deviceVersion) throws InterruptedException {
        // The toast is reset so the wait below can tell this check's up-to-date toast from one
        // left by an earlier call.
        ShadowToast.reset();
        // A one-slot array lets the callback lambda store the answer, since a lambda can only
        // capture effectively final locals.
        AppUpdateBean[] got = new AppUpdateBean[1];
        AppUpdateUtils u = new AppUpdateUtils(RuntimeEnvironment.getApplication());
        if (deviceVersion == null) {
            u.checkUpdateApp(true, b -> got[0] = b);
        } else {
            u.checkUpdateDevice(deviceVersion, true, b -> got[0] = b);
        }
        TestEnv.waitFor("answer", () -> got[0] != null || ShadowToast.getTextOfLatestToast() != null);
        return got[0] == null ? null : got[0].getVersion();
    }

    @Test
    public void versionComparisonOffersOnlyHigherVersions() throws Exception {
        // 2.7.06 is below the app's 2.7.07, so nothing is offered. Each newer publish replaces the
        // previous one on the server.
        ApiServer.publishApp("2.7.06");
        assertNull(offered(null));
        ApiServer.publishApp("2.7.10");
        assertEquals("2.7.10", offered(null));
        ApiServer.publishApp("2.8.1");
        assertEquals("a minor bump with fewer digits is still newer", "2.8.1", offered(null));
        // Device checks compare against the given version: LM04_0101 is offered 0102, LM04_0102
        // gets nothing, and LM02B_0100 is offered LM02B_0102.
        assertEquals("LM04_0102", offered("LM04_0101"));
        assertNull(offered("LM04_0102"));
        assertEquals("LM02B_0102", offered("LM02B_0100"));
    }
}
