/*
 * Wraps one firmware chunk for OTA transfer together with its sequence number. The constructor
 * builds a send-ready copy of the chunk with the id placed in front as a two-byte big-endian
 * prefix.
 */
package com.solretro.collectmoneyapplication.ble;

import java.util.Arrays;

public class BleOtaBean {
    private int mId;
    private byte[] mData;

    private byte[] mDataAll;

    public BleOtaBean(int id, byte[] data) {
        mId = id;
        mData = data;
        //ID分割成2个字节
        byte[] idByte = new byte[]{(byte) ((id >> 8) & 0xFF), (byte) (id & 0xFF)};
        // Only the low 16 bits of id are kept; for example id 300 (0x012C) gives the prefix 0x01,
        // 0x2C. setId and setData do not rebuild this array afterwards.
        mDataAll = new byte[2 + data.length];
        System.arraycopy(idByte, 0, mDataAll, 0, 2);
        System.arraycopy(mData, 0, mDataAll, 2, mData.length);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getDataAll() {
        return mDataAll;
    }

    @Override
    public String toString() {
        return "" +
                mId +
                ", mData=" + Arrays.toString(mData) +
                ", mDataAll=" + Arrays.toString(mDataAll) +
                '}';
    }
}
