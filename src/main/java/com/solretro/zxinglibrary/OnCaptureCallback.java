package com.solretro.zxinglibrary;

/**
 * 扫码结果回调
 */
public interface OnCaptureCallback {
    /**
     * @param result 扫描到的内容
     * @return true 已自行处理, 继续扫描; false 由 CaptureHelper 以 "SCAN_RESULT" 返回结果并关闭界面
     */
    boolean onResultCallback(String result);
}
