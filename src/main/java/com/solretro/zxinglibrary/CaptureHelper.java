/*
 * The host activity drives it through onCreate, onResume, onPause and onDestroy: onCreate starts
 * the decode thread, onResume or surfaceCreated opens the camera, onPause closes it and onDestroy
 * stops the thread. Each frame is requested by a one-shot preview callback; buildSource crops it
 * to the scan frame, the decode thread reads it, and onDecoded on the main thread either ends the
 * scan or requests the next frame. A null mCamera is the shared sign that scanning is stopped.
 */
package com.solretro.zxinglibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.solretro.zxinglibrary.util.CodeUtils;

import java.io.IOException;
import java.util.List;

/**
 * 相机扫码: 在SurfaceView上预览, 逐帧解析扫描框内的内容, 双指缩放.
 * 扫到结果先交给OnCaptureCallback, 未被处理时以 "SCAN_RESULT" 返回给上一界面并关闭.
 * 没有相机或打不开相机时只是不预览.
 */
@SuppressWarnings("deprecation")
public class CaptureHelper implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureHelper";
    private static final String SCAN_RESULT = "SCAN_RESULT";

    private final Activity mActivity;
    private final SurfaceView mSurfaceView;
    private final ViewfinderView mViewfinderView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnCaptureCallback mOnCaptureCallback;
    private SurfaceHolder mSurfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether onResume opens the camera
     * at once or waits for the surface.
     */
    private boolean mHasSurface;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    private Camera mCamera;
    /**
     * Display rotation in degrees; buildSource swaps axes when it is 90 or 270.
     */
    private int mDisplayOrientation;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private float mOldDistance;

    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView) {
        mActivity = activity;
        mSurfaceView = surfaceView;
        mViewfinderView = viewfinderView;
    }

    public void setOnCaptureCallback(OnCaptureCallback onCaptureCallback) {
        mOnCaptureCallback = onCaptureCallback;
    }

    public void onCreate() {
        mSurfaceHolder = mSurfaceView.getHolder();
        mDecodeThread = new HandlerThread("CaptureDecode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
    }

    public void onResume() {
        if (mHasSurface) {
            openCamera();
        } else {
            mSurfaceHolder.addCallback(this);
        }
    }

    public void onPause() {
        closeCamera();
        if (!mHasSurface) {
            // While a surface exists the callback stays registered, so surfaceDestroyed can still
            // clear mHasSurface.
            mSurfaceHolder.removeCallback(this);
        }
    }

    public void onDestroy() {
        // Quitting drops any decode still queued on the thread.
        mDecodeThread.quit();
    }

    /**
     * 双指缩放
     */
    public void onTouchEvent(MotionEvent event) {
        if (mCamera == null || event.getPointerCount() < 2) {
            return;
        }
        float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            mOldDistance = distance;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(distance - mOldDistance) > 10) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                int zoom = parameters.getZoom() + (distance > mOldDistance ? 1 : -1);
                if (parameters.isZoomSupported() && zoom >= 0 && zoom <= parameters.getMaxZoom()) {
                    parameters.setZoom(zoom);
                    mCamera.setParameters(parameters);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "缩放失败", e);
            }
            mOldDistance = distance;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!mHasSurface) {
            mHasSurface = true;
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    private void openCamera() {
        if (mCamera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        try {
            // Reads the chosen camera's info again, because after the loop info may describe the
            // last camera checked, as when no back camera exists and id 0 is used.
            Camera.getCameraInfo(cameraId, info);
            mCamera = Camera.open(cameraId);
            int degrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // getRotation gives 0 to 3 quarter turns. Front cameras are mirrored, hence their own
            // formula: on an unrotated display, a back camera mounted at 90 gives 90, and a front
            // camera at 270 gives (360 - 270) % 360 = 90.
            mDisplayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360;
            mCamera.setDisplayOrientation(mDisplayOrientation);
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            // Only one frame is delivered; onDecoded requests the next, so frames are not decoded
            // faster than results come back.
            mCamera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "打开相机失败", e);
            closeCamera();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // Clearing the callback before release stops a frame arriving for a released camera;
            // the null lets openCamera reopen and makes onDecoded ignore late results.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        PlanarYUVLuminanceSource source = buildSource(data);
        // Decoding runs off the main thread, and the result is posted back so onDecoded runs on
        // the main thread.
        mDecodeHandler.post(() -> {
            String result = CodeUtils.decode(source);
            mMainHandler.post(() -> onDecoded(result));
        });
    }

    /**
     * 只取扫描框对应的预览区域(扫描框居中, 预览帧是相机方向, 需按显示方向换算)
     */
    private PlanarYUVLuminanceSource buildSource(byte[] data) {
        Rect frame = mViewfinderView.getFrame();
        int viewWidth = mViewfinderView.getWidth();
        int viewHeight = mViewfinderView.getHeight();
        if (frame == null || viewWidth == 0 || viewHeight == 0) {
            // Before layout the view has no frame or size, so the whole preview frame is scanned.
            return new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight, 0, 0, mPreviewWidth, mPreviewHeight, false);
        }
        // At 90 or 270 degrees the view's width lies along the preview's height, so frame and view
        // sides swap before scaling.
        boolean rotated = mDisplayOrientation % 180 != 0;
        // Example: preview 1920x1080, view 1080x1920, orientation 90 and frame 720x720 give width
        // = 720*1920/1920 = 720 and height = 720*1080/1080 = 720.
        int width = (rotated ? frame.height() : frame.width()) * mPreviewWidth / (rotated ? viewHeight : viewWidth);
        int height = (rotated ? frame.width() : frame.height()) * mPreviewHeight / (rotated ? viewWidth : viewHeight);
        width = Math.min(width, mPreviewWidth);
        height = Math.min(height, mPreviewHeight);
        // Centred crop, matching ViewfinderView's centred frame; in the example left =
        // (1920-720)/2 = 600 and top = (1080-720)/2 = 180.
        return new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
                (mPreviewWidth - width) / 2, (mPreviewHeight - height) / 2, width, height, false);
    }

    private void onDecoded(String result) {
        // The camera was closed meanwhile, by a pause or an earlier result, so the late result is
        // dropped and no new frame is requested.
        if (mCamera == null) {
            return;
        }
        // A result ends the scan unless the callback returns true; a null result or a handled one
        // falls through to request the next frame.
        if (result != null && (mOnCaptureCallback == null || !mOnCaptureCallback.onResultCallback(result))) {
            closeCamera();
            mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra(SCAN_RESULT, result));
            mActivity.finish();
            return;
        }
        mCamera.setOneShotPreviewCallback(this);
    }
}
