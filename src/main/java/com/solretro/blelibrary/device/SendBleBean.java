/*
 * Write request to UUID_WRITE_AILINK on the default service carrying an A6 payload; hex stays null
 * until setHex is called.
 */
package com.solretro.blelibrary.device;

import com.solretro.blelibrary.config.BleConfig;

/**
 * 发给蓝牙模块的A6指令,patch为true时发送前加A6帧
 */
public class SendBleBean extends SendDataBean {
    private boolean patch = true;

    public SendBleBean() {
        super(null, BleConfig.UUID_WRITE_AILINK, 2);
    }

    public void setHex(byte[] hex) {
        this.hex = hex;
    }

    public boolean isPatch() {
        return patch;
    }

    public void setPatch(boolean patch) {
        this.patch = patch;
    }
}
