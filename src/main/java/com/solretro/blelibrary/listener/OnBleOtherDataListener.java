/*
 * Optional callbacks carrying raw notification bytes, read or written characteristics, and a UUID
 * for onNotifyOk; every method defaults to a no-op.
 */
package com.solretro.blelibrary.listener;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public interface OnBleOtherDataListener {
    default void onNotifyOtherData(byte[] data) {
    }

    default void onReadData(BluetoothGattCharacteristic characteristic) {
    }

    default void onWriteData(BluetoothGattCharacteristic characteristic) {
    }

    default void onNotifyOk(UUID uuid) {
    }
}
