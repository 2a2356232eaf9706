/*
 * Callback that receives the device's version text from a 0x0b reply.
 */
package com.solretro.collectmoneyapplication.ble;

public interface onDeviceVersionListener {
    void onDeviceVersion(String version);
}
