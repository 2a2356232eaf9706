/*
 * OTA outcome callbacks, all optional: success, failure with a code and message, and progress.
 */
package com.solretro.blelibrary.listener;

public interface OnBleOTAListener {
    default void onOtaSuccess() {
    }

    default void onOtaFailure(int code, String msg) {
    }

    /**
     * @param progress 0-100
     */
    default void onOtaProgress(int progress) {
    }
}
