/*
 * Single optional callback carrying a handshake status flag; the default ignores it.
 */
package com.solretro.blelibrary.listener;

public interface OnBleHandshakeListener {
    default void onHandshake(boolean status) {
    }
}
