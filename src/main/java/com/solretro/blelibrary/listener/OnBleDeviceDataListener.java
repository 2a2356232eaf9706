/*
 * Receives unwrapped A7 and A6 data; both methods default to no-ops.
 */
package com.solretro.blelibrary.listener;

public interface OnBleDeviceDataListener {
    /**
     * A7透传数据(已去掉帧头/cid/校验)
     */
    default void onNotifyData(byte[] data, int cid) {
    }

    /**
     * A6数据,payload[0]为指令
     */
    default void onNotifyDataA6(byte[] payload) {
    }
}
