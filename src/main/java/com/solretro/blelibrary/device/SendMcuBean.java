/*
 * Write request to UUID_WRITE_AILINK carrying an A7 payload plus its two-byte cid, which defaults
 * to 00 00.
 */
package com.solretro.blelibrary.device;

import com.solretro.blelibrary.config.BleConfig;

/**
 * 发给设备MCU的A7透传指令,发送时加A7帧(cid 2字节,高位在前)
 */
public class SendMcuBean extends SendDataBean {
    private byte[] cid = new byte[2];

    public SendMcuBean() {
        super(null, BleConfig.UUID_WRITE_AILINK, 2);
    }

    public void setHex(int cid, byte[] hex) {
        // Keeps only the low 16 bits; for example, cid 0x0105 becomes {0x01, 0x05}.
        this.cid = new byte[]{(byte) (cid >> 8), (byte) cid};
        this.hex = hex;
    }

    public byte[] getCid() {
        return cid;
    }
}
