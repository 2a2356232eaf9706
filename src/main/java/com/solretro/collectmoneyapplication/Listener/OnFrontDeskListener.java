/*
 * Receives true when the app enters the foreground, false when it leaves.
 */
package com.solretro.collectmoneyapplication.Listener;

public interface OnFrontDeskListener {
    void onFrontDesk(boolean frontDesk);
}
