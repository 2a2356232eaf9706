/*
 * Drives the merge-code screens end to end under Robolectric against the server from TestEnv: each
 * test registers a fresh account, opens MergeQrCodeActivity from MainActivity, feeds scan results
 * or gallery pictures back as activity results, confirms the hint dialog, then checks the orders
 * and stored pages on the server. The helpers all share the main looper: until polls a condition
 * while idling it in 100 ms steps, next waits for a started activity of one class, and layout
 * forces a RecyclerView to bind its rows. call makes each direct AppHttpUtils request synchronous
 * by waiting for either callback.
 */
package com.solretro.collectmoneyapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;
import com.solretro.collectmoneyapplication.config.AppConfig;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.AccountBean;
import com.solretro.httplibrary.bean.CommodityOrderBean;
import com.solretro.httplibrary.bean.CommodityOrderListPageBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.bean.OrderInfoBean;
import com.solretro.httplibrary.listener.OnResponseListenerBase;
import com.solretro.stub.ApiServer;
import com.solretro.zxinglibrary.util.CodeUtils;
import com.tencent.mm.WeChatStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Native graphics mode gives bitmaps real pixels, so QR pictures from CodeUtils can be decoded
 * from the gallery and the saved card can be decoded and measured; RealMedia shadows getBitmap for
 * every test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MergeQrJobsTest.RealMedia.class)
public class MergeQrJobsTest {
    /**
     * Accepted in the WX slot; codeKindChecks shows it is refused in the ZFB slot with
     * zfb_qr_code_err_tips.
     */
    private static final String WX = "https://payapp.weixin.qq.com/qr/AbC123";
    private static final String ZFB = "https://qr.alipay.com/fkx01234abcd";

    /**
     * Static, so it keeps counting across the fresh instance JUnit makes for each test, giving
     * each setUp a distinct phone number.
     */
    private static int sUsers;
    private final AppHttpUtils http = new AppHttpUtils();
    /**
     * Server root; get appends "oss/" to it to fetch stored files.
     */
    private String base;
    /**
     * Account id of this test's user; stored pages live under app/pays/<uid>/<orderId>/.
     */
    private long uid;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        base = TestEnv.server();
        TestEnv.services();
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // Lets a package lookup by that name find it installed.
        shadowOf(app.getPackageManager()).installPackage(wx);
        // Granted up front so scanning and gallery flows start without a permission request;
        // codeKindChecks revokes CAMERA to drive the request path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so get(0) in a test sees only the paths that test opened.
        WeChatStandIn.getMiniProgramPaths().clear();
        // FileProvider keeps its roots statically, from an earlier test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible and get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The counter is pre-incremented, so the first test uses suffix 1001, the next 1002.
        String phone = "1377777" + (1000 + ++sUsers);
        call(l -> http.sendVerificationCode(phone, 1, l));
        // The server hands back the code sent just before, so registration needs no outside step.
        Object r = call(l -> http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", l));
        // call also returns failure objects, so a failed registration surfaces here as a
        // ClassCastException.
        AccountBean me = ((LoginHttpBean) r).getData();
        uid = me.getId();
        // Token, id and account go into SP so the activities opened later act as this user.
        SP.getInstance().setToken(me.getToken());
        SP.getInstance().setUserId(uid);
        SP.getInstance().setUserAccount(phone);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void paidStyleMergesBothCodesOnceTheOrderIsPaid() throws Exception {
        // The controller is kept so the screen can be paused and resumed after payment.
        ActivityController<MergeQrCodeActivity> c = openMerge();
        MergeQrCodeActivity m = c.get();
        assertEquals(3, ((TabLayout) m.findViewById(R.id.tabLayout)).getTabCount());
        assertEquals(2, styles(m, 0).getAdapter().getItemCount());
        // First style on the second tab; the test expects this to produce an order with sn
        // QR_CODE_10.
        pickStyle(m, 1, 0);
        scan(m, R.id.img_merge_wx_qrcode, WX);
        // The ZFB code arrives through the scan screen's photo path and RealMedia, not a direct
        // result.
        scanFromGallery(m, R.id.img_merge_zfb_qrcode, ZFB);
        // A slot's tag holds the code it accepted.
        assertEquals(WX, m.findViewById(R.id.img_merge_wx_qrcode).getTag());
        assertEquals(ZFB, m.findViewById(R.id.img_merge_zfb_qrcode).getTag());
        ((EditText) m.findViewById(R.id.et_qr_code_name)).setText("小店");
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        ok(m);
        // Placing the order opens a mini-program page; the path carries the new order id.
        until("mini-program", () -> !WeChatStandIn.getMiniProgramPaths().isEmpty());
        String path = WeChatStandIn.getMiniProgramPaths().get(0);
        assertTrue(path, path.startsWith("pages/order/pay?sn=QR_CODE_10&id="));
        // For a path ending "&id=42", indexOf points at "&", plus 4 skips "&id=", leaving "42".
        long id = Long.parseLong(path.substring(path.indexOf("&id=") + 4));

        ApiServer.markOrderPaid(id);
        // Pausing and resuming after marking the order paid makes the screen check the order again
        // and show another dialog.
        c.pause().resume();
        ok(m);
        Intent edit = next(m, MergeQrCodeEditActivity.class);
        CommodityInfoBean bean = edit.getParcelableExtra("COMMODITY_INFO");
        // The merged page is stored under the user and order, and the bean's merge path is that
        // page on the files host.
        String page = "app/pays/" + uid + "/" + id + "/index.html";
        assertEquals("https://files.example/" + page, bean.getMergeUrlPath());
        String html = get(page);
        assertTrue(html, html.contains("小店") && html.contains(WX) && html.contains(ZFB));
        MergeQrCodeEditActivity e = Robolectric.buildActivity(MergeQrCodeEditActivity.class, edit).setup().get();
        assertNotNull(e.findViewById(R.id.img_qr_code_data));
    }

    @Test
    public void freeStyleOrdersWithTheSignAndMerges() throws Exception {
        // No style is picked, so the default applies; this test expects sn QR_CODE_FREE and no
        // mini-program.
        MergeQrCodeActivity m = openMerge().get();
        scan(m, R.id.img_merge_wx_qrcode, WX);
        scan(m, R.id.img_merge_zfb_qrcode, ZFB);
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        ok(m);
        Intent edit = next(m, MergeQrCodeEditActivity.class);
        assertTrue(WeChatStandIn.getMiniProgramPaths().isEmpty());
        CommodityInfoBean bean = edit.getParcelableExtra("COMMODITY_INFO");
        assertEquals("QR_CODE_FREE", bean.getOrderId());
        // Strips the files host to fetch the same page from the server's store.
        assertTrue(get(bean.getMergeUrlPath().replace("https://files.example/", "")).contains(ZFB));
        // After the merge the test expects an empty-string tag on the WX slot, unlike the null it
        // has before any scan.
        assertEquals("", m.findViewById(R.id.img_merge_wx_qrcode).getTag());
    }

    @Test
    public void historyListsDeletesAndOpensOrders() throws Exception {
        // Two paid orders and one unpaid; only the id of the oldest is kept.
        long first = order(2, "店一", WX, true);
        order(3, "店二", WX, true);
        order(4, "未付", WX, false);
        MergeQrCodeLogActivity log = openLog();
        RecyclerView rv = log.findViewById(R.id.rv_qr_code_log);
        // Only the two paid orders are listed, newest first, so position 0 is 店二; endsWith allows
        // a prefix on the row text.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(text(rv, 0, R.id.tv_commodity_name).endsWith("店二"));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_commodity_delete).performClick();
        ok(log);
        // The row disappears only after the server confirms the delete.
        until("deleted", () -> rv.getAdapter().getItemCount() == 1);
        // A freshly opened history shows the delete is stored on the server, not just in the
        // adapter.
        assertEquals(1, ((RecyclerView) openLog().findViewById(R.id.rv_qr_code_log)).getAdapter().getItemCount());
        // Laid out again because the adapter changed and the old holders are stale.
        layout(rv).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_commodity_edit).performClick();
        CommodityInfoBean bean = next(log, MergeQrCodeEditActivity.class).getParcelableExtra("COMMODITY_INFO");
        assertEquals(first, bean.getId());
        assertEquals("店一", bean.getName());
    }

    @Test
    public void editorChangesAvatarAndSavesTheCard() throws Exception {
        long id = order(0, "店一", WX, true);
        MergeQrCodeEditActivity e = openEditor();
        ViewGroup card = e.findViewById(R.id.cl_qr_code);
        assertEquals(1, card.getChildCount());
        e.findViewById(R.id.tv_qr_code_edit_avatar).performClick();
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Any real picture will do; the editor only passes it on to a crop request.
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(ZFB)));
        Intent crop = shadowOf(e).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop app writes the picture to the output; Robolectric's resolver serves it back.
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A 70 × 70 JPEG at quality 90 stands for the cropped result.
        Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        // Registered before the crop result is delivered so the editor can read the output URI.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(out, () -> new ByteArrayInputStream(jpg.toByteArray()));
        shadowOf(e).receiveResult(crop, Activity.RESULT_OK, new Intent());
        String avatar = "app/pays/" + uid + "/" + id + "/avatar.jpg";
        // Waits until the order details carry the uploaded avatar URL.
        until("avatar on the order", () -> details(id).contains("https://files.example/" + avatar));
        assertTrue(get(avatar).length() > 0);
        assertEquals(1, card.getChildCount());

        // The gallery's first new picture (Robolectric numbers inserts from 1).
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures whatever the editor writes as the first inserted gallery image.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        e.findViewById(R.id.tv_merge_qr_code_ok).performClick();
        assertEquals(e.getString(R.string.successful_operation), ShadowToast.getTextOfLatestToast());
        Bitmap card2 = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // Math.max(1, …) covers a card with width 0, where the saved bitmap is expected to be 1 px
        // wide.
        assertEquals(Math.max(1, card.getWidth()), card2.getWidth());
    }

    @Test
    public void editorChangesStyleAndWeChatCode() throws Exception {
        long id = order(0, "店一", "wxp://f2f0AbCdEf", true);
        MergeQrCodeEditActivity e = openEditor();
        e.findViewById(R.id.tv_qr_code_edit_wx_url).performClick();
        ok(e);
        // Slot 0: the confirm dialog has already started the scan screen, so no slot is tapped.
        scan(e, 0, WX);
        // The new WX code produces a merged index.html page on the order.
        until("merged page", () -> details(id).contains("index.html"));
        assertTrue(get("app/pays/" + uid + "/" + id + "/index.html").contains(WX));
        assertTrue(details(id).contains(WX));

        e.findViewById(R.id.tv_qr_code_edit_style).performClick();
        Intent styleIntent = next(e, CommodityListActivity.class);
        CommodityListActivity list = Robolectric.buildActivity(CommodityListActivity.class, styleIntent).setup().get();
        // Second style of the first tab, which orderStates shows gives style type 2.
        pickStyle(list, 0, 1);
        ok(list);
        until("style paid", list::isFinishing);
        // The list's result is forwarded by hand because Robolectric does not return it to the
        // editor.
        shadowOf(e).receiveResult(styleIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        CommodityInfoBean bean = shadowOf(list).getResultIntent().getParcelableExtra("COMMODITY_INFO");
        // The result bean carries the id of the order made for the new style; the WX code must
        // carry over to it.
        until("style on the order", () -> details(bean.getId()).contains("\"mStyleType\":2"));
        assertTrue(details(bean.getId()).contains(WX));
        assertEquals(1, ((ViewGroup) e.findViewById(R.id.cl_qr_code)).getChildCount());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void codeKindChecks() throws Exception {
        MergeQrCodeActivity m = openMerge().get();
        // OK with both slots empty only toasts.
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        assertEquals(m.getString(R.string.qr_code_empty_tips), ShadowToast.getTextOfLatestToast());
        // A code of the wrong kind shows an error dialog and leaves the slot's tag null, as
        // checked below.
        scan(m, R.id.img_merge_wx_qrcode, ZFB);
        assertEquals(m.getString(R.string.wx_qr_code_err_tips), dialogText(m));
        ok(m);
        scan(m, R.id.img_merge_zfb_qrcode, WX);
        assertEquals(m.getString(R.string.zfb_qr_code_err_tips), dialogText(m));
        ok(m);
        assertNull(m.findViewById(R.id.img_merge_wx_qrcode).getTag());
        assertNull(m.findViewById(R.id.img_merge_zfb_qrcode).getTag());
        // A blank picture holds no code, so the scan screen reports check_img_qr_code_err.
        scanFromGallery(m, R.id.img_merge_zfb_qrcode, null);
        assertEquals(m.getString(R.string.check_img_qr_code_err), ShadowToast.getTextOfLatestToast());

        // Without the camera permission the slot asks for it, and scanning starts once granted.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        m.findViewById(R.id.img_merge_wx_qrcode).performClick();
        // A dialog comes before the system permission request and must be confirmed.
        ok(m);
        String[] perms = shadowOf(m).getLastRequestedPermission().requestedPermissions;
        // Granted before the callback so the app's own permission check passes; 0 is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(perms);
        m.onRequestPermissionsResult(shadowOf(m).getLastRequestedPermission().requestCode, perms, new int[]{0});
        assertNotNull(next(m, QrCodeScanActivity.class));
    }

    @Test
    public void orderStates() throws Exception {
        ActivityController<MergeQrCodeActivity> c = openMerge();
        MergeQrCodeActivity m = c.get();
        // First style on the third tab; the expected sn becomes QR_CODE_20.
        pickStyle(m, 2, 0);
        scan(m, R.id.img_merge_wx_qrcode, WX);
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        ok(m);
        until("mini-program", () -> !WeChatStandIn.getMiniProgramPaths().isEmpty());
        assertTrue(WeChatStandIn.getMiniProgramPaths().get(0).startsWith("pages/order/pay?sn=QR_CODE_20&id="));
        // The order is never marked paid, so resuming leads to the unpaid dialog.
        c.pause().resume();
        ok(m);
        until("unpaid", () -> m.getString(R.string.commodity_pay_check_err_content).equals(dialogText(m)));
        // Drains every started activity; none may be an editor, since an unpaid order must not
        // reach editing.
        for (Intent i; (i = shadowOf(m).getNextStartedActivity()) != null; ) {
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().endsWith("EditActivity"));
        }
        ok(m);
        // Confirming the unpaid dialog opens the history.
        next(m, MergeQrCodeLogActivity.class);

        // A free order with one code needs no merged page: the code itself is the merge path.
        pickStyle(m, 0, 1);
        // With the WX code removed only the ZFB code is left, and it becomes the merge path
        // itself.
        m.findViewById(R.id.tv_merge_wx_qrcode_delete).performClick();
        scan(m, R.id.img_merge_zfb_qrcode, ZFB);
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        ok(m);
        CommodityInfoBean bean = next(m, MergeQrCodeEditActivity.class).getParcelableExtra("COMMODITY_INFO");
        assertEquals(ZFB, bean.getMergeUrlPath());
        assertEquals(2, bean.getStyleType());
    }

    @Test
    public void editorRules() throws Exception {
        long id = order(0, "店一", "wxp://f2f0AbCdEf", true);
        MergeQrCodeEditActivity e = openEditor();
        assertEquals(View.VISIBLE, e.findViewById(R.id.tv_qr_code_edit_wx_url).getVisibility());
        e.findViewById(R.id.tv_qr_code_edit_wx_url).performClick();
        ok(e);
        scan(e, 0, "wxp://f2f0Other");
        assertEquals(e.getString(R.string.wx_qr_code_err_tips), dialogText(e));
        assertTrue(details(id).contains("wxp://f2f0AbCdEf"));

        e.findViewById(R.id.tv_qr_code_edit_style).performClick();
        CommodityListActivity list = Robolectric.buildActivity(CommodityListActivity.class,
                next(e, CommodityListActivity.class)).setup().get();
        // Style 0 is the one the order already has, so the list only toasts and shows no dialog.
        pickStyle(list, 0, 0);
        assertEquals(list.getString(R.string.select_style_same), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(list));

        // A business WeChat code has nothing to move to: the change is offered only for wxp:// codes.
        order(1, "店二", WX, true);
        // The newest order, 店二, sits at position 0 and is the one opened.
        MergeQrCodeEditActivity e2 = openEditor();
        assertEquals(View.GONE, e2.findViewById(R.id.tv_qr_code_edit_wx_url).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private static void until(String what, BooleanSupplier condition) {
        try {
            // Each poll idles the main looper by 100 ms of virtual time so posted and delayed work
            // can run before the check.
            TestEnv.waitFor(what, () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return condition.getAsBoolean();
            });
        } catch (InterruptedException e) {
            // Wrapped so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private ActivityController<MergeQrCodeActivity> openMerge() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Going through the MainActivity tile uses the intent the app itself builds.
        main.findViewById(R.id.ll_merge_qr_code).performClick();
        return Robolectric.buildActivity(MergeQrCodeActivity.class, next(main, MergeQrCodeActivity.class)).setup();
    }

    private static Intent next(Activity a, Class<?> screen) {
        until(screen.getSimpleName(), () -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            // Started activities of other classes, such as a mini-program launch, are consumed so
            // the queue moves on.
            boolean is = i != null && i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName());
            if (i != null && !is) {
                shadowOf(a).getNextStartedActivity();
            }
            return is;
        });
        // peek left the matching intent at the head; this consumes and returns it.
        return shadowOf(a).getNextStartedActivity();
    }

    private static RecyclerView styles(AppCompatActivity a, int tab) {
        ((ViewPager) a.findViewById(R.id.vp_commodity_list)).setCurrentItem(tab, false);
        // Idled so the pager creates the page before its fragment is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        CommodityListFragment f = (CommodityListFragment) ((ViewPager) a.findViewById(R.id.vp_commodity_list))
                .getAdapter().instantiateItem(a.findViewById(R.id.vp_commodity_list), tab);
        return f.getView().findViewById(R.id.rv_commodity_list);
    }

    private static void pickStyle(AppCompatActivity a, int tab, int position) {
        // Rows exist only after layout; idling afterwards runs what the click posted.
        RecyclerView rv = layout(styles(a, tab));
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object call(Consumer<OnResponseListenerBase> request) {
        // A one-element array lets the callbacks write the result out of the anonymous class.
        Object[] r = new Object[1];
        request.accept(new OnResponseListenerBase() {
            @Override
            public <T> void onSuccess(T response) {
                r[0] = response;
            }

            @Override
            public <T> void onFail(T response) {
                // Failures also fill the result, so a failed request returns its failure object
                // instead of waiting out the timeout.
                r[0] = response;
            }
        });
        until("an answer", () -> r[0] != null);
        return r[0];
    }

    /** An order as the merge screen leaves it (style from AppConfig), paid or not. */
    private long order(int style, String name, String wx, boolean paid) throws Exception {
        // Style index into AppConfig's list; the bean's fields are filled as the merge screen
        // would fill them.
        CommodityInfoBean b = AppConfig.getCommodityList().get(style);
        b.setName(name);
        b.setWxPlayUrl(wx);
        b.setZfbPlayUrl(ZFB);
        b.setMergeUrlPath("https://files.example/merged/" + name);
        // Placed with sn QR_CODE_10 whatever the style.
        Object r = call(l -> http.postAddOrder("QR_CODE_10", new Gson().toJson(b), l));
        long id = ((CommodityOrderBean) r).getData().getId();
        // Unpaid orders stay out of the history, as historyListsDeletesAndOpensOrders shows.
        if (paid) {
            ApiServer.markOrderPaid(id);
        }
        return id;
    }

    private String details(long id) {
        Object r = call(l -> http.postOrderListPage(uid, l));
        for (OrderInfoBean o : ((CommodityOrderListPageBean) r).getData().getList()) {
            if (o.getId() == id) {
                return o.getOrderDetails();
            }
        }
        // An unknown id gives "", so contains checks fail and until keeps polling.
        return "";
    }

    private MergeQrCodeLogActivity openLog() {
        MergeQrCodeActivity m = openMerge().get();
        shadowOf(m).clickMenuItem(R.id.img_public_right);
        MergeQrCodeLogActivity log = Robolectric.buildActivity(MergeQrCodeLogActivity.class,
                next(m, MergeQrCodeLogActivity.class)).setup().get();
        RecyclerView rv = log.findViewById(R.id.rv_qr_code_log);
        // Waits for at least one row, so an empty history times out here.
        until("history", () -> rv.getAdapter().getItemCount() > 0);
        layout(rv);
        return log;
    }

    private MergeQrCodeEditActivity openEditor() {
        MergeQrCodeLogActivity log = openLog();
        ((RecyclerView) log.findViewById(R.id.rv_qr_code_log)).findViewHolderForAdapterPosition(0).itemView.performClick();
        return Robolectric.buildActivity(MergeQrCodeEditActivity.class, next(log, MergeQrCodeEditActivity.class)).setup().get();
    }

    private static RecyclerView layout(RecyclerView rv) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exact 1080 × 1920 specs; without a measure and layout pass the RecyclerView binds no
        // holders and findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static String text(RecyclerView rv, int position, int view) {
        return ((TextView) layout(rv).findViewHolderForAdapterPosition(position).itemView.findViewById(view)).getText().toString();
    }

    private static HintDataDialogFragment dialog(AppCompatActivity a) {
        // Idled so a pending fragment transaction has committed before the lookup; returns null if
        // no dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (HintDataDialogFragment) a.getSupportFragmentManager().findFragmentByTag("HintDataDialogFragment");
    }

    private static String dialogText(AppCompatActivity a) {
        HintDataDialogFragment d = dialog(a);
        // Null when there is no dialog, so an expected message fails the assertion plainly.
        return d == null ? null : ((TextView) d.getView().findViewById(R.id.tv_hint_data_context)).getText().toString();
    }

    private static void ok(AppCompatActivity a) {
        // Throws NullPointerException when no dialog is showing.
        dialog(a).getView().findViewById(R.id.tv_hint_data_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a code slot and answers the scan screen with the camera's result. */
    private static void scan(Activity a, int slot, String result) {
        // Slot 0 means the scan screen was already started by an earlier tap.
        if (slot != 0) {
            a.findViewById(slot).performClick();
        }
        Intent scan = next(a, QrCodeScanActivity.class);
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a code slot, then picks a picture of the code from the gallery on the scan screen. */
    private void scanFromGallery(Activity a, int slot, String code) throws Exception {
        a.findViewById(slot).performClick();
        Intent scanIntent = next(a, QrCodeScanActivity.class);
        // The scan screen is really run so its photo decoding takes the gallery path.
        QrCodeScanActivity scan = Robolectric.buildActivity(QrCodeScanActivity.class, scanIntent).setup().get();
        scan.findViewById(R.id.tv_select_photo).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(code)));
        // The scan screen finishes after a pick even when no code is found.
        assertTrue(scan.isFinishing());
        // Its result is forwarded by hand to the screen that started it.
        shadowOf(a).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's MediaStore gives a blank 100 px picture; this reads the picture itself. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            try (InputStream in = cr.openInputStream(uri)) {
                // Reads whatever stream the shadow resolver has registered for the URI;
                // decodeStream returns null if the bytes are not an image.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** A gallery picture of the code (a blank one for null), as the media provider serves it. */
    private Uri picture(String code) {
        // Blank 300 px for null, otherwise a 400 px QR image of the code.
        Bitmap b = code == null ? Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888) : CodeUtils.createQRCode(code, 400, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded picture still holds a readable code.
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime gives each picture its own URI so registered suppliers do not overwrite one
        // another.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        // The supplier opens a new stream on each read, so the picture can be read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private String get(String ossPath) throws Exception {
        // For an order page this fetches base + "oss/app/pays/<uid>/<id>/index.html".
        try (InputStream in = new URL(base + "oss/" + ossPath).openStream()) {
            // Decoded as UTF-8 so the Chinese shop names compare correctly.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
