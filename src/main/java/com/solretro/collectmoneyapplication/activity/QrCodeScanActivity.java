/*
 * Scans a QR code either live through the camera, driven by CaptureHelper, or from a photo picked
 * from the gallery. The helper is created in initUI and then receives each lifecycle event and
 * touch in step with the activity. For a picked photo, onActivityResult decodes the image and
 * returns the text to the caller as the SCAN_RESULT extra with RESULT_OK. When the screen is
 * launched for device binding, a link to manual binding is shown instead of hidden.
 */
package com.solretro.collectmoneyapplication.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.bindDevice.ManualBindDeviceActivity;
import com.solretro.collectmoneyapplication.utils.FileUtils;
import com.solretro.zxinglibrary.CaptureHelper;
import com.solretro.zxinglibrary.OnCaptureCallback;
import com.solretro.zxinglibrary.ViewfinderView;
import com.solretro.zxinglibrary.util.CodeUtils;

import java.io.IOException;

public class QrCodeScanActivity extends Activity implements OnCaptureCallback, View.OnClickListener {

    /**
     * 扫描绑定设备
     */
    public static final String SCAN_TYPE_BIND_DEVICE = "SCAN_TYPE_BIND_DEVICE";

    /**
     * Read from SCAN_TYPE_BIND_DEVICE in onCreate, where a missing extra means true; it only
     * controls whether the manual-binding link is visible.
     */
    private boolean mBindDevice = false;

    private CaptureHelper mCaptureHelper;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private ImageView img_finish;
    private TextView tv_manual_bind_hint;
    private TextView tv_select_photo;
    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    public static final int REQUEST_PIC = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_scan_code);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mBindDevice = getIntent().getBooleanExtra(SCAN_TYPE_BIND_DEVICE, true);
        initUI();
        if (mBindDevice) {
            tv_manual_bind_hint.setVisibility(View.VISIBLE);
        } else {
            tv_manual_bind_hint.setVisibility(View.GONE);
        }
    }

    public void initUI() {
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        img_finish = (ImageView) findViewById(R.id.img_finish);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinderView);
        tv_manual_bind_hint = (TextView) findViewById(R.id.tv_manual_bind_hint);
        tv_select_photo = (TextView) findViewById(R.id.tv_select_photo);
        // CaptureHelper needs the surface and viewfinder views already looked up, and its onCreate
        // runs here before the activity's onResume forwards to it.
        mCaptureHelper = new CaptureHelper(this, surfaceView, viewfinderView);
        mCaptureHelper.setOnCaptureCallback(this);
        mCaptureHelper.onCreate();
        img_finish.setOnClickListener(view -> finish());
        tv_manual_bind_hint.setOnClickListener(this);
        tv_select_photo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_manual_bind_hint:
                // Replaces this screen with manual binding; finish takes the scanner off the back
                // stack.
                startActivity(new Intent(QrCodeScanActivity.this, ManualBindDeviceActivity.class));
                finish();
                break;

            case R.id.tv_select_photo:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_PIC);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mCaptureHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mCaptureHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCaptureHelper.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events go to the helper first, but the activity's own handling still decides the
        // return value.
        mCaptureHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onResultCallback(String result) {
        // Returns true only when the decoded text is null or empty; the activity takes no other
        // action on a camera result here.
        return TextUtils.isEmpty(result);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns without finishing, so the scanner stays open.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PIC:
                // With no data intent nothing happens. With data but no image URI, the activity
                // finishes without setting a result.
                if (data != null) {
                    if (null != data.getData()) {
                        Uri imgUri = data.getData();
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
                            String result = "";
                            // A null bitmap leaves the result as an empty string, so the caller
                            // receives SCAN_RESULT either way.
                            if (bitmap != null) {
                                result = CodeUtils.parseCode(FileUtils.getInstance().getBitmap(bitmap));
                            }
                            // The picker's own intent is reused as the result intent and carries
                            // the decoded text.
                            data.putExtra("SCAN_RESULT", result);
                            setResult(RESULT_OK, data);
                        } catch (IOException e) {
                            // On a read error the caller also receives SCAN_RESULT as an empty
                            // string.
                            e.printStackTrace();
                            data.putExtra("SCAN_RESULT", "");
                            setResult(RESULT_OK, data);
                        }
                    }
                    finish();
                }
                break;
        }
    }
}
