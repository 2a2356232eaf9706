/*
 * Declares no methods; BleReturnCmdUtil only stores a reference of this type.
 */
package com.solretro.blelibrary.listener;

public interface OnBleCompanyListener {
}
