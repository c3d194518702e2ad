/*
 * Callback that hands its implementer one string result per call.
 */
package com.lorratro.lib.api.callback;

public interface BuletoothDataListener {
    void onGetResult(String data);
}
