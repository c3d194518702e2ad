/*
 * Callback reporting whether the scan UI finished with data, and its path.
 */
package com.lorratro.lib.api.callback;

public interface OnScanUIFinishListener {
    void onScanUIFinish(boolean hasData, String dataPath);
}
