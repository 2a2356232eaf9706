/*
 * Process-wide singleton that fans each OnCallbackBle event out to a registered list;
 * ELinkBleServer sends every event through it. Registration methods lock the list, while each
 * event iterates over a snapshot outside the lock.
 */
package com.solretro.blelibrary.listener;

import com.solretro.blelibrary.bean.BleValueBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙服务回调分发,转发给所有注册的监听
 */
public class CallbackDisIm implements OnCallbackBle {
    private static final CallbackDisIm INSTANCE = new CallbackDisIm();
    private final List<OnCallbackBle> mList = new ArrayList<>();

    public static CallbackDisIm getInstance() {
        return INSTANCE;
    }

    public synchronized void addListListener(OnCallbackBle listener) {
        // Null and already-registered listeners are ignored, so each listener receives an event at
        // most once.
        if (listener != null && !mList.contains(listener)) {
            mList.add(listener);
        }
    }

    public synchronized void removeListener(OnCallbackBle listener) {
        mList.remove(listener);
    }

    public synchronized boolean contains(OnCallbackBle listener) {
        return mList.contains(listener);
    }

    /**
     * The snapshot lets a listener add or remove listeners while being called, without a
     * ConcurrentModificationException. A listener removed mid-dispatch still receives the current
     * event.
     */
    private synchronized List<OnCallbackBle> copy() {
        return new ArrayList<>(mList);
    }

    @Override
    public void onStartScan() {
        // Listeners run on the caller's thread in registration order; an exception from one stops
        // the rest.
        for (OnCallbackBle l : copy()) l.onStartScan();
    }

    @Override
    public void onScanning(BleValueBean bleValueBean) {
        for (OnCallbackBle l : copy()) l.onScanning(bleValueBean);
    }

    @Override
    public void onScanTimeOut() {
        for (OnCallbackBle l : copy()) l.onScanTimeOut();
    }

    @Override
    public void onConnecting(String mac) {
        for (OnCallbackBle l : copy()) l.onConnecting(mac);
    }

    @Override
    public void onDisConnected(String mac, int code) {
        for (OnCallbackBle l : copy()) l.onDisConnected(mac, code);
    }

    @Override
    public void onServicesDiscovered(String mac, BleValueBean bleValueBean) {
        for (OnCallbackBle l : copy()) l.onServicesDiscovered(mac, bleValueBean);
    }

    @Override
    public void bleOpen() {
        for (OnCallbackBle l : copy()) l.bleOpen();
    }

    @Override
    public void bleClose() {
        for (OnCallbackBle l : copy()) l.bleClose();
    }
}
