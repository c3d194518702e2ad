/*
 * Scan callbacks: state reports carry status, region, extras and progress, while the finish call
 * adds success, data and a ScanError.
 */
package com.lorratro.lib.api.callback;

import com.lorratro.lib.api.common.ScanError;
import com.lorratro.lib.api.common.ScanStatus;

public interface OnScanListener {
    void onScanStateReport(ScanStatus state, String region, String extras, int progress);
    void onScanFinished(boolean isSuccess, String data, String region, String extras, ScanError error);
}
