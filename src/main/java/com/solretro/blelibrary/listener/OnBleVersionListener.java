/*
 * onBmVersion receives the ASCII text that follows command 0x0E; onSupportUnit takes a unit list.
 */
package com.solretro.blelibrary.listener;

import com.solretro.blelibrary.bean.SupportUnitBean;

import java.util.List;

public interface OnBleVersionListener {
    default void onBmVersion(String version) {
    }

    default void onSupportUnit(List<SupportUnitBean> list) {
    }
}
