/*
 * One queued GATT operation: target characteristic and service, operation type, optional bytes and
 * a priority flag. Everything except hex and top is fixed at construction.
 */
package com.solretro.blelibrary.device;

import com.solretro.blelibrary.config.BleConfig;

import java.util.UUID;

/**
 * 一条待发送的指令
 * type: 1读, 2写, 3读取RSSI, 4设置通知
 */
public class SendDataBean {
    /**
     * Protected so subclasses can set it after calling super with null.
     */
    protected byte[] hex;
    private final UUID uuid;
    private final int type;
    private final UUID uuidService;
    //优先发送
    private boolean top;

    public SendDataBean(byte[] hex, UUID uuid, int type, UUID uuidService) {
        this.hex = hex;
        this.uuid = uuid;
        this.type = type;
        this.uuidService = uuidService;
    }

    public SendDataBean(byte[] hex, UUID uuid, int type) {
        // Defaults the service to UUID_SERVER_WIFI_BLE.
        this(hex, uuid, type, BleConfig.UUID_SERVER_WIFI_BLE);
    }

    public byte[] getHex() {
        return hex;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    public UUID getUuidService() {
        return uuidService;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }
}
