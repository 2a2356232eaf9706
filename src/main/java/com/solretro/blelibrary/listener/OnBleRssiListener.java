/*
 * One optional RSSI callback; overrides must match its capitalised name, OnRssi.
 */
package com.solretro.blelibrary.listener;

public interface OnBleRssiListener {
    default void OnRssi(int rssi) {
    }
}
