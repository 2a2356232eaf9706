/*
 * Callback that receives the unsigned status byte from a TTS reply.
 */
package com.solretro.collectmoneyapplication.ble;

public interface onTTSMessageListener {
    void onTTSMessage(int message);
}
