/*
 * Splits a firmware image into numbered OTA packets and hands them out in order while tracking
 * progress as a percentage. initOtaManager reads or receives the image and cuts it into chunks of
 * 200 bytes, which is 202 per packet minus the two-byte id prefix that BleOtaBean adds. The chunks
 * are stored by index. Callers fetch a packet by index with getBleScooterOtaBeanOld, which also
 * sets the cursor. They then step forward with nextBleScooterOtaBean, which moves the cursor and
 * updates progress.
 */
package com.solretro.collectmoneyapplication.ble;

import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class OtaManager {
    private static final String TAG = OtaManager.class.getSimpleName();

    private volatile Map<Integer, BleOtaBean> mBleOtaBeanMap = new HashMap<>();
    private int mSendDataMaxByte = 202;//ota升级实际发送字节数大小
    private int mProgress = 0;
    /**
     * The two getters share this cursor. It starts at 0, so without a prior indexed fetch the
     * first nextBleScooterOtaBean call returns packet 1.
     */
    private int mKey = 0;

    /**
     * 总包数量
     */
    private volatile int mBlockSize;
    private float mFileDataBlockAll;

    public OtaManager() {
    }

    /**
     * 初始化升级固件
     *
     * @param path 固件路径
     */
    public void initOtaManager(String path) {
        InputStream inputStream = null;
        try {
            if (!TextUtils.isEmpty(path)) {
                inputStream = new FileInputStream(path);
                byte[] fileData = new byte[inputStream.available()];
                // Reads the file in a single read call sized by available(), then hands the bytes
                // to the byte-array overload. An empty path does nothing, and IO errors are only
                // printed.
                inputStream.read(fileData);
                initOtaManager(fileData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化升级固件
     *
     * @param fileData 固件数据
     */
    public void initOtaManager(byte[] fileData) {
        if (fileData != null) {
            // Re-initialising drops the earlier packets but does not reset mKey or mProgress.
            mBleOtaBeanMap.clear();
            int lengthSrc = fileData.length;
            //实际发送的SIZE
            int length = mSendDataMaxByte - 2;
            // This is ceiling division: for example 450 bytes at 200 per packet gives 2 full
            // packets and a remainder of 50, so there are 3 packets and the last one holds 50
            // bytes.
            mBlockSize = lengthSrc / length;
            int modelLength = lengthSrc % length;
            if (modelLength != 0) {
                mBlockSize++;
            }
            mFileDataBlockAll = (float) mBlockSize;
            for (int index = 0; index < mBlockSize; index++) {
                byte[] data;
                if (index == mBlockSize - 1 && modelLength != 0) {
                    data = new byte[modelLength];
                } else {
                    data = new byte[mSendDataMaxByte - 2];
                }
                System.arraycopy(fileData, index * length, data, 0, data.length);
                BleOtaBean bleOtaBean = new BleOtaBean(index, data);
                mBleOtaBeanMap.put(index, bleOtaBean);
            }
        }
    }

    /**
     * 总包数量
     *
     * @return
     */
    public int getBlockSize() {
        return mBlockSize;
    }

    /**
     * 获取指定序号的数据包
     *
     * @return 数据包
     */
    public synchronized BleOtaBean getBleScooterOtaBeanOld(int key) {
        mKey = key;
        // Returns null for any index outside 0 to mBlockSize-1.
        return mBleOtaBeanMap.get(key);
    }

    public synchronized BleOtaBean nextBleScooterOtaBean() {
        mKey++;
        BleOtaBean bleOtaBean = mBleOtaBeanMap.get(mKey);
        // Progress is the cursor divided by the total packet count, truncated; for example key 1
        // of 3 gives 33.
        mProgress = (int) ((float) mKey / (float) mFileDataBlockAll * 100);
        return bleOtaBean;
    }

    /**
     * 当前升级进度百分比
     *
     * @return 百分比
     */
    public int getProgress() {
        return mProgress;
    }
}
