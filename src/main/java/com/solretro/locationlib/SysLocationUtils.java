package com.solretro.locationlib;

import android.content.Context;

/**
 * 系统定位. The app only calls init and reads no location anywhere, so there is nothing to set up.
 */
public class SysLocationUtils {

    public static void init(Context context) {
    }
}
