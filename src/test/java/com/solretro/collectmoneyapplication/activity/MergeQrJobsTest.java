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
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;
import com.solretro.collectmoneyapplication.dialog.HintDataDialogFragment;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.LoginHttpBean;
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
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MergeQrJobsTest.RealMedia.class)
public class MergeQrJobsTest {
    private static final String WX = "https://payapp.weixin.qq.com/qr/AbC123?t=1";
    private static final String ZFB = "https://qr.alipay.com/fkx01234abcd";

    private String base;
    private long uid;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        base = TestEnv.server();
        TestEnv.services();
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wx);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WeChatStandIn.getMiniProgramPaths().clear();
        AppHttpUtils http = new AppHttpUtils();
        String phone = "1380000" + (1000 + (System.nanoTime() / 1000) % 9000);
        Object[] r = new Object[1];
        OnResponseListenerBase keep = new OnResponseListenerBase() {
            @Override
            public <T> void onSuccess(T response) {
                r[0] = response;
            }

            @Override
            public <T> void onFail(T response) {
                r[0] = response;
            }
        };
        http.sendVerificationCode(phone, 1, keep);
        until("code", () -> r[0] != null);
        r[0] = null;
        http.postRegister(phone, ApiServer.lastCode(phone), "mac", "V2.7.07", keep);
        until("register", () -> r[0] != null);
        com.solretro.httplibrary.bean.AccountBean me = ((LoginHttpBean) r[0]).getData();
        uid = me.getId();
        SP.getInstance().setToken(me.getToken());
        SP.getInstance().setUserId(uid);
        SP.getInstance().setUserAccount(phone);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void paidStyleMergesBothCodesOnceTheOrderIsPaid() throws Exception {
        ActivityController<MergeQrCodeActivity> c = openMerge();
        MergeQrCodeActivity m = c.get();
        assertEquals(3, ((TabLayout) m.findViewById(R.id.tabLayout)).getTabCount());
        assertEquals(2, styles(m, 0).getAdapter().getItemCount());
        pickStyle(m, 1, 0);
        scan(m, R.id.img_merge_wx_qrcode, WX);
        scanFromGallery(m, R.id.img_merge_zfb_qrcode, ZFB);
        assertEquals(WX, m.findViewById(R.id.img_merge_wx_qrcode).getTag());
        assertEquals(ZFB, m.findViewById(R.id.img_merge_zfb_qrcode).getTag());
        ((EditText) m.findViewById(R.id.et_qr_code_name)).setText("小店");
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        ok(m);
        until("mini-program", () -> !WeChatStandIn.getMiniProgramPaths().isEmpty());
        String path = WeChatStandIn.getMiniProgramPaths().get(0);
        assertTrue(path, path.startsWith("pages/order/pay?sn=QR_CODE_10&id="));
        long id = Long.parseLong(path.substring(path.indexOf("&id=") + 4));

        ApiServer.markOrderPaid(id);
        c.pause().resume();
        ok(m);
        Intent edit = next(m, MergeQrCodeEditActivity.class);
        CommodityInfoBean bean = edit.getParcelableExtra("COMMODITY_INFO");
        String page = "app/pays/" + uid + "/" + id + "/index.html";
        assertEquals("https://files.example/" + page, bean.getMergeUrlPath());
        String html = get(page);
        assertTrue(html, html.contains("小店") && html.contains(WX) && html.contains(ZFB));
        MergeQrCodeEditActivity e = Robolectric.buildActivity(MergeQrCodeEditActivity.class, edit).setup().get();
        assertNotNull(e.findViewById(R.id.img_qr_code_data));
    }

    @Test
    public void freeStyleOrdersWithTheSignAndMerges() throws Exception {
        MergeQrCodeActivity m = openMerge().get();
        scan(m, R.id.img_merge_wx_qrcode, WX);
        scan(m, R.id.img_merge_zfb_qrcode, ZFB);
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        ok(m);
        Intent edit = next(m, MergeQrCodeEditActivity.class);
        assertTrue(WeChatStandIn.getMiniProgramPaths().isEmpty());
        CommodityInfoBean bean = edit.getParcelableExtra("COMMODITY_INFO");
        assertEquals("QR_CODE_FREE", bean.getOrderId());
        assertTrue(get(bean.getMergeUrlPath().replace("https://files.example/", "")).contains(ZFB));
        assertEquals("", m.findViewById(R.id.img_merge_wx_qrcode).getTag());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void codeKindChecks() throws Exception {
        MergeQrCodeActivity m = openMerge().get();
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        assertEquals(m.getString(R.string.qr_code_empty_tips), ShadowToast.getTextOfLatestToast());
        scan(m, R.id.img_merge_wx_qrcode, ZFB);
        assertEquals(m.getString(R.string.wx_qr_code_err_tips), dialogText(m));
        ok(m);
        scan(m, R.id.img_merge_zfb_qrcode, WX);
        assertEquals(m.getString(R.string.zfb_qr_code_err_tips), dialogText(m));
        ok(m);
        assertNull(m.findViewById(R.id.img_merge_wx_qrcode).getTag());
        assertNull(m.findViewById(R.id.img_merge_zfb_qrcode).getTag());
        scanFromGallery(m, R.id.img_merge_zfb_qrcode, null);
        assertEquals(m.getString(R.string.check_img_qr_code_err), ShadowToast.getTextOfLatestToast());

        // Without the camera permission the slot asks for it, and scanning starts once granted.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        m.findViewById(R.id.img_merge_wx_qrcode).performClick();
        ok(m);
        String[] perms = shadowOf(m).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(perms);
        m.onRequestPermissionsResult(shadowOf(m).getLastRequestedPermission().requestCode, perms, new int[]{0});
        assertNotNull(next(m, QrCodeScanActivity.class));
    }

    @Test
    public void orderStates() throws Exception {
        ActivityController<MergeQrCodeActivity> c = openMerge();
        MergeQrCodeActivity m = c.get();
        pickStyle(m, 2, 0);
        scan(m, R.id.img_merge_wx_qrcode, WX);
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        ok(m);
        until("mini-program", () -> !WeChatStandIn.getMiniProgramPaths().isEmpty());
        assertTrue(WeChatStandIn.getMiniProgramPaths().get(0).startsWith("pages/order/pay?sn=QR_CODE_20&id="));
        c.pause().resume();
        ok(m);
        until("unpaid", () -> m.getString(R.string.commodity_pay_check_err_content).equals(dialogText(m)));
        for (Intent i; (i = shadowOf(m).getNextStartedActivity()) != null; ) {
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().endsWith("EditActivity"));
        }
        ok(m);
        next(m, MergeQrCodeLogActivity.class);

        // A free order with one code needs no merged page: the code itself is the merge path.
        pickStyle(m, 0, 1);
        m.findViewById(R.id.tv_merge_wx_qrcode_delete).performClick();
        scan(m, R.id.img_merge_zfb_qrcode, ZFB);
        m.findViewById(R.id.tv_merge_qrcode_ok).performClick();
        ok(m);
        CommodityInfoBean bean = next(m, MergeQrCodeEditActivity.class).getParcelableExtra("COMMODITY_INFO");
        assertEquals(ZFB, bean.getMergeUrlPath());
        assertEquals(2, bean.getStyleType());
    }

    // ---------------------------------------------------------------- helpers

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        TestEnv.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private ActivityController<MergeQrCodeActivity> openMerge() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_merge_qr_code).performClick();
        return Robolectric.buildActivity(MergeQrCodeActivity.class, next(main, MergeQrCodeActivity.class)).setup();
    }

    private static Intent next(Activity a, Class<?> screen) {
        try {
            until(screen.getSimpleName(), () -> {
                Intent i = shadowOf(a).peekNextStartedActivity();
                boolean is = i != null && i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName());
                if (i != null && !is) {
                    shadowOf(a).getNextStartedActivity();
                }
                return is;
            });
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return shadowOf(a).getNextStartedActivity();
    }

    private static RecyclerView styles(AppCompatActivity a, int tab) {
        ((ViewPager) a.findViewById(R.id.vp_commodity_list)).setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        CommodityListFragment f = (CommodityListFragment) ((ViewPager) a.findViewById(R.id.vp_commodity_list))
                .getAdapter().instantiateItem(a.findViewById(R.id.vp_commodity_list), tab);
        return f.getView().findViewById(R.id.rv_commodity_list);
    }

    private static void pickStyle(AppCompatActivity a, int tab, int position) {
        RecyclerView rv = styles(a, tab);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HintDataDialogFragment dialog(AppCompatActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return (HintDataDialogFragment) a.getSupportFragmentManager().findFragmentByTag("HintDataDialogFragment");
    }

    private static String dialogText(AppCompatActivity a) {
        HintDataDialogFragment d = dialog(a);
        return d == null ? null : ((TextView) d.getView().findViewById(R.id.tv_hint_data_context)).getText().toString();
    }

    private static void ok(AppCompatActivity a) {
        dialog(a).getView().findViewById(R.id.tv_hint_data_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a code slot and answers the scan screen with the camera's result. */
    private static void scan(Activity a, int slot, String result) {
        a.findViewById(slot).performClick();
        Intent scan = next(a, QrCodeScanActivity.class);
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a code slot, then picks a picture of the code from the gallery on the scan screen. */
    private void scanFromGallery(Activity a, int slot, String code) throws Exception {
        a.findViewById(slot).performClick();
        Intent scanIntent = next(a, QrCodeScanActivity.class);
        QrCodeScanActivity scan = Robolectric.buildActivity(QrCodeScanActivity.class, scanIntent).setup().get();
        scan.findViewById(R.id.tv_select_photo).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(code)));
        assertTrue(scan.isFinishing());
        shadowOf(a).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's MediaStore gives a blank 100 px picture; this reads the picture itself. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            try (InputStream in = cr.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** A gallery picture of the code (a blank one for null), as the media provider serves it. */
    private Uri picture(String code) {
        Bitmap b = code == null ? Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888) : CodeUtils.createQRCode(code, 400, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private String get(String ossPath) throws Exception {
        try (InputStream in = new URL(base + "oss/" + ossPath).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
