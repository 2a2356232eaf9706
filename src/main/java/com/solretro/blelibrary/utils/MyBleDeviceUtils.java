/*
 * Null-guarded GATT lookups: find a service by UUID, then a characteristic inside that service,
 * returning null whenever an argument is null.
 */
package com.solretro.blelibrary.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class MyBleDeviceUtils {

    public static BluetoothGattService getService(BluetoothGatt gatt, UUID uuid) {
        if (gatt == null || uuid == null) {
            return null;
        }
        return gatt.getService(uuid);
    }

    /**
     * Meant to be chained after getService, so a null service from that lookup passes straight
     * through as null.
     */
    public static BluetoothGattCharacteristic getServiceWrite(BluetoothGattService service, UUID uuid) {
        if (service == null || uuid == null) {
            return null;
        }
        return service.getCharacteristic(uuid);
    }
}
