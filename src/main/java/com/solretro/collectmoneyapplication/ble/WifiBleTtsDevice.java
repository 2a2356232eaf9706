/*
 * Variant of the WiFi device that keeps all of the parent's reply parsing and adds a free-text
 * speech command. That command is stamped with this class's own command id, and this class keeps
 * its own cached instance separate from the parent's.
 */
package com.solretro.collectmoneyapplication.ble;

import com.solretro.blelibrary.device.BleDevice;
import com.solretro.blelibrary.device.SendMcuBean;
import com.solretro.blelibrary.utils.BleLog;

import java.nio.charset.StandardCharsets;

public class WifiBleTtsDevice extends WifiBleDevice {
    private String TAG = WifiBleTtsDevice.class.getName();
    /**
     * Hides the parent's static field. Only code written in this class uses 0x47, while inherited
     * commands keep the parent's id.
     */
    protected static int mCid = 0x47;
    protected static WifiBleTtsDevice sWifiBleDevice;

    protected WifiBleTtsDevice(BleDevice bleDevice) {
        super(bleDevice);
    }

    /**
     * Same reuse rule as the parent, but the cache lives in this class's own static field. The
     * device it compares against is the shared one set in the parent constructor.
     */
    public static WifiBleDevice getInstance(BleDevice bleDevice) {
        synchronized (BleDevice.class) {
            if (bleDevice != null) {
                if (mBleDevice == bleDevice) {
                    if (sWifiBleDevice == null) {
                        sWifiBleDevice = new WifiBleTtsDevice(bleDevice);
                    }
                } else {
                    sWifiBleDevice = new WifiBleTtsDevice(bleDevice);
                }
            } else {
                sWifiBleDevice = null;
            }
        }
        return sWifiBleDevice;
    }

    public void sendTTSMessage(String message) {
        BleLog.iw("" + message);
        // The frame is 0x0f followed by the UTF-8 text, so "hi" goes as {0x0f, 0x68, 0x69}. The
        // device's 0x0f reply arrives through the parent's TTS handler.
        byte[] sByte = message.getBytes(StandardCharsets.UTF_8);
        byte[] sByteAll = new byte[sByte.length + 1];
        sByteAll[0] = 0x0f;
        System.arraycopy(sByte, 0, sByteAll, 1, sByte.length);
        SendMcuBean bean = new SendMcuBean();
        bean.setHex(mCid, sByteAll);
        sendDataNow(bean);
    }

}
