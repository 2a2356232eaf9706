/*
 * Holds the OTA status characteristic UUID as a shared constant.
 */
package com.solretro.blelibrary.device;

import java.util.UUID;

public class DialogOtaManager {
    //OTA状态通知,不透传
    public static final UUID OTA_SERV_STATUS_UUID = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
}
