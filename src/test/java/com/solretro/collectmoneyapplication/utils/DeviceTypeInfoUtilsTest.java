/*
 * Checks how scanned QR text is mapped to a device type code and how a MAC address is read from a
 * 12-hex-digit tail.
 */
package com.solretro.collectmoneyapplication.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceTypeInfoUtilsTest {
    @Test
    public void deviceKindComesFromTheQrText() {
        // The marker after the query sign decides the code; a URL with no query, or a cid with no
        // value, gives -1.
        assertEquals(42, DeviceTypeInfoUtils.getDeviceTypeScannedContent("https://d.example/x?wifi_ble"));
        assertEquals(49, DeviceTypeInfoUtils.getDeviceTypeScannedContent("https://d.example/x?BT_BLE"));
        assertEquals(71, DeviceTypeInfoUtils.getDeviceTypeScannedContent("https://d.example/x?cid=47"));
        // A bare 15-digit query gives type 1.
        assertEquals(1, DeviceTypeInfoUtils.getDeviceTypeScannedContent("https://d.example/x?866123456789012"));
        assertEquals(-1, DeviceTypeInfoUtils.getDeviceTypeScannedContent("https://d.example/x"));
        // Twelve hex digits are uppercased and joined with colons in pairs; a shorter or empty
        // value gives the empty string.
        assertEquals("AA:BB:CC:DD:EE:FF", DeviceTypeInfoUtils.getDeviceMac("wifi_ble=aabbccddeeff"));
        assertEquals("", DeviceTypeInfoUtils.getDeviceMac("wifi_ble=abc"));
        assertEquals("", DeviceTypeInfoUtils.getDeviceMac("wifi_ble="));
        assertEquals(-1, DeviceTypeInfoUtils.getDeviceTypeScannedContent("https://d.example/x?cid="));
    }
}
