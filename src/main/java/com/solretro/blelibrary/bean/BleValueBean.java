/*
 * Parses one advertisement into a MAC, an RSSI, the manufacturer cid, vid and pid, and the
 * advertised service UUIDs, all fixed at construction. hasService then filters scans against that
 * UUID list.
 */
package com.solretro.blelibrary.bean;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 一条扫描结果。广播按AD结构解析:
 * 0xFF厂商数据 = cidHi cidLo vid pid;0x02/0x03 16位服务UUID;0x06/0x07 128位服务UUID(小端)
 */
public class BleValueBean {
    private final String mMac;
    private final int mRssi;
    /**
     * Stays -1 until a manufacturer structure with at least four data bytes is seen; a later such
     * structure overwrites it.
     */
    private int mCid = -1;
    private int mVid = -1;
    private int mPid = -1;
    private final List<UUID> mServiceUuids = new ArrayList<>();

    public BleValueBean(BluetoothDevice device, int rssi, byte[] scanRecord) {
        mMac = device.getAddress();
        mRssi = rssi;
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            // A zero length byte marks trailing padding, and a structure whose last byte would
            // reach past the array is cut short. Either case stops parsing and keeps what was
            // already read.
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int start = i + 2;
            // end is exclusive. For [05 FF 12 34 56 78], start is 2 and end is 6, giving cid
            // 0x1234, vid 0x56 and pid 0x78.
            int end = i + 1 + len;
            if (type == 0xFF && end - start >= 4) {
                mCid = ((scanRecord[start] & 0xFF) << 8) | (scanRecord[start + 1] & 0xFF);
                mVid = scanRecord[start + 2] & 0xFF;
                mPid = scanRecord[start + 3] & 0xFF;
            } else if (type == 0x02 || type == 0x03) {
                for (int j = start; j + 2 <= end; j += 2) {
                    // 16-bit UUIDs are little-endian and are expanded onto the Bluetooth base
                    // UUID. For example, bytes E0 FF give 0xFFE0, whose most-significant half
                    // becomes 0x0000FFE0_00001000.
                    long uuid16 = (scanRecord[j] & 0xFF) | ((scanRecord[j + 1] & 0xFF) << 8);
                    mServiceUuids.add(new UUID((uuid16 << 32) | 0x1000L, 0x800000805F9B34FBL));
                }
            } else if (type == 0x06 || type == 0x07) {
                for (int j = start; j + 16 <= end; j += 16) {
                    ByteBuffer buffer = ByteBuffer.wrap(scanRecord, j, 16).order(ByteOrder.LITTLE_ENDIAN);
                    long lsb = buffer.getLong();
                    mServiceUuids.add(new UUID(buffer.getLong(), lsb));
                }
            }
            // Jumps to the next length byte; the loop also ends when end equals the array length.
            i = end;
        }
    }

    /**
     * 广播中是否含有其中一个服务UUID,不指定则都符合
     */
    public boolean hasService(UUID... uuids) {
        // Each argument is a linear List.contains, so the cost grows with the argument count times
        // the number of parsed UUIDs.
        if (uuids == null || uuids.length == 0) {
            return true;
        }
        for (UUID uuid : uuids) {
            if (mServiceUuids.contains(uuid)) {
                return true;
            }
        }
        return false;
    }

    public String getMac() {
        return mMac;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getCid() {
        return mCid;
    }

    public int getVid() {
        return mVid;
    }

    public int getPid() {
        return mPid;
    }
}
