/*
 * BleReturnCmdUtil calls onSynTime when an A6 payload starts with 0x37.
 */
package com.solretro.blelibrary.listener;

public interface OnBleRequestSynTime {
    default void onSynTime() {
    }
}
