/*
 * Builds raw A6 payloads for the Bluetooth module. They still need A6 framing, for example through
 * AiLinkBleCheckUtil.sendBleDataFormat.
 */
package com.solretro.blelibrary.device;

import java.util.Calendar;

/**
 * 发给蓝牙模块的A6指令(不含帧)
 */
public class BleSendCmdUtil {
    //设置设备时间
    public static final byte SET_DEVICE_TIME = 0x38;
    private static final BleSendCmdUtil INSTANCE = new BleSendCmdUtil();

    public static BleSendCmdUtil getInstance() {
        return INSTANCE;
    }

    /**
     * [0x38, 年-2000, 月, 日, 时, 分, 秒]
     */
    public byte[] setDeviceTime() {
        // Reads the current time in the default time zone. MONTH is zero-based, hence the +1, and
        // each field is cut to its low 8 bits.
        Calendar c = Calendar.getInstance();
        return new byte[]{SET_DEVICE_TIME, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)};
    }
}
