/*
 * Receives the result of an alias add or remove request.
 */
package com.solretro.ailipushlibrary;

public interface OnAliPushAliasCallback {
    void onSuccess(String string);

    void onFailed(String string, String string1);
}
